/*
 * Asks an update server over HTTP GET and returns the outcome as one JSON object. A reply that
 * parses as JSON goes under "normal". Missing arguments, no network, IO failures, a non-200 status
 * or a non-JSON body go under "err", with err_type and err_info. The blocking check and
 * notifyAction validate input the same way, fill a parameter map and pass it to requestUrl, which
 * writes its result into the caller's root object. The asynchronous check runs the blocking one on
 * a new thread and hands its result to the listener.
 */
package com.lornerel.update;

import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SoftUpdateChecker implements CheckUpdate {
	private static final String TAG = SoftUpdateChecker.class.toString();
	// 提供检查更新信息的网站URL,资源根目录
	private static final String CHECK_URL = "https://updates.example/cm/andr/auto_update.php";

	// 程序针对正式环境（默认）
	public static final String MODE_PROD = "prod";
	// 程序针对开发环境
	public static final String MODE_DEV = "dev";

	// 拉版事件
	public static final String EVENT_FETCH_UPDATE = "fetch";
	// 下载事件
	public static final String EVENT_DOWNLOAD_UPDATE = "download";
	// 拒绝下载（前提：在提示更新并做下载操作时若点击拒绝则计入此事件）
	public static final String EVENT_REJECT_UPDATE = "reject";
	// 取消更新（前提：在提示更新并做下载操作时若点击取消则计入此事件）
	public static final String EVENT_CANCEL_UPDATE = "cancel";

	/**
	 * Used only for the network connectivity check before a request.
	 */
	protected Context mContext;

	public SoftUpdateChecker(Context context) {
		mContext = context;

	}

	public JSONObject checkUpdate(String appName, String version,
			String appid, String mode) {
		JSONObject root = new JSONObject();
		// A null or empty mode falls back to prod, so the server always receives a mode value.
		if (mode == null || "".equals(mode)) {
			mode = MODE_PROD;
		}
		// Checks run in order, so only the first failing one is recorded, and in that case no
		// request is sent; appid is not checked here.
		if (appName == null || "".equals(appName)) {
			addError(UpdChkParse.ERRORS.APP_NAME_NOTEXIST, root, null);
		} else if (version == null || "".equals(version)) {
			addError(UpdChkParse.ERRORS.VERSION_NOTEXSIT, root, null);
		} else if (!NetworkHelper.isNetConnected(mContext)) {
			addError(UpdChkParse.ERRORS.NET_DISAVAILABLE, root, null);
		} else {
			try {
				Map<String, String> data = new HashMap<String, String>();
				data.put("softname", appName);
				data.put("version", version);
				data.put("appid", appid);
				data.put("mode", mode);
				requestUrl(data, root);
			} catch (IOException e) {
				MyLog.e(TAG, "网络连接IO异常");
				addError(UpdChkParse.ERRORS.NET_EXCEPTION, root, null);
			}
		}
		MyLog.i(TAG, "server return json processed is: " + root);
		return root;
	}

	/**
	 * Parameters with null values are skipped, so a null appid is simply left out of the query.
	 * HashMap iteration means the order of the pairs is not fixed.
	 */
	protected void requestUrl(Map<String, String> data, JSONObject root)
			throws IOException {
		String query_param = "?";
		for (String key : data.keySet()) {
			if (data.get(key) == null) {
				continue;
			}
			// The first pair follows "?" directly and later ones get "&". For example,
			// {softname=a, version=1} becomes "?softname=a&version=1", or the reverse order.
			if (!query_param.endsWith("?")) {
				query_param += "&";
			}
			// The one-argument URLEncoder.encode uses the platform default charset.
			query_param += key + "=" + URLEncoder.encode(data.get(key));
		}
		HttpGet httpRequest = new HttpGet(CHECK_URL + query_param);
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = httpClient.execute(httpRequest);

		// 检查是否请求成功
		int httpCode = httpResponse.getStatusLine().getStatusCode();
		if (httpCode != HttpStatus.SC_OK) {
			// The body is not read here; err_info holds the status as text, e.g. "404".
			addError(UpdChkParse.ERRORS.SERVER_ERROR, root, Integer.toString(httpCode));
		} else {
			String httpResult = EntityUtils.toString(httpResponse.getEntity());
			MyLog.i(TAG, "return result is " + httpResult);
			try {
				JSONObject normal = new JSONObject(httpResult);
				root.put("normal", normal);
			} catch (JSONException e) {
				MyLog.w(CHECK_URL, "服务器返回的消息不为JSON");
				// err_info carries the raw body so the caller can see what the server sent.
				addError(UpdChkParse.ERRORS.SERVER_ERROR, root, httpResult);
			}
		}
		httpClient.getConnectionManager().shutdown();
	}

	/**
	 * A null msg becomes an empty err_info. A JSONException is only logged, leaving root without
	 * an "err" field.
	 */
	private void addError(UpdChkParse.ERRORS type, JSONObject root, String msg) {
		String info = (msg != null) ? msg : "";
		JSONObject error = new JSONObject();
		try {
			error.put("err_type", type);
			error.put("err_info", info);
			root.put("err", error);
		} catch (JSONException e) {
			MyLog.e(TAG, e.getMessage());
		}
	}

	/**
	 * The listener is called on the worker thread, not on the caller's thread, so UI updates
	 * inside it must be posted back.
	 */
	public void checkUpdate(final String appName, final String version,
			final String appid, final String mode, final OnCheckFinish lsnr) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject resultJson = checkUpdate(appName, version, appid, mode);
				lsnr.onCheckFinish(resultJson);
			}
		}).start();
	}

	public JSONObject notifyAction(String appName, String version,
			String appid, String mode, String action, String imsi) {
		JSONObject root = new JSONObject();
		if (mode == null || "".equals(mode)) {
			mode = MODE_PROD;
		}
		// A null imsi becomes "" so it is still sent as an empty parameter, unlike a null appid or
		// action, which requestUrl drops.
		if (imsi == null) {
			imsi = "";
		}
		if (appName == null || "".equals(appName)) {
			addError(UpdChkParse.ERRORS.APP_NAME_NOTEXIST, root, null);
		} else if (version == null || "".equals(version)) {
			addError(UpdChkParse.ERRORS.VERSION_NOTEXSIT, root, null);
		} else if (!NetworkHelper.isNetConnected(mContext)) {
			addError(UpdChkParse.ERRORS.NET_DISAVAILABLE, root, null);
		} else {
			try {
				Map<String, String> data = new HashMap<String, String>();
				data.put("softname", appName);
				data.put("version", version);
				data.put("appid", appid);
				data.put("mode", mode);
				data.put("action", action);
				data.put("imsi", imsi);
				requestUrl(data, root);
			} catch (IOException e) {
				MyLog.e(TAG, "网络连接IO异常");
				addError(UpdChkParse.ERRORS.NET_EXCEPTION, root, null);
			}
		}
		MyLog.i(TAG, "server return json processed is: " + root);
		return root;
	}

}
