package com.evrovik.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovik.viewer.activities.Main;

import database.Store;
import database.models.Activity;
import database.models.Sync;

import java.io.File;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import planning.PlanningServer;

/**
 * Shared setup of the app's tests: the stub planning server from stubs/ as the JVM's proxy, the
 * application, its settings and store, and the ways the tests drive the app as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected PlanningServer server;
	protected Application app;
	protected SharedPreferences settings;
	protected Store store;

	@Before
	public void startServer() throws Exception {
		// A new stub server runs for each test. It is made the JVM's proxy before the app starts,
		// so the app's HTTP calls reach it.
		server = new PlanningServer(new File("stubs/plan.json"));
		server.start();
		server.useAsProxy();
		// The tests see external storage as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		settings = PreferenceManager.getDefaultSharedPreferences(app);
		store = new Store(app);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Stores an activity of today that starts the given minutes from now (null: no time). */
	protected Activity activity(long id, long parent_id, int child_count, Integer minutes, String description) {
		// The id doubles as the order value. The date is always today.
		Activity activity = new Activity(id, id, parent_id, child_count, new Date(), minutes == null ? null : minutes(minutes),
				description, "pictos/wash.png", false, null, null, null);
		store.persist(activity);
		return activity;
	}

	protected static Date minutes(int from_now) {
		// 60000L keeps the product a long. A negative value gives a time in the past.
		return new Date(System.currentTimeMillis() + from_now * 60000L);
	}

	/** Main as the launcher starts it on a device that is linked, synced today and saw the notes. */
	protected ActivityController<Main> linkedMain() {
		// An access code marks the device as linked. The current version as last used keeps the
		// release notes away. A sync stored for today keeps Main from forcing one.
		settings.edit().putString("accessCode", "sam-key").putString("last_used_version", app.getString(R.string.version)).commit();
		store.persist(new Sync(new Date(), true, "", ""));
		return Robolectric.buildActivity(Main.class).setup();
	}

	/** A row of a screen's activity list, made by the list's own adapter. */
	protected static View row(android.app.Activity screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.activityList);
		// A null convertView makes the adapter build a new row.
		return list.getAdapter().getView(position, null, list);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString().trim();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs an IntentService the app starts, as Android would, and idles the main thread. */
	protected static void run(Intent intent) throws Exception {
		// The service class comes from the intent's component. asSubclass throws if that class is
		// not an IntentService.
		Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
		Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
		idle();
	}

	/** The repeating alarm that starts the given service, or null. */
	protected ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> service) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(service.getName())) {
				return alarm;
			}
		}
		return null;
	}

	/** Waits while a background thread works, running what it posts to the main thread. */
	protected static <T> T await(Callable<T> check) throws Exception {
		// 200 tries of 50 ms each give about 10 seconds. Null means the check never succeeded.
		for (int i = 0; i < 200; i++) {
			idle();
			T result = check.call();
			if (result != null) {
				return result;
			}
			Thread.sleep(50);
		}
		return null;
	}

	/** The message of the alert (not a progress dialog) in front, which is closed, or null. */
	protected static String alertShown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so it must be excluded by type.
		if (dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing()) {
			return null;
		}
		dialog.dismiss();
		return shadowOf(dialog).getMessage().toString();
	}

	/** Answers a screen's TTS data check as present and starts the engine, as Android would. */
	protected static TextToSpeech speechOf(android.app.Activity screen) {
		IntentForResult check = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
		shadowOf(screen).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// One second of main-thread time lets queued speech run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return speech;
	}

	/** Lets the wall clock pass a second, so a new event sorts after the ones stored before. */
	protected static void nextSecond() throws InterruptedException {
		long second = System.currentTimeMillis() / 1000;
		while (System.currentTimeMillis() / 1000 == second) {
			Thread.sleep(20);
		}
	}
}
