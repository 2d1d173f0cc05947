/*
 * Entry activity of the payment flow: it resets shared state, registers itself with the
 * application, parses the order XML from the "xml" intent extra and checks that five
 * ChinaPayConfig fields are non-empty. The first empty field stops the flow with an error dialog;
 * when all five are present, terminal details are recorded and InitTask is started.
 */
package com.lanvilio.chinapay.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.TextView;

import com.lanvilio.chinapay.util.AppUtil;
import com.lanvilio.chinapay.util.ChinaPayConfig;
import com.lanvilio.chinapay.model.XmlParser;
import com.lanvilio.chinapay.task.InitTask;

import java.io.StringReader;

/**
 * 支付初始化页面，解析传入的订单xml并校验参数
 */
public class Initialize extends Activity
{
    private ChinaPayApplication app;

    /**
     * Public static so code outside this activity can reach the init_info text view; it is
     * reassigned on every onCreate.
     */
    public static TextView initInfo;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppUtil.resultMessage = "";
        app = (ChinaPayApplication)getApplication();

        // An Initialize still registered with the application means an earlier flow is open; all
        // its activities are finished before this one registers itself.
        if (app.getInitialize() != null)
        {
            app.finishAll();
        }
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // setResourcePackage is called before the first AppUtil.getConstantValue lookup, which
        // happens in setContentView.
        AppUtil.setResourcePackage(getPackageName());

        setContentView(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"layout", "chinapay_main"));

        app.setInitialize(this);

        ChinaPayConfig.init();
        try {
            // If the version lookup fails, pluginVersion keeps its earlier value; the failure is only
            // printed.
            ChinaPayConfig.pluginVersion = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppUtil.loadConfig(this);

        AppUtil.hostActivity = this;

        initInfo = (TextView)this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "init_info"));

        //手动解析xml并校验参数
        String xmlString = getIntent().getStringExtra("xml");
        XmlParser parser = new XmlParser();
        // Parse failures are only printed, so the field checks below still run and report the
        // first empty field.
        try {
            parser.setType(5);
            parser.parse(new StringReader(AppUtil.stripLineBreaks(xmlString)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fields are checked in the order merchantId, merchantOrderId, orderTime, orderKey, sign,
        // and only the first empty one is reported; if both merchantOrderId and sign are empty,
        // only the merchantOrderId dialog appears.
        if (ChinaPayConfig.merchantId == null || ChinaPayConfig.merchantId.equals("")) {
            AppUtil.showResultDialog(this, "9902", "\u975e\u6cd5\u8c03\u7528", "\u5546\u6237\u53f7\u4e3a\u7a7a");
        } else if (ChinaPayConfig.merchantOrderId == null || ChinaPayConfig.merchantOrderId.equals("")) {
            AppUtil.showResultDialog(this, "9902", "\u975e\u6cd5\u8c03\u7528", "\u8ba2\u5355\u53f7\u4e3a\u7a7a");
        } else if (ChinaPayConfig.orderTime == null || ChinaPayConfig.orderTime.equals("")) {
            AppUtil.showResultDialog(this, "9902", "\u975e\u6cd5\u8c03\u7528", "\u8ba2\u5355\u65f6\u95f4\u4e3a\u7a7a");
        } else if (ChinaPayConfig.orderKey == null || ChinaPayConfig.orderKey.equals("")) {
            AppUtil.showResultDialog(this, "9902", "\u975e\u6cd5\u8c03\u7528", "\u7279\u5f81\u7801\u4e3a\u7a7a");
        } else if (ChinaPayConfig.sign == null || ChinaPayConfig.sign.equals("")) {
            AppUtil.showResultDialog(this, "9902", "\u975e\u6cd5\u8c03\u7528", "\u7b7e\u540d\u4e3a\u7a7a");
        } else {
            ChinaPayConfig.terminalModel = Build.MODEL;
            ChinaPayConfig.terminalOs = "Android " +
                Build.VERSION.RELEASE;
            // getDeviceId needs phone-state permission and
            // can return null on devices without telephony.
            ChinaPayConfig.terminalPhysicalNo = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            new InitTask(this).execute();
        } 
    }

    /**
     * Not calling super.onBackPressed keeps the back key from finishing this activity while
     * initialization runs.
     */
    public void onBackPressed()
    {
        // 不处理返回键
    }
}
