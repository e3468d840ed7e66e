package com.lornerel.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkFileHelperTest {

	@Test
	public void installStartsTheInstallerAndDeletesOlderDownloads() throws Exception {
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		File older = new File(dir, "down_apk_1.apk");
		File apk = new File(dir, "down_apk_2.apk");
		File other = new File(dir, "notes.apk");
		assertTrue(older.createNewFile() && apk.createNewFile() && other.createNewFile());
		Application app = RuntimeEnvironment.getApplication();

		assertTrue(ApkFileHelper.install(apk.getPath(), app));

		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(apk), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertFalse(older.exists());
		assertTrue(apk.exists());
		assertTrue(other.exists());
	}

	@Test
	public void installOfAMissingFileStartsNothing() {
		Application app = RuntimeEnvironment.getApplication();
		String missing = new File(Environment.getExternalStorageDirectory(), "down_apk_3.apk").getPath();

		assertFalse(ApkFileHelper.install(missing, app));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
