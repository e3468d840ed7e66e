/*
 * Downloads a file to the external storage root on an AsyncTask worker thread and reports failures
 * through a Handler. downloadUpdate checks its arguments and executes the caller's DownloadTask
 * with the URL and a DownloadHandler. The task streams the response into a randomly named
 * down_apk_*.apk file and publishes progress after every chunk. It returns the saved path, or null
 * after posting an error code that handleMessage routes to the matching abstract method.
 */
package com.lornerel.update;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class UpdateDownload {

	public static abstract class DownloadHandler extends Handler {
		/** SD卡异常 */
		public final static int NO_SD_ERR = 1;

		/** 软件URL错误 */
		public final static int URL_ERR = 2;

		/** 文件大小异常 */
		public final static int FILE_EMPTY_ERR = 3;

		/** 打开SD卡异常 */
		public final static int OPEN_SD_ERR = 4;

		/** 网络异常 */
		public final static int NET_ERR = 5;
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			// what codes outside 1 to 5 are ignored. The messages are sent empty, so data carries
			// no extra values.
			switch (msg.what) {
			case NO_SD_ERR:
				handleNoSdErr(data);
				break;
			case URL_ERR:
				handleUrlErr(data);
				break;
			case FILE_EMPTY_ERR:
				handleFileEmptyErr(data);
				break;
			case OPEN_SD_ERR:
				handleOpenSdErr(data);
				break;
			case NET_ERR:
				handleNetErr(data);
				break;
			}
		}
		
		
		public abstract void handleNoSdErr(Bundle data);
		public abstract void handleUrlErr(Bundle data);
		public abstract void handleFileEmptyErr(Bundle data);
		public abstract void handleOpenSdErr(Bundle data);
		public abstract void handleNetErr(Bundle data);
	}
	
	/**
	 * 需要使用者根据进度值的变化，适时的更新界面
	 */
	public static abstract class DownloadTask extends
			AsyncTask<Object, Integer, String> {

		@Override
		protected final String doInBackground(Object... params) {
			// Arguments must be exactly the URL string followed by the handler. Any other types
			// fail with ClassCastException at the casts below.
			if (params.length != 2) {
				throw new IllegalArgumentException(
						"params only contains url and handler");
			}

			String url = (String) params[0];
			DownloadHandler hdlr = (DownloadHandler) params[1];

			return downloadSoft(url, hdlr);
		}

		/**
		 * 下载软件到用户sd
		 * 
		 * @return 下载完毕在sd存放的路径
		 */
		private String downloadSoft(String url, DownloadHandler hdlr) {
			try {
				URL downUrl = new URL(url);

				URLConnection conn = downUrl.openConnection();
				conn.connect();
				InputStream is = conn.getInputStream();

				int fileSize = conn.getContentLength();
				// getContentLength returns -1 when the length is unknown, so such replies are
				// treated as empty as well.
				if (fileSize <= 0 || is == null) {
					if (is != null) {
						is.close();
					}
					hdlr.sendEmptyMessage(DownloadHandler.FILE_EMPTY_ERR);
					return null;
				}

				String status = Environment.getExternalStorageState();
				if (!status.equals(Environment.MEDIA_MOUNTED)) {
					/* SD异常 */
					is.close();
					hdlr.sendEmptyMessage(DownloadHandler.NO_SD_ERR);
					return null;
				}

				String savePath = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				// 随机文件名
				String fileName = "down_apk_"
						+ (int) (Math.random() * 1000000) + ".apk";

				String toPath = savePath + "/" + fileName;

				File file = new File(toPath);
				// A leftover file with the same random name is replaced.
				if (file.exists()) {
					file.delete();
				}

				try {
					file.createNewFile();
				} catch (IOException e) {
					MyLog.e(TAG, e.getMessage());
					/* 打开SD卡异常 */
					is.close();
					hdlr.sendEmptyMessage(DownloadHandler.OPEN_SD_ERR);
					return null;
				}

				FileOutputStream fos = new FileOutputStream(file);

				int numRead;
				byte buf[] = new byte[1024];// 读取到的数据
				int count = 0; // 已读取的块数
				while ((numRead = is.read(buf)) != -1) {
					fos.write(buf, 0, numRead);
					count++;
					// The values are bytes in this chunk, chunks so far, and total size. read may
					// return fewer than 1024 bytes, so progress should sum the first value rather
					// than multiply count by 1024.
					publishProgress(numRead, count, fileSize);
				}
				fos.close();
				is.close();
				return toPath;

			} catch (MalformedURLException e) {
				/* URL地址异常 */
				hdlr.sendEmptyMessage(DownloadHandler.URL_ERR);
			} catch (IOException e) {
				/* 网络异常 */
				hdlr.sendEmptyMessage(DownloadHandler.NET_ERR);
			}
			// Reached only after URL_ERR or NET_ERR has been posted.
			return null;
		}
	}

	private static final String TAG = UpdateDownload.class.toString();


	public static void downloadUpdate(String url, DownloadHandler hdlr,
			DownloadTask task) {
		if (url == null || hdlr == null || task == null) {
			throw new IllegalArgumentException("params must not be null");
		}
		MyLog.i(TAG, "开始下载");

		// An AsyncTask instance can be executed only once, so each download needs a new
		// DownloadTask.
		task.execute(url, hdlr);
	}


}
