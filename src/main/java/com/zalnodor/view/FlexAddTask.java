package com.zalnodor.view;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * Adds a view built on another thread to its owner, unless an earlier attach already added one;
 * posted to the main looper so addView runs on the UI thread.
 */
class FlexAddTask implements Runnable
{
	private FlexView owner;
	private final View view;
	private final RelativeLayout.LayoutParams params;

	FlexAddTask(FlexView owner, View view, RelativeLayout.LayoutParams params)
	{
		this.owner = owner;
		this.view = view;
		this.params = params;
	}

	@Override
	public void run()
	{
		if (owner.getChildCount() == 0)
		{
			owner.addView(this.view, this.params);
		}
	}
}
