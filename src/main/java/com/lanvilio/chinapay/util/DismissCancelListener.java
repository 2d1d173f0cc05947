/*
 * Exit button of the update prompt: closes the dialog and returns respCode 9902 to the host
 * through AppUtil.returnResult.
 */
package com.lanvilio.chinapay.util;

import android.content.DialogInterface;

final class DismissCancelListener implements DialogInterface.OnClickListener
{
    public final void onClick(DialogInterface paramDialogInterface, int paramInt)
    {
      paramDialogInterface.dismiss();
      AppUtil.resultMessage = "<respCode>9902</respCode><respDesc>插件版本过低</respDesc>";
      AppUtil.returnResult();
    }
}
