/*
 * Runs on the main looper and turns the download threads' codes into progress dialog updates. Code
 * 0 sets the maximum to 100, and 1 shows the percentage from AppUtil's shared byte counters. Code
 * 2 opens the package installer on the downloaded file and returns 9904 to the host. Code -1
 * dismisses the dialog, shows a toast and returns 9902.
 */
package com.lanvilio.chinapay.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

final class UpdateHandler extends Handler
{
    UpdateHandler(Looper paramLooper)
    {
      super(paramLooper);
    }
    
    public final void handleMessage(Message paramMessage)
    {
      if (!Thread.currentThread().isInterrupted()){
          Log.i("msg what", String.valueOf(paramMessage.what));
          switch (paramMessage.what)
          {
              case -1:
                  AppUtil.progressDialog.dismiss();
                  Toast.makeText(AppUtil.hostActivity, "插件更新失败！", Toast.LENGTH_SHORT).show();
                  AppUtil.resultMessage = "<respCode>9902</respCode><respDesc>插件版本过低</respDesc>";
                  AppUtil.returnResult();
                  break;
              case 0:
                  AppUtil.progressDialog.setMax(100);
                  break;
              case 1:
                  // Multiplying as long before dividing keeps large sizes from overflowing int.
                  // For example, 512000 of 1024000 bytes gives 51200000 / 1024000 = 50.
                  int i = (int) (100L * AppUtil.downloadedBytes / AppUtil.totalBytes);
                  AppUtil.progressDialog.setProgress(i);
                  break;
              case 2:
                  AppUtil.progressDialog.setMessage("文件下载完成");
                  String str = AppUtil.downloadDir + "/chinapay.apk";
                  File localFile = new File(str);
                  Intent localIntent = new Intent();
                  localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  localIntent.setAction(Intent.ACTION_VIEW);
                  localIntent.setDataAndType(Uri.fromFile(localFile), "application/vnd.android.package-archive");
                  AppUtil.hostActivity.startActivity(localIntent);
                  if (AppUtil.progressDialog != null)
                      AppUtil.progressDialog.cancel();
                  // Clearing the flag makes the next loadConfig copy the bundled asset again
                  // instead of using the cached config.
                  AppUtil.savePreference(AppUtil.hostActivity, "config", "isExist", "false");
                  AppUtil.resultMessage = "<respCode>9904</respCode><respDesc>更新插件成功</respDesc>";
                  AppUtil.returnResult();
                  break;
            }
        }
      super.handleMessage(paramMessage);
    }
}
