/*
 * Checks that an order whose merchant id matches no order in PaymentServer's data gets the 9002
 * refusal. It also checks that the plug-in shows the refusal's description in a dialog, and that
 * confirming it passes code and description to the host and finishes Initialize.
 */
package com.lanvilio.chinapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.lanvilio.chinapay.activity.Initialize;

import org.junit.Test;

public class StandInTest extends PluginTestBase
{
    @Test
    public void unknownMerchantShowsTheRefusalAndReturnsItsCode() throws Exception
    {
        Initialize initialize = start(order("898999999999999", "1", "20261216101500", "K", "S"));
        AlertDialog dialog = waitForDialog();
        assertEquals("商户未登记", message(dialog));
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("<respCode>9002</respCode><respDesc>商户未登记</respDesc>", hostResult(initialize));
        assertTrue(initialize.isFinishing());
    }
}
