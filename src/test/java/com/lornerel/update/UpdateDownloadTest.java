package com.lornerel.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** UpdateDownload.downloadUpdate against the update server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateDownloadTest {
	private static final String APK_URL = "https://updates.example/apk/demo.apk";
	@ClassRule
	public static final StandIn server = new StandIn();

	private final List<String> errors = new ArrayList<String>();
	private final List<String> posted = new ArrayList<String>();

	private void download(String url) throws Exception {
		UpdateDownload.DownloadHandler hdlr = new UpdateDownload.DownloadHandler() {
			@Override
			public void handleNoSdErr(Bundle data) {
				errors.add("NO_SD_ERR");
			}

			@Override
			public void handleUrlErr(Bundle data) {
				errors.add("URL_ERR");
			}

			@Override
			public void handleFileEmptyErr(Bundle data) {
				errors.add("FILE_EMPTY_ERR");
			}

			@Override
			public void handleOpenSdErr(Bundle data) {
				errors.add("OPEN_SD_ERR");
			}

			@Override
			public void handleNetErr(Bundle data) {
				errors.add("NET_ERR");
			}
		};
		UpdateDownload.DownloadTask task = new UpdateDownload.DownloadTask() {
			@Override
			protected void onPostExecute(String result) {
				posted.add(result);
			}
		};
		UpdateDownload.downloadUpdate(url, hdlr, task);
		task.get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadSavesTheApkInExternalStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		download(APK_URL);

		assertEquals(1, posted.size());
		File apk = new File(posted.get(0));
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), apk.getParent());
		assertTrue(apk.getName(), apk.getName().matches("down_apk_\\d+\\.apk"));
		assertArrayEquals(server.apkBytes, Files.readAllBytes(apk.toPath()));
		assertEquals("[]", errors.toString());
	}

	@Test
	public void downloadErrorsGoToTheHandler() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		download(APK_URL);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		download("updates.example/apk/demo.apk");

		assertEquals("[NO_SD_ERR, URL_ERR]", errors.toString());
		assertNull(posted.get(0));
		assertNull(posted.get(1));
	}
}
