/*
 * Layout that, on each window attach, starts a fresh worker thread and sends its FlexHandler
 * message 1 to build the view off the UI thread; detaching removes the pending message and quits
 * the thread.
 */
package com.zalnodor.view;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FlexView extends RelativeLayout
{
	Context context;
	private Handler handler;
	private HandlerThread thread = null;

	public FlexView(Context context)
	{
		super(context);
		this.context = context;
	}

	public FlexView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public FlexView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		this.context = context;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		thread = new HandlerThread("flex-thread");
		thread.start();
		handler = new FlexHandler(this, thread.getLooper());
		handler.sendEmptyMessage(1);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Removing message 1 first stops a build that has not started yet; a build already running
		// can still finish and post its add task.
		handler.removeMessages(1);
		if (thread != null)
		{
			thread.quit();
			thread = null;
		}
	}
}
