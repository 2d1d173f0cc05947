/*
 * Confirm button of the exit prompt: records respCode 9902 as the result, hands it to the host
 * through AppUtil.returnResult, and finishes the Activity that showed the prompt.
 */
package com.lanvilio.chinapay.util;

import android.app.Activity;
import android.content.DialogInterface;

final class CancelExitListener implements DialogInterface.OnClickListener
{
    private final Activity activity;
    CancelExitListener(Activity paramActivity)
    {
      this.activity = paramActivity;
    }
    
    public final void onClick(DialogInterface paramDialogInterface, int paramInt)
    {
      AppUtil.resultMessage = "<respCode>9902</respCode><respDesc>中途退出</respDesc>";
      AppUtil.returnResult();
      this.activity.finish();
    }
}
