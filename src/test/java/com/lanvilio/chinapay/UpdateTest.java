/*
 * Covers the update branches of the init reply by changing stub.settings before launching
 * Initialize. PaymentServer.init adds an updateUrl when the plug-in's pluginVersion differs from
 * the setting, and it adds new config data when either that or the configVersion differs. The
 * positive button of the outdated-version dialog downloads and installs the package; its negative
 * button exits with 9902.
 */
package com.lanvilio.chinapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.lanvilio.chinapay.activity.InfoMain;
import com.lanvilio.chinapay.activity.Initialize;
import com.lanvilio.chinapay.util.ChinaPayConfig;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

public class UpdateTest extends PluginTestBase
{
    private AlertDialog updateDialog()
    {
        AlertDialog dialog = waitForDialog();
        assertTrue(message(dialog).contains("版本过低"));
        return dialog;
    }

    @Test
    public void newerPluginIsDownloadedAndInstalled() throws Exception
    {
        // init sends updateUrl whenever the request's pluginVersion attribute is not exactly this
        // string.
        stub.settings.setProperty("pluginVersion", "1.0.1");
        Initialize initialize = start(order(1));
        click(updateDialog().getButton(AlertDialog.BUTTON_POSITIVE));

        waitUntil(() -> shadowOf(initialize).getResultIntent() != null);
        assertEquals("<respCode>9904</respCode><respDesc>更新插件成功</respDesc>", hostResult(initialize));
        Intent install = shadowOf(initialize).getNextStartedActivity();
        // The content comparison holds only if server.properties names stubs/data/chinapay.apk as
        // updateFile, since /update/ serves that file.
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertTrue(apk.getPath().endsWith("ChinaPay/download/chinapay.apk"));
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/data/chinapay.apk"))), new String(Files.readAllBytes(apk.toPath())));
    }

    @Test
    public void exitFromTheUpdateDialogReturns9902() throws Exception
    {
        stub.settings.setProperty("pluginVersion", "1.0.1");
        Initialize initialize = start(order(1));
        click(updateDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("<respCode>9902</respCode><respDesc>插件版本过低</respDesc>", hostResult(initialize));
    }

    @Test
    public void newConfigIsStoredAndThePaymentGoesOn()
    {
        // The server's version is this setting plus "-" and the merchant id, which is the value
        // the plug-in is expected to store.
        stub.settings.setProperty("configVersion", "1-1");
        InfoMain info = next(start(order(1)), InfoMain.class);
        assertEquals("1-1-" + MERCHANT, ChinaPayConfig.configVersion);
        assertTrue(info.getSharedPreferences("config", 0).getString("content", "").length() > 0);
    }

    @Test
    public void configVersionNotEndingWithTheMerchantFallsBackToTheAssetOnce()
    {
        // Here the server answers with "1-1-0-898000000000002", yet the stored version is expected
        // to be "1-0-" + MERCHANT.
        stub.settings.setProperty("configVersion", "1-1-0");
        next(start(order("898000000000002", "20261216000005", "20261216105000", "KEY0005", "SIGN0005")), InfoMain.class);
        assertEquals("1-0-" + MERCHANT, ChinaPayConfig.configVersion);
    }
}
