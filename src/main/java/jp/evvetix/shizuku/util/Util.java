/*
 * Package version lookup, plus recursive delete and size for files or folder trees.
 */
package jp.evvetix.shizuku.util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

import java.io.File;
import java.io.IOException;

public class Util {
	// マニフェストのversionName
	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	// ファイル、またはフォルダを中身ごと削除
	public static void deleteFile(File file) {
		// Children are deleted first because a folder must be empty to be removed. listFiles is
		// null for a plain or missing file, which is then deleted directly.
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteFile(f);
			}
		}
		file.delete();
	}

	// ファイル、またはフォルダの中身全部のバイト数 (無ければ0)
	public static long getFileSize(File file) throws IOException {
		if (!file.isDirectory()) {
			// Also reached for a missing path, whose length is 0.
			return file.length();
		}
		File[] files = file.listFiles();
		if (files == null) {
			throw new IOException("フォルダを読めません : " + file);
		}
		long size = 0;
		for (File f : files) {
			size += getFileSize(f);
		}
		return size;
	}
}
