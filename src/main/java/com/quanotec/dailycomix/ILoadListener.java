/*
 * Callbacks for a loaded series, a loaded page, and a decoded image or an image failure.
 */
package com.quanotec.dailycomix;

import android.graphics.Bitmap;

public interface ILoadListener {
	public void loadedSeries();
	public void loadedPage();
	public void loadedImage(Bitmap image);
	public void loadingImageFailed();
}
