/*
 * Help screen whose five tappable views all route to onClick, which picks a branch by comparing
 * the view id with ids looked up by resource name. The company-info row loads a bundled HTML page
 * into a WebView. The flag companyInfoShown makes the back button and the back key hide that page
 * first instead of closing the screen. The phone row asks for confirmation before
 * DialClickListener runs. The activity registers with ChinaPayApplication so finishAll can close
 * it.
 */
package com.lanvilio.chinapay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvilio.chinapay.util.AppUtil;
import com.lanvilio.chinapay.util.ChinaPayConfig;

/**
 * 
 * @ClassName: HelpMain
 * @Description: 帮助说明的首页面
 */
public class HelpMain extends Activity implements View.OnClickListener {

	RelativeLayout companyInfoLayout;// 公司介绍
	RelativeLayout supportBankLayout;// 支持银行
	RelativeLayout suggestionLayout;// 意见
	RelativeLayout telLayout;// 服务电话
	WebView companyInfoWeb;// 公司介绍的内容展示
	Button backButton;
	TextView versionView;
	TextView telNumberView;
	/**
	 * True only while the company-info WebView is visible; set in onClick and cleared by
	 * hideCompanyInfo.
	 */
	boolean companyInfoShown;
	ChinaPayApplication app;

	private void hideCompanyInfo() {
		companyInfoWeb.setVisibility(View.GONE);
		companyInfoShown = false;
	}

	public void onClick(View view) {
		// Taps that AppUtil.isDoubleClick flags are dropped before any id is compared, so a quick
		// double tap does not open two screens or two dialogs.
		if (AppUtil.isDoubleClick())
			return;
		// Ids are resolved from resource names at run time, so each name here must match the one
		// used in onCreate and in the layout.
		if (view.getId() == AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "sujestion")) {
			startActivity(new Intent(this, SubmitSujestion.class));
		} else if (view.getId() == AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "support_bank")) {
			startActivity(new Intent(this, SustainBankList.class));
		} else if (view.getId() == AppUtil.getConstantValue(AppUtil.resourceClassPrefix,
				"id", "company_info")) {
			companyInfoWeb.loadUrl("file:///android_asset/chinapay_company_info.html");
			companyInfoWeb.setVisibility(View.VISIBLE);
			companyInfoShown = true;
		} else if (view.getId() == AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "tel")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			// The message uses whatever number the tel_number view currently shows, trimmed of
			// surrounding spaces.
			builder.setMessage("您将拨打24小时客服电话:"
					+ telNumberView.getText().toString().trim());
			builder.setPositiveButton("确定", new DialClickListener(this));
			// A null listener still closes the dialog when Cancel is tapped, and nothing is
			// dialed.
			builder.setNegativeButton("取消", null);
			builder.show();
		} else if (view.getId() == AppUtil.getConstantValue(AppUtil.resourceClassPrefix,
				"id", "btn_back")) {
			// The first press hides the company page if it is open, and the next press finishes
			// the activity.
			if (companyInfoShown)
				hideCompanyInfo();
			else
				finish();
		}
	}

	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		app = (ChinaPayApplication) getApplication();
		// Registered before any early return, so finishAll can close this screen even when setup
		// stops below.
		app.addActivity(this);

		// When the activity is re-created with saved state and ChinaPayConfig.payType is empty, a
		// message is shown and onCreate returns before any layout is set or any view is bound.
		if (bundle != null) {
			if (ChinaPayConfig.payType.equals("")) {
				AppUtil.showMessageDialog(this, "非法操作，请退出后重试");
				return;
			}
		}
		// FEATURE_NO_TITLE must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,
				"layout", "chinapay_help_main"));
		companyInfoLayout = (RelativeLayout) findViewById(AppUtil.getConstantValue(
				AppUtil.resourceClassPrefix, "id", "company_info"));
		companyInfoLayout.setOnClickListener(this);
		supportBankLayout = (RelativeLayout) findViewById(AppUtil.getConstantValue(
				AppUtil.resourceClassPrefix, "id", "support_bank"));
		supportBankLayout.setOnClickListener(this);
		suggestionLayout = (RelativeLayout) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,
				"id", "sujestion"));
		suggestionLayout.setOnClickListener(this);

		versionView = (TextView) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,
				"id", "version_number"));
		// An empty plugin version shows a placeholder; otherwise "V" is prefixed, so "1.2" is
		// displayed as "V1.2".
		if ("".equals(ChinaPayConfig.pluginVersion)) {
			versionView.setText("未知版本号");
		} else {
			versionView.setText("V" + ChinaPayConfig.pluginVersion);
		}

		telLayout = (RelativeLayout) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,
				"id", "tel"));
		telLayout.setOnClickListener(this);

		// This view gets no listener; it is only read to build the dial confirmation text.
		telNumberView = (TextView) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,
				"id", "tel_number"));

		backButton = (Button) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,
				"id", "btn_back"));
		backButton.setOnClickListener(this);

		// Its starting visibility comes from the layout, while companyInfoShown starts out false.
		companyInfoWeb = (WebView) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,
				"id", "company_info_web"));
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed only while the company page is showing, and returning true
		// stops the activity from closing; otherwise default handling applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (companyInfoShown)) {
			hideCompanyInfo();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
