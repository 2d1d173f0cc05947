/*
 * Dialog button listener that only finishes the Activity it was built with, without setting a
 * result; AppUtil.showMessageDialog uses it.
 */
package com.lanvilio.chinapay.util;

import android.app.Activity;
import android.content.DialogInterface;

final class FinishListener implements DialogInterface.OnClickListener
{
    private final Activity activity;
    FinishListener(Activity paramActivity)
    {
        activity = paramActivity;
    }
    
    public final void onClick(DialogInterface paramDialogInterface, int paramInt)
    {
        activity.finish();
    }
}
