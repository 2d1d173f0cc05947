/*
 * Robolectric tests of the whole payment flow, from Initialize through InfoMain and the secure
 * keyboard dialog to ResultInfo. They check screen text, toasts, the result string handed back to
 * the host, and whether the stub server marked the order paid. Going by the test names, the four
 * canned orders cover a debit card (1), missing cardholder data (2), a credit card (3) and payType
 * 1 (4).
 */
package com.lanvilio.chinapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvilio.chinapay.activity.InfoMain;
import com.lanvilio.chinapay.activity.Initialize;
import com.lanvilio.chinapay.activity.ResultInfo;
import com.lanvilio.chinapay.util.AppUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

public class PaymentTest extends PluginTestBase
{
    /**
     * Reads the text of a TextView by id from either a dialog or an activity.
     */
    private static String text(Object screen, int id)
    {
        View view = screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((android.app.Activity) screen).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** Types on the open keyboard dialog: digits by their (shuffled) labels, 'c' clear, '<' backspace. */
    private static void type(String keys) throws Exception
    {
        Dialog keyboard = AppUtil.currentDialog;
        // Each digit scans all ten buttons and clicks the one whose label matches; a character
        // with no matching label is silently skipped.
        for (char key : keys.toCharArray()) {
            if (key == 'c')
                click(keyboard.findViewById(R.id.xx));
            else if (key == '<')
                click(keyboard.findViewById(R.id.btn_backspace));
            else
                for (int id : DIGIT_KEYS)
                    if (text(keyboard, id).equals(String.valueOf(key)))
                        click(keyboard.findViewById(id));
        }
    }

    private static final int[] DIGIT_KEYS = { R.id.btn_key0, R.id.btn_key1, R.id.btn_key2, R.id.btn_key3, R.id.btn_key4,
            R.id.btn_key5, R.id.btn_key6, R.id.btn_key7, R.id.btn_key8, R.id.btn_key9 };

    private static void enterPin(InfoMain info, int button, String keys) throws Exception
    {
        // Tapping the field opens the keyboard dialog, and enter confirms the typed digits into
        // that field.
        click(info.findViewById(button));
        type(keys);
        click(AppUtil.currentDialog.findViewById(R.id.btn_enter));
    }

    @Test
    public void orderLackingAFieldIsRefusedWith9902() throws Exception
    {
        String[] descs = { "商户号为空", "订单号为空", "订单时间为空", "特征码为空", "签名为空" };
        // Each pass nulls just one of the five order fields; for example, missing = 2 drops the
        // order time and expects 订单时间为空.
        for (int missing = 0; missing < 5; missing++) {
            String[] f = { MERCHANT, "20261216000001", "20261216101500", "KEY0001", "SIGN0001" };
            f[missing] = null;
            Initialize initialize = start(order(f[0], f[1], f[2], f[3], f[4]));
            AlertDialog alert = waitForDialog();
            assertEquals("非法调用", message(alert));
            click(alert.getButton(AlertDialog.BUTTON_POSITIVE));
            // The host gets 9902 with the description that matches the missing field.
            assertEquals("<respCode>9902</respCode><respDesc>" + descs[missing] + "</respDesc>", hostResult(initialize));
        }
    }

    @Test
    public void debitOrderIsPaidWithThePinAndTheHostGets0000() throws Exception
    {
        Initialize initialize = start(order(1));
        InfoMain info = next(initialize, InfoMain.class);
        // Merchant, product, amount with its currency suffix, order number and formatted order
        // time are joined with | into one comparison.
        assertEquals("蓝维商城|运动鞋|123.45元|20261216000001|2026-12-16 10:15:00",
                text(info, R.id.shanghu_name) + "|" + text(info, R.id.shangpin_name) + "|" + text(info, R.id.tv_money)
                        + "|" + text(info, R.id.dingdan_number) + "|" + text(info, R.id.dingdan_time));

        enterPin(info, R.id.et_password, "123456");
        Button pin = info.findViewById(R.id.et_password);
        // The button holds the real digits but displays them through a password transformation.
        assertEquals("123456", pin.getText().toString());
        assertTrue(pin.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(info.findViewById(R.id.btn_ok));

        ResultInfo result = next(info, ResultInfo.class);
        assertEquals(View.VISIBLE, result.findViewById(R.id.result_success_info).getVisibility());
        assertEquals("支付成功", text(result, R.id.result_success_text));
        click(result.findViewById(R.id.btn_return));
        // A success hands the host only respCode 0000, with no respDesc, and closes all three
        // screens.
        assertEquals("<respCode>0000</respCode>", hostResult(initialize));
        assertTrue(initialize.isFinishing() && info.isFinishing() && result.isFinishing());
        assertTrue(stub.isPaid(MERCHANT, "20261216000001"));
    }

    @Test
    public void keyboardShufflesTakesAtMostSixClearsAndClosesOnBack() throws Exception
    {
        InfoMain info = next(start(order(1)), InfoMain.class);
        click(info.findViewById(R.id.et_password));
        Dialog keyboard = AppUtil.currentDialog;
        Set<String> labels = new HashSet<>();
        for (int id : DIGIT_KEYS)
            labels.add(text(keyboard, id));
        // Ten distinct labels show that every digit appears exactly once.
        assertEquals(10, labels.size());

        // 9 is typed and then cleared, and of 1 to 7 only six digits are kept, giving 123456.
        type("9c1234567");
        assertEquals("123456", text(keyboard, R.id.et_psw_window));
        type("<<");
        assertEquals("1234", text(keyboard, R.id.et_psw_window));
        // Back closes the keyboard without confirming, so the PIN field stays empty and
        // AppUtil.currentDialog is reset to null.
        keyboard.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(keyboard.isShowing());
        assertNull(AppUtil.currentDialog);
        assertEquals("", text(info, R.id.et_password));
    }

    @Test
    public void creditCardOrderIsPaidWithExpiryAndCvn2() throws Exception
    {
        InfoMain info = next(start(order(3)), InfoMain.class);
        // A credit card order hides the PIN field and asks for expiry and CVN2 instead.
        assertEquals(View.GONE, info.findViewById(R.id.et_password).getVisibility());
        ((EditText) info.findViewById(R.id.et_youxiaoqi)).setText("1228");
        enterPin(info, R.id.et_cvn2, "1234");
        // Four digits are typed and three are kept: the CVN2 field takes at most three.
        assertEquals("123", text(info, R.id.et_cvn2));
        click(info.findViewById(R.id.btn_ok));
        assertEquals("支付成功", text(next(info, ResultInfo.class), R.id.result_success_text));
        assertTrue(stub.isPaid(MERCHANT, "20261216000003"));
    }

    @Test
    public void payType1OrderAsksForTheEmptyEmailAndHidesTheAbsentPhone() throws Exception
    {
        InfoMain info = next(start(order(4)), InfoMain.class);
        // The phone row and product amount are hidden, while the email field, empty in the order
        // per the test name, is shown to be filled in.
        assertFalse(info.findViewById(R.id.phone_zone).isShown());
        assertFalse(info.findViewById(R.id.shangpin_money).isShown());
        EditText email = info.findViewById(R.id.et_email);
        assertTrue(email.isShown());

        enterPin(info, R.id.et_password, "123456");
        email.setText("not-an-email");
        click(info.findViewById(R.id.btn_ok));
        // A malformed email blocks payment with a toast; the valid address then pays.
        assertEquals("请输入有效的邮箱地址！", ShadowToast.getTextOfLatestToast());
        email.setText("zhang@example.com");
        click(info.findViewById(R.id.btn_ok));
        ResultInfo result = next(info, ResultInfo.class);
        assertEquals(View.GONE, result.findViewById(R.id.moneymoney).getVisibility());
        assertTrue(stub.isPaid(MERCHANT, "20261216000004"));
    }

    @Test
    public void missingCardholderFieldsAndAShortPinPayNothingAndAWrongPinFails() throws Exception
    {
        Initialize initialize = start(order(2));
        InfoMain info = next(initialize, InfoMain.class);
        // The parsed order already carries the bank name before anything is entered.
        assertEquals("农业银行", com.lanvilio.chinapay.task.CheckOrderTask.orderInfo.getBankInfo());
        click(info.findViewById(R.id.btn_ok));
        // Cardholder checks run in order: name first, then id number.
        assertEquals("姓名不能为空！", ShadowToast.getTextOfLatestToast());
        ((EditText) info.findViewById(R.id.et_name)).setText("王五");
        click(info.findViewById(R.id.btn_ok));
        assertEquals("证件号码不能为空！", ShadowToast.getTextOfLatestToast());
        ((EditText) info.findViewById(R.id.et_idno)).setText("110101199001011234");
        // A five-digit PIN is refused for its length, and nothing is paid.
        enterPin(info, R.id.et_password, "65432");
        click(info.findViewById(R.id.btn_ok));
        assertEquals("请输入长度为6的密码", ShadowToast.getTextOfLatestToast());
        assertFalse(stub.isPaid(MERCHANT, "20261216000002"));

        // c clears any earlier entry before six new digits are typed.
        enterPin(info, R.id.et_password, "c111111");
        click(info.findViewById(R.id.btn_ok));
        ResultInfo result = next(info, ResultInfo.class);
        // the spinner's first entry is sent as its code
        assertEquals("01", com.lanvilio.chinapay.task.CheckOrderTask.orderInfo.getIdType());
        assertEquals(View.VISIBLE, result.findViewById(R.id.result_fail_info).getVisibility());
        // The stub rejects this PIN: the result shows code and description joined by |, and the
        // host gets both elements.
        assertEquals("3002|密码错误", text(result, R.id.result_reason));
        click(result.findViewById(R.id.btn_return));
        assertEquals("<respCode>3002</respCode><respDesc>密码错误</respDesc>", hostResult(initialize));
        assertFalse(stub.isPaid(MERCHANT, "20261216000002"));
    }

    @Test
    public void backConfirmsAndReturns9902AndASecondPaymentClosesTheFirst() throws Exception
    {
        Initialize first = start(order(1));
        InfoMain info = next(first, InfoMain.class);
        Initialize second = start(order(3));
        // Starting a second payment finishes the first Initialize and its InfoMain.
        assertTrue(first.isFinishing() && info.isFinishing());
        InfoMain secondInfo = next(second, InfoMain.class);

        secondInfo.onBackPressed();
        AlertDialog confirm = waitForDialog();
        assertEquals("确定要退出吗？", message(confirm));
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        // Quitting after confirmation hands the host 9902 with the mid-way-exit description.
        assertEquals("<respCode>9902</respCode><respDesc>中途退出</respDesc>", hostResult(second));
        assertTrue(secondInfo.isFinishing());
    }

    @Test
    public void detailsArrowOpensAndClosesTheOrderDetails() throws Exception
    {
        InfoMain info = next(start(order(1)), InfoMain.class);
        View details = info.findViewById(R.id.hide_info);
        assertEquals(View.GONE, details.getVisibility());
        // Each tap on the arrow toggles the hidden details between GONE and VISIBLE.
        click(info.findViewById(R.id.img_xiala));
        assertEquals(View.VISIBLE, details.getVisibility());
        click(info.findViewById(R.id.img_xiala));
        assertEquals(View.GONE, details.getVisibility());
    }
}
