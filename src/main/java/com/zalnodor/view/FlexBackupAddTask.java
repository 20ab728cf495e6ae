package com.zalnodor.view;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * Main-thread task that adds the built backup view to its owner unless it already shows one; it runs
 * once per posted build.
 */
class FlexBackupAddTask implements Runnable
{
	private FlexBackupView owner;
	private final View view;
	private final RelativeLayout.LayoutParams params;

	FlexBackupAddTask(FlexBackupView owner, View view, RelativeLayout.LayoutParams params)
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
