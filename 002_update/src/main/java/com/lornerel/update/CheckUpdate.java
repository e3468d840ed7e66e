package com.lornerel.update;

import org.json.JSONObject;

public interface CheckUpdate {

	public abstract JSONObject checkUpdate(String appName, String version, String appid, String mode);
	
	public static interface OnCheckFinish {
		public void onCheckFinish(JSONObject json);
	}

	public abstract void checkUpdate(String appName, String version, String appid, String mode, OnCheckFinish lsnr);

}
