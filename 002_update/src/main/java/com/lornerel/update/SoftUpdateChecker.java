package com.lornerel.update;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SoftUpdateChecker implements CheckUpdate {

	private static final String TAG = SoftUpdateChecker.class.toString();
	private Context mContext;

	public SoftUpdateChecker(Context context) {
		mContext = context;
	}

	private static final String CHECK_URL = "http://update.example/cm/andr/auto_update.php";
	public static final String MODE_PROD = "prod";
	public static final String MODE_DEV = "dev";

	/* (non-Javadoc)
	 * @see com.lornerel.update.CheckUpdate#checkUpdate(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public JSONObject checkUpdate(String appName, String version, String appid,
			String mode) {
		JSONObject processedJson = new JSONObject();

		if (mode == null || "".equals(mode)) {
			mode = MODE_PROD;
		}

		if (appName == null || "".equals(appName)) {
			addError(UpdChkParse.ERRORS.APP_NAME_NOTEXIST, processedJson, null);
		} else if (version == null || "".equals(version)) {
			addError(UpdChkParse.ERRORS.VERSION_NOTEXSIT, processedJson, null);
		} else if (!NetworkHelper.isNetConnected(mContext)) {
			addError(UpdChkParse.ERRORS.NET_DISAVAILABLE, processedJson, null);
		} else {
			try {
				requestUrl(appName, version, appid, mode, processedJson);
			} catch (IOException e) {
				MyLog.e(TAG, "网络连接IO异常");
				addError(UpdChkParse.ERRORS.NET_EXCEPTION, processedJson, null);
			}
		}

		MyLog.i(TAG, "server return json processed is: " + processedJson);

		return processedJson;
	}

	private void requestUrl(String appName, String version, String appid,
			String mode, JSONObject processedJson) throws ClientProtocolException,
			IOException {
		appName = URLEncoder.encode(appName);
		version = URLEncoder.encode(version);

		HttpGet httpGet = new HttpGet(CHECK_URL + "?softname=" + appName
				+ "&version=" + version + "&appid=" + appid + "&mode=" + mode);

		HttpResponse httpResponse = new DefaultHttpClient().execute(httpGet);
		int httpCode = httpResponse.getStatusLine().getStatusCode();

		if (httpCode != HttpURLConnection.HTTP_OK) {
			addError(UpdChkParse.ERRORS.SERVER_ERROR, processedJson,
					Integer.toString(httpCode));
		} else {
			String httpResult = EntityUtils.toString(httpResponse.getEntity());

			try {
				JSONObject jo = new JSONObject(httpResult);
				processedJson.put(UpdChkParse.NORMAL_KEY, jo);
			} catch (JSONException e) {
				MyLog.w(CHECK_URL, "服务器返回的消息不为JSON");
				addError(UpdChkParse.ERRORS.SERVER_ERROR, processedJson, httpResult);
			}

		}
	}

	private void addError(UpdChkParse.ERRORS error, JSONObject processedJson, String error_info) {
		String errInfo = (error_info != null ? error_info : "");
		JSONObject errJson = new JSONObject();
		try {
			errJson.put(UpdChkParse.ERROR_TYPE_KEY, error);
			errJson.put(UpdChkParse.ERROR_INFO_KEY, errInfo);

			processedJson.put(UpdChkParse.ERROR_KEY, errJson);
		} catch (JSONException e) {
			MyLog.e(TAG, e.getMessage());
		}
	}

	/* (non-Javadoc)
	 * @see com.lornerel.update.CheckUpdate#checkUpdate(java.lang.String, java.lang.String, java.lang.String, java.lang.String, com.lornerel.update.CheckUpdate.OnCheckFinish)
	 */
	@Override
	public void checkUpdate(String appName, String version, String appid, String mode,
			OnCheckFinish lsnr) {
		JSONObject resultJson = checkUpdate(appName, version, appid, mode);
		lsnr.onCheckFinish(resultJson);		
	}
}
