/*
 * Keeps an activity and a layout inflater obtained from it. Only the three-argument constructor
 * creates an ImageLoader, on the application context. The one-argument constructor leaves
 * imageLoader null.
 */
package com.syrevan.LifeStyle.lazyImages;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;

import java.util.List;

public class LazyAdapter {

	private Activity activity;
	/**
	 * Static, so it is shared by every instance, and each constructor call replaces the inflater
	 * that earlier instances see.
	 */
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader;
	
	public LazyAdapter(Activity a){
		activity = a;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

	public LazyAdapter(Activity activity,
			List<String> listUsersIds, ImageView imageViewPhoto) {
		this.activity = activity;
		inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The loader gets the application context rather than the activity itself.
		imageLoader=new ImageLoader(this.activity.getApplicationContext());
	}
}
