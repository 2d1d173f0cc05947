/*
 * Turns the OK button of the result dialog into the host result: builds respCode and respDesc
 * elements, returns them via AppUtil.returnResult, and finishes the Activity.
 */
package com.lanvilio.chinapay.util;

import android.app.Activity;
import android.content.DialogInterface;

final class ResultClickListener implements DialogInterface.OnClickListener
{
    private final String code;
    private final String description;
    private final String message;
    private final Activity activity;
    
    ResultClickListener(String code, String description, String message, Activity activity)
    {
        this.code = code;
        this.description = description;
        this.message = message;
        this.activity = activity;
    }
    
    public final void onClick(DialogInterface paramDialogInterface, int paramInt)
    {
        AppUtil.resultMessage = "<respCode>" + code + "</respCode>";
        // A null or empty description falls back to the message. For example, code "00",
        // description "" and message "ok" give <respCode>00</respCode><respDesc>ok</respDesc>.
        if ((description == null) || (description.equals("")))
            AppUtil.resultMessage += "<respDesc>" + message + "</respDesc>";
        else
            AppUtil.resultMessage += "<respDesc>" + description + "</respDesc>";
        AppUtil.returnResult();
        activity.finish();
    }
}
