/*
 * Decodes twice: first bounds only, to pick a power-of-two inSampleSize, then the bitmap at that
 * reduced size.
 */
package nl.welnofen.singers;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Sets a screen's background picture, scaled down on decoding so that it is no larger than the
 * display needs.
 */
public final class ImageLoader {
	private ImageLoader() {}

	public static void load(ImageView imageView, Resources resources, int drawableId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, drawableId, options);
		DisplayMetrics display = resources.getDisplayMetrics();
		int sampleSize = 1;
		// Doubles while both halved sides still cover the display, e.g. a 4320x7680 image on a
		// 1080x1920 display gives 2, then 4 (1080x1920), and stops before 8.
		while (options.outWidth / (sampleSize * 2) >= display.widthPixels
				&& options.outHeight / (sampleSize * 2) >= display.heightPixels) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		imageView.setImageBitmap(BitmapFactory.decodeResource(resources, drawableId, options));
	}
}
