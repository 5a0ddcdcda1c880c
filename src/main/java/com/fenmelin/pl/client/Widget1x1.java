/*
 * Draws a one-button home-screen widget that shows whether headset observing is on, and turns taps
 * into commands for the remote service. Taps and service-sent refresh requests both arrive as
 * CLICK_ACTION broadcasts, and onReceive tells them apart by the "type" extra. onUpdate redraws
 * every instance from the static RemoteService.bBthScoObserveNow flag.
 */
package com.fenmelin.pl.client;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.fenmelin.R;
import com.fenmelin.pl.GlobalDebugSetting;
import com.fenmelin.pl.service.IRemoteService;
import com.fenmelin.pl.service.RemoteService;

public class Widget1x1 extends AppWidgetProvider {
	private final static boolean D = GlobalDebugSetting.bDebug;

	private static final String CLICK_ACTION = "com.fenmelin.pl.client.Widget1x1.CLICK";
	private boolean isChecked = false;
	private SharedPreferences pref;

	/**
	 * Ignores the context and returns the static flag, the same value onReceive and onUpdate read
	 * directly.
	 */
	public boolean isRunningService(Context context) {
		return RemoteService.bBthScoObserveNow;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(CLICK_ACTION)) {
			AppWidgetManager wManager = AppWidgetManager.getInstance(context);

			String type = intent.getStringExtra("type");
			// A "type" of "update" means a refresh, while any other value or no extra counts as a
			// tap, so null is checked before equals.
			if(type != null && type.equals("update")) {
				// 서비스에서 업데이트 명령을 내린 경우 -> 위젯 뷰를 그저 업데이트시킴
				if (D) Log.i("wid", "update by service change");
				onUpdate(context, wManager, wManager.getAppWidgetIds(new ComponentName(context, Widget1x1.class)));
			} else {
				// 버튼을 클릭해서 온 것이라고 판단
				isChecked = RemoteService.bBthScoObserveNow;
				// The requested state is the opposite of the current flag, so a tap while
				// observing asks for off.
				isChecked = !isChecked;
				if(D) Log.i("wid", "onRecive click af now:"+isChecked);

				// While observing is off, the service is started with the requested state as
				// extras; while it is on, the new state is broadcast on a separate action instead.
				if (!isRunningService(context)) {
					// 꺼져있었다면 켜주고 isChecked 보내주고
					if (isChecked) {
						if (D) Log.i("wid", "서비스실행");
						Intent intent1 = new Intent(IRemoteService.class.getName()).setPackage(context.getPackageName());
						intent1.putExtra("type", "widget");
						intent1.putExtra("checked", isChecked);
						context.startService(intent1);
					}
				} else {
					Intent intent1 = new Intent("com.fenmelin.pl.client.Widget1x1.check");
					intent1.putExtra("type", "widget");
					intent1.putExtra("checked", isChecked);
					context.sendBroadcast(intent1);
					if (D) Log.i("wid", "서비스로 전달 " +isChecked);
				}
			}
		} else {
			// Other actions, such as the framework's widget update, go to the base class, which
			// dispatches them to onUpdate.
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int appWidgetCount = appWidgetIds.length;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		isChecked = RemoteService.bBthScoObserveNow;
		if (D) Log.i("wid", "onUpdate : " + isChecked);
		for(int i=0; i<appWidgetCount; i++) {
			int appWidgetId = appWidgetIds[i];
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget1x1);

			// 버튼 이미지 설정
			if(isChecked)
				remoteViews.setImageViewResource(R.id.wid_toggle, R.drawable.widget1);
			else
				remoteViews.setImageViewResource(R.id.wid_toggle, R.drawable.widget2);

			// Every instance gets the same broadcast with request code 0, and FLAG_UPDATE_CURRENT
			// replaces its extras, so one PendingIntent serves all widgets.
			Intent intent = new Intent(CLICK_ACTION);
			intent.putExtra("bBthScoObserveNow", isChecked);
			// 클릭 시 브로드캐스트할 PendingIntent 등록
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.wid_toggle, pi);

			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		}
	}
}
