/*
 * Keeps an app-wide list of open activities so they can all be closed at once, and runs
 * ChinaPayConfig.init when the process starts. Screens register through addActivity or
 * setInitialize, and finishAll finishes and then forgets every screen registered so far.
 */
package com.lanvilio.chinapay.activity;

import android.app.Activity;
import android.app.Application;

import com.lanvilio.chinapay.util.ChinaPayConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @ClassName: ChinaPayApplication
 * @Description:自定义的Android应用程序的基类
 * 
 */
public class ChinaPayApplication extends Application {

	private Initialize initialize;
	private List activities = new ArrayList();

	public final Initialize getInitialize() {
		return initialize;
	}

	public final void addActivity(Activity activity) {
		activities.add(activity);
	}

	public final void setInitialize(Initialize initialize) {
		this.initialize = initialize;
		// The Initialize screen is also added to the list, so finishAll closes it along with the
		// others.
		activities.add(initialize);
	}

	public final void finishAll() {
		if ((activities != null) && (activities.size() != 0))
			for (int i = 0; i < activities.size(); i++) {
				Activity activity = (Activity) activities
						.get(i);
				if (activity.isFinishing())
					continue;
				activity.finish();
			}
		// The list is emptied after the loop, so a later finishAll only reaches screens added
		// since this call.
		activities.clear();
	}

	// 应用程序的入口函数
	@Override
	public void onCreate() {
		super.onCreate();
		ChinaPayConfig.init();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
}
