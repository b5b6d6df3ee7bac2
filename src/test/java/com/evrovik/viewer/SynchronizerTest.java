package com.evrovik.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.evrovik.services.SyncService;
import com.evrovik.viewer.activities.Main;
import com.evrovik.viewer.activities.SelectClient;

import database.Store;
import database.models.Activity;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import planning.PlanningServer;

@RunWith(RobolectricTestRunner.class)
public class SynchronizerTest {
	private PlanningServer server;
	private Application app;

	@Before
	public void startServer() throws Exception {
		server = new PlanningServer(new File("stubs/plan.json"));
		server.start();
		server.useAsProxy();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Links the sample account; its one client is chosen at once. */
	private void link() throws Exception {
		Intent intent = new Intent(app, SelectClient.class)
				.putExtra("clients", new Synchronizer(app, null).linkClient("sam@example.com", "sam123").toString());
		assertTrue(Robolectric.buildActivity(SelectClient.class, intent).setup().get().isFinishing());
	}

	/** Runs SyncService as its alarm or Main starts it, and returns the result it broadcasts. */
	private int sync() {
		Intent intent = new Intent(app, SyncService.class).putExtra("force", true);
		Robolectric.buildIntentService(SyncService.class, intent).create().handleIntent().destroy();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1).getIntExtra("result", 0);
	}

	@Test
	public void syncSendsEventsAndAFreshDeviceGetsThemBack() throws Exception {
		link();
		assertEquals(0, sync());
		Store store = new Store(app);
		List<Activity> today = store.get_activities(new Date());
		assertEquals(12, today.size());
		assertNotNull(new BitmapCacher(app).getImage(today.get(0)));

		store.mark_activity(today.get(0), true);
		assertEquals(0, sync());
		assertTrue(store.get_unsynced_events().isEmpty());
		assertEquals(SyncService.SYNC_RESULT_ALREADY_IN_SYNC, sync());
		assertEquals(12, store.get_activities(new Date()).size());

		app.deleteDatabase("evrovik");
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		link();
		assertEquals(0, sync());
		assertTrue(store.is_activity_completed(store.get_activities(new Date()).get(0)));
	}

	@Test
	public void mainAlertsAnUnknownAccessKey() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("accessCode", "unknown").commit();
		Robolectric.buildActivity(Main.class).setup();
		assertEquals(SyncService.SYNC_RESULT_INVALID_KEY, sync());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.invalidAccessCode),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
