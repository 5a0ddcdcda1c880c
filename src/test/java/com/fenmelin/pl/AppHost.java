/*
 * Helpers that stand the app up inside Robolectric. bindRealService must run before any screen is
 * built. The main activity binds when it starts, and it only reaches the real service once the
 * shadow application maps the intent to that binder. The other helpers drive the main looper, fake
 * the running task and touch events, and drain the record of started activities. The Bluetooth
 * threads post to the main looper, so checks on their effects go through waitFor.
 */
package com.fenmelin.pl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.fenmelin.pl.service.IRemoteService;
import com.fenmelin.pl.service.RemoteService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the tests and Start: Robolectric starts no service on bindService, so the
 * intent com.fenmelin.pl.service.IRemoteService is handed the real RemoteService's binder.
 */
public class AppHost {
	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Creates the real RemoteService (its static flags cleared) and binds the service intent to it. */
	public static RemoteService bindRealService() {
		// These statics outlive a single test, so they are reset here; otherwise one test's watch
		// flags or connected name would carry into the next.
		RemoteService.bBthScoObserveNow = false;
		RemoteService.bBthConnObserveNow = false;
		RemoteService.mConnectedDeviceName = "";
		RemoteService service = Robolectric.buildService(RemoteService.class).create().get();
		// Only a bindService intent equal to this one gets the binder: its action is
		// IRemoteService's class name and its package is the app's own.
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(IRemoteService.class.getName()).setPackage(app().getPackageName()),
				new ComponentName(app(), RemoteService.class), service.onBind(null));
		return service;
	}

	/** The main screen as a launcher opens it; call bindRealService first. */
	public static PreventLostActivity launchMain() {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// setup() runs the create, start, resume and visible steps; idle() then runs whatever the
		// activity posted to the main looper meanwhile.
		PreventLostActivity activity = Robolectric.buildActivity(PreventLostActivity.class, launch).setup().get();
		idle();
		return activity;
	}

	/** Makes the given activity the top of the running task, as a phone reports it. */
	public static void setTopActivity(Class<?> top) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app(), top);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** Touches a row of the main screen as a finger does: ACTION_DOWN, then ACTION_UP. */
	public static void touch(Activity activity, int id) {
		View row = activity.findViewById(id);
		// performClick would bypass any touch listener, so both halves of a tap are dispatched at
		// point 0,0.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Whether an activity of this class was started since the last look; empties the list. */
	public static boolean started(Class<?> cls) {
		boolean found = false;
		// The loop reads until the queue is empty, so a second call sees only activities started
		// after the first.
		for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
			found |= i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName());
		return found;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; the Bluetooth threads post to it. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms and idles the looper between polls; it gives up after 500 polls, about
		// five seconds.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i == 500) throw new AssertionError("timed out");
			Thread.sleep(10);
			idle();
		}
	}
}
