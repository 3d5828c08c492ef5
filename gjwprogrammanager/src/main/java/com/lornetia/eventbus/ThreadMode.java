/*
 * Selects where a called function runs: the UI thread or a new thread.
 */
package com.lornetia.eventbus;

enum ThreadMode
{
    /**
     * 被调用函数执行在UI线程
     */
    UI,

    /**
     * 新起线程
     */
    Async;
}
