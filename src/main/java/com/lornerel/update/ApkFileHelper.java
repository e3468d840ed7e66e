/*
 * Launches the system package installer for a downloaded APK, then removes other downloaded APKs
 * from the external storage root. install checks that the file exists and starts a VIEW intent
 * with the package-archive MIME type. It then passes the same path to deleteDirtyApk, so the file
 * just handed to the installer is kept.
 */
package com.lornerel.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;

public class ApkFileHelper {

	public static boolean install(String apkPath, Context context) {
		if (apkPath == null) {
			throw new IllegalArgumentException("file path can't be null");
		}
		
		File apkFile = new File(apkPath);
		if (apkFile.exists()) {
			Intent intent = new Intent();
			// Starting an activity from a Context that is not an Activity requires this flag.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction("android.intent.action.VIEW");
			intent.setDataAndType(Uri.fromFile(apkFile),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
			
			deleteDirtyApk(apkPath);
			
			return true;
		}

		// A missing file launches nothing and deletes nothing.
		return false;
	}
	
	/**
	 * 删除历史（脏）apk文件\“down_apk”开头
	 */
	private static void deleteDirtyApk(final String apkPath) {
		final String downApkPrefix = "down_apk_";
		File externalStorageDir = new File(Environment
				.getExternalStorageDirectory().getAbsolutePath());
		
		String[] dirtyApkPaths = externalStorageDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// Matches the down_apk_<number>.apk names that UpdateDownload creates. For
				// example, while installing down_apk_7.apk, down_apk_42.apk is deleted but
				// down_apk_7.apk stays.
				if (filename.startsWith(downApkPrefix)
						&& filename.endsWith(".apk") 
						&& 
						!filename.equals(new File(apkPath).getName())) {
					return true;
				}
				return false;
			}
		});
		
		for (String dirtyApk : dirtyApkPaths) {
			new File(externalStorageDir.getAbsolutePath() + "/" + dirtyApk).delete();
		}
	}
}
