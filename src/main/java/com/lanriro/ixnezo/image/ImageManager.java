/*
 * Loads drawable resources by name as Bitmaps and reshapes them:
 * getBitmapFitScreenScaledAndCropped scales an image to a square sized by the screen's longer side
 * and cuts a screen-sized window from it, the getBitmapWithHeightOrWidth pair keep a top-left
 * strip, and two methods draw bitmaps side by side on a new canvas. It also decodes image files
 * into ImageViews and writes a drawable to a PNG file after making the missing directories of the
 * target path.
 */
package com.lanriro.ixnezo.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.ImageView;

import com.lanriro.ixnezo.log.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageManager {

	static final String TAG = "ImageManager";

	/**
	 * Values for the relyOn flag of getBitmapWithHeightOrWidth.
	 */
	public static final boolean WIDTH = false;
	public static final boolean HEIGHT = true;

	/**
	 * RIGHT equals UP and LEFT equals DOWN, so passing LEFT takes whichever branch tests DOWN.
	 */
	public static final int CENTER = -1;
	public static final int LEFT = -3;
	public static final int RIGHT = -2;
	public static final int UP = -2;
	public static final int DOWN = -3;

	static final char pathSeparator = '/';
	static final String drawableDirName = "drawable";

	/**
	 * The image is stretched to a square whose side is the longer screen side, then a screen-sized
	 * window is cut from it; a position that is no named constant is a percentage of the shorter
	 * side used as offset, e.g. 10 on a 1080-wide portrait screen starts 108 columns in, and the
	 * window must still fit inside the square or createBitmap throws.
	 */
	public static Bitmap getBitmapFitScreenScaledAndCropped(Context context,
			String imgname, int screenWidth, int screenHeight, int position) {
		Bitmap bitmap;

		bitmap = getBitmapFromResources(context, imgname);

		if (screenWidth > screenHeight) {
			bitmap = Bitmap.createScaledBitmap(bitmap, screenWidth,
					screenWidth, false);

			if (position == CENTER) {
				// For a 1920x1080 screen the square is 1920 on a side and the window starts (1920
				// - 1080) / 2 = 420 rows down.
				int base = (screenWidth - screenHeight) / 2;
				bitmap = Bitmap.createBitmap(bitmap, 0, base, screenWidth,
						screenHeight);
			} else if (position == UP) {
				bitmap = getBitmapWithHeightOrWidth(bitmap, screenHeight, 0,
						true);
			} else if (position == DOWN) {
				int base = screenWidth - screenHeight;
				bitmap = Bitmap.createBitmap(bitmap, 0, base, screenWidth,
						screenHeight);
			} else {
				int base = (int) ((position / 100.0) * screenHeight);
				bitmap = Bitmap.createBitmap(bitmap, 0, base, screenWidth,
						screenHeight);
			}
		} else {
			bitmap = Bitmap.createScaledBitmap(bitmap, screenHeight,
					screenHeight, false);

			if (position == CENTER) {
				int base = (screenHeight - screenWidth) / 2;
				bitmap = Bitmap.createBitmap(bitmap, base, 0, screenWidth,
						screenHeight);
			} else if (position == DOWN) {
				// In portrait, DOWN (also LEFT) keeps the leftmost screenWidth columns and UP
				// keeps the rightmost ones.
				bitmap = getBitmapWithHeightOrWidth(bitmap, screenWidth, 0,
						false);
			} else if (position == UP) {
				int base = screenHeight - screenWidth;
				bitmap = Bitmap.createBitmap(bitmap, base, 0, screenWidth,
						screenHeight);
			} else {
				int base = (int) ((position / 100.0) * screenWidth);
				bitmap = Bitmap.createBitmap(bitmap, base, 0, screenWidth,
						screenHeight);
			}
		}

		return bitmap;
	}

	/**
	 * Keeps the top-left part basic + length pixels wide (WIDTH) or tall (HEIGHT), or a full copy
	 * when that exceeds the bitmap: a 200x100 bitmap with length 50, basic 20 and WIDTH gives
	 * 70x100.
	 */
	public static Bitmap getBitmapWithHeightOrWidth(Bitmap bitmap, int length,
			int basic, boolean relyOn) {
		if (relyOn == WIDTH) { // Crop by width
			if (length + basic > bitmap.getWidth()) {
				return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight());
			} else {
				return Bitmap.createBitmap(bitmap, 0, 0, basic + length,
						bitmap.getHeight());
			}
		} else {
			if (length + basic > bitmap.getHeight()) {
				return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight());
			} else {
				return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						basic + length);
			}
		}

	}

	public static Bitmap getBitmapWithHeightOrWidth(Context context,
			String imgname, int length, int basic, boolean relyOn) {
		Bitmap bitmap = getBitmapFromResources(context, imgname);

		if (relyOn == WIDTH) { // Crop by width
			if (length + basic > bitmap.getWidth()) {
				return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight());
			} else {
				return Bitmap.createBitmap(bitmap, 0, 0, basic + length,
						bitmap.getHeight());
			}
		} else {
			if (length + basic > bitmap.getHeight()) {
				return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight());
			} else {
				return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						basic + length);
			}
		}
	}

	/**
	 * getIdentifier returns 0 for an unknown name, and the drawable must be a BitmapDrawable for
	 * the cast to succeed.
	 */
	public static Bitmap getBitmapFromResources(Context context, String imgname) {
		int resourcesId = context.getResources().getIdentifier(imgname,
				drawableDirName, context.getPackageName());

		BitmapDrawable bitmapDrawable = (BitmapDrawable) context.getResources()
				.getDrawable(resourcesId);

		return bitmapDrawable.getBitmap();
	}

	/**
	 * The result is widened by half the added bitmap's width and the addition is centred on x =
	 * spaceOnLeft: a 100-wide base and a 40-wide addition give 120 pixels, with the addition drawn
	 * from spaceOnLeft - 20. Height comes from the base, so a taller addition is clipped.
	 */
	public static Bitmap addBitmapOnBitmap(Context context, Bitmap bitmap,
			Bitmap bitmapAdditional, int spaceOnLeft) {
		int halfLength = bitmapAdditional.getWidth() / 2;

		Bitmap bmOverlay = Bitmap.createBitmap(
				bitmap.getWidth() + halfLength, bitmap.getHeight(),
				bitmap.getConfig());
		Canvas canvas = new Canvas(bmOverlay);

		canvas.drawBitmap(bitmap, 0, 0, null);

		canvas.drawBitmap(bitmapAdditional, spaceOnLeft - halfLength, 0, null);

		return bmOverlay;
	}

	/**
	 * Width is the sum of both widths and height is the left bitmap's, with the right one drawn
	 * space pixels past the left's edge: widths 100 and 80 with space 10 give 180 pixels, and the
	 * right image starts at 110, so its last 10 columns fall outside.
	 */
	public static Bitmap combineBitmap(Context context, Bitmap bitmapOnLeft,
			Bitmap bitmapOnRight, int space) {
		Bitmap bmResult = Bitmap.createBitmap(bitmapOnLeft.getWidth()
				+ bitmapOnRight.getWidth(), bitmapOnLeft.getHeight(),
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bmResult);

		canvas.drawBitmap(bitmapOnLeft, 0, 0, null);

		canvas.drawBitmap(bitmapOnRight, bitmapOnLeft.getWidth() + space, 0,
				null);

		return bmResult;
	}

	/**
	 * decodeFile returns null for a file it cannot decode, which leaves the ImageView empty.
	 */
	public static ImageView getImageFromFile(String imageURL, Activity parent) {
		Bitmap bmpImage = BitmapFactory.decodeFile(imageURL);

		ImageView img = new ImageView(parent);
		img.setImageBitmap(bmpImage);

		return img;
	}

	public static void saveImageToFile(String imageURL, Activity parent,
			String imgname) {
		try {

			createDirectoryIfNotExists(imageURL);

			FileOutputStream fileOutputStream = new FileOutputStream(imageURL);

			BitmapFactory.Options options = new BitmapFactory.Options();

			options.inSampleSize = 5;

			int resourcesId = parent.getResources().getIdentifier(imgname,
					drawableDirName, parent.getPackageName());

			Bitmap bmp = BitmapFactory.decodeResource(parent.getResources(),
					resourcesId);

			BufferedOutputStream bos = new BufferedOutputStream(
					fileOutputStream);

			// PNG is lossless, so the quality value 100 has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);

			if (Logger.getEnabled()) {
				Log.v(TAG, "Icon saved.");
			}

			bos.flush();
			bos.close();

		} catch (IOException e) {
			// Write failures are only logged, and only when Logger reports logging enabled; the
			// caller gets no signal.
			if (Logger.getEnabled()) {
				Log.e(TAG, e.toString());
			}
		}
	}

	public static Bitmap getBitmapFromResourcesId(Context context, int id) {
		return ((BitmapDrawable) context.getResources().getDrawable(id))
				.getBitmap();
	}

	/**
	 * Makes each prefix that ends just before a slash, starting the search at index 1 so a leading
	 * slash is not taken as a prefix; the final segment, the file name, is never made, so
	 * "/sdcard/a/b.png" creates "/sdcard" and then "/sdcard/a".
	 */
	private static void createDirectoryIfNotExists(String systemPath) {
		String subPath = "";
		while (true) {
			int target = systemPath.indexOf(pathSeparator, subPath.length() + 1);
			if (target == -1) {
				break;
			}

			subPath = systemPath.substring(0, target);
			File directory = new File(subPath);

			if (!directory.exists()) {
				directory.mkdirs();
			}
		}
	}

}
