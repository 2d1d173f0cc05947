package com.lanvilio.chinapay.util;

import android.app.Activity;
import android.content.DialogInterface;

final class ResultClickListener implements DialogInterface.OnClickListener
{
    private final String code;
    private final String description;
    private final String message;
    private final Activity activity;
    
    ResultClickListener(String paramString1, String paramString2, String paramString3, Activity paramActivity)
    {
        this.code = paramString1;
        description = paramString2;
        message = paramString3;
        activity = paramActivity;
    }
    
    public final void onClick(DialogInterface paramDialogInterface, int paramInt)
    {
        AppUtil.resultMessage = "<respCode>" + code + "</respCode>";
        if ((description == null) || (description.equals("")))
            AppUtil.resultMessage += "<respDesc>" + message + "</respDesc>";
        else
            AppUtil.resultMessage += "<respDesc>" + description + "</respDesc>";
        AppUtil.returnResult();
        activity.finish();
    }
}
