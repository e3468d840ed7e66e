package com.lornerel.update;

import org.json.JSONObject;

public interface CheckUpdate {
	/**
	 * 请求net上的服务器，是否有更新的版本
	 * 
	 * @param appName
	 *            ：应用名称
	 * @param version
	 *            ：当前应用的版本号
	 * @param appid
	 *            ：在联网服务器上注册的应用编号,（可为空）
	 * @return ：json，包含全部必需和可用的信息,当接口调用出错时，“err”字段非空，err字段包含了err_type和err_info，前者可由接口方定义（参照：UpdChkParse.ERRORS），后者可由服务器端定义
	 */
	public JSONObject checkUpdate(String appName, String version, String appid,
			String mode);

	/**
	 * 异步请求net上的服务器，是否有更新的版本（接口定义同上）
	 * 
	 * @param appName
	 * @param version
	 * @param appid
	 *            ：在联网服务器上注册的应用编号,（可为空）
	 * @param lsnr
	 */
	public void checkUpdate(String appName, String version, String appid,
			String mode, OnCheckFinish lsnr);

	/**
	 * 提醒服务器，本次更新的处理方式
	 * 
	 * @param appName
	 * @param version
	 * @param appid
	 *            ：在联网服务器上注册的应用编号,（可为空）
	 * @param mode
	 * @param action
	 * @return JSONObject包含以下字段：normal/err(详细见checkUpdate方法),normal是正常服务的返回值
	 */
	public JSONObject notifyAction(String appName, String version,
			String appid, String mode, String action, String imsi);

	/**
	 * 获取checkUpdate 返回的结果回调接口
	 */
	public interface OnCheckFinish {
		public void onCheckFinish(JSONObject json);
	}

}
