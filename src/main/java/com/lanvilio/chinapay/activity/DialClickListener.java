/*
 * Dialog button handler that starts a phone call to the number currently shown in HelpMain's
 * telNumberView.
 */
package com.lanvilio.chinapay.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * 描述: 拨打帮助界面中显示的电话号码
 */
final class DialClickListener implements DialogInterface.OnClickListener {
	
	DialClickListener(HelpMain helpActivity) {
		this.helpActivity = helpActivity;
	}

	final HelpMain helpActivity;

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		// Trimming keeps stray spaces out of the tel: URI.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
				+ helpActivity.telNumberView.getText().toString().trim()));
		helpActivity.startActivity(intent);
	}
}
