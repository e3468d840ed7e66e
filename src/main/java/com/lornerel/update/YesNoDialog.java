package com.lornerel.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * 带“是”与“否”两个按钮的对话框
 */
public class YesNoDialog extends AlertDialog {

	public YesNoDialog(Activity activity) {
		super(activity);
	}

	public void setYesButton(String text, DialogInterface.OnClickListener lsnr) {
		setButton(BUTTON_POSITIVE, text, lsnr);
	}

	public void setNoButton(DialogInterface.OnClickListener lsnr) {
		setButton(BUTTON_NEGATIVE, "暂不更新", lsnr);
	}
}
