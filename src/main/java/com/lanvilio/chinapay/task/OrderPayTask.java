/*
 * Submits the card payment. The constructor builds an OrderPay.Req message from ChinaPayConfig
 * order fields and the caller's card, identity and contact values, escaping each caller value, and
 * signs it. onPreExecute shows a non-cancelable progress dialog, doInBackground sends the message
 * and polls ChinaPayConfig.responseXml, and onPostExecute dismisses the dialog. Every outcome,
 * success or failure, is passed as resultCode and resultDesc extras to ResultInfo, after which the
 * calling activity is finished.
 */
package com.lanvilio.chinapay.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.lanvilio.chinapay.activity.ResultInfo;
import com.lanvilio.chinapay.net.ServerRequest;
import com.lanvilio.chinapay.net.ServerSession;
import com.lanvilio.chinapay.util.AppUtil;
import com.lanvilio.chinapay.util.ChinaPayConfig;
import com.lanvilio.chinapay.util.ChinaPayGlobals;
import com.lanvilio.chinapay.model.DefaultResponse;
import com.lanvilio.chinapay.model.ParsedResponse;
import com.lanvilio.chinapay.model.XmlParser;

import java.io.StringReader;

/**
 * @Description:订单支付
 */
public final class OrderPayTask extends AsyncTask {

	String request = "";
	/**
	 * Stays empty if signing throws, and the empty string is then passed to newPaymentRequest.
	 */
	String encryptedRequest = "";

	/**
	 * Created in onPreExecute and dismissed in onPostExecute. AsyncTask runs both on the UI thread
	 * with onPreExecute first, so the field is set before it is dismissed.
	 */
	ProgressDialog progressDialog;

	Activity activity;

