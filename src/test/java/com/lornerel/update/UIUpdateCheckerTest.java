package com.lornerel.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** UIUpdateChecker.check, the whole update dialog, against the update server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UIUpdateCheckerTest {
	private static final long DAY = 24L * 60 * 60 * 1000;
	@ClassRule
	public static final StandIn server = new StandIn();

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Calls check() off the main thread, as an app does, then runs what it posted there. */
	private void check(final String version, final boolean mandatory) throws Throwable {
		final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					new UIUpdateChecker(activity).check(StandIn.APP, version, null, "", mandatory);
				} catch (Throwable t) {
					failure.set(t);
				}
			}
		});
		thread.start();
		thread.join(30000);
		if (failure.get() != null) {
			throw failure.get();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void clickAndWaitForFinish(int button) throws InterruptedException {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertTrue(activity.isFinishing());
	}

	@Test
	public void yesDownloadsAndInstallsTheOfferedVersion() throws Throwable {
		check("1.8", true);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检测到新版本", shadowOf(dialog).getTitle().toString());
		assertEquals("版本：2.0\n大小：2.9KB\n更新内容：" + StandIn.COMMENT,
				shadowOf(dialog).getMessage().toString());
		server.await("action fetch");

		clickAndWaitForFinish(AlertDialog.BUTTON_POSITIVE);

		server.await("action download");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		File apk = new File(intent.getData().getPath());
		assertTrue(apk.getName(), apk.getName().startsWith("down_apk_"));
		assertArrayEquals(server.apkBytes, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void aForcedUpdateRefusedFinishesTheActivity() throws Throwable {
		check("1.0", true);
		server.await("action fetch");

		clickAndWaitForFinish(AlertDialog.BUTTON_NEGATIVE);

		server.await("action reject");
	}

	@Test
	public void aCheckThatIsNotMandatoryAsksAtMostOnceInThreeDays() throws Throwable {
		SharedPreferences sp = activity.getSharedPreferences("update_check", Context.MODE_PRIVATE);
		check("2.0", false);
		long stored = sp.getLong("update_time", -1);
		assertTrue(stored > 0);

		sp.edit().putLong("update_time", stored - DAY).commit();
		check("2.0", false);
		assertEquals(stored - DAY, sp.getLong("update_time", -1));

		sp.edit().putLong("update_time", stored - 4 * DAY).commit();
		check("2.0", false);
		assertTrue(sp.getLong("update_time", -1) >= stored);
	}
}
