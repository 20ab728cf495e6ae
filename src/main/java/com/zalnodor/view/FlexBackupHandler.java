/*
 * Runs on a worker looper: message 1 builds the backup view from the shared factory, gives it no
 * padding and an opaque black background, centres it with wrap-content layout params, and posts a
 * FlexBackupAddTask to the owner's main looper so the add happens on the UI thread.
 */
package com.zalnodor.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalnodor.flex.FlexViewFactory;

class FlexBackupHandler extends Handler
{
	private FlexBackupView owner;
	
	FlexBackupHandler(FlexBackupView owner, Looper looper)
	{
		super(looper);
		this.owner = owner;
	}

	// Builds the view on the worker thread, then adds it to the owner on the main thread.
	@Override
	public void handleMessage(Message msg)
	{
		if (msg.what == 1)
		{
			// A null result means nothing is posted, so the owner stays empty.
			View gifView = FlexViewFactory.getInstance().createBackupView();
			
			if (gifView != null)
			{
				gifView.setVisibility(View.VISIBLE);
		        gifView.setPadding(0, 0, 0, 0);
				gifView.setBackgroundColor(0xFF000000);
				
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

				FlexBackupAddTask task = new FlexBackupAddTask(owner, gifView, layoutParams);
				Handler mainHandler = new Handler(owner.context.getMainLooper());
				mainHandler.post(task);
			}
		}
	}
}
