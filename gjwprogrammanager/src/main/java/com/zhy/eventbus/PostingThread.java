package com.zhy.eventbus;

import java.util.ArrayList;
import java.util.List;

/**
 * Posting state for one thread: its pending events and two flags.
 */
class PostingThread
{
    /** events of this thread */
    List<Object> mEventQueue = new ArrayList<Object>();

    /** wheather the thread is updating UI thread */
    boolean isMainThread;

    /** wheather this thread still posting? */
    boolean isPosting;


}
