package com.zhy.eventbus;

/**
 * Only two values; anything not UI is handled off the main thread.
 */
enum ThreadMode
{
    /**
     * main thread
     */
    UI,
    /**
     *  handling in background
     */
    Async
}
