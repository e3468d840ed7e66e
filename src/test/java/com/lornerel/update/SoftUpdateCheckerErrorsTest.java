package com.lornerel.update;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** checkUpdate's and notifyAction's errors: no update server, the stand-in's or any other, listens here. */
@RunWith(RobolectricTestRunner.class)
public class SoftUpdateCheckerErrorsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SoftUpdateChecker checker = new SoftUpdateChecker(context);

	private static String errOf(JSONObject result) throws Exception {
		JSONObject err = result.getJSONObject("err");
		return err.get("err_type") + ":" + err.get("err_info");
	}

	@Test
	public void checksThatStopBeforeTheNetwork() throws Exception {
		assertEquals("APP_NAME_NOTEXIST:", errOf(checker.checkUpdate("", "1.0", null, "")));
		assertEquals("VERSION_NOTEXSIT:", errOf(checker.checkUpdate(StandIn.APP, null, null, "")));
		assertEquals("APP_NAME_NOTEXIST:", errOf(checker.notifyAction(null, "1.0", null, "",
				SoftUpdateChecker.EVENT_FETCH_UPDATE, null)));
		assertEquals("VERSION_NOTEXSIT:", errOf(checker.notifyAction(StandIn.APP, "", null, "",
				SoftUpdateChecker.EVENT_FETCH_UPDATE, null)));

		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		assertEquals("NET_DISAVAILABLE:", errOf(checker.checkUpdate(StandIn.APP, "1.0", null, "")));
		assertEquals("NET_DISAVAILABLE:", errOf(checker.notifyAction(StandIn.APP, "1.0", null, "",
				SoftUpdateChecker.EVENT_FETCH_UPDATE, null)));
	}

	@Test
	public void noServerListeningIsANetException() throws Exception {
		assertEquals("NET_EXCEPTION:", errOf(checker.checkUpdate(StandIn.APP, "1.0", null, "")));
	}

	@Test
	public void anHttpErrorOrABodyThatIsNotJsonIsAServerError() throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", new HttpHandler() {
			private int requests;

			@Override
			public void handle(HttpExchange ex) throws IOException {
				byte[] body = "busy".getBytes("UTF-8");
				ex.sendResponseHeaders(requests++ == 0 ? 503 : 200, body.length);
				OutputStream os = ex.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		server.start();
		try {
			assertEquals("SERVER_ERROR:503", errOf(checker.checkUpdate(StandIn.APP, "1.0", null, "")));
			assertEquals("SERVER_ERROR:busy", errOf(checker.checkUpdate(StandIn.APP, "1.0", null, "")));
		} finally {
			server.stop(0);
		}
	}
}
