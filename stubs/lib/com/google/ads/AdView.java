package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/*
 * Plain stand-in for the AdMob library's AdView, not the real library; written from the app's
 * calls. A view of the ad's size that shows a grey placeholder and loads no ad.
 */
public class AdView extends TextView {
	public AdView(Activity activity, AdSize adSize, String publisherId) {
		super(activity);
		float d = activity.getResources().getDisplayMetrics().density;
		setLayoutParams(new ViewGroup.LayoutParams((int) (adSize.getWidth() * d), (int) (adSize.getHeight() * d)));
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
	}

	public void loadAd(AdRequest request) {
		setText("AD");
	}

	public void destroy() {
		setText(null);
	}
}
