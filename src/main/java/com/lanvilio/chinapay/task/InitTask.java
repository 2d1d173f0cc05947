/*
 * Runs the initialization exchange. The constructor builds and signs an Init.Req message carrying
 * device fields, the config version and the merchant id. doInBackground sends it and polls
 * ChinaPayConfig.responseXml, and onPostExecute decides whether to offer an update, restore
 * configuration or move on. On code "0000" with non-empty ChinaPayConfig.configData, a non-empty
 * updateUrl shows an update dialog. Otherwise the config is accepted only if the MD5 of the
 * trimmed data plus the terminal physical number matches configDigest. Accepted or absent config
 * leads to a CheckOrderTask, so the order check runs only after initialization succeeds here.
 */
package com.lanvilio.chinapay.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.lanvilio.chinapay.activity.Initialize;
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
 * @Description:初始化任务
 */
public final class InitTask extends AsyncTask {

    String request = "";
    /**
     * Stays empty if signing throws, and the empty string is then passed to newPaymentRequest.
     */
    String encryptedRequest = "";
    Activity activity;

    public InitTask(Activity activity) {
        this.activity = activity;
        request = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" //
                + "<CpPay application=\"Init.Req\""//
                + " version=\"" + ChinaPayConfig.version + "\""//
                + " pluginVersion=\"" + ChinaPayConfig.pluginVersion + "\""//
                + " terminalModel=\"" + ChinaPayConfig.terminalModel + "\""//
                + " terminalOs=\"" + ChinaPayConfig.terminalOs + "\""//
                + " terminalPhysicalNo=\"" + ChinaPayConfig.terminalPhysicalNo + "\">" //
                + "<configVersion>" + ChinaPayConfig.configVersion + "</configVersion>" //
                + "<merchantId>" + ChinaPayConfig.merchantId + "</merchantId>" //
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
        // Session and request are shared through ChinaPayConfig; a null currentRequest during the
        // wait makes this method return null.
        ChinaPayConfig.session = new ServerSession(activity);
        ChinaPayConfig.currentRequest = req;
        ChinaPayConfig.session.send(req);
        // Waits in 300 ms steps for up to 201 sleeps (count 0 to 200, break at 201), about 60
        // seconds.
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
                // A rejected reply clears the XML and wraps an empty DefaultResponse, leading
                // onPostExecute to the fallback dialogs if its code is empty.
                if (!AppUtil.parseResponse(ChinaPayConfig.responseXml)) {
                    ChinaPayConfig.responseXml = null;
                    response = new ParsedResponse(new DefaultResponse());
                } else {
                    XmlParser parser = new XmlParser();
                    try {
                        parser.setType(1);
                        parser.parse(new StringReader(ChinaPayConfig.responseXml));
                    } catch (Exception e) {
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
        // Cleared first so the CheckOrderTask started below begins its polling without a stale
        // reply.
        ChinaPayConfig.responseXml = null;
        if (response == null) {
            if (!activity.isFinishing())
                AppUtil.showResultDialog(activity, "9901", "网络连接超时", null);
        } else {
            if (response.getCode() != null && !response.getCode().equals("")) {
                if (response.getCode().equals("0000")) {
                    // configData, updateUrl and configDigest are read from ChinaPayConfig after
                    // parsing. Config handling runs only when configData is non-empty; otherwise
                    // the order check starts straight away.
                    if (ChinaPayConfig.configData != null && !ChinaPayConfig.configData.equals("")) {
                        // An update URL takes priority: only the update dialog is shown, and
                        // neither config restore nor the order check runs on this path.
                        if (!"".equals(ChinaPayConfig.updateUrl)) {// 插件更新地址
                            AppUtil.showUpdateDialog(ChinaPayConfig.updateUrl);
                        } else {
                            // Digest input is the trimmed config text with terminalPhysicalNo
                            // appended; for example, config " abc " and terminal "T1" hash
                            // "abcT1". It is compared with configDigest by exact string equality,
                            // so letter case must match.
                            String mdstr = ChinaPayConfig.configData.trim() + ChinaPayConfig.terminalPhysicalNo;
                            if (AppUtil.md5Hex(mdstr).equals(ChinaPayConfig.configDigest)) {
                                // restoreConfig runs only after the digest matches, and before the
                                // order check is started.
                                AppUtil.restoreConfig(activity);
                                // 调起订单验证
                                Initialize.initInfo.setText("正在验证订单");
                                new CheckOrderTask(activity).execute();
                            } else {
                                AppUtil.showResultDialog(activity, "9902", "配置文件被篡改，请重新期启动插件", null);
                            }
                        }
                    } else {
                        // 调起订单验证
                        Initialize.initInfo.setText("正在验证订单");
                        new CheckOrderTask(activity).execute();
                    }
                } else {
                    // A non-"0000" code is shown with the server's description appended.
                    AppUtil.showResultDialog(activity, response.getCode(), "初始化失败，" + response.getDesc(), null);
                }
            } else {
                // An empty response code falls back to ChinaPayGlobals.errorCode and errorDesc if
                // set, otherwise to 9903.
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
