/*
 * Checks EventBus's delivery rules with one subscriber: a post made inside a handler on the main
 * thread waits for that handler to finish, a post from a background thread reaches the subscriber
 * only when the main looper runs, and an onEventAsync method runs on another thread.
 */
package com.brimevio.gjwprogrammanager;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lornetia.eventbus.EventBus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

	/** Records where and in what order its events arrive. */
	private static class Subscriber {
		final List<String> calls = new CopyOnWriteArrayList<String>();
		final SynchronousQueue<Thread> asyncThreads = new SynchronousQueue<Thread>();

		public void onEvent(StringBuilder event) {
			calls.add("start " + event + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : ""));
			// Only one-character events repost, so "a" posts "aa" once and the nesting stops
			// there.
			if (event.length() == 1)
				EventBus.getInstatnce().post(new StringBuilder(event).append(event));
			calls.add("end " + event);
		}

		public void onEventAsync(Long event) throws InterruptedException {
			// put blocks until the test polls, handing over the thread that ran the handler.
			asyncThreads.put(Thread.currentThread());
		}
	}

	@Test
	public void eventsPostedWhileDeliveringWaitAndEachModeKeepsItsThread() throws Exception {
		Subscriber subscriber = new Subscriber();
		EventBus.getInstatnce().register(subscriber);

		EventBus.getInstatnce().post(new StringBuilder("a"));
		// "start aa" after "end a" shows the nested post was queued, not delivered inside the
		// first handler.
		assertEquals(asList("start a on main", "end a", "start aa on main", "end aa"), subscriber.calls);

		subscriber.calls.clear();
		Thread background = new Thread(() -> EventBus.getInstatnce().post(new StringBuilder("bb")));
		background.start();
		background.join();
		// Delivery from the background thread was posted to the paused main looper, so nothing ran
		// before idle.
		assertTrue(subscriber.calls.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(asList("start bb on main", "end bb"), subscriber.calls);

		EventBus.getInstatnce().post(1L);
		assertNotSame(Thread.currentThread(), subscriber.asyncThreads.poll(5, TimeUnit.SECONDS));
	}
}
