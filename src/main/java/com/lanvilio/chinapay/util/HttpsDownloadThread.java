/*
 * Performs the same download over HttpsURLConnection, writing the response body to chinapay.apk
 * under AppUtil.downloadDir. It posts codes to AppUtil.mainHandler: 0 when writing begins, 1 per
 * chunk, 2 after a clean finish and -1 on any exception. AppUtil.totalBytes and
 * AppUtil.downloadedBytes carry the sizes that UpdateHandler turns into a percentage.
 */
package com.lanvilio.chinapay.util;

import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

final class HttpsDownloadThread extends Thread
{
    private final String url;
    
    HttpsDownloadThread(String paramString)
    {
      this.url = paramString;
    }
    
    public final void run()
    {
      try{
          URL url = new URL(this.url);
          HttpsURLConnection localHttpsURLConnection = (HttpsURLConnection)url.openConnection();
          localHttpsURLConnection.setDoInput(true);
          localHttpsURLConnection.setDoOutput(true);
          localHttpsURLConnection.setConnectTimeout(30000);
          localHttpsURLConnection.setReadTimeout(60000);
          localHttpsURLConnection.setRequestProperty("Accept-Encoding", "identity");
          InputStream localInputStream = localHttpsURLConnection.getInputStream();
          int i = localHttpsURLConnection.getResponseCode();
          // A status outside 200 to 300 becomes an exception, so the handler sees the same -1 code
          // as for a network or file error.
          if ((i >= 200) && (i <= 300)){
              // getContentLength gives -1 when the server sends no length, and that value is
              // stored as it is.
              AppUtil.totalBytes = localHttpsURLConnection.getContentLength();
              
              File localFile1 = new File(AppUtil.downloadDir);
              File localFile2 = new File(AppUtil.downloadDir + "/chinapay.apk");
              if (!localFile1.exists())
                  localFile1.mkdirs();
              if (localFile2.exists())
                  localFile2.delete();
              localFile2.createNewFile();
              
              FileOutputStream localFileOutputStream = new FileOutputStream(localFile2);
              byte[] arrayOfByte = new byte[1024];
              // Zeroed before code 0 is posted, so code 1 percentages count only this download.
              AppUtil.downloadedBytes = 0;
              Message localMessage = new Message();
              localMessage.what = 0;
              AppUtil.mainHandler.sendMessage(localMessage);
              
              while (true){
                  int j = localInputStream.read(arrayOfByte);
                  if (j == -1)
                      break;
                  localFileOutputStream.write(arrayOfByte, 0, j);
                  AppUtil.downloadedBytes += j;
                  localMessage = new Message();
                  localMessage.what = 1;
                  AppUtil.mainHandler.sendMessage(localMessage);
              }
              localInputStream.close();
              localFileOutputStream.close();
          }else{
              throw new Exception("no response");
          }
      }catch(Exception localException){
          Message localMessage = new Message();
          localMessage.what = -1;
          AppUtil.mainHandler.sendMessage(localMessage);
          localException.printStackTrace();
          return;
      }
      
      // Only the successful path gets here, because the catch block returns after posting -1.
      Message localMessage = new Message();
      localMessage.what = 2;
      AppUtil.mainHandler.sendMessage(localMessage);
    }
}
