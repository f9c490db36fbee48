/*
 * Loads one comic image on a background thread, either by downloading it or by reading it from the
 * on-disk cache. run() decodes into bm, records any failure in _e, then posts an empty message to
 * a Handler. The Handler is created along with the object, so handleMessage runs on the
 * constructing thread and calls loadedImage or loadingImageFailed there. An interrupted thread
 * posts nothing, so its listener is never called.
 */
package com.quanotec.dailycomix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageLoadingThread extends Thread {
	private final ILoadListener _listener;
	private final boolean _force;
	private final String _imageUrl;
	private final String _saveFilename;
	private final File _root;
	
	private Throwable _e;
	
	/**
	 * JPEG quality used when writing downloaded images to the cache.
	 */
	private static final int QUALITY = 70;
	private static final int MAX_SAMPLE = 32;
	
	public ImageLoadingThread(String imageUrl, String saveFilename, File  root, ILoadListener listener, boolean force) {
		_listener = listener;
		_imageUrl = imageUrl;
		_saveFilename = saveFilename;
		_root = root;
		_force = force;
	}
	
	@Override
	public void run() {
		File saveFile = new File(_root, _saveFilename);
		// The network is used when forced, when no cached file exists, or when caching is off;
		// only otherwise is the cached file decoded.
		if (_force || !saveFile.exists() || !Preferences.getEnableCache()) {
			try {
				bm = getImageDrawable(_imageUrl, Preferences.getTimeout());
				// Only a complete, uninterrupted download is written back, recompressed as JPEG.
				if (Preferences.getEnableCache() && !this.isInterrupted() && bm != null) {
					// Save the downloaded image to the cache
					if (!saveFile.exists()) {
						saveFile.createNewFile();
					}

					FileOutputStream out = new FileOutputStream(saveFile);
					bm.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
					out.close();
				}
			} catch (Throwable t) {
				_e = t;
			}
		} else {
			// Retrieve from file
			try {
				bm = getImageDrawable(saveFile);
			} catch (Throwable t) {
				_e = t;
			}
		}
		if (!this.isInterrupted()) {
			// The cache is trimmed after each finished load, failed ones included.
			Preferences.trimCache(_root);
			handler.sendEmptyMessage(0);
		}
	}
	
	private Bitmap bm;
	private Handler handler = new Handler() {
		@Override
	    public void handleMessage(Message msg) {
			if (_listener != null) {
				if (bm != null) {
					_listener.loadedImage(bm);
				} else {
					if (_e == null) {
						// A null bitmap with no recorded exception means decoding returned null,
						// so getError() still gives a reason.
						_e = new Exception("SkImageDecoder failed to load image");
					}
					_listener.loadingImageFailed();
				}
			}
		}
		
	};

	/**
	 * Returns the error raised while loading the image, if any.
	 */
	public final Throwable getError() {
		return _e;
	}
	
	private Bitmap getImageDrawable(String input, int timeout) throws Throwable {
		InputStream istr = LoadingUtil.get(input,timeout);
		
		// Try loading at full size
		Bitmap retval = null;
		try {
			if (!this.isInterrupted()) {
				retval = BitmapFactory.decodeStream(istr);
			}
		} catch (Throwable t) {
			// Fallback after the full-size decode throws, for example with an OutOfMemoryError:
			// read only the bounds, then double the sample size. A 1500x2000 image gives rawSize
			// 1,500,000; with maxMem at 1,000,000 the loop moves to sampleSize 4 and rawSize
			// 375,000 and stops.
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			int sampleSize = 2;
			long maxMem = Runtime.getRuntime().totalMemory() / 2;
		
			if (!this.isInterrupted()) {
				istr = LoadingUtil.get(input,timeout);
				retval = BitmapFactory.decodeStream(istr, null, o);
				long rawSize = (o.outHeight * o.outWidth) / 2;
				while (rawSize > maxMem && sampleSize <= MAX_SAMPLE) {
					sampleSize *= 2;
					rawSize /= 4;
				}
			}
			
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = sampleSize;
			
			if (!this.isInterrupted()) {
				istr = LoadingUtil.get(input,timeout);
			}
			
			if (!this.isInterrupted()) {
				try {
					retval = BitmapFactory.decodeStream(istr, null, o2);
				} catch (Throwable t2) {
					_e = new Exception("Unable to load image: " + t2.getMessage());
					retval = null;
				}
			}
		}
		
		// return it
		return retval;
	}
	
	private Bitmap getImageDrawable(File input) throws IOException {
		FileInputStream istr = new FileInputStream(input);
	
		Bitmap retval = null;
		try {
			if (!this.isInterrupted()) {
				retval = BitmapFactory.decodeStream(istr);
			}
		} catch (Throwable e) {
			// The file fallback decodes at half size, reopening the file because the first stream
			// was consumed.
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = 2;
			
			if (!this.isInterrupted()) {
				istr.close();
				istr = new FileInputStream(input);
			}
			
			if (!this.isInterrupted()) {
				retval = BitmapFactory.decodeStream(istr, null, o2);
			}
		} finally {
			istr.close();
		}
		
		return retval;
	}
}
