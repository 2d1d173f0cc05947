/*
 * Robolectric tests of the help screen, reached from the order-info screen of order 1. They cover
 * the company web page and back-key handling, the supported-bank list fetched from the stub
 * server, the timeout alert when that server is down, the feedback form's checks and submission,
 * and the confirmed service call.
 */
package com.lanvilio.chinapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvilio.chinapay.activity.HelpMain;
import com.lanvilio.chinapay.activity.InfoMain;
import com.lanvilio.chinapay.activity.SubmitSujestion;
import com.lanvilio.chinapay.activity.SustainBankList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class HelpTest extends PluginTestBase
{
    /**
     * Starts payment order 1, moves on to InfoMain and taps its help button to reach HelpMain.
     */
    private HelpMain help() throws Exception
    {
        InfoMain info = next(start(order(1)), InfoMain.class);
        click(info.findViewById(R.id.btn_help));
        return next(info, HelpMain.class);
    }

    @Test
    public void companyPageShowsTheAssetAndBackHidesItFirst() throws Exception
    {
        HelpMain help = help();
        // Expects V followed by the same digits as ChinaPayConfig.version.
        assertEquals("V1.0.0", ((TextView) help.findViewById(R.id.version_number)).getText().toString());
        WebView web = help.findViewById(R.id.company_info_web);
        click(help.findViewById(R.id.company_info));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("file:///android_asset/chinapay_company_info.html", shadowOf(web).getLastLoadedUrl());
        // The first back key only hides the web view, so the activity must still be alive; only
        // btn_back finishes it.
        help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, web.getVisibility());
        assertFalse(help.isFinishing());
        click(help.findViewById(R.id.btn_back));
        assertTrue(help.isFinishing());
    }

    @Test
    public void supportedBanksAreFetchedAndListed() throws Exception
    {
        HelpMain help = help();
        click(help.findViewById(R.id.support_bank));
        SustainBankList banks = next(help, SustainBankList.class);
        ListView list = banks.findViewById(R.id.lv_search);
        // The list fills asynchronously, so the test polls until an adapter is attached before
        // counting rows.
        waitUntil(() -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        assertEquals(4, adapter.getCount());
        View first = adapter.getView(0, null, list);
        assertEquals("工商银行", ((TextView) first.findViewById(R.id.bankname)).getText().toString());
        // Items are maps: the first row's goto key holds a drawable id, while the third row has no
        // goto key at all.
        assertEquals(R.drawable.chinapay_help_bank_list_icon1, ((Map) adapter.getItem(0)).get("goto"));
        assertFalse(((Map) adapter.getItem(2)).containsKey("goto"));
    }

    @Test
    public void failedBankFetchShows9901() throws Exception
    {
        HelpMain help = help();
        // Stopping the stub makes the bank request fail; the server is started again at the end
        // for the tests that follow.
        stub.stop();
        click(help.findViewById(R.id.support_bank));
        next(help, SustainBankList.class);
        // the 9901 alert follows the progress dialog
        waitUntil(() -> message(ShadowAlertDialog.getLatestAlertDialog()).equals("网络连接超时"));
        // No progress dialog may still be showing once the timeout alert is up.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        stub.start();
    }

    @Test
    public void feedbackIsCheckedAndKeptWithTheCardholder() throws Exception
    {
        HelpMain help = help();
        click(help.findViewById(R.id.sujestion));
        SubmitSujestion form = next(help, SubmitSujestion.class);
        EditText content = form.findViewById(R.id.et_sujestion);
        EditText phone = form.findViewById(R.id.et_phone);
        // Gives the form a focused field before the first submit.
        shadowOf(form).setCurrentFocus(content);
        click(form.findViewById(R.id.sujestion_submit));
        assertEquals("意见反馈内容不能为空！", ShadowToast.getTextOfLatestToast());
        content.setText("支付很方便");
        click(form.findViewById(R.id.sujestion_submit));
        assertEquals("手机号码不能为空！", ShadowToast.getTextOfLatestToast());
        phone.setText("12345");
        click(form.findViewById(R.id.sujestion_submit));
        assertEquals("请输入有效的手机号码！", ShadowToast.getTextOfLatestToast());
        // The phone 12345 is still invalid here, yet the length toast appears, so the
        // 500-character limit is checked before the phone format; 501 copies of a exceed the limit
        // by one.
        content.setText(new String(new char[501]).replace('\0', 'a'));
        click(form.findViewById(R.id.sujestion_submit));
        assertEquals("内容不能超过500字！", ShadowToast.getTextOfLatestToast());

        content.setText("支付很方便");
        phone.setText("13800138000");
        click(form.findViewById(R.id.sujestion_submit));
        // Submission finishes the form asynchronously, so the success toast is checked only after
        // that.
        waitUntil(form::isFinishing);
        assertEquals("意见提交成功", ShadowToast.getTextOfLatestToast());
        Map<String, String> kept = stub.feedback.get(0);
        // The kept feedback carries the typed text and phone plus the order's id type, id number
        // and real name, joined with | for one comparison.
        assertEquals("支付很方便|01|110101199001011234|张三|13800138000", kept.get("comments") + "|" + kept.get("idType") + "|"
                + kept.get("idNo") + "|" + kept.get("realName") + "|" + kept.get("mobileNumber"));
    }

    @Test
    public void servicePhoneIsCalledAfterConfirming() throws Exception
    {
        HelpMain help = help();
        click(help.findViewById(R.id.tel));
        AlertDialog dialog = waitForDialog();
        assertEquals("您将拨打24小时客服电话:4000000000", message(dialog));
        // Confirming the dialog starts an ACTION_CALL intent to the same number shown in the
        // message.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent call = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4000000000", call.getDataString());
    }
}
