/*
 * Bundles an event list with two flags: posting and main-thread.
 */
package com.zhy.eventbus;

import java.util.ArrayList;
import java.util.List;

class PostingThread
{
    List<Object> mEventQueue = new ArrayList<Object>();
    /**
     * Defaults to false until set.
     */
    boolean isPosting ;
    boolean isMainThread ;
}
