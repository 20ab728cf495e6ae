/*
 * Container that, each time it is attached to a window, starts a new worker thread and sends it
 * message 1 so FlexBackupHandler builds and adds the backup view; detaching drops any pending
 * message and quits the thread.
 */
package com.zalnodor.view;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.RelativeLayout;

public class FlexBackupView extends RelativeLayout
{
	Context context;
	private Handler handler;
	private HandlerThread thread = null;

	public FlexBackupView(Context context)
	{
		super(context);
		this.context = context;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		thread = new HandlerThread("flex-thread");
		thread.start();
		handler = new FlexBackupHandler(this, thread.getLooper());
		handler.sendEmptyMessage(1);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		handler.removeMessages(1);
		if (thread != null)
		{
			thread.quit();
			thread = null;
		}
	}
}
