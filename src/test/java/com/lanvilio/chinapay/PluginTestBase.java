/*
 * Gives each Robolectric test a fresh PaymentServer and helpers that act as the host app: order
 * builds the order XML, start launches Initialize with it, next, waitForDialog and click move
 * through the screens, and hostResult reads what Initialize returned. Waiting idles the main
 * looper between polls so that callbacks posted to it get to run.
 */
package com.lanvilio.chinapay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lanvilio.chinapay.activity.Initialize;
import com.lanvilio.chinapay.stub.PaymentServer;
import com.lanvilio.chinapay.util.AppUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Starts the stand-in payment server for each test and drives the plug-in's screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase
{
    protected static final String MERCHANT = "898000000000001";
    /**
     * One server per test, so paid orders and kept feedback do not carry over between tests. Its
     * settings are read per request, so a test may change them after startStub.
     */
    protected PaymentServer stub;

    @Before
    public void startStub() throws Exception
    {
        stub = new PaymentServer();
        stub.start();
        // currentDialog is static and would otherwise still hold whatever an earlier test left
        // there.
        AppUtil.currentDialog = null;
    }

    @After
    public void stopStub()
    {
        stub.stop();
    }

    /**
     * Builds the host's CpPay order; a null argument drops that element, so tests can send orders
     * that lack a field.
     */
    protected static String order(String merchantId, String orderId, String time, String key, String sign)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CpPay>" + element("merchantId", merchantId)
                + element("merchantOrderId", orderId) + element("merchantOrderTime", time) + element("orderKey", key)
                + element("sign", sign) + "</CpPay>";
    }

    /** The order of stubs/data/orders.csv with this number, for the first merchant. */
    protected static String order(int n)
    {
        // Index 0 is unused, so n runs from 1 to 4; for example, n = 3 gives key "KEY0003" and
        // sign "SIGN0003".
        String[] times = { "", "20261216101500", "20261216102000", "20261216103000", "20261216104000" };
        return order(MERCHANT, "2026121600000" + n, times[n], "KEY000" + n, "SIGN000" + n);
    }

    private static String element(String name, String value)
    {
        return value == null ? "" : "<" + name + ">" + value + "</" + name + ">";
    }

    protected static Initialize start(String orderXml)
    {
        return Robolectric.buildActivity(Initialize.class, new Intent().putExtra("xml", orderXml)).setup().get();
    }

    protected static void waitUntil(BooleanSupplier condition)
    {
        // Gives up after 20 s of wall time; the 20 ms sleep lets the HTTP server's replies arrive
        // between looper idles.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity that from starts, and opens it. */
    protected static <T extends Activity> T next(Activity from, Class<T> type)
    {
        // Peeking first leaves the intent for getNextStartedActivity to take and check.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A tap, past AppUtil.isDoubleClick's one-second guard. */
    protected static void click(View view) throws Exception
    {
        // Zeroing the static lastClickTime keeps the guard from swallowing back-to-back taps.
        Field last = AppUtil.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0L);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog waitForDialog()
    {
        // Returns at once if any alert dialog has already been shown.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message(AlertDialog dialog)
    {
        return shadowOf(dialog).getMessage().toString();
    }

    protected static String hostResult(Initialize initialize)
    {
        // Initialize answers the host with result code 1111 and puts the respCode/respDesc
        // fragment in the "result" extra.
        org.junit.Assert.assertEquals(1111, shadowOf(initialize).getResultCode());
        return shadowOf(initialize).getResultIntent().getStringExtra("result");
    }
}
