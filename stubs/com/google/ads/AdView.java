// Stand-in for the ad service's AdView, which can't be had here: a plain band where the ad would
// show; loading an ad fetches nothing.
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.DKGRAY);
	}

	public void loadAd(AdRequest request) {
		setVisibility(VISIBLE);
	}
}
