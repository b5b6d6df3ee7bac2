/*
 * Drives each job of the app end to end on Robolectric, starting from the screen, service or
 * broadcast that Android would start. Each test seeds settings and the store through AppTest's
 * helpers, then performs clicks, menu items, results and looper time. It checks the outcome in
 * settings, the store, the started intents, the dialogs, the alarms and the notifications. Sync
 * and link calls are answered by AppTest's stub planning server.
 */
package com.evrovik.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovik.services.NotificationService;
import com.evrovik.services.SyncService;
import com.evrovik.viewer.activities.About;
import com.evrovik.viewer.activities.Checklist;
import com.evrovik.viewer.activities.DayOverview;
import com.evrovik.viewer.activities.Instruction;
import com.evrovik.viewer.activities.Link;
import com.evrovik.viewer.activities.Main;
import com.evrovik.viewer.activities.Preferences;
import com.evrovik.viewer.activities.SelectClient;
import com.evrovik.viewer.ui.ReleaseNotes;

import database.models.Activity;

import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;

/** One test for each job of the app, run from its start as Android runs it. */
public class JobsTest extends AppTest {
	@Test
	public void startOpensTheLinkScreenWhenNotLinked() {
		// Fresh settings hold no access code, so Main's setup must start Link.
		Robolectric.buildActivity(Main.class).setup();
		assertEquals(Link.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void linkByAccountSavesTheClientsKeyAndClearsOldData() throws Exception {
		// This activity is stored before linking, so the last assertion can show that linking
		// clears old data.
		activity(9, 0, 0, 0, "Old");
		Link link = Robolectric.buildActivity(Link.class).setup().get();
		((TextView) link.findViewById(R.id.emailAddress)).setText("sam@example.com");
		((TextView) link.findViewById(R.id.password)).setText("sam123");
		link.findViewById(R.id.actionLogin).performClick();
		// Login runs off the main thread, and await polls for up to 200 × 50 ms until the next
		// activity is started.
		Intent select = await(() -> shadowOf(app).getNextStartedActivity());
		assertTrue(link.isFinishing());

		// SelectClient finishes during its own setup, having saved the linked client's key and id.
		assertTrue(Robolectric.buildActivity(SelectClient.class, select).setup().get().isFinishing());
		assertEquals("sam-key", settings.getString("accessCode", ""));
		assertEquals(1, settings.getInt("linked_client", 0));
		assertTrue(store.get_activities().isEmpty());
	}

	@Test
	public void linkByScanningAsksTheScannerOrOffersItsDownload() {
		ActivityController<Link> controller = Robolectric.buildActivity(Link.class).setup();
		controller.get().findViewById(R.id.actionScan).performClick();
		IntentForResult scan = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		// The scan result is fed back the way the scanner app would return it.
		shadowOf(controller.get()).receiveResult(scan.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "scanned-key"));
		assertEquals("scanned-key", settings.getString("accessCode", ""));
		assertTrue(controller.get().isFinishing());

		Link link = Robolectric.buildActivity(Link.class).setup().get();
		// With activity checking on, the scan intent does not resolve, so Link shows its download
		// dialog instead of starting the scanner.
		shadowOf(app).checkActivities(true);
		link.findViewById(R.id.actionScan).performClick();
		// Turned off again so the market intent started below is not checked as well.
		shadowOf(app).checkActivities(false);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Uri.parse("market://search?q=pname:com.google.zxing.client.android"), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void synchronisationRunsOnFirstResumeRefreshAndAlarm() throws Exception {
		// The device is linked but has no Sync for today, so Main's first resume forces a sync.
		settings.edit().putString("accessCode", "sam-key").putString("last_used_version", app.getString(R.string.version)).commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
		Intent forced = shadowOf(app).getNextStartedService();
		assertTrue(forced.getBooleanExtra("force", false));
		// The service runs synchronously here, and afterwards the progress dialog is closed and
		// the stub plan fills 12 rows.
		run(forced);
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
		assertEquals(12, ((ListView) main.findViewById(R.id.activityList)).getAdapter().getCount());
		assertNotNull(store.get_sync(new Date()));
		// The sync alarm repeats every 10 × 60000 = 600000 ms.
		assertEquals(10 * 60000, alarmFor(SyncService.class).interval);

		// The refresh button starts a normal sync, while the menu's refresh forces one.
		main.findViewById(R.id.refreshButton).performClick();
		assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.action_refresh);
		assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("force", false));
	}