	/**
	 * Every caller argument goes through escapeXml, while the ChinaPayConfig values are inserted
	 * as they are.
	 */
	public OrderPayTask(Activity activity, String panType, String pan, String pin, String panData, String cvn2,
			String realName, String idType, String idNo, String mobileNumber, String email, String merchantOrderAmt) {
		this.activity = activity;
		request = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"//
				+ "<CpPay application=\"OrderPay.Req\""//
				+ " version=\"" + ChinaPayConfig.version + "\""//
				+ " pluginVersion=\"" + ChinaPayConfig.pluginVersion + "\""//
				+ " terminalModel=\"" + ChinaPayConfig.terminalModel + "\""//
				+ " terminalOs=\"" + ChinaPayConfig.terminalOs + "\""//
				+ " pluginSerialNo=\"" + ChinaPayConfig.pluginSerialNo + "\""//
				+ " terminalPhysicalNo=\"" + ChinaPayConfig.terminalPhysicalNo + "\">"//
				+ "<merchantId>" + ChinaPayConfig.merchantId + "</merchantId>"//
				+ "<merchantOrderId>" + ChinaPayConfig.merchantOrderId + "</merchantOrderId>"//
				+ "<merchantOrderTime>" + ChinaPayConfig.orderTime + "</merchantOrderTime>"//
				+ "<merchantOrderAmt>" + escapeXml(merchantOrderAmt) + "</merchantOrderAmt>"//
				+ "<payType>" + ChinaPayConfig.payType + "</payType>"//
				+ "<orderKey>" + ChinaPayConfig.orderKey + "</orderKey>"//
				+ "<panType>" + escapeXml(panType) + "</panType>"//
				+ "<pan>" + escapeXml(pan) + "</pan>"//
				+ "<pin>" + escapeXml(pin) + "</pin>"//
				+ "<panData>" + escapeXml(panData) + "</panData>"//
				+ "<cvn2>" + escapeXml(cvn2) + "</cvn2>"//
				+ "<realName>" + escapeXml(realName) + "</realName>"//
				+ "<idType>" + escapeXml(idType) + "</idType>"//
				+ "<idNo>" + escapeXml(idNo) + "</idNo>"//
				+ "<mobileNumber>" + escapeXml(mobileNumber) + "</mobileNumber>"//
				+ "<email>" + escapeXml(email) + "</email>"//
				+ "<keyVersion>" + ChinaPayConfig.keyVersion + "</keyVersion>"//
				+ "<sign>" + ChinaPayConfig.sign + "</sign>"//
				+ "</CpPay>";
		try {
			encryptedRequest = AppUtil.buildSignedMessage(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Escapes user input so it cannot change the structure of the request XML
	private static String escapeXml(String value) {
		// Null passes through unchanged, so string concatenation in the constructor writes the
		// literal text "null" into that element.
		if (value == null) {
			return null;
		}
		// "&" must be replaced first. "a<b" becomes "a&lt;b", whereas replacing "&" last would
		// turn it into "a&amp;lt;b".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	private ParsedResponse requestAndParse() {
		int count = 0;
		ParsedResponse response = null;
		ServerRequest req = AppUtil.newPaymentRequest(ChinaPayGlobals.serverUrl + "/cpServer", encryptedRequest);
		ChinaPayConfig.session = new ServerSession(activity);
		// Published in ChinaPayConfig; a null currentRequest during the wait makes this method
		// return null, which becomes a 9901 result.
		ChinaPayConfig.currentRequest = req;
		ChinaPayConfig.session.send(req);
		// Allows up to 301 sleeps of 300 ms, about 90 seconds, the same cap as CheckOrderTask.
		while (ChinaPayConfig.responseXml == null) {
			if (ChinaPayConfig.currentRequest == null) {
				return null;
			} else if (count > 300) {
				break;
			} else {
				count++;
			}
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (ChinaPayConfig.responseXml == null) {
			response = null;
		} else {
			if (ChinaPayConfig.responseXml != null) {
				// A rejected reply wraps an empty DefaultResponse, so the result screen gets the
				// global error or 9903 if its code is empty.
				if (!AppUtil.parseResponse(ChinaPayConfig.responseXml)) {
					ChinaPayConfig.responseXml = null;
					response = new ParsedResponse(new DefaultResponse());
				} else {
					XmlParser parser = new XmlParser();
					try {
						parser.setType(3);
						parser.parse(new StringReader(ChinaPayConfig.responseXml));
					} catch (Exception e) {
						// A parse exception is only printed; getResponse is still called and its
						// result passed on.
						e.printStackTrace();
					}
					response = parser.getResponse();
				}
			}
		}
		return response;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Object doInBackground(Object... params) {
		return requestAndParse();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Object result) {
		ParsedResponse response = (ParsedResponse) result;
		// Dismissed before any branching so the dialog closes on every outcome.
		progressDialog.dismiss();
		// Cleared so the next exchange's polling loop does not pick up this reply.
		ChinaPayConfig.responseXml = null;
		// Each branch below fills the same two extras, so ResultInfo receives resultCode and
		// resultDesc on every path.
		Intent intent = new Intent(activity, ResultInfo.class);
		if (response == null) {
			Bundle bundle = new Bundle();
			bundle.putString("resultCode", "9901");
			bundle.putString("resultDesc", "网络链接超时");
			intent.putExtras(bundle);
		} else {
			// A non-empty code is passed through unchanged, including "0000"; this task leaves
			// success and failure handling to ResultInfo.
			if (response.getCode() != null && !response.getCode().equals("")) {
				Bundle bundle = new Bundle();
				bundle.putString("resultCode", response.getCode());
				bundle.putString("resultDesc", response.getDesc());
				intent.putExtras(bundle);
			} else {
				// With no response code, the global error takes precedence over the generic 9903
				// parse failure.
				if (ChinaPayGlobals.errorCode != null && !ChinaPayGlobals.errorCode.equals("")) {
					Bundle bundle = new Bundle();
					bundle.putString("resultCode", ChinaPayGlobals.errorCode);
					bundle.putString("resultDesc", ChinaPayGlobals.errorDesc);
					intent.putExtras(bundle);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("resultCode", "9903");
					bundle.putString("resultDesc", "报文解析失败");
					intent.putExtras(bundle);
				}
			}
		}
		activity.startActivity(intent);
		// Finishing removes this activity from the back stack, so Back from ResultInfo does not
		// return to it.
		activity.finish();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage("联网中,请稍后...");
		// Not cancelable, so the user cannot dismiss it while the request is pending; only
		// onPostExecute closes it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

}
