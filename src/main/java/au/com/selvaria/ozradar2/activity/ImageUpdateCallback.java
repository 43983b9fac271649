package au.com.selvaria.ozradar2.activity;

import android.graphics.Bitmap;

/**
 * Callbacks a RadarReader uses to report frames, failures, or no usable station.
 */
public interface ImageUpdateCallback {
	/** Used to update the image displayed on the widget. */
	public void onUpdateImage(int resourceId, Bitmap image);
	public void onLoadErrorOccurred();
	/**
	 * The widget handles this by marking the station failed and trying a nearby one.
	 */
	public void onNoRadarsFound();
}
