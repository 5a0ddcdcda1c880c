/*
 * Tests the main screen against the real RemoteService. It covers the defaults stored on first
 * open, the rows shown with no link, the headset watch toggle, the request to enable Bluetooth and
 * the help screen. Every test calls bindRealService before building the activity, so the
 * activity's binding reaches a live service. The connect test never enables the shadow adapter,
 * which is how it sees Bluetooth as off.
 */
package com.fenmelin.pl;

import static com.fenmelin.pl.AppHost.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.fenmelin.R;
import com.fenmelin.pl.client.HelpActivity;
import com.fenmelin.pl.service.RemoteService;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreventLostActivityTest {

	@Test
	public void opensBoundToRealServiceAndStoresDefaults() {
		RemoteService service = AppHost.bindRealService();
		PreventLostActivity activity = AppHost.launchMain();

		// ClientMain 이 진짜 서비스에 콜백을 등록했다.
		assertNotNull(ReflectionHelpers.getField(service, "cb"));
		// These are the values stored when the screen opens with no saved settings; a -1 or false
		// result would show that a key was never written.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals(3, prefs.getInt("AlarmVolume1", -1));
		assertEquals(7, prefs.getInt("AlarmVolume", -1));
		assertEquals(10, prefs.getInt("MaxAlarmTime", -1));
		assertTrue(prefs.getBoolean("bPingSend", false));
		assertTrue(prefs.getBoolean("bVibrateCheck", false));

		// With no link, both ways to connect are offered and the disconnect row is hidden.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bthConnRL).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bthServerRL).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.bthDisconnRL).getVisibility());
	}

	@Test
	public void headsetRowTogglesTheWatch() {
		AppHost.bindRealService();
		// Built without the launch intent, unlike launchMain, because the test needs the
		// controller to destroy the screen later.
		ActivityController<PreventLostActivity> controller = Robolectric.buildActivity(PreventLostActivity.class).setup();
		PreventLostActivity activity = controller.get();

		touch(activity, R.id.scoRL);
		// The toggle sets the service's static flag at once and swaps which of the two headset
		// rows is visible.
		assertTrue(RemoteService.bBthScoObserveNow);
		assertEquals(View.GONE, activity.findViewById(R.id.scoRL).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.scoRL2).getVisibility());

		touch(activity, R.id.scoRL2);
		assertEquals(false, RemoteService.bBthScoObserveNow);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.scoRL).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.scoRL2).getVisibility());

		// 1초 안에 화면이 닫히면 지연된 dismiss 도 함께 지워진다 (죽은 창을 건드리지 않는다).
		touch(activity, R.id.scoRL);
		// Destroyed right after the tap, before the looper runs anything delayed; a zero next-task
		// time then means nothing is left scheduled.
		controller.destroy();
		AppHost.idle();
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void connectRowAsksToEnableBluetoothWhenItIsOff() {
		AppHost.bindRealService();
		PreventLostActivity activity = AppHost.launchMain();

		touch(activity, R.id.bthConnRL);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

		// Refusing the enable request shows the main_disableBluetoothToast text.
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.main_disableBluetoothToast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpOpensTheHelpScreen() {
		AppHost.bindRealService();
		PreventLostActivity activity = AppHost.launchMain();

		activity.findViewById(R.id.help).performClick();
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());

		View screen = Robolectric.buildActivity(HelpActivity.class, help).setup().get().getWindow().getDecorView();
		ArrayList<View> shown = new ArrayList<View>();
		// Exactly one view carrying the help text shows that the help layout was inflated and
		// contains that string once.
		screen.findViewsWithText(shown, activity.getText(R.string.helpText), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, shown.size());
	}
}
