/*
 * Shows the final payment or authorization result and stores it in AppUtil.resultMessage as an XML
 * fragment. onCreate takes resultCode and resultDesc from the intent extras and the order from the
 * static CheckOrderTask.orderInfo. It fills in the merchant, product, amount, time and order
 * number, then picks the success or failure panels by whether resultCode is "0000" and by
 * ChinaPayConfig.payType "1" or "2". The return button hands the result back, clears the shared
 * order and closes every activity registered with ChinaPayApplication. onSaveInstanceState and the
 * restore branch of onCreate carry resultMessage across recreation.
 */
package com.lanvilio.chinapay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvilio.chinapay.util.AppUtil;
import com.lanvilio.chinapay.util.ChinaPayConfig;
import com.lanvilio.chinapay.data.OrderInfo;
import com.lanvilio.chinapay.task.CheckOrderTask;

/**
 * 描述:  支付完成及结果类
 */
public class ResultInfo extends Activity implements View.OnClickListener {
	/**
	 * Copied from CheckOrderTask.orderInfo in onCreate; must be non-null there because it is
	 * dereferenced without a check.
	 */
	OrderInfo order;

	TextView moneyText;

	TextView productText;

	TextView merchantNameText;

	TextView orderNumberText;

	TextView timeText;

	TextView reasonText;

	TextView resultText;

	TextView resultSuccessText;

	LinearLayout merchantZone;

	LinearLayout moneyLayout;

	Button btnReturn;

	Button btnHelp;

	RelativeLayout successInfo;

	RelativeLayout failInfo;

	Bundle extras;

	/**
	 * Intent extra; "0000" selects the success branch, any other value the failure branch.
	 */
	private String resultCode;

	private String resultDesc;

	/**
	 * Used to register this screen and, on return, to close every registered activity together.
	 */
	ChinaPayApplication app;

	@Override
	public void onBackPressed() {
		// 屏蔽返回键
	}

	@Override
	public void onClick(View view) {
		// Clicks are ignored whenever AppUtil.isDoubleClick reports true.
		if (!AppUtil.isDoubleClick()) {
			if (view.getId() == AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_help")) {
				Intent i = new Intent(ResultInfo.this, HelpMain.class);
				startActivity(i);
			} else if (view.getId() == AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_return")) {
				// AppUtil.returnResult runs before the shared order is cleared and before all
				// activities are closed.
				AppUtil.returnResult();
				finish();
				// Clears the static order so that no later screen reads this finished one.
				CheckOrderTask.orderInfo = null;
				app.finishAll();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registering here is what lets app.finishAll close this screen as well.
		app = (ChinaPayApplication) getApplication();
		app.addActivity(this);

		// A restored instance with an empty payType cannot rebuild this screen. The result saved
		// in onSaveInstanceState is copied back into AppUtil.resultMessage before everything closes.
		if (savedInstanceState != null && ChinaPayConfig.payType.equals("")) {
			// When nothing was saved, the current resultMessage is kept as it is.
			if (savedInstanceState.getString("payresult") != null) {
				AppUtil.resultMessage = savedInstanceState.getString("payresult");
			}
			finish();
			app.finishAll();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "layout", "chinapay_result_info"));
			// Extras are assumed present; resultCode and resultDesc both come from them.
			extras = getIntent().getExtras();
			resultCode = extras.getString("resultCode");
			resultDesc = extras.getString("resultDesc");
			order = CheckOrderTask.orderInfo;

			moneyLayout = (LinearLayout) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "moneymoney"));

			btnReturn = (Button) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_return"));
			btnReturn.setOnClickListener(this);

			resultSuccessText = (TextView) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "result_success_text"));
			resultText = (TextView) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "result_text"));

			merchantNameText = (TextView) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "tv_shanghu_name"));
			productText = (TextView) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "tv_shangpin"));
			moneyText = (TextView) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "tv_money"));

			failInfo = (RelativeLayout) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "result_fail_info"));
			successInfo = (RelativeLayout) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "result_success_info"));
			reasonText = (TextView) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "result_reason"));

			timeText = (TextView) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "tv_time"));
			orderNumberText = (TextView) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "tv_order_number"));

			btnHelp = (Button) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_help"));
			btnHelp.setOnClickListener(this);

			merchantZone = (LinearLayout) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "merchant_zone"));

			merchantNameText.setText(order.getMerchantName());

			// Time and order number come from ChinaPayConfig, not from the order object.
			timeText.setText(AppUtil.formatDateTime(ChinaPayConfig.orderTime));
			orderNumberText.setText(ChinaPayConfig.merchantOrderId);

			// A null or empty product name is shown as "无".
			if (order.getProductName() != null && !order.getProductName().equals("")) {
				productText.setText(order.getProductName());
			} else {
				productText.setText("无");
			}

			// The formatted amount gets "元" appended.
			moneyText.setText(AppUtil.formatAmount(order.getMoney()) + "元");

			if (resultCode.equals("0000")) {
				AppUtil.resultMessage = "<respCode>0000</respCode>";
				// For payType "1" the amount and merchant blocks are hidden; for "2" the success
				// text is set. Any other value leaves the layout's defaults.
				if (ChinaPayConfig.payType.equals("1")) {
					moneyLayout.setVisibility(View.GONE);
					merchantZone.setVisibility(View.GONE);
				} else if (ChinaPayConfig.payType.equals("2")) {
					resultSuccessText.setText(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "string", "cp_pay_sucess"));
				}
				// Help is hidden on success and shown on failure.
				btnHelp.setVisibility(View.GONE);
			} else {
				// On failure the success panel is hidden and the fail panel is shown.
				successInfo.setVisibility(View.GONE);
				failInfo.setVisibility(View.VISIBLE);
				btnHelp.setVisibility(View.VISIBLE);

				if (ChinaPayConfig.payType.equals("1")) {
					moneyLayout.setVisibility(View.GONE);
					resultText.setText(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "string", "cp_oauth_failed"));
					merchantZone.setVisibility(View.GONE);
				} else if (ChinaPayConfig.payType.equals("2")) {
					resultText.setText(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "string", "cp_pay_failed"));
				}
				// resultMessage holds both code and description, e.g. code 1001 with description "x"
				// gives "<respCode>1001</respCode><respDesc>x</respDesc>".
				if (resultCode != null && !resultCode.equals("")) {
					// The screen shows code and description joined by "|", for example "1001|x".
					if (resultDesc != null && !resultDesc.equals("")) {
						reasonText.setText(resultCode + "|" + resultDesc);
						AppUtil.resultMessage = "<respCode>" + resultCode + "</respCode><respDesc>" + resultDesc
								+ "</respDesc>";
					} else {
						// With no description, the cp_reason_unknow text is used both on screen
						// and inside respDesc.
						reasonText.setText(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "string", "cp_reason_unknow"));
						AppUtil.resultMessage = "<respCode>" + resultCode
								+ "</respCode><respDesc>"
								+ getString(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "string", "cp_reason_unknow"))
								+ "</respDesc>";
					}
				} else {
					// A null or empty code is reported as 9999; reasonText is not set here and
					// keeps its layout text.
					AppUtil.resultMessage = "<respCode>9999</respCode><respDesc>"
							+ getString(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "string", "cp_reason_unknow")) + "</respDesc>";
				}
			}
		}
	}

	/**
	 * 描述: 保存支付结果，供界面重建时使用
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets a recreated instance restore resultMessage in onCreate.
		outState.putString("payresult", AppUtil.resultMessage);
	}

}
