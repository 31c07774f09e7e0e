/*
 * Lets `java.util.Timer` ticks run their callback on the main thread. Each instance owns its own
 * Timer. When the task fires on that timer's thread, it enqueues itself in a queue owned by one
 * static main-looper handler and posts a message. The handler drains the queue and calls `onTimer`
 * for each entry. Because a `TimerTask` can be scheduled only once, each instance accepts a single
 * `schedule` call. After `stop`, a new instance is needed.
 */
package com.soltaDor.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 可以在主线程中执行定时器的回调函数
 */
public abstract class SimpleTimer extends TimerTask {
	 /**
	  * Created when the class loads and bound to the main looper, so `handleMessage` always runs
	  * on the main thread whichever thread first touches the class.
	  */
	 private static MyHandler sHandler = new MyHandler(Looper.getMainLooper());
	 private Timer mTimer = new Timer();
	 @Override
	public void run() {
		 try {
			sHandler.getQueue().put(this);
			sHandler.sendEmptyMessage(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static class MyHandler extends Handler {

		public LinkedBlockingQueue<SimpleTimer> mTimerQueue = new LinkedBlockingQueue<SimpleTimer>();

		public MyHandler(Looper mainLooper) {
			super(mainLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			LinkedList<SimpleTimer> temp = new LinkedList<SimpleTimer>();
			
			// Drains every queued timer at once. One message can therefore serve several ticks,
			// and a later empty message is harmless.
			mTimerQueue.drainTo(temp);
			Iterator<SimpleTimer> i = temp.iterator();
			while (i.hasNext()) {
				SimpleTimer timer = i.next();
				timer.onTimer();
			}
		}

		public LinkedBlockingQueue<SimpleTimer> getQueue() {
			return mTimerQueue;
		}
	}

	public void stop(){
		 this.mTimer.cancel();
		 // Also removes any tick that is queued but not yet delivered, so no callback follows
		 // `stop` unless the handler has already drained it.
		 sHandler.getQueue().remove(this);
	}
	
	public void schedule(long delay){
		this.mTimer.schedule(this, delay);
	}
	
	public void schedule(long delay,long new_period) {
		this.mTimer.schedule(this, delay, new_period);
	}
	
	public abstract void onTimer();
	
}
