package com.lornerel.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** checkUpdate, with and without a listener, and notifyAction against the update server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SoftUpdateCheckerTest {
	@ClassRule
	public static final StandIn server = new StandIn();

	private final SoftUpdateChecker checker = new SoftUpdateChecker(RuntimeEnvironment.getApplication());

	@Test
	public void checkUpdateReturnsTheServersOffer() throws Exception {
		JSONObject normal = checker.checkUpdate(StandIn.APP, "1.8", "7", "").getJSONObject("normal");

		assertEquals("2", normal.getString("re"));
		assertEquals("2.0", normal.getString("version"));
		assertEquals(StandIn.COMMENT, normal.getString("comment"));
		assertEquals("https://updates.example/apk/demo.apk", normal.getString("url"));
		String asked = server.await("check");
		assertTrue(asked, asked.contains("mode=prod") && asked.contains("appid=7"));
	}

	@Test
	public void checkUpdateHandsTheResultToTheListenerFromAnotherThread() throws Exception {
		final AtomicReference<JSONObject> got = new AtomicReference<JSONObject>();
		final AtomicReference<Thread> on = new AtomicReference<Thread>();
		final CountDownLatch done = new CountDownLatch(1);
		checker.checkUpdate(StandIn.APP, "2.0", null, SoftUpdateChecker.MODE_DEV,
				new CheckUpdate.OnCheckFinish() {
					@Override
					public void onCheckFinish(JSONObject json) {
						got.set(json);
						on.set(Thread.currentThread());
						done.countDown();
					}
				});

		assertTrue(done.await(30, TimeUnit.SECONDS));
		assertNotSame(Thread.currentThread(), on.get());
		assertEquals("{\"normal\":{\"re\":\"1\"}}", got.get().toString());
	}

	@Test
	public void notifyActionReachesTheServer() throws Exception {
		JSONObject result = checker.notifyAction(StandIn.APP, "1.8", null, "",
				SoftUpdateChecker.EVENT_REJECT_UPDATE, "460001234567890");

		assertEquals("reject", result.getJSONObject("normal").getJSONObject("recorded").getString("action"));
		String recorded = server.await("action reject");
		assertTrue(recorded, recorded.contains("imsi=460001234567890"));
	}
}