	@Test
	public void mainListsTodayWithLabelsAndTheClock() throws Exception {
		// Starts of -90, -10 and +30 minutes give a late row, a "Since" row and an "in" row, and
		// 30 minutes left until the next one.
		activity(1, 0, 0, -90, "Late");
		activity(2, 0, 0, -10, "Now");
		activity(3, 0, 0, 30, "Next");
		Main main = linkedMain().get();
		ListView list = (ListView) main.findViewById(R.id.activityList);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(app.getColor(R.color.late), ((ColorDrawable) row(main, 0).findViewById(R.id.label).getBackground()).getColor());
		assertTrue(text(row(main, 1), R.id.labelDescription).startsWith("Since"));
		assertTrue(text(row(main, 2), R.id.labelDescription).startsWith("in"));
		assertEquals("30 minutes", text(main.getWindow().getDecorView(), R.id.timeLeft));

		activity(4, 0, 0, 60, "Later");
		// One minute of looper time lets Main reload the list, so rows stored meanwhile appear: 3,
		// then 4, then 5.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals(4, list.getAdapter().getCount());
		activity(5, 0, 0, 90, "Last");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals(5, list.getAdapter().getCount());

		// With the database deleted, tapping the clock reloads an empty day and shows the
		// nothing-planned view.
		app.deleteDatabase("evrovik");
		main.findViewById(R.id.Clock).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.NothingPlanned).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void tickingMarksDoneAndTheListRefreshes() throws Exception {
		Activity now = activity(1, 0, 0, -5, "Now");
		Activity next = activity(2, 0, 0, 30, "Next");
		Main main = linkedMain().get();
		ListView list = (ListView) main.findViewById(R.id.activityList);
		// The adapter is kept so the later assertion can tell that a reload replaced it.
		Object shown = list.getAdapter();
		View row = row(main, 0);
		row.findViewById(R.id.checkComplete).performClick();
		assertTrue(store.is_activity_completed(now));
		assertEquals(app.getColor(R.color.complete), ((ColorDrawable) row.findViewById(R.id.rowPicto).getBackground()).getColor());
		// Tapping the picto of a future activity does not complete it.
		row(main, 1).findViewById(R.id.rowPicto).performClick();
		assertFalse(store.is_activity_completed(next));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNotSame(shown, list.getAdapter());

		// Waiting a second makes the second tick sort after the first, so it undoes the
		// completion.
		nextSecond();
		row(main, 0).findViewById(R.id.checkComplete).performClick();
		assertFalse(store.is_activity_completed(now));
	}

