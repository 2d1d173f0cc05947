/*
 * Loads the list of supported banks from the server on a background thread and shows it in the
 * ListView of the SustainBankList that started it. onPreExecute shows a progress dialog that
 * cannot be cancelled. doInBackground calls fetchBankList, which returns the response body as a
 * string or null. onPostExecute then runs on the UI thread and either reports a timeout or parses
 * the XML into the activity's bankItems. The task reads and writes the activity's package-private
 * fields directly, and it builds the rows through SustainBankList.toMapList.
 */
package com.lanvilio.chinapay.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.SimpleAdapter;

import com.lanvilio.chinapay.util.AppUtil;
import com.lanvilio.chinapay.util.ChinaPayGlobals;
import com.lanvilio.chinapay.model.XmlParser;

import java.io.IOException;
import java.io.StringReader;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * 描述:  支持的银行卡列表任务类
 */
public final class BankListTask extends AsyncTask 
{
	  /**
	   * Owning screen: the dialog's context, the target of bankItems, and the holder of the
	   * ListView, keys and viewIds.
	   */
	  final SustainBankList bankListActivity;

	  ProgressDialog progressDialog;

	  public BankListTask(SustainBankList bankListActivity)
	  {
	    this.bankListActivity = bankListActivity;
	    // The dialog is built here so it belongs to the activity; both branches of onPostExecute
	    // dismiss it.
	    this.progressDialog = new ProgressDialog(bankListActivity);
	  }

	  /**
	   * Gives back the body only on HTTP 200 with a readable entity; a non-200 status or any
	   * caught protocol, parse or IO exception leaves result null.
	   */
	  private static String fetchBankList()
	  {
	    String result = null;
	    String url = ChinaPayGlobals.serverUrl + "/supportBank.jsp";

	    HttpGet get = new HttpGet(url);
	    BasicHttpParams params = new BasicHttpParams();
	    // 30000 ms for connect and for socket reads, so a stalled server ends in a null result
	    // instead of a hang.
	    HttpConnectionParams.setConnectionTimeout(params, 30000);
	    HttpConnectionParams.setSoTimeout(params, 30000);
	    DefaultHttpClient client = new DefaultHttpClient(params);
	    try
	    {
	      HttpResponse response = client.execute(get);

	      if (response.getStatusLine().getStatusCode() == 200)
	        try {
	          result = EntityUtils.toString(response.getEntity(), "UTF-8");
	        } catch (ParseException e) {
	          e.printStackTrace();
	        } catch (IOException e) {
	          e.printStackTrace();
	        }
	    }
	    catch (ClientProtocolException e) {
	      e.printStackTrace();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
	    // Reached on every path because all exceptions are caught above, so the connection manager
	    // is always released.
	    client.getConnectionManager().shutdown();

	    return result;
	  }

	  @Override
	  protected final Object doInBackground(Object[] params)
	  {
	    return fetchBankList();
	  }

	  @Override
	  protected final void onPostExecute(Object result) {
	    String xml = (String)result;

	    // Null and empty are both reported as a network timeout with code 9901.
	    if ((xml == null) || (xml.equals("")))
	    {
	      this.progressDialog.dismiss();
	      // Skips the dialog when the screen is already closing, since its window would be gone.
	      if (!this.bankListActivity.isFinishing()) {
	        AppUtil.showResultDialog(this.bankListActivity, "9901", "网络连接超时", null);
	      }

	    }
	    else
	    {
	      XmlParser parser = new XmlParser();
	      parser.setType(7);
	      try {
	        // Surrounding whitespace is trimmed before parsing; any parse exception sets bankItems
	        // to null, which toMapList treats as no data.
	        parser.parse(new StringReader(xml.trim()));
	        this.bankListActivity.bankItems = parser.getItems();
	      } catch (Exception e) {
	        e.printStackTrace();
	        this.bankListActivity.bankItems = null;
	      }
	      // toMapList may close the activity and return an empty list, in which case the adapter
	      // is still set, with zero rows.
	      SimpleAdapter adapter = new SimpleAdapter(this.bankListActivity, SustainBankList.toMapList(this.bankListActivity), AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "layout", "chinapay_bank_item"), this.bankListActivity.keys, this.bankListActivity.viewIds);

	      this.bankListActivity.bankList.setAdapter(adapter);
	      this.progressDialog.dismiss();
	    }
	  }

	  @Override
	  protected final void onPreExecute()
	  {
	    this.progressDialog.setMessage("正在获取银行列表,请稍后");
	    this.progressDialog.setCancelable(false);
	    this.progressDialog.show();
	    super.onPreExecute();
	  }
	}
