package com.zalnodor.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalnodor.flex.FlexViewFactory;

class FlexHandler extends Handler
{
	private FlexView owner;
	
	FlexHandler(FlexView owner, Looper looper)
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
			// Runs on the worker thread, not the UI thread; the factory may return null, in which
			// case nothing is added.
			View gifView = FlexViewFactory.getInstance().createView(owner.context);
			
			if (gifView != null)
			{
				gifView.setVisibility(View.VISIBLE);
		        gifView.setPadding(0, 0, 0, 0);
				gifView.setBackgroundColor(0xFF000000);

				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// The rule is switched on: the view is centred in the owner.
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				FlexAddTask task = new FlexAddTask(owner, gifView, layoutParams);
				// Views may only be added to the hierarchy from the main thread, so the add is
				// posted there.
				Handler mainHandler = new Handler(owner.context.getMainLooper());
				mainHandler.post(task);
			}
		}
	}
}
