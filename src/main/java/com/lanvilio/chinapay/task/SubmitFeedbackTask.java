/*
 * Sends a user's feedback to the server in the background. The constructor builds an XML request
 * from ChinaPayConfig values and the user's fields, then signs it. onPreExecute shows a progress
 * dialog, doInBackground sends the request and polls ChinaPayConfig for the reply, and
 * onPostExecute closes the dialog and reports the result in a toast. The task shares static state
 * with the rest of the plugin: ChinaPayConfig.session, currentRequest and responseXml, plus
 * ChinaPayGlobals.errorCode and errorDesc.
 */
package com.lanvilio.chinapay.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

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
 * 
 * @ClassName: SubmitFeedbackTask
 * @Description: 上传客户意见
 * 
 */
public final class SubmitFeedbackTask extends AsyncTask {
	Activity activity;
	String requestXml = "";
	/**
	 * Holds the signed form that is actually sent; it stays "" if signing throws.
	 */
	String encodedRequest = "";
	ProgressDialog progressDialog;

	public SubmitFeedbackTask(Activity ctx, String comments,
			String idType, String idNo,
			String realName, String mobileNumber) {

		activity = ctx;

		StringBuilder stringbuilder = new StringBuilder();
		stringbuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		// The root CpPay element carries the request name and the terminal and plugin details as
		// attributes; merchant and user data go in child elements.
		stringbuilder.append("<CpPay application=\"GetFeedback.Req\" version=\"")
				.append(ChinaPayConfig.version).append("\" pluginVersion=\"")
				.append(ChinaPayConfig.pluginVersion)
				.append("\" terminalModel=\"").append(ChinaPayConfig.terminalModel)
				.append("\" terminalOs=\"").append(ChinaPayConfig.terminalOs)
				.append("\" pluginSerialNo=\"").append(ChinaPayConfig.pluginSerialNo)
				.append("\" terminalPhysicalNo=\"").append(ChinaPayConfig.terminalPhysicalNo)
				.append("\">");
		stringbuilder.append("<merchantId>").append(ChinaPayConfig.merchantId)
				.append("</merchantId>");
		stringbuilder.append("<merchantOrderId>").append(ChinaPayConfig.merchantOrderId)
				.append("</merchantOrderId>");
		// The comment text goes through AppUtil.escapeXml, not this class's escapeXml, so it is handled
		// differently from the other user fields.
		stringbuilder.append("<comments>").append(AppUtil.escapeXml(comments)).append("</comments>");

		stringbuilder.append("<idType>").append(escapeXml(idType))
				.append("</idType>");

		stringbuilder.append("<idNo>").append(escapeXml(idNo)).append("</idNo>");

		stringbuilder.append("<realName>").append(escapeXml(realName))
				.append("</realName>");

		stringbuilder.append("<mobileNumber>").append(escapeXml(mobileNumber))
				.append("</mobileNumber>");

		stringbuilder.append("</CpPay>");
		requestXml = stringbuilder.toString();

		try {
			// On failure only the stack trace is printed, so fetchResult then sends the empty
			// encodedRequest.
			encodedRequest = AppUtil.buildSignedMessage(requestXml);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 转义用户输入，避免破坏请求报文
	private static String escapeXml(String value) {
		// A null input stays null, and StringBuilder.append then writes the text "null" inside the
		// element.
		if (value == null) {
			return null;
		}
		// "&" must be replaced first, or the entities added by later replacements get escaped
		// again: "<" would become "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	private ParsedResponse fetchResult() {
		String url = ChinaPayGlobals.serverUrl + "/cpServer";
		ServerRequest serverRequest = AppUtil.newPaymentRequest(url, encodedRequest);
		// A new session is created on every call, and currentRequest is set before sending so the
		// polling loop can tell when it has been cleared.
		ChinaPayConfig.session = new ServerSession(activity);
		ChinaPayConfig.currentRequest = serverRequest;
		ChinaPayConfig.session.send(serverRequest);

		// 轮询等待服务器响应，每次间隔300毫秒
		int waitCount = 0;
		// The loop sleeps while waitCount runs from 0 to 200 and stops when it reaches 201, so the
		// wait is at most 201 × 300 ms, about 60.3 s. An interrupted sleep is only logged, and
		// polling continues.
		while (ChinaPayConfig.responseXml == null) {
			if (ChinaPayConfig.currentRequest == null) {
				return null;
			}
			if (waitCount > 200) {
				break;
			}

			waitCount++;
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// A timeout returns null, which onPostExecute reports as a network timeout.
		if (ChinaPayConfig.responseXml == null) {
			return null;
		}
		// A reply that AppUtil.parseResponse accepts is fully parsed; an exception while parsing
		// also returns null and so shows the same timeout message.
		if (AppUtil.parseResponse(ChinaPayConfig.responseXml)) {
			XmlParser xmlParser = new XmlParser();
			try {
				xmlParser.setType(6);

				xmlParser.parse(new StringReader(ChinaPayConfig.responseXml));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return xmlParser.getResponse();
		}
		// Otherwise the stored reply is discarded and a wrapper around a new DefaultResponse is
		// returned; if its code is null or empty, onPostExecute shows the global error.
		ChinaPayConfig.responseXml = null;
		return new ParsedResponse(new DefaultResponse());
	}

	@Override
	protected final Object doInBackground(Object... params) {
		return fetchResult();
	}

	@Override
	protected final void onPostExecute(Object result) {
		ParsedResponse parsedResponse = (ParsedResponse) result;
		// Cleared here so the next request waits for a new reply rather than reading this one.
		ChinaPayConfig.responseXml = null;
		progressDialog.dismiss();
		if (parsedResponse == null) {
			Toast.makeText(activity, "网络连接超时,请重试", Toast.LENGTH_SHORT).show();
		} else if (parsedResponse.getCode() != null
				&& !parsedResponse.getCode().equals("")) {
			// "0000" counts as success and closes the feedback screen; any other non-empty code is
			// shown as a failure.
			if (parsedResponse.getCode().equals("0000")) {
				Toast.makeText(activity, "意见提交成功", Toast.LENGTH_SHORT).show();
				activity.finish();
			} else {
				Toast.makeText(activity, "意见提交失败，请重试", Toast.LENGTH_SHORT).show();
			}
		} else {
			if (ChinaPayGlobals.errorCode != null
					&& !ChinaPayGlobals.errorCode.equals("")) {
				Toast.makeText(activity, ChinaPayGlobals.errorDesc + ",请重试", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, "报文解析失败,请重试", Toast.LENGTH_SHORT).show();
			}
			// Both globals are reset after they are shown, so a stale error does not appear in a
			// later message.
			ChinaPayGlobals.errorCode = "";
			ChinaPayGlobals.errorDesc = "";
		}
	}

	@Override
	protected final void onPreExecute() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage("联网中,请稍后...");
		// The dialog cannot be cancelled by the user and is dismissed only in onPostExecute, once
		// polling has ended.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
}
