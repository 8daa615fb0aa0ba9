/*
 * Every folder getter creates its folder on the way, so callers can write into it at once. Photo
 * and video names come from createRandFile. getRandPhotoFile gathers its candidates through
 * addJpegFiles, searching the app folder flat and DCIM one level deep.
 */
package com.lorvenia.pencilcamerahd.core;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Where the app keeps its files on external storage: its own photo and video folders, and the
 * filter example images.
 */
public class IOHelper {

	/**
	 * Subfolder name used under both Pictures and Movies.
	 */
	static final String FOLDER_NAME = "PencilCameraHD";
	static Random random = new Random();

	public static File getPhotoFolder() {
		return createFolder(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER_NAME));
	}

	public static File getVideoFolder() {
		return createFolder(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), FOLDER_NAME));
	}

	public static File createRandPhotoFile() {
		return createRandFile(getPhotoFolder(), "IMG_", ".jpg");
	}

	/**
	 * AVServer writes AVI files.
	 */
	public static File createRandVideoFile() {
		return createRandFile(getVideoFolder(), "VID_", ".avi");
	}

	/**
	 * Filter example images sit in a filters subfolder of the photo folder, one per filter index,
	 * e.g. filter2.jpg.
	 */
	public static File createFilterFile(int index) {
		return new File(createFolder(new File(getPhotoFolder(), "filters")), "filter" + index + ".jpg");
	}

	/**
	 * A random JPEG from the app's photo folder and the device's camera photos (DCIM), or null when
	 * there is none.
	 */
	public static File getRandPhotoFile() {
		List<File> photos = new ArrayList<File>();
		// Depth 0 keeps the filters subfolder out. DCIM at depth 1 reaches camera subfolders such
		// as DCIM/Camera.
		addJpegFiles(getPhotoFolder(), photos, 0);
		addJpegFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), photos, 1);
		if (photos.isEmpty()) {
			return null;
		}
		return photos.get(random.nextInt(photos.size()));
	}

	public static boolean isPencilCameraPhotoFile(File file) {
		// True only for files directly in the photo folder, so the filter example images in its
		// subfolder don't count.
		return getPhotoFolder().equals(file.getParentFile());
	}

	/**
	 * Adds the folder's JPEG files, and those of its subfolders down to the given depth.
	 */
	private static void addJpegFiles(File folder, List<File> photos, int depth) {
		File[] files = folder.listFiles();
		// listFiles gives null when the folder is missing or can't be read.
		if (files == null) {
			return;
		}
		for (File f : files) {
			// Lowercased so that .JPG and .Jpeg also match.
			String name = f.getName().toLowerCase();
			if (f.isDirectory() && depth > 0) {
				addJpegFiles(f, photos, depth - 1);
			} else if (f.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg"))) {
				photos.add(f);
			}
		}
	}

	private static File createRandFile(File folder, String prefix, String extension) {
		File file;
		do {
			// The time plus a random 0 to 9999 makes clashes rare, and the loop retries until the
			// name is free. The file itself isn't created here.
			file = new File(folder, prefix + System.currentTimeMillis() + "_" + random.nextInt(10000) + extension);
		} while (file.exists());
		return file;
	}

	private static File createFolder(File folder) {
		// The result of mkdirs isn't checked, since it is also false for a folder that already
		// exists.
		folder.mkdirs();
		return folder;
	}
}
