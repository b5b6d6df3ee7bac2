/*
 * Tests the path from the server's answers to the app: Synchronizer's exceptions, the result codes
 * that SyncService broadcasts, and the alerts that Main shows for them. The link and sync helpers
 * use the PlanningServer from AppTest, while answer swaps in a local responder that returns one
 * fixed status. answer changes only http.proxyPort, so requests go to the responder until another
 * one is started; after it is stopped, the port points nowhere and connections fail.
 */
package com.evrovik.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.evrovik.services.SyncService;
import com.evrovik.viewer.activities.Main;
import com.evrovik.viewer.activities.SelectClient;
import com.sun.net.httpserver.HttpServer;

import database.models.Activity;

import exceptions.APIFailure;
import exceptions.AlreadyInSync;
import exceptions.InvalidAccessCode;
import exceptions.InvalidUsernameOrPassword;
import exceptions.LicenseRequiredException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SynchronizerTest extends AppTest {
	/** Links the sample account; its one client is chosen at once. */
	private void link() throws Exception {
		Intent intent = new Intent(app, SelectClient.class)
				.putExtra("clients", new Synchronizer(app, null).linkClient("sam@example.com", "sam123").toString());
		// One client means SelectClient links it and finishes right after setup.
		assertTrue(Robolectric.buildActivity(SelectClient.class, intent).setup().get().isFinishing());
	}

	/** Runs SyncService as its alarm or Main starts it, and returns the result it broadcasts. */
	private int sync(boolean force) throws Exception {
		run(new Intent(app, SyncService.class).putExtra("force", force));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Reads the last broadcast sent; getIntExtra gives 0 when no result is present, which is
		// the same value the tests expect for a successful sync.
		return sent.get(sent.size() - 1).getIntExtra("result", 0);
	}

	/** The test's own small responder in place of the planning server: one status for everything. */
	private HttpServer answer(int status) throws IOException {
		HttpServer responder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		responder.createContext("/", exchange -> {
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		responder.start();
		System.setProperty("http.proxyPort", Integer.toString(responder.getAddress().getPort()));
		return responder;
	}

	@Test
	public void syncSendsEventsAndAFreshDeviceGetsThemBack() throws Exception {
		link();
		assertEquals(0, sync(true));
		List<Activity> today = store.get_activities(new Date());
		assertEquals(12, today.size());
		// The first sync also caches the pictures, so the first activity's image is already
		// stored.
		assertNotNull(new BitmapCacher(app).getImage(today.get(0)));

		store.mark_activity(today.get(0), true);
		assertEquals(0, sync(true));
		assertTrue(store.get_unsynced_events().isEmpty());
		// Once the mark has been sent and nothing is new, the server answers 304, which comes back
		// as already in sync.
		assertEquals(SyncService.SYNC_RESULT_ALREADY_IN_SYNC, sync(true));
		assertEquals(12, store.get_activities(new Date()).size());

		app.deleteDatabase("evrovik");
		settings.edit().clear().commit();
		link();
		assertEquals(0, sync(true));
		// A fresh device that links and syncs gets back the event sent earlier, so the first
		// activity reads as completed.
		assertTrue(store.is_activity_completed(store.get_activities(new Date()).get(0)));
	}

	@Test
	public void synchronizerTurnsTheServersAnswersIntoExceptions() throws Exception {
		Synchronizer synchronizer = new Synchronizer(app, null);
		// The server answers 401 for a wrong password and 403 for an unknown key; the second sync
		// in a row with nothing new gets 304.
		assertThrows(InvalidUsernameOrPassword.class, () -> synchronizer.linkClient("sam@example.com", "wrong"));
		settings.edit().putString("accessCode", "unknown").commit();
		assertThrows(InvalidAccessCode.class, synchronizer::synchronize);
		settings.edit().putString("accessCode", "sam-key").commit();
		synchronizer.synchronize();
		assertThrows(AlreadyInSync.class, synchronizer::synchronize);

		HttpServer responder = answer(402);
		assertThrows(LicenseRequiredException.class, synchronizer::synchronize);
		responder.stop(0);
		responder = answer(500);
		assertThrows(APIFailure.class, synchronizer::synchronize);
		assertThrows(APIFailure.class, () -> synchronizer.linkClient("sam@example.com", "sam123"));
		responder.stop(0);
		// A responder that has stopped refuses the connection, and this too ends in APIFailure.
		assertThrows(APIFailure.class, synchronizer::synchronize);
	}

	@Test
	public void mainAlertsEachSyncResult() throws Exception {
		activity(1, 0, 0, -5, "Now");
		Main main = linkedMain().get();
		HttpServer responder = answer(500);
		assertEquals(SyncService.SYNC_RESULT_CONNECTION_FAILED, sync(false));
		assertNull(alertShown());
		assertEquals(SyncService.SYNC_RESULT_CONNECTION_FAILED, sync(true));
		assertEquals(app.getString(R.string.refreshFailed), alertShown());
		responder.stop(0);

		responder = answer(403);
		// An invalid key and an expired licence are alerted even when the sync is not forced.
		assertEquals(SyncService.SYNC_RESULT_INVALID_KEY, sync(false));
		assertEquals(app.getString(R.string.invalidAccessCode), alertShown());
		responder.stop(0);
		responder = answer(402);
		assertEquals(SyncService.SYNC_RESULT_LICENSE_EXPIRED, sync(false));
		assertEquals(app.getString(R.string.licenseRequired), alertShown());
		responder.stop(0);

		Object shown = ((ListView) main.findViewById(R.id.activityList)).getAdapter();
		responder = answer(304);
		assertEquals(SyncService.SYNC_RESULT_ALREADY_IN_SYNC, sync(true));
		// A 304 answer leaves the same adapter instance in place, so the list is not rebuilt.
		assertSame(shown, ((ListView) main.findViewById(R.id.activityList)).getAdapter());
		assertNull(alertShown());
		responder.stop(0);

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network, the result is network unavailable, shown with the same alert as
		// a failed refresh.
		assertEquals(SyncService.SYNC_RESULT_NETWORK_UNAVAILABLE, sync(true));
		assertEquals(app.getString(R.string.refreshFailed), alertShown());
	}
}
