/*
 * Parses an update-check JSON reply and routes it to abstract callbacks that a subclass
 * implements. parseJson reads the "err" object if it exists and the "normal" object otherwise. The
 * error branch maps err_type to ERRORS by constant name. The normal branch maps the numeric "re"
 * string to NORMALS by position, and update replies pass version, size, comment and url strings to
 * manUpdate or sugUpdate.
 */
package com.lornerel.update;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UpdChkParse {

	public static final String ERROR_KEY = "err";
	public static final String ERROR_TYPE_KEY = "err_type";
	public static final String ERROR_INFO_KEY = "err_info";
	public static final String NORMAL_KEY = "normal";
	public static final String NORMAL_TYPE_KEY = "re";
	public static final String NORMAL_VERSION_KEY = "version";
	public static final String NORMAL_SIZE_KEY = "size";
	public static final String NORMAL_INFO_KEY = "comment";
	public static final String NORMAL_ADDR_KEY = "url";

	private static final String TAG = UpdChkParse.class.toString();

	public enum ERRORS {
		APP_NAME_NOTEXIST, VERSION_NOTEXSIT, NET_DISAVAILABLE, SERVER_ERROR, NET_EXCEPTION
	}

	public enum NORMALS {
		NOT_UPDATE, SUG_UPDATE, MAN_UPDATE, NO_NAME, NO_VERSION, OTHERS
	}

	public final void parseJson(String json) throws JSONException {
		JSONObject root = new JSONObject(json);

		if (root.has(ERROR_KEY)) {
			parseError(root.getJSONObject(ERROR_KEY));
		} else {
			// If neither "err" nor "normal" is present, this throws JSONException.
			parseNormal(root.getJSONObject(NORMAL_KEY));
		}
	}

	private void parseNormal(JSONObject normal) throws JSONException {
		String re = normal.getString(NORMAL_TYPE_KEY);
		try {
			int reCode = Integer.parseInt(re);
			NORMALS type = null;
			// Valid codes are 1 to 6. For example, "2" selects values()[1], which is SUG_UPDATE.
			// "0", "7" and non-numeric text end up in the generic catch, which only logs and calls
			// no callback.
			if (reCode > 0 && reCode < NORMALS.values().length + 1) {
				type = NORMALS.values()[reCode - 1];
			} else {
				throw new Exception("server error");
			}
			handleNor(type, normal);
		} catch (JSONException e) {
			throw e;
		} catch (Exception e) {
			MyLog.e(TAG, "服务器json错误：" + normal.toString());
		}
	}

	private void handleNor(NORMALS type, JSONObject normal)
			throws JSONException {
		switch (type) {
		case NOT_UPDATE:
			notUpdate();
			break;
		case SUG_UPDATE:
		case MAN_UPDATE:
			update(type, normal);
			break;
		case NO_NAME:
			// These success-side codes reuse the error callbacks with null info, so
			// implementations must accept null.
			handleAppNameErr(null);
			break;
		case NO_VERSION:
			handleVersionErr(null);
			break;
		// OTHERS ends here without any callback.
		default:
			break;
		}
	}

	private void update(NORMALS type, JSONObject normal) throws JSONException {
		String version = normal.getString(NORMAL_VERSION_KEY);
		String size = normal.getString(NORMAL_SIZE_KEY);
		String updInfo = normal.getString(NORMAL_INFO_KEY);
		String addr = normal.getString(NORMAL_ADDR_KEY);
		update(type, version, size, updInfo, addr);
	}

	private void update(NORMALS type, String version, String size,
			String updInfo, String addr) {
		// Only SUG_UPDATE and MAN_UPDATE reach this method, so every other type here means a
		// suggested update.
		if (type == NORMALS.MAN_UPDATE) {
			manUpdate(version, size, updInfo, addr);
		} else {
			sugUpdate(version, size, updInfo, addr);
		}
	}

	protected abstract void notUpdate();
	protected abstract void manUpdate(String version, String size, String updInfo, String addr);
	protected abstract void sugUpdate(String version, String size, String updInfo, String addr);

	/*
	 * 解析错误消息
	 */
	private void parseError(JSONObject errorJson) throws JSONException {
		// err_type must be an exact constant name such as "SERVER_ERROR". Any other text makes
		// valueOf throw IllegalArgumentException.
		ERRORS error = ERRORS.valueOf(errorJson.get(ERROR_TYPE_KEY).toString());
		handleErr(error, errorJson);
	}
	
	/**
	 * err_info is read before the switch, so it must be present for every error type, even those
	 * whose handler ignores it.
	 */
	private void handleErr(ERRORS error, JSONObject errorJson) throws JSONException {
		// 错误描述(详细) ,如果是http错误描述为http状态码
		String errInfo = errorJson.getString(ERROR_INFO_KEY);
		
		switch (error) {
		case APP_NAME_NOTEXIST:
			handleAppNameErr(errInfo);
			break;
		case VERSION_NOTEXSIT:
			handleVersionErr(errInfo);
			break;
		case NET_DISAVAILABLE:
			handleNetDisableErr();
			break;
		case SERVER_ERROR:
			try {
				// For example, "404" becomes 404, while "timeout" is turned into an
				// IllegalArgumentException.
				int httpCode = Integer.parseInt(errInfo);
				handleServerErr(httpCode);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(
						"server error must input http code as INTEGER");
			}
			break;
		case NET_EXCEPTION:
			handleNetException();
			break;
		}
	}

	protected abstract void handleAppNameErr(String errInfo);
	protected abstract void handleVersionErr(String errInfo);
	protected abstract void handleNetDisableErr();
	protected abstract void handleNetException();
	protected abstract void handleServerErr(int httpCode);
}
