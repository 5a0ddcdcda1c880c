/*
 * Tests the 1x1 home-screen widget's headset toggle through the shadow widget manager, which
 * inflates the widget's views so they can be clicked. The icon shown is read back from the
 * drawable's source resource: widget2 while the watch is off, widget1 while it is on.
 */
package com.fenmelin.pl.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ImageView;

import com.fenmelin.R;
import com.fenmelin.pl.AppHost;
import com.fenmelin.pl.service.RemoteService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class Widget1x1Test {
	private ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(AppHost.app()));

	private ImageView toggle(int id) {
		return widgets.getViewFor(id).findViewById(R.id.wid_toggle);
	}

	private int shown(int id) {
		return shadowOf(toggle(id).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsAndTogglesTheHeadsetWatch() {
		// Cleared first because the first icon depends on this static flag, which another test may
		// have left set.
		RemoteService.bBthScoObserveNow = false;
		int id = widgets.createWidget(Widget1x1.class, R.layout.widget1x1);
		assertEquals(R.drawable.widget2, shown(id));

		// 서비스가 없으면 위젯이 서비스를 켠다. 그 서비스가 감시를 켜고 위젯을 다시 그린다.
		toggle(id).performClick();
		AppHost.idle();
		Intent start = shadowOf(AppHost.app()).getNextStartedService();
		assertEquals("widget", start.getStringExtra("type"));
		assertTrue(start.getBooleanExtra("checked", false));
		// Robolectric does not run a started service, so one is built from the captured intent and
		// given it as start id 1.
		RemoteService service = Robolectric.buildService(RemoteService.class, start).create().startCommand(0, 1).get();
		AppHost.idle();
		assertTrue(RemoteService.bBthScoObserveNow);
		assertEquals(R.drawable.widget1, shown(id));

		// 감시 중에는 브로드캐스트로 서비스에 알리고, 서비스가 감시를 끈다.
		toggle(id).performClick();
		AppHost.idle();
		assertFalse(RemoteService.bBthScoObserveNow);
		assertEquals(R.drawable.widget2, shown(id));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
