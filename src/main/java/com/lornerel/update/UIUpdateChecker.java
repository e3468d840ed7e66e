/*
 * Runs an update check and walks the user through the result with dialogs. check skips the server
 * when the last recorded check is under three days old, unless mandantory is set. Otherwise it
 * builds a request map, calls the inherited four-argument checkUpdate and feeds the reply to an
 * UpdChkParse subclass. Its callbacks either record the check time or call update, which shows a
 * yes/no dialog on the UI thread. Each dialog choice is reported through notifyAction, and "yes"
 * starts a download that installs the file. For a forced update (type 2), refusing, cancelling or
 * a failed download finishes the activity.
 */
package com.lornerel.update;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UIUpdateChecker extends SoftUpdateChecker {
	private static final String TAG = UIUpdateChecker.class.getName();
	private Activity activity;

	public UIUpdateChecker(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	public void check(String appName, String version, String appid, String mode) {
		check(appName, version, appid, mode, false);
	}

	public void check(String appName, String version, String appid,
			String mode, boolean mandantory) {
		final String PREF_NAME = "update_check";
		final String PREF_TIME_NAME = "update_time";
		// 3 × 24 × 60 × 60 × 1000 ms, so a recorded check blocks new ones for three days.
		final long THREED_DAYS_MILI = 259200000L;

		final SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		// With no stored time the default -1 makes the difference exceed three days, so the first
		// call always checks.
		long sp_time = sp.getLong(PREF_TIME_NAME, -1);
		if (System.currentTimeMillis() - sp_time > THREED_DAYS_MILI
				|| mandantory) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("softname", appName);
			data.put("s_version", version);
			data.put("appid", appid);
			data.put("mode", mode);
			String imsi = ((TelephonyManager) activity
					.getSystemService(Context.TELEPHONY_SERVICE))
					.getSubscriberId();
			data.put("imsi", imsi);
			JSONObject result = super.checkUpdate(appName, version, appid, mode);

			// The same map is captured by the parser callbacks and later by every notifyAction
			// report, which add version, u_type and action to it.
			UpdChkParse ucp = createParser(sp, data);

			try {
				ucp.parseJson(result.toString());
			} catch (JSONException e) {
				MyLog.e(TAG, e.getMessage());
			}
		}
	}

	private UpdChkParse createParser(final SharedPreferences sp,
			final Map<String, String> data) {
		UpdChkParse ucp = new UpdChkParse() {
			@Override
			protected void sugUpdate(String version, String size,
					String comment, String url) {
				data.put("version", version);
				data.put("u_type", "suggest");
				// Type 1 marks a suggested update; storing the time here means a declined
				// suggestion is not offered again for three days.
				update(version, size, comment, url, 1, data);
				sp.edit().putLong("update_time", System.currentTimeMillis())
						.commit();
			}

			@Override
			protected void notUpdate() {
				sp.edit().putLong("update_time", System.currentTimeMillis())
						.commit();
			}

			@Override
			protected void manUpdate(String version, String size,
					String comment, String url) {
				data.put("version", version);
				data.put("u_type", "force");
				// No time is stored for a forced update, so every later check call asks the server
				// again.
				update(version, size, comment, url, 2, data);
			}

			@Override
			protected void handleVersionErr(String err_info) {

			}

			@Override
			protected void handleServerErr(int code) {

			}

			@Override
			protected void handleNetException() {

			}

			@Override
			protected void handleNetDisableErr() {

			}

			@Override
			protected void handleAppNameErr(String err_info) {

			}
		};
		return ucp;
	}

	private void update(final String version, final String size,
			final String comment, final String url, final int type,
			final Map<String, String> notify_data) {
		// Parser callbacks run on whatever thread called check, so the dialogs are built on the UI
		// thread instead.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				do_update(version, size, comment, url, type, notify_data);
			}
		});
	}

	private void do_update(final String version, final String size,
			final String comment, final String url, final int type,
			final Map<String, String> notify_data) {
		// The fetch event is reported before the dialog appears, whatever the user then chooses.
		notifyAction(notify_data, EVENT_FETCH_UPDATE);

		final YesNoDialog ynd = new YesNoDialog(activity);
		ynd.setTitle("检测到新版本");
		String msg = "版本：" + version + "\n大小：" + size + "\n更新内容：" + comment;
		// 创建下载信息弹窗
		final ProgressDialog pd = new ProgressDialog(activity);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("正在下载...");
		if (type == 2) {
			msg += "\n现在版本已无法使用，是否更新到最新版本？";
			// For a forced update, cancelling the download spinner closes the activity, since the
			// current version is declared unusable.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					MyLog.i(TAG, "download been cancelld");
					activity.finish();
				}
			});
		}
		ynd.setMessage(msg);
		ynd.setYesButton("更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				notifyAction(notify_data, EVENT_DOWNLOAD_UPDATE);
				// 创建下载出错时的处理器
				UpdateDownload.DownloadHandler hdlr = createHandler();
				// 创建更新任务，实现点击下载后的显示进度、下载后安装等操作
				UpdateDownload.DownloadTask task = createTask(pd, type);
				UpdateDownload.downloadUpdate(url, hdlr, task);
			}
		});
		ynd.setNoButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				notifyAction(notify_data, EVENT_REJECT_UPDATE);
				if (type == 2) {
					activity.finish();
				}
			}
		});
		ynd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				notifyAction(notify_data, EVENT_CANCEL_UPDATE);
				if (type == 2) {
					activity.finish();
				}
			}
		});
		ynd.show();
	}

	private UpdateDownload.DownloadTask createTask(final ProgressDialog pd,
			final int type) {
		UpdateDownload.DownloadTask task = new UpdateDownload.DownloadTask() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pd.show();
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				pd.dismiss(); // 结束掉进度条对话框
				// A non-null result is passed to the installer as the downloaded file. On null, a
				// suggested update leaves the activity running, while a forced one closes it.
				if (result != null) {
					ApkFileHelper.install(result, activity);
					activity.finish();
				} else if (type == 2) {
					MyLog.w(TAG, "download problem, finish activity");
					activity.finish();
				}
			}
		};
		return task;
	}

	private UpdateDownload.DownloadHandler createHandler() {
		UpdateDownload.DownloadHandler hdlr = new UpdateDownload.DownloadHandler() {
			@Override
			public void handleUrlErr(Bundle data) {
				toast("网络异常，请稍后再试");
			}

			@Override
			public void handleOpenSdErr(Bundle data) {
				toast("sd卡还未准备好，无法下载");
			}

			@Override
			public void handleNoSdErr(Bundle data) {
				toast("没有sd卡，无法下载");
			}

			@Override
			public void handleNetErr(Bundle data) {
				toast("网络异常，请稍后再试");
			}

			@Override
			public void handleFileEmptyErr(Bundle data) {
				toast("网络异常，请稍后再试");
			}
		};
		return hdlr;
	}

	private void notifyAction(final Map<String, String> data,
			final String action) {
		// Each report gets its own thread, so the network request stays off the UI thread. The
		// response is written into a throwaway JSONObject, and an IOException is only printed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				MyLog.i(TAG, "notify action " + action);
				data.put("action", action);
				try {
					requestUrl(data, new JSONObject());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void toast(final String msg) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null message is ignored, so no empty toast is shown.
				if (msg != null) {
					Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
