/*
 * Keeps a cache folder of design images, on external storage when it is mounted and in the app's
 * files directory otherwise. Each file is named from an MD5 of the design name plus the index and
 * a size flag. That naming rule lets the adapter and the download thread find the same file with
 * only the name and index. Static helpers work on paths; the two save methods use the instance
 * buffer size and createSDDir.
 */
package com.ralrilia;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	public static String CACHE_FOLDER = "qianmingcache";
	private int FILESIZE = 4 * 1024;

	public static String getRootPath(Context context) {
		String state = Environment.getExternalStorageState();
		String rootpath = null;
		
		if (state.equals(Environment.MEDIA_MOUNTED)) { // sd card
			rootpath = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			rootpath = context.getFilesDir().getAbsolutePath();
		}

		// The result ends with a slash, so file names are appended directly.
		return rootpath + "/" + CACHE_FOLDER + "/";
	}

	public File createSDDir(String dirName) {
		// Creates only the last directory level; mkdir's result is ignored, so an existing folder
		// is fine.
		File dir = new File(dirName);
		dir.mkdir();
		return dir;
	}

	/**
	 * Deletes the files, recurses into subfolders, then removes the folder itself. A missing path
	 * counts as success, and true is returned even if a delete fails.
	 */
	public static boolean delAllFile(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return true;
		}
		String[] tempList = file.list();
		File temp = null;
		for (int i = 0; i < tempList.length; i++) {
			// Adds a separator only when the path lacks one, so both dir and dir/ work.
			if (path.endsWith(File.separator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}
			if (temp.isFile()) {
				temp.delete();
			} else if (temp.isDirectory()) {
				delAllFile(path + "/" + tempList[i]);// 先删除文件夹里面的文件										// 再删除空文件夹
			}
		}
		file.delete();
		return true;
	}

	public static String getDesignPathName(Context context, String name, Integer index, boolean isLarge) {
		return getRootPath(context) + getDesignFileName(name, index, isLarge);
	}

	public static String getDesignFileName(String name, Integer index, boolean isLarge) {
		// For example, index 3 at the small size gives the hex digest followed by _3_1. The large
		// size ends in _0, and no extension is added.
		return ComUtil.getMD5Str(name) + "_" + index.toString() + (isLarge ? "_0" : "_1");
	}

	public static boolean isValidPngFile(String filePath) {
		boolean isPng = false;
		try {
			File f = new File(filePath);

			if (f.exists()) {
				FileInputStream input = new FileInputStream(filePath);
				byte[] b = new byte[4];
				if (input.read(b) == 4) {
					// These are the first four bytes of the PNG signature: 0x89 followed by the
					// letters PNG. A missing file, a file under four bytes or any read error gives
					// false.
					if (b[0] == (byte) 0x89 && b[1] == (byte) 0x50
							&& b[2] == (byte) 0x4E && b[3] == (byte) 0x47) {
						isPng = true;
					}
				}
				input.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isPng;
	}

	/**
	 * Copies input to filePath and overwrites any existing file. The input is not closed here.
	 * Returns true only when the copy and flush complete; a failed copy deletes what it wrote.
	 */
	public boolean write2SDFromStream(Context context, String filePath, InputStream input) {
		boolean flag = false;
		Log.i("FileUtils", "write2SDFromStream:" + filePath);
		
		OutputStream output = null;
		
		try {
			createSDDir(getRootPath(context));
			File file = new File(filePath);
			file.createNewFile();
			output = new FileOutputStream(file);
			// Copies in 4 KB chunks; opening the output stream truncates any older file.
			byte[] buffer = new byte[FILESIZE];
			int read;
			while ((read = input.read(buffer)) != -1) {
				output.write(buffer, 0, read);
			}

			output.flush();
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!flag) {
			new File(filePath).delete();
		}

		return flag;
	}

	public static InputStream readStreamFromSD(String filePath) {
		FileInputStream input = null;
		
		try {
			// Returns null when the file cannot be opened; the caller owns the stream and must
			// close it.
			input = new FileInputStream(filePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return input;
	}
	
	public Boolean saveBitmap2SD(Context context, Bitmap bitmap, String filePath) {
		Boolean flag = false;
		Log.i("FileUtils", "saveBitmap2SD:" + filePath);
		createSDDir(getRootPath(context));
		File file = new File(filePath);

		FileOutputStream output = null;
		try {
			output = new FileOutputStream(file);
			// Unlike write2SDFromStream, a failed compress or write leaves any partial file on
			// disk.
			if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
				output.flush();
				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return flag;
	}
}
