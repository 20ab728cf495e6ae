package com.zalnodor.flex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Builds the views that FlexView and FlexBackupView show: an ImageView of an asset GIF.
 */
public class FlexViewFactory
{
	/**
	 * Created eagerly. The context stored is whatever the last createView call passed, and it is
	 * shared by all callers.
	 */
	private static final FlexViewFactory instance = new FlexViewFactory();
	private Context context;

	public static FlexViewFactory getInstance()
	{
		return instance;
	}

	// Shows asset flex.gif; the context is kept for the backup view. Null when the asset is missing.
	public View createView(Context context)
	{
		this.context = context;
		return createImageView("flex.gif");
	}

	// Shows asset flex_backup.gif with the context of the last createView; null before any.
	public View createBackupView()
	{
		return context == null ? null : createImageView("flex_backup.gif");
	}

	/**
	 * BitmapFactory decodes only the first frame of the GIF, as a still image. Data that cannot be
	 * decoded gives an ImageView with no image; a missing asset gives null.
	 */
	private View createImageView(String asset)
	{
		try
		{
			InputStream is = context.getAssets().open(asset);
			Bitmap bitmap;
			try
			{
				bitmap = BitmapFactory.decodeStream(is);
			}
			finally
			{
				is.close();
			}
			ImageView view = new ImageView(context);
			view.setImageBitmap(bitmap);
			return view;
		}
		catch (Exception e)
		{
			Log.d("FlexViewFactory", "asset " + asset + " missing: " + e);
			return null;
		}
	}
}
