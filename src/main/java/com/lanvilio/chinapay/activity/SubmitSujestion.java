/*
 * Collects feedback text and a phone number and sends them, together with the current order's
 * identity fields, through SubmitFeedbackTask. When the screen is created, order is taken from the
 * static CheckOrderTask.orderInfo, and onCreate pre-fills the phone field from it. On submit,
 * onClick checks the input in a fixed order and shows a toast for the first rule that fails. The
 * order is: content non-empty, phone non-empty, content at most 500 characters, then
 * InfoMain.isValidPhone. The soft keyboard is hidden after any click that passes the double-click
 * guard.
 */
package com.lanvilio.chinapay.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvilio.chinapay.util.AppUtil;
import com.lanvilio.chinapay.util.ChinaPayConfig;
import com.lanvilio.chinapay.data.OrderInfo;
import com.lanvilio.chinapay.task.CheckOrderTask;
import com.lanvilio.chinapay.task.SubmitFeedbackTask;

/**
 * 描述:  意见反馈类
 */
public class SubmitSujestion extends Activity implements View.OnClickListener {
	/**
	 * A field initializer, so it captures orderInfo when the activity object is constructed; later
	 * changes to the static field are not seen.
	 */
	OrderInfo order = CheckOrderTask.orderInfo;

	EditText suggestionEdit;

	EditText phoneEdit;

	Button backButton;

	Button submitButton;

	@Override
	public void onClick(View view) {
		if (!AppUtil.isDoubleClick()) {
			if (view.getId() == AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_back")) {
				finish();
			} else if (view.getId() == AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "sujestion_submit")) {
				String content = suggestionEdit.getText().toString().trim();
				String phone = phoneEdit.getText().toString().trim();
				if (content != null && !content.equals("")) {
					if (phone != null && !phone.equals("")) {
						// Counts characters, so 500 Chinese characters are accepted and a 501st is
						// rejected.
						if (content.length() > 500) {
							Toast.makeText(SubmitSujestion.this, "内容不能超过500字！", Toast.LENGTH_SHORT)
									.show();
						} else if (!InfoMain.isValidPhone(phone)) {
							Toast.makeText(SubmitSujestion.this, "请输入有效的手机号码！",
									Toast.LENGTH_SHORT).show();
						} else {
							// The feedback carries the current order's id type, id number and
							// cardholder name.
							new SubmitFeedbackTask(this, content, order.getIdType(), order.getIdNo(),
									order.getName(), phone).execute();
						}
					} else {
						Toast.makeText(SubmitSujestion.this, "手机号码不能为空！", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(SubmitSujestion.this, "意见反馈内容不能为空！", Toast.LENGTH_SHORT).show();
				}
			}
			// Runs after both back and submit clicks, including after finish() on back.
			InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		((ChinaPayApplication)this.getApplication()).addActivity(this);

		// A restored instance with an empty payType only shows a toast; no layout is set and no
		// views are bound.
		if (savedInstanceState != null && ChinaPayConfig.payType.equals("")) {
			AppUtil.showToast(SubmitSujestion.this,"非法操作，请退出后重试");
		} else {
			setContentView(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "layout", "chinapay_sujestion_info"));
	
			backButton = (Button) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_back"));
			backButton.setOnClickListener(this);
			submitButton = (Button) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "sujestion_submit"));
			submitButton.setOnClickListener(this);
			suggestionEdit = (EditText) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "et_sujestion"));
			phoneEdit = (EditText) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "et_phone"));
	
			// The phone is pre-filled only when the order carries a non-empty one, and the user
			// can still edit it.
			if (order.getPhone() != null && !order.getPhone().equals("")) {
				phoneEdit.setText(order.getPhone());
			}
		}
	}
}
