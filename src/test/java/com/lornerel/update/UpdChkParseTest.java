package com.lornerel.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdChkParseTest {

	/** Writes down each call that parseJson makes. */
	private static class Recorder extends UpdChkParse {
		final List<String> calls = new ArrayList<String>();

		@Override
		protected void notUpdate() {
			calls.add("notUpdate");
		}

		@Override
		protected void sugUpdate(String version, String size, String info, String addr) {
			calls.add("sugUpdate " + version + " " + size + " " + info + " " + addr);
		}

		@Override
		protected void manUpdate(String version, String size, String info, String addr) {
			calls.add("manUpdate " + version + " " + size + " " + info + " " + addr);
		}

		@Override
		protected void handleAppNameErr(String errInfo) {
			calls.add("handleAppNameErr " + errInfo);
		}

		@Override
		protected void handleVersionErr(String errInfo) {
			calls.add("handleVersionErr " + errInfo);
		}

		@Override
		protected void handleNetDisableErr() {
			calls.add("handleNetDisableErr");
		}

		@Override
		protected void handleNetException() {
			calls.add("handleNetException");
		}

		@Override
		protected void handleServerErr(int httpCode) {
			calls.add("handleServerErr " + httpCode);
		}
	}

	private static List<String> parse(String json) throws JSONException {
		Recorder r = new Recorder();
		r.parseJson(json);
		return r.calls;
	}

	private static String normal(String re) {
		return "{\"normal\":{\"re\":\"" + re + "\",\"version\":\"2.0\",\"size\":\"2.9KB\","
				+ "\"comment\":\"bug fixes\",\"url\":\"https://updates.example/apk/demo.apk\"}}";
	}

	@Test
	public void eachReCallsItsMethodAndAnotherReCallsNothing() throws Exception {
		assertEquals("[notUpdate]", parse(normal("1")).toString());
		assertEquals("[sugUpdate 2.0 2.9KB bug fixes https://updates.example/apk/demo.apk]",
				parse(normal("2")).toString());
		assertEquals("[manUpdate 2.0 2.9KB bug fixes https://updates.example/apk/demo.apk]",
				parse(normal("3")).toString());
		assertEquals("[handleAppNameErr null]", parse(normal("4")).toString());
		assertEquals("[handleVersionErr null]", parse(normal("5")).toString());
		assertEquals("[]", parse(normal("6")).toString());
		assertEquals("[]", parse(normal("7")).toString());
	}

	private static String err(String type, String info) {
		return "{\"err\":{\"err_type\":\"" + type + "\",\"err_info\":\"" + info + "\"}}";
	}

	@Test
	public void eachErrorTypeCallsItsHandler() throws Exception {
		assertEquals("[handleAppNameErr ]", parse(err("APP_NAME_NOTEXIST", "")).toString());
		assertEquals("[handleVersionErr ]", parse(err("VERSION_NOTEXSIT", "")).toString());
		assertEquals("[handleNetDisableErr]", parse(err("NET_DISAVAILABLE", "")).toString());
		assertEquals("[handleServerErr 503]", parse(err("SERVER_ERROR", "503")).toString());
		assertEquals("[handleNetException]", parse(err("NET_EXCEPTION", "")).toString());
	}

	@Test
	public void serverErrorWhoseInfoIsNotAnHttpCodeIsRefused() throws Exception {
		try {
			parse(err("SERVER_ERROR", "<html>busy</html>"));
			fail("a SERVER_ERROR must carry an HTTP code");
		} catch (IllegalArgumentException expected) {
		}
	}
}