	@Test
	public void checklistMarksTheParentWhenAllChildrenAreDone() throws Exception {
		// Wash has the children Face (11) and Teeth (12), and Teeth has the child Brush (121); the
		// order equals the id, so Face lists first.
		Activity wash = activity(1, 0, 2, -5, "Wash");
		activity(2, 0, 0, 30, "Sleep");
		activity(11, 1, 0, null, "Face");
		Activity teethTask = activity(12, 1, 1, null, "Teeth");
		teethTask.instruction = "Brush up and down.";
		store.persist(teethTask);
		activity(121, 12, 0, null, "Brush");
		Main main = linkedMain().get();
		ListView list = (ListView) main.findViewById(R.id.activityList);
		// Sleep, drawn into Wash's recycled row, has no children, so clicking it starts nothing.
		list.getAdapter().getView(1, row(main, 0), list).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
		row(main, 0).performClick();
		Checklist checklist = Robolectric.buildActivity(Checklist.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("Wash", ((TextView) checklist.findViewById(R.id.parentActivity)).getText().toString());
		ListView children = (ListView) checklist.findViewById(R.id.activityList);
		// Teeth, drawn into Face's recycled row, must show the instruction indicator because it
		// has an instruction.
		assertEquals(View.VISIBLE, children.getAdapter().getView(1, row(checklist, 0), children).findViewById(R.id.instructionIndicator).getVisibility());

		// Ticking Teeth, which has a child, opens a nested checklist for id 12 instead of
		// completing it.
		row(checklist, 1).findViewById(R.id.checkComplete).performClick();
		Intent teeth = shadowOf(app).getNextStartedActivity();
		assertEquals(12, ((Activity) teeth.getSerializableExtra("activity")).id);
		Checklist inner = Robolectric.buildActivity(Checklist.class, teeth).setup().get();
		// Ticking Brush, Teeth's only child, finishes the inner checklist.
		row(inner, 0).findViewById(R.id.checkComplete).performClick();
		assertTrue(inner.isFinishing());

		// Ticking Face completes Wash's last child, so Wash is marked done and its checklist
		// closes.
		row(checklist, 0).findViewById(R.id.checkComplete).performClick();
		assertTrue(store.is_activity_completed(wash));
		assertTrue(checklist.isFinishing());

		// A second later, ticking Face again undoes Wash's completion.
		nextSecond();
		checklist = Robolectric.buildActivity(Checklist.class, new Intent().putExtra("activity", wash)).setup().get();
		row(checklist, 0).findViewById(R.id.checkComplete).performClick();
		assertFalse(store.is_activity_completed(wash));
	}

	@Test
	public void instructionShowsTheTextAndOpensItsResource() {
		Activity breakfast = activity(1, 0, 0, -5, "Breakfast");
		breakfast.instruction = "Eat your bread.";
		breakfast.instruction_resource = "www.example.com/breakfast";
		store.persist(breakfast);
		Activity plain = activity(2, 0, 0, 30, "Plain");
		Main main = linkedMain().get();
		ListView list = (ListView) main.findViewById(R.id.activityList);
		// Breakfast is drawn into Plain's recycled row, checking that the indicator is shown again
		// on a reused view.
		View recycled = list.getAdapter().getView(0, row(main, 1), list);
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.instructionIndicator).getVisibility());
		recycled.findViewById(R.id.instructionIndicator).performClick();
		Instruction dialog = Robolectric.buildActivity(Instruction.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("Eat your bread.", text(dialog.getWindow().getDecorView(), R.id.instructionText));
		dialog.findViewById(R.id.actionOpenResource).performClick();
		// The resource has no scheme, so it opens as an http URL.
		assertEquals(Uri.parse("http://www.example.com/breakfast"), shadowOf(app).getNextStartedActivity().getData());
		dialog.findViewById(R.id.actionClose).performClick();
		assertTrue(dialog.isFinishing());

		// Without an instruction resource, the open button is hidden.
		dialog = Robolectric.buildActivity(Instruction.class, new Intent().putExtra("activity", plain)).setup().get();
		assertEquals(View.GONE, dialog.findViewById(R.id.actionOpenResource).getVisibility());
	}

