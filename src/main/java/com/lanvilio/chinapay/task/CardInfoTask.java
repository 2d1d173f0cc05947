/*
 * Looks up a bank card by its number. The constructor builds and signs a GetCardInfo.Req XML
 * message. doInBackground sends it and polls shared ChinaPayConfig state for the reply, and
 * onPostExecute acts on the parsed result on the UI thread. The reply arrives through the static
 * fields ChinaPayConfig.session, currentRequest and responseXml, so exchanges must not overlap: a
 * second task would overwrite them. On code "0000" it copies the card's bank info into
 * CheckOrderTask.orderInfo and opens InfoMain, so a CheckOrderTask must have filled that field
 * first; any other outcome shows a result dialog.
 */
package com.lanvilio.chinapay.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.lanvilio.chinapay.activity.InfoMain;
import com.lanvilio.chinapay.net.ServerRequest;
import com.lanvilio.chinapay.net.ServerSession;
import com.lanvilio.chinapay.util.AppUtil;
import com.lanvilio.chinapay.util.ChinaPayConfig;
import com.lanvilio.chinapay.util.ChinaPayGlobals;
import com.lanvilio.chinapay.model.DefaultResponse;
import com.lanvilio.chinapay.data.OrderInfo;
import com.lanvilio.chinapay.model.ParsedResponse;
import com.lanvilio.chinapay.model.XmlParser;

import java.io.StringReader;

/**
 * @Description:获取银行卡信息
 */
public final class CardInfoTask extends AsyncTask {

    String request = "";
    /**
     * Signed form of request, and the text that is actually sent. It stays empty if signing
     * throws, and that empty string is then passed to newPaymentRequest.
     */
    String encryptedRequest = "";
    Activity activity;
    /**
     * Set from the parsed reply on the background thread and read in onPostExecute to copy the
     * bank info.
     */
    OrderInfo cardInfo;

    public CardInfoTask(Activity activity, String pan) {
        this.activity = activity;
        request = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" //
                + "<CpPay application=\"GetCardInfo.Req\""//
                + " version=\"" + ChinaPayConfig.version + "\""//
                + " pluginVersion=\"" + ChinaPayConfig.pluginVersion + "\""//
                + " terminalModel=\"" + ChinaPayConfig.terminalModel + "\""//
                + " terminalOs=\"" + ChinaPayConfig.terminalOs + "\""//
                + " pluginSerialNo=\"" + ChinaPayConfig.pluginSerialNo + "\""//
                + " terminalPhysicalNo=\"" + ChinaPayConfig.terminalPhysicalNo + "\">" //
                + "<pan>" + pan + "</pan>" //
                + "</CpPay>";
        try {
            encryptedRequest = AppUtil.buildSignedMessage(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ParsedResponse requestAndParse() {
        int count = 0;
        ParsedResponse response = null;
        ServerRequest req = AppUtil.newPaymentRequest(ChinaPayGlobals.serverUrl + "/cpServer", encryptedRequest);
        // Publishes the session and request through ChinaPayConfig. The wait below treats a null
        // currentRequest as the signal to give up and return null.
        ChinaPayConfig.session = new ServerSession(activity);
        ChinaPayConfig.currentRequest = req;
        ChinaPayConfig.session.send(req);
        // Polls every 300 ms until responseXml is set. Before each sleep, count is checked and
        // then incremented from 0 up to 201, and the loop breaks once it reads 201. That gives up
        // after 201 sleeps, about 60 seconds, with responseXml still null.
        while (ChinaPayConfig.responseXml == null) {
            if (ChinaPayConfig.currentRequest == null) {
                return null;
            } else if (count > 200) {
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
                // If AppUtil.parseResponse rejects the reply, the XML is cleared and an empty
                // DefaultResponse is wrapped. When its code is empty, onPostExecute then falls
                // back to the ChinaPayGlobals.errorCode or 9903 dialog.
                if (!AppUtil.parseResponse(ChinaPayConfig.responseXml)) {
                    ChinaPayConfig.responseXml = null;
                    response = new ParsedResponse(new DefaultResponse());
                } else {
                    XmlParser parser = new XmlParser();
                    try {
                        parser.setType(6);
                        parser.parse(new StringReader(ChinaPayConfig.responseXml));
                        cardInfo = parser.getOrderInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A parse failure returns null, which onPostExecute reports the same way
                        // as a timeout (9901).
                        return null;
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
        // Cleared before anything else so the next task's polling loop does not see this reply and
        // stop at once.
        ChinaPayConfig.responseXml = null;
        if (response == null) {
            if (!activity.isFinishing())
                AppUtil.showResultDialog(activity, "9901", "网络连接超时", null);
        } else {
            if (response.getCode() != null && !response.getCode().equals("")) {
                if (response.getCode().equals("0000")) {
                    // CheckOrderTask.orderInfo is static and set by the CheckOrderTask that
                    // launches this task, which happens only after its own "0000" result.
                    CheckOrderTask.orderInfo.setBankInfo(cardInfo.getBankInfo());
                    Intent intent = new Intent(activity, InfoMain.class);
                    activity.startActivity(intent);
                } else {
                    AppUtil.showResultDialog(activity, response.getCode(), "银行卡校验失败，" + response.getDesc(), null);
                }
            } else {
                // An empty code falls back to ChinaPayGlobals.errorCode and errorDesc if set,
                // otherwise to the generic 9903 code.
                if (ChinaPayGlobals.errorCode != null && !ChinaPayGlobals.errorCode.equals("")) {
                    if (!activity.isFinishing())
                        AppUtil.showResultDialog(activity, ChinaPayGlobals.errorCode, ChinaPayGlobals.errorDesc, null);
                } else {
                    if (!activity.isFinishing())
                        AppUtil.showResultDialog(activity, "9903", "报文解析失败", null);
                }
            }
        }
    }
}
