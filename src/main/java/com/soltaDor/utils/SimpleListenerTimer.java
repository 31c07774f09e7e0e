/*
 * Adapts the abstract main-thread timer to a callback interface. Each tick on the main thread is
 * forwarded to the registered listener, and the timer itself is passed as the argument. With no
 * listener set, ticks are dropped.
 */
package com.soltaDor.utils;

public class SimpleListenerTimer extends SimpleTimer {
	
	private OnTimerListener mOnTimerListener;
	
    public SimpleListenerTimer() {
	}

    public SimpleListenerTimer(OnTimerListener lis) {
    	setOnTimerListener(lis);
	}


	@Override
	public void onTimer() {
		if(mOnTimerListener!=null)
			mOnTimerListener.onTimer(this);
	}

	public OnTimerListener getOnTimerListener() {
		return mOnTimerListener;
	}

	public void setOnTimerListener(OnTimerListener listener) {
		mOnTimerListener = listener;
	}
	
	public static interface OnTimerListener{
		public void onTimer(SimpleListenerTimer timer);
	}
}