	@Test
	public void dayOverviewShowsTheWeekdayAndAllOfToday() {
		activity(1, 0, 0, -90, "Late");
		activity(2, 0, 0, -10, "Now");
		activity(3, 0, 0, 30, "Next");
		// Previous activities are hidden on Main, yet the overview still lists all three of today.
		settings.edit().putBoolean("show_previous_activities", false).commit();
		Main main = linkedMain().get();
		shadowOf(main).clickMenuItem(R.id.action_day_overview);
		DayOverview overview = Robolectric.buildActivity(DayOverview.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals(DateFormat.format("EEEE", new Date()).toString(), text(overview.getWindow().getDecorView(), R.id.currentDay));
		assertEquals(3, ((ListView) overview.findViewById(R.id.activityList)).getAdapter().getCount());
	}

	@Test
	public void settingsSaveEveryChoiceAndTheRingtonePick() {
		Main main = linkedMain().get();
		shadowOf(main).clickMenuItem(R.id.action_preferences);
		IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		Preferences preferences = Robolectric.buildActivity(Preferences.class, opened.intent).setup().get();
		PreferenceScreen screen = preferences.getPreferenceScreen();
		((CheckBoxPreference) preferences.findPreference("hide_completed")).performClick(screen);
		assertTrue(settings.getBoolean("hide_completed", false));
		preferences.findPreference("ringtone").performClick(screen);
		IntentForResult picker = shadowOf(preferences).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		Uri sound = Uri.parse("content://media/internal/audio/media/7");
		// A picked ringtone is saved as its URI string, and a result without one saves an empty
		// string.
		shadowOf(preferences).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
		assertEquals(sound.toString(), settings.getString("ringtone", null));
		shadowOf(preferences).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new Intent());
		assertEquals("", settings.getString("ringtone", null));
		((CheckBoxPreference) preferences.findPreference("notifications")).performClick(screen);
		assertFalse(preferences.findPreference("vibrate").isEnabled());

		((PreferenceCategory) screen.getPreference(0)).getPreference(0).performClick(screen);
		assertEquals(Link.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(preferences.isFinishing());
	}

	@Test
	public void aboutShowsTheTextsInEnglishOrDutch() {
		Main main = linkedMain().get();
		shadowOf(main).clickMenuItem(R.id.action_show_about);
		Intent intent = shadowOf(app).getNextStartedActivity();
		About about = Robolectric.buildActivity(About.class, intent).setup().get();
		String text = text(about.getWindow().getDecorView(), R.id.about);
		// The text is passed as the message so a failure shows what was rendered.
		assertTrue(text, text.startsWith("Publisher:") && text.endsWith("version 1.0"));
		assertTrue(text(about.getWindow().getDecorView(), R.id.release_notes).startsWith("Version 1.0"));
		about.findViewById(R.id.actionNext).performClick();
		assertTrue(about.isFinishing());

		// The default locale is restored in finally so later tests keep English.
		Locale english = Locale.getDefault();
		Locale.setDefault(new Locale("nl", "NL"));
		try {
			about = Robolectric.buildActivity(About.class, intent).setup().get();
			assertTrue(text(about.getWindow().getDecorView(), R.id.about).startsWith("Uitgeverij:"));
		} finally {
			Locale.setDefault(english);
		}
	}

	@Test
	public void releaseNotesShowOncePerVersion() {
		// No last_used_version is saved, so Main opens the release notes, and Next saves the
		// current version.
		settings.edit().putString("accessCode", "sam-key").commit();
		store.persist(new database.models.Sync(new Date(), true, "", ""));
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		ReleaseNotes notes = Robolectric.buildActivity(ReleaseNotes.class, shadowOf(app).getNextStartedActivity()).setup().get();
		notes.findViewById(R.id.actionNext).performClick();
		assertTrue(notes.isFinishing());
		assertEquals(app.getString(R.string.version), settings.getString("last_used_version", ""));

		// Once the version is saved, resuming starts nothing.
		main.pause().resume();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void notificationsRunEveryMinuteWhileMainIsPaused() throws Exception {
		Activity medicine = activity(1, 0, 0, -5, "Take your medicine");
		// Pausing Main schedules the notification check every 60000 ms.
		ActivityController<Main> main = linkedMain().pause();
		ScheduledAlarm alarm = alarmFor(NotificationService.class);
		assertEquals(60000, alarm.interval);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		// Creating the service from the alarm's intent posts the started activity and stores its
		// last_notification.
		Robolectric.buildService(NotificationService.class, intent).create();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		android.app.Notification shown = shadowOf(manager).getNotification(R.string.serviceLabel);
		assertEquals("Take your medicine", shown.extras.getString(android.app.Notification.EXTRA_TEXT));
		assertNotNull(store.get_activities(new Date()).get(0).last_notification);

		manager.cancelAll();
		// A second run for the same activity posts nothing after the first was cancelled.
		Robolectric.buildService(NotificationService.class, intent).create();
		assertEquals(0, shadowOf(manager).size());

		manager.notify(R.string.serviceLabel, shown);
		// Resuming Main clears the shown notification and cancels the alarm.
		main.resume();
		assertEquals(0, shadowOf(manager).size());
		assertNull(alarmFor(NotificationService.class));
	}

	@Test
	public void speechAnnouncesTheCurrentActivityAndATappedOne() throws Exception {
		settings.edit().putBoolean("tts", true).commit();
		activity(1, 0, 0, -5, "Brush your teeth");
		activity(2, 0, 0, 30, "Go to bed");
		Main main = linkedMain().get();
		// speechOf answers the TTS data check and starts the engine, after which the current
		// activity is spoken.
		TextToSpeech speech = speechOf(main);
		assertEquals("Brush your teeth", shadowOf(speech).getLastSpokenText());

		// Tapping a row's description speaks that row.
		row(main, 1).findViewById(R.id.rowDescription).performClick();
		assertEquals("Go to bed", shadowOf(speech).getLastSpokenText());
	}

	@Test
	public void bootSchedulesTheNotificationCheckAndTheSync() {
		// The boot broadcast alone schedules both alarms, one every minute and one every 10
		// minutes.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(60000, alarmFor(NotificationService.class).interval);
		assertEquals(10 * 60000, alarmFor(SyncService.class).interval);
	}

	@Test
	public void quitAndBackCloseMain() {
		ActivityController<Main> quit = linkedMain();
		shadowOf(quit.get()).clickMenuItem(R.id.action_quit);
		assertTrue(quit.get().isFinishing());
		quit.pause().stop().destroy();
		// After destroy, Main's receiver for completed syncs is no longer registered.
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("synchronisation.completed")));

		Main main = linkedMain().get();
		// The back key also finishes Main.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}
}
