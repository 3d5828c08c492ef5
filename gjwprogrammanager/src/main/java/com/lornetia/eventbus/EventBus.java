/*
 * Keeps one process-wide bus that finds subscriber methods by reflection and delivers events by
 * parameter type. register scans a subscriber's own methods into a shared copy-on-write list, so a
 * register on one thread does not disturb a delivery loop iterating it on another. post keeps a
 * queue and flags per thread through a ThreadLocal, so nested posts on one thread are serialized
 * while other threads post independently. deliver picks, per matching method, whether to call it
 * at once, hand it to the main looper, or start a new thread.
 */
package com.lornetia.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls the registered subscribers' onEvent... methods whose parameter accepts a posted event.
 */
public class EventBus
{
	/**
	 * Created eagerly when the class loads, so every caller of getInstatnce shares one
	 * subscription list.
	 */
	private static final EventBus instance = new EventBus();

	/** the registered methods, each with its subscriber and thread mode */
	private final List<Subscription> subscriptions = new CopyOnWriteArrayList<Subscription>();

	/** the posting state of each thread */
	private final ThreadLocal<PostingThread> postingThread = new ThreadLocal<PostingThread>()
	{
		@Override
		protected PostingThread initialValue()
		{
			return new PostingThread();
		}
	};

	public static EventBus getInstatnce()
	{
		return instance;
	}

	/**
	 * Remembers the subscriber's methods named onEvent... that take one parameter;
	 * a name that ends in Async runs on a new thread, any other on the UI thread.
	 */
	public void register(Object subscriber)
	{
		// getDeclaredMethods covers only methods declared on the subscriber's own class, not
		// inherited ones; registering the same object twice adds each method twice, so each event
		// then reaches it twice.
		for (Method method : subscriber.getClass().getDeclaredMethods())
		{
			if (method.getName().startsWith("onEvent") && method.getParameterTypes().length == 1)
			{
				// Needed for private classes or methods, such as the private nested Subscriber in
				// EventBusTest, which reflection could not call otherwise.
				method.setAccessible(true);
				ThreadMode mode = method.getName().endsWith("Async") ? ThreadMode.Async : ThreadMode.UI;
				subscriptions.add(new Subscription(subscriber, method, mode));
			}
		}
	}

	/**
	 * Delivers the event; one posted while this thread delivers is queued and delivered after.
	 */
	public void post(Object event)
	{
		// The first get on a thread creates its state through initialValue, so each thread has its
		// own queue and flags.
		PostingThread state = postingThread.get();
		state.mEventQueue.add(event);
		// A post made by a subscriber during delivery on this same thread only enqueues; the outer
		// loop delivers it after the current event. Posting "a" whose handler posts "aa" yields
		// start a, end a, start aa, end aa.
		if (state.isPosting)
			return;
		// Read once per outermost post and reused for every queued event, including nested ones.
		state.isMainThread = Looper.myLooper() == Looper.getMainLooper();
		state.isPosting = true;
		try
		{
			while (!state.mEventQueue.isEmpty())
				deliver(state.mEventQueue.remove(0), state.isMainThread);
		} finally
		{
			// Resetting in finally keeps a throwing subscriber from leaving this thread stuck as
			// posting; events still queued then stay queued and go out with this thread's next
			// post.
			state.isPosting = false;
		}
	}

	private void deliver(final Object event, boolean isMainThread)
	{
		for (final Subscription subscription : subscriptions)
		{
			// isInstance also accepts subclasses of the parameter type; a null event matches no
			// subscription and reaches nobody.
			if (!subscription.method.getParameterTypes()[0].isInstance(event))
				continue;
			Runnable call = new Runnable()
			{
				@Override
				public void run()
				{
					subscription.invoke(event);
				}
			};
			// Async always gets a fresh thread; a UI method runs inline only when posting from the
			// main thread, otherwise it is posted to the main looper and runs after post has
			// returned.
			if (subscription.mode == ThreadMode.Async)
				new Thread(call).start();
			else if (isMainThread)
				call.run();
			else
				new Handler(Looper.getMainLooper()).post(call);
		}
	}

	private static class Subscription
	{
		final Object subscriber;
		final Method method;
		final ThreadMode mode;

		Subscription(Object subscriber, Method method, ThreadMode mode)
		{
			this.subscriber = subscriber;
			this.method = method;
			this.mode = mode;
		}

		void invoke(Object event)
		{
			try
			{
				method.invoke(subscriber, event);
			} catch (Exception e)
			{
				// On the inline path this exception leaves post after the finally block, so
				// subscriptions later in the list do not get that event.
				throw new RuntimeException(e);
			}
		}
	}
}
