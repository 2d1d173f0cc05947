/*
 * Confirm button of the update prompt: shows a non-cancelable horizontal progress dialog in
 * AppUtil.progressDialog and starts a download thread for the URL. UpdateHandler then drives that
 * dialog from the thread's messages.
 */
package com.lanvilio.chinapay.util;

import android.app.ProgressDialog;
import android.content.DialogInterface;

final class DownloadClickListener implements DialogInterface.OnClickListener
{
    private final String url;
    
    DownloadClickListener(String paramString)
    {
      this.url = paramString;
    }
    public void onClick(DialogInterface paramDialogInterface, int paramInt)
    {
      AppUtil.progressDialog = new ProgressDialog(AppUtil.hostActivity);
      AppUtil.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      AppUtil.progressDialog.setTitle("提示");
      AppUtil.progressDialog.setMessage("正在下载中，请稍后");
      AppUtil.progressDialog.setIndeterminate(false);
      AppUtil.progressDialog.setCancelable(false);
      AppUtil.progressDialog.setCanceledOnTouchOutside(false);
      AppUtil.progressDialog.setProgress(0);
      AppUtil.progressDialog.incrementProgressBy(1);
      AppUtil.progressDialog.show();
      // The scheme picks the thread: a URL containing "https:" uses HttpsDownloadThread, and one
      // containing "http:" uses ApkDownloadThread. Any other URL starts no download.
      if (this.url.contains("https:"))
          new HttpsDownloadThread(this.url).start();
      else if (this.url.contains("http:"))
          new ApkDownloadThread(this.url).start();
      paramDialogInterface.dismiss();
    }
}
