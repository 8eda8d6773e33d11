/*
 * Keeps cached PNG images for the app in one hidden .Image folder, each file named by a
 * caller-supplied UID plus ".png". getStorageFile picks the folder: it tries the external app data
 * path first and the internal data path second, and the per-image methods look it up again on
 * every call so they all agree on the location. storeImage writes images, while getImage and
 * getImage2 decode them with different memory settings. The delete methods remove a single image,
 * a circo's avatars and prefixed files, or every file in both possible folders.
 */
package com.veltatec.circo.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;

import com.veltatec.circo.main.UserInfo;
import com.veltatec.circo.map.Map;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class FileUtil {
	public static String FileUtilLOG = "FileUtilLog";

	/**
	 * Only tries the internal path when the external folder is missing and cannot be created; it
	 * returns null when neither folder exists or can be made, which every caller treats as no
	 * storage.
	 */
	private static File getStorageFile(Context context) {
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/"
				+ context.getPackageName() + "/.Image");
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				// fall back to the internal data directory
				mediaStorageDir = new File(Environment.getDataDirectory() + "/data/"
						+ context.getPackageName() + "/.Image");
				if (!mediaStorageDir.exists()) {
					if (!mediaStorageDir.mkdirs()) {
						mediaStorageDir = null;
					}
				}
			}
		}
		return mediaStorageDir;
	}

	
	/**
	 * Only builds the path, e.g. UID "abc" gives <folder>/abc.png; the file itself is not created
	 * here.
	 */
	public static File getOutputMediaFile(Context context, String UID) {
		File mediaStorageDir = getStorageFile(context);

		String imageName = UID + ".png";
		// null when getStorageFile has no directory, as storeImage checks
		if (mediaStorageDir == null) return null;
		return new File(mediaStorageDir.getPath() + File.separator + imageName);
	}

	/**
	 * Writes the image as PNG to the UID's file, replacing any existing one; the quality value 100
	 * is ignored for lossless PNG. Failures are logged, not thrown, so callers get no signal of
	 * success.
	 */
	public static void storeImage(Context context, Bitmap image, String UID) {

		File pictureFile = getOutputMediaFile(context, UID);
		if (pictureFile == null) {
			Log.d(FileUtilLOG, "Error creating media file, check storage permissions");
			return;
		} else if (image == null) {
			Log.e("Image", "gg");
		} else {
			try {
				FileOutputStream fos = new FileOutputStream(pictureFile);
				try {
					image.compress(Bitmap.CompressFormat.PNG, 100, fos);
				} finally {
					// Closed in finally so the stream is released even when compress throws.
					fos.close();
				}
				Log.i(FileUtilLOG, "store image " + UID);
			} catch (FileNotFoundException e) {
				Log.d(FileUtilLOG, "File not found: " + e.getMessage());
			} catch (IOException e) {
				Log.d(FileUtilLOG, "Error accessing file: " + e.getMessage());
			}
		}
	}

	/**
	 * Returns 0 when there is no storage folder, and File.lastModified also gives 0 for a missing
	 * file, so 0 means no cached image.
	 */
	public static long getFileLastModified(Context context, String theUID) {
		File mediaStorageDir = getStorageFile(context);
		if (mediaStorageDir == null) return 0;

		String mImageName = theUID + ".png";
		String filename = mediaStorageDir.getPath() + File.separator + mImageName;
		File file = new File(filename);
		return file.lastModified();
	}
	
	public static Bitmap getImage(Context context, String theUID) {
		return getImage(context, theUID, Bitmap.Config.ARGB_8888);
	}
	public static Bitmap getImage2(Context context, String theUID) {
		return getImage2(context, theUID, Bitmap.Config.ARGB_8888);
	}
	public static Bitmap getImage_de(Context context, String theUID) {
		return getImage(context, theUID, Bitmap.Config.ARGB_4444);
	}
	/**
	 * Returns a filtered copy scaled by 1.3 on both axes, e.g. 100x200 becomes 130x260.
	 */
	private static Bitmap big(Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postScale(1.3f, 1.3f);
		Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return resizeBmp;
	}
	/**
	 * Returns null when storage or the file is missing; otherwise decodes at full size in the
	 * requested pixel config. getImage_de asks for ARGB_4444, which uses half the bytes per pixel
	 * of ARGB_8888.
	 */
	public static Bitmap getImage(Context context, String theUID, Bitmap.Config bitmapconfig) {
		File mediaStorageDir = getStorageFile(context);
		if (mediaStorageDir == null) return null;
		String mImageName = theUID + ".png";
		String filename = mediaStorageDir.getPath() + File.separator + mImageName;
		File file = new File(filename);
		Bitmap bitmap = null;
		if (!file.exists()) {
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true; // inPurgeable is used to free up
									    // memory while required
			options.inInputShareable = true;
			options.inPreferredConfig = bitmapconfig;
			bitmap = ImageUtil.safeDecodeFile(filename, options);
		}
		return bitmap;
	}

	/**
	 * Same lookup as getImage, but with inSampleSize set so the decoder shrinks width and height
	 * to cut memory use.
	 */
	public static Bitmap getImage2(Context context, String theUID, Bitmap.Config bitmapconfig) {
		File mediaStorageDir = getStorageFile(context);
		if (mediaStorageDir == null) return null;
		String mImageName = theUID + ".png";
		String filename = mediaStorageDir.getPath() + File.separator + mImageName;
		File file = new File(filename);
		Bitmap bitmap = null;
		if (!file.exists()) {
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true; // inPurgeable is used to free up
									    // memory while required
			options.inInputShareable = true;
			options.inSampleSize = 3; //decode the bmp to be original/3
			options.inPreferredConfig = bitmapconfig;
			bitmap = ImageUtil.safeDecodeFile(filename, options);
		}
		return bitmap;
	}
	
	public static void deleteImage(Context context, String UID) {
		File mediaStorageDir = getStorageFile(context);
		if (mediaStorageDir == null) return;

		String mImageName = UID + ".png";
		String filename = mediaStorageDir.getPath() + File.separator + mImageName;
		File file = new File(filename);
		if (file.exists()) {
			if (file.delete()) {
				Log.i(FileUtilLOG, "delete image " + mImageName);
			}
		}
	}

	/**
	 * Removes the four avatar variants of each follower that DBUtil reports for this circo alone,
	 * skipping the current user's own number. It then deletes every file whose name starts with
	 * the circo ID and an underscore, and finally the circo's marker icons.
	 */
	public static void deleteCircoImage(Context context, SQLiteDatabase db, String theCircoID) {
		//find the uid who is in theCircoID only
		String[] theList = DBUtil.getFollowersOnlyOneCirco(db, theCircoID);
		for (String fid : theList) {
			if (!fid.equals(UserInfo.getUserMobileNo(context))) {
				// Numbers become file prefixes with '+' replaced by '_', e.g. "+123" gives
				// "_123_avatar_square.png".
				String UID = fid.replace("+", "_");
				deleteImage(context, UID + "_avatar_square");
				deleteImage(context, UID + "_avatar_circle");
				deleteImage(context, UID + "_avatar_circle_host");
				deleteImage(context, UID + "_avatar_circle_follower");
			}
		}
		//delete circo image
		File mediaStorageDir = getStorageFile(context);
		// The empty array keeps the loop below from failing when no storage folder exists.
		File[] files = mediaStorageDir == null ? new File[0] : mediaStorageDir.listFiles();
		for (File file : files) {
			String filename = file.getName();
			// The circo's own images are named "<circo ID>_...".
			if (filename.startsWith(theCircoID + "_")) {
				if (file.delete()) {
					Log.i(FileUtilLOG, "delete image " + filename);
				}
			}
		}

		Map.delAllMarkerIcons(context, theCircoID);

	}

	public static void deleteFollowerImage(Context context, SQLiteDatabase db, String theCircoID, String theFollowerID) {
		//delete the avatars only if the follower is in theCircoID only
		if (DBUtil.isFollowerOnlyOneCirco(db, theCircoID, theFollowerID)) {
			String UID = theFollowerID.replace("+", "_");
			deleteImage(context, UID + "_avatar_square");
			deleteImage(context, UID + "_avatar_circle");
			deleteImage(context, UID + "_avatar_circle_host");
			deleteImage(context, UID + "_avatar_circle_follower");
		}
	}
	
	/**
	 * Builds both paths directly instead of calling getStorageFile, so no folder is created; only
	 * direct children are removed, and each name is logged after its delete attempt.
	 */
	public static void deleteAllFiles(Context context) {
		// Both the external directory and the internal fallback one are cleared.
		File[] dirs = { new File(Environment.getExternalStorageDirectory() + "/Android/data/"
				+ context.getPackageName() + "/.Image"), new File(Environment.getDataDirectory() + "/data/"
				+ context.getPackageName() + "/.Image") };
		for (File dir : dirs)
		if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	            new File(dir, children[i]).delete();
	            Log.i(FileUtilLOG, "delete image " + children[i]);
	        }
	    }
	}
}
