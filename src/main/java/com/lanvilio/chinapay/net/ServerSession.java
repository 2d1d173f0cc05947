/*
 * Each send starts its own thread and returns at once, so nothing is handed back to the caller
 * directly. responseXml is written only on success and is never cleared here, so after a failure
 * it keeps whatever value it held before.
 */
package com.lanvilio.chinapay.net;

import android.app.Activity;

import com.lanvilio.chinapay.util.ChinaPayConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在后台线程中POST请求报文。HTTP 200时把应答放入ChinaPayConfig.responseXml，
 * 失败时清空ChinaPayConfig.currentRequest，轮询的任务据此报告网络超时。
 */
public final class ServerSession
{
    /** activity: the screen that waits for the reply; the post needs nothing of it */
    public ServerSession(Activity activity)
    {
    }

    public void send(final ServerRequest request)
    {
        new Thread()
        {
            public void run()
            {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri()).openConnection();
                    // Waits up to 30 s to connect and 60 s for each read; either timeout ends in
                    // the catch below.
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(60000);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(request.getContent().getBytes("UTF-8"));
                    out.close();
                    // Reading the status code completes the request; any code other than 200, such
                    // as 500, is treated like a network failure.
                    if (connection.getResponseCode() != 200)
                        throw new Exception("HTTP " + connection.getResponseCode());
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    // Bytes are gathered first and decoded once, so a UTF-8 character split across
                    // two 1024-byte reads stays intact.
                    for (int n; (n = in.read(buffer)) != -1;)
                        body.write(buffer, 0, n);
                    in.close();
                    ChinaPayConfig.responseXml = body.toString("UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                    ChinaPayConfig.currentRequest = null;
                }
            }
        }.start();
    }
}
