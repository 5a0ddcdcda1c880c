/*
 * Robolectric test of RemoteService's foreground notification and of its stop on unbind, which
 * happens only when nothing is observed.
 */
package com.fenmelin.pl.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.fenmelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The service's notification, and stopping when nothing is watched. */
@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {

	@Test
	public void postsItsNotificationAndStopsOnUnbindOnlyWhenIdle() throws Exception {
		// Both static observe flags are cleared before create, so the service starts with no
		// observation on.
		RemoteService.bBthScoObserveNow = false;
		RemoteService.bBthConnObserveNow = false;
		ServiceController<RemoteService> controller = Robolectric.buildService(RemoteService.class).create().bind();
		RemoteService service = controller.get();
		// The foreground notification id must be 3335, with the notification drawable as its icon.
		assertEquals(3335, shadowOf(service).getLastForegroundNotificationId());
		assertEquals(R.drawable.notification, shadowOf(service).getLastForegroundNotification().icon);

		IRemoteService.Stub.asInterface(service.onBind(null)).setScoObserve(true);
		// With SCO observation on, unbinding must leave the service running.
		controller.unbind();
		assertFalse(shadowOf(service).isStoppedBySelf());

		IRemoteService.Stub.asInterface(service.onBind(null)).setScoObserve(false);
		// Once observation is off, unbinding makes the service stop itself and leave the
		// foreground.
		controller.unbind();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
