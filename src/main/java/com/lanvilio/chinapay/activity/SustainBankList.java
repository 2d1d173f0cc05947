/*
 * Screen that lists the supported banks. onCreate registers with ChinaPayApplication, sets the
 * layout, wires the back button, starts BankListTask and binds the ListView that the task fills
 * later. The task stores parsed BankItem objects in bankItems and calls toMapList to turn them
 * into rows. SimpleAdapter then maps each row's "icon" and "goto" values onto the bankname and
 * ig_jie views.
 */
package com.lanvilio.chinapay.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvilio.chinapay.util.AppUtil;
import com.lanvilio.chinapay.util.ChinaPayConfig;
import com.lanvilio.chinapay.data.BankItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 描述:  支持的银行卡列表
 */
public class SustainBankList extends Activity implements View.OnClickListener {

	private Button backButton;

	ListView bankList;

	/**
	 * Raw list of BankItem set by BankListTask; it is null after a parse failure.
	 */
	ArrayList bankItems; // 银行列表

	/**
	 * keys[i] is shown in viewIds[i], so both arrays must keep the same length and order.
	 */
	String[] keys = { "icon", "goto" };

	int[] viewIds = new int[] { AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "bankname"),
			AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "ig_jie") };

	private BankListTask loadTask;

	// 将银行列表转换为适配器数据，数据无效时提示并关闭界面
	static ArrayList toMapList(SustainBankList bankListActivity) {
	    ArrayList mapList = new ArrayList();

	    // Data counts as invalid when the list is null or empty, or when the first item has no
	    // icon; only the first item's icon is checked.
	    if (bankListActivity.bankItems == null || bankListActivity.bankItems.size() == 0 || ((BankItem)bankListActivity.bankItems.get(0)).getIcon() == null) {
	      Toast.makeText(bankListActivity, "获取数据失败,请稍后再试", Toast.LENGTH_SHORT).show();
	      // Even after finish() the empty list is still returned, so the adapter gets zero rows.
	      bankListActivity.finish();
	    } else {
	      for (int i = 0; i < bankListActivity.bankItems.size(); i++)
	      {
	        HashMap map = new HashMap();
	        map.put("icon", ((BankItem)bankListActivity.bankItems.get(i)).getIcon());
	        // Only flag "1" adds a "goto" entry. With flags "1" and "0", the first row shows
	        // chinapay_help_bank_list_icon1 and the second leaves ig_jie empty.
	        if (((BankItem)bankListActivity.bankItems.get(i)).getFlag().equals("1"))
	          map.put("goto", AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "drawable", "chinapay_help_bank_list_icon1"));
	        mapList.add(map);
	      }
	    }

	    return mapList;
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View view) {
		if (!AppUtil.isDoubleClick()) {
			if (view.getId() == AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "user")) {
				finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((ChinaPayApplication)this.getApplication()).addActivity(this);
		
		// A restored instance with an empty payType only shows a toast; no layout is set and no
		// task is started.
		if (savedInstanceState != null && ChinaPayConfig.payType.equals("")) {
			AppUtil.showToast(SustainBankList.this,"非法操作，请退出后重试");
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.setContentView(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "layout", "chinapay_sustainbanklist"));
			backButton = (Button) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "user"));
			backButton.setOnClickListener(this);
			// Starting the task before bankList is assigned works because onPostExecute runs on
			// the main thread only after onCreate has returned.
			loadTask = new BankListTask(SustainBankList.this);
			loadTask.execute();
			bankList = (ListView) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "lv_search"));
		}
	}

}
