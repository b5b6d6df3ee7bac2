/*
 * Tests the app's rules against the data store, its screens and its services, using the fixtures
 * and helpers inherited from AppTest (store, settings, app, server, activity, minutes, linkedMain,
 * row, await and others). Most tests create activities at minute offsets from now, change
 * settings, and then check either a store query or what a screen, service or notification shows.
 * Tests that need several scenarios reset the database with deleteDatabase between them but keep
 * the settings.
 */
package com.evrovik.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovik.services.NotificationService;
import com.evrovik.services.SyncService;
import com.evrovik.viewer.activities.Checklist;
import com.evrovik.viewer.activities.Instruction;
import com.evrovik.viewer.activities.Link;
import com.evrovik.viewer.activities.Main;
import com.evrovik.viewer.activities.SelectClient;

import database.models.Activity;
import database.models.Event;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import utils.FuzzyTime;

/** The rules, branches and error paths the jobs rest on. */
public class RulesTest extends AppTest {
	/**
	 * Turns a list into one string such as "Old:late, Late:late, Now", so a single assertion
	 * checks order, membership and both flags at once.
	 */
	private static String describe(List<Activity> activities) {
		List<String> described = new ArrayList<String>();
		for (Activity activity : activities) {
			described.add(activity.description + (activity.late ? ":late" : "") + (activity.next ? ":next" : ""));
		}
		return String.join(", ", described);
	}

	@Test
	public void currentActivitiesAreLateOrNextAroundTheCurrentOne() {
		// Reading the assertions: the activities before the current group (-120 and -30) are late,
		// the two at -10 are current, and the one at +20 is next.
		activity(1, 0, 0, -120, "Old");
		Activity late = activity(2, 0, 0, -30, "Late");
		activity(3, 0, 0, -10, "Now");
		activity(4, 0, 0, -10, "Also now");
		activity(5, 0, 0, 20, "Next");
		store.mark_activity(late, true);
		// Compared with this call, the next four show the flags at work: a false first flag drops
		// the late rows, a false second flag drops the next row, a true third flag drops Late, the
		// one marked done, and a true fourth flag drops Old.
		assertEquals("Old:late, Late:late, Now, Also now, Next:next", describe(store.get_current_activities(true, true, false, false)));
		assertEquals("Now, Also now, Next:next", describe(store.get_current_activities(false, true, false, false)));
		assertEquals("Old:late, Late:late, Now, Also now", describe(store.get_current_activities(true, false, false, false)));
		assertEquals("Old:late, Now, Also now, Next:next", describe(store.get_current_activities(true, true, true, false)));
		assertEquals("Late:late, Now, Also now, Next:next", describe(store.get_current_activities(true, true, false, true)));
	}

	@Test
	public void theLastEventOfTheDayDecidesCompletion() {
		// Wash's third argument, 2, matches the two children Face and Teeth that are created with
		// 1 as their second argument.
		Activity wash = activity(1, 0, 2, -10, "Wash");
		Activity face = activity(11, 1, 0, null, "Face");
		Activity teeth = activity(12, 1, 0, null, "Teeth");
		assertFalse(store.is_activity_completed(wash));
		store.persist(new Event(-1, 1, minutes(-3), "completed", false));
		// Completed, uncompleted and completed again at -3, -2 and -1 minutes: each check follows
		// the most recent event only.
		store.persist(new Event(-1, 1, minutes(-2), "uncompleted", false));
		assertFalse(store.is_activity_completed(wash));
		store.persist(new Event(-1, 1, minutes(-1), "completed", false));
		assertTrue(store.is_activity_completed(wash));
		// A completion logged a full day earlier does not make Face complete today.
		store.persist(new Event(-1, 11, minutes(-24 * 60), "completed", false));
		assertFalse(store.is_activity_completed(face));

		// Face has no children of its own, so this holds before anything is marked.
		assertTrue(store.is_activity_childs_completed(face));
		store.mark_activity(face, true);
		assertFalse(store.is_activity_childs_completed(wash));
		store.mark_activity(teeth, true);
		// Wash counts as done only after both Face and Teeth are marked.
		assertTrue(store.is_activity_childs_completed(wash));
	}

	@Test
	public void fuzzyTimeWording() {
		FuzzyTime fuzzy = new FuzzyTime(app);
		long now = System.currentTimeMillis();
		// Each offset carries an extra 30 seconds so that it stays mid-minute while the test runs;
		// the half minute rounds up, so 20.5 gives "21 minutes" and 74.5 gives one hour 15.
		assertEquals("in less than a minute", fuzzy.from_date(new Date(now + 30000), true, false).trim());
		// With the second argument false there is no "in" or "ago"; with the third true (as at
		// 273), hours and minutes are split across two lines.
		assertEquals("21 minutes", fuzzy.from_date(new Date(now + 20 * 60000 + 30000), false, false).trim());
		assertEquals("one hour, one minute ago", fuzzy.from_date(new Date(now - 60 * 60000 - 30000), true, false).trim());
		assertEquals("one hour\n15 minutes", fuzzy.from_date(new Date(now - 74 * 60000 - 30000), false, true).trim());
		// The doubled space after "in" is part of the expected text.
		assertEquals("in  2.5 hours", fuzzy.from_date(new Date(now + 150 * 60000 + 30000), true, false).trim());
		assertEquals("2 hours ago", fuzzy.from_date(new Date(now - 140 * 60000 - 30000), true, false).trim());
	}

	private String login(Link link, String email, String password) throws Exception {
		((TextView) link.findViewById(R.id.emailAddress)).setText(email);
		((TextView) link.findViewById(R.id.password)).setText(password);
		link.findViewById(R.id.actionLogin).performClick();
		// Login runs asynchronously, so await keeps polling until an alert is showing and returns
		// its message.
		return await(AppTest::alertShown);
	}

	@Test
	public void linkAlertsWrongAccountsNoClientsAndNoServer() throws Exception {
		Link link = Robolectric.buildActivity(Link.class).setup().get();
		assertEquals(app.getString(R.string.invalidEmailOrPassword), login(link, "sam@example.com", "wrong"));
		// Empty fields get the same alert as a wrong password.
		assertEquals(app.getString(R.string.invalidEmailOrPassword), login(link, "", ""));
		assertEquals(app.getString(R.string.no_clients_defined), login(link, "new@example.com", "new123"));
		// The server is stopped last, because all the earlier logins need it; once it is stopped,
		// a valid account gets the generic failure alert.
		server.stop();
		assertEquals(app.getString(R.string.login_failed), login(link, "sam@example.com", "sam123"));
		// In every one of these cases the link screen stays open.
		assertFalse(link.isFinishing());
	}

	@Test
	public void aClientChosenFromTheListIsLinked() throws Exception {
		Intent intent = new Intent(app, SelectClient.class)
				.putExtra("clients", new Synchronizer(app, null).linkClient("carer@example.com", "carer123").toString());
		SelectClient select = Robolectric.buildActivity(SelectClient.class, intent).setup().get();
		assertFalse(select.isFinishing());
		// Clicking position 1 stores that client's access key and id, and then the screen
		// finishes.
		shadowOf((ListView) select.findViewById(R.id.clientList)).performItemClick(1);
		assertEquals("robin-key", settings.getString("accessCode", ""));
		assertEquals(3, settings.getInt("linked_client", 0));
		assertTrue(select.isFinishing());

		select = Robolectric.buildActivity(SelectClient.class, intent).setup().get();
		ListView list = (ListView) select.findViewById(R.id.clientList);
		list.setFilterText("Rob");
		// List filtering runs asynchronously, so the row count is polled until only one row is
		// left.
		assertEquals("Robin", await(() -> list.getCount() == 1 ? list.getItemAtPosition(0) : null));
		// The settings are cleared before the click, so the assertion after it proves that the
		// click itself wrote the key again.
		settings.edit().clear().commit();
		shadowOf(list).performItemClick(0);
		assertEquals("robin-key", settings.getString("accessCode", ""));

		// A client entry with no name can still be linked, by its id and its key.
		intent.putExtra("clients", "[{\"id\": 5, \"viewer_access_key\": \"nameless-key\"}, {\"name\": \"Robin\"}]");
		select = Robolectric.buildActivity(SelectClient.class, intent).setup().get();
		shadowOf((ListView) select.findViewById(R.id.clientList)).performItemClick(0);
		assertEquals(5, settings.getInt("linked_client", 0));
	}

	@Test
	public void mainShowsOnlyThePartsItsSettingsTurnOn() {
		activity(1, 0, 0, -5, "Now");
		activity(2, 0, 0, 30, "Next");
		// Every display option is turned off except the two clocks, and the assertions below check
		// that only those parts show.
		settings.edit().putBoolean("show_checkboxes", false).putBoolean("show_picto", false).putBoolean("show_fuzzy_times", false)
				.putBoolean("show_time_left", false).putBoolean("show_analog_clocks", true).putBoolean("show_digital_clocks", true).commit();
		Main main = linkedMain().get();
		View row = row(main, 0);
		assertEquals(View.GONE, row.findViewById(R.id.checkComplete).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.rowPicto).getVisibility());
		assertEquals("", text(row, R.id.labelDescription));
		assertEquals(View.VISIBLE, row.findViewById(R.id.clock).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.labelTime).getVisibility());
		assertEquals("", text(main.getWindow().getDecorView(), R.id.timeLeft));
	}

	@Test
	public void mainScrollsToTheFirstOpenOrTheNextActivity() {
		// Offsets run from -75 to +35 in steps of 10 minutes, and the first five are marked done.
		for (int i = 0; i < 12; i++) {
			Activity activity = activity(i + 1, 0, 0, i * 10 - 75, "Activity " + i);
			if (i < 5) {
				store.mark_activity(activity, true);
			}
		}
		Main main = linkedMain().get();
		// The scroll is posted, so the looper has to run before the position is read.
		idle();
		// Index 5, at -25 minutes, is the first activity not done.
		assertEquals(5, ((ListView) main.findViewById(R.id.activityList)).getFirstVisiblePosition());
		settings.edit().putBoolean("show_checkboxes", false).commit();
		main = linkedMain().get();
		idle();
		// With the checkboxes hidden, the list scrolls instead to index 8, the first one in the
		// future at +5 minutes.
		assertEquals(8, ((ListView) main.findViewById(R.id.activityList)).getFirstVisiblePosition());
	}

	@Test
	public void hiddenCompletedActivitiesLeaveAfterFiveSeconds() {
		settings.edit().putBoolean("hide_completed", true).commit();
		activity(1, 0, 0, -5, "Now");
		activity(2, 0, 0, 30, "Next");
		Main main = linkedMain().get();
		ListView list = (ListView) main.findViewById(R.id.activityList);
		// The click on the picture marks the row done, as the shrinking count below shows.
		row(main, 0).findViewById(R.id.rowPicto).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// After 2 seconds the done row is still listed; after 5 seconds in total it is gone.
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void aCurrentParentOpensItsChecklistByItself() {
		settings.edit().putBoolean("auto_open_checklist", true).commit();
		activity(1, 0, 1, -5, "Wash");
		activity(11, 1, 0, null, "Face");
		linkedMain();
		idle();
		// Main starts the checklist by itself and passes the parent activity in the "activity"
		// extra.
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Checklist.class.getName(), opened.getComponent().getClassName());
		assertEquals(1, ((Activity) opened.getSerializableExtra("activity")).id);
	}

	@Test
	public void checklistAndInstructionSpeak() {
		settings.edit().putBoolean("tts", true).commit();
		Activity wash = activity(1, 0, 2, -5, "Wash");
		activity(11, 1, 0, null, "Face");
		activity(12, 1, 0, null, "Teeth");
		ActivityController<Checklist> controller = Robolectric.buildActivity(Checklist.class, new Intent().putExtra("activity", wash)).setup();
		Checklist checklist = controller.get();
		TextToSpeech speech = speechOf(checklist);
		// On opening, the checklist speaks the first open child.
		assertEquals("Face", shadowOf(speech).getLastSpokenText());
		row(checklist, 0).findViewById(R.id.checkComplete).performClick();
		// After the first child is checked and a second has passed, the next child is spoken.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Teeth", shadowOf(speech).getLastSpokenText());
		controller.pause().stop().destroy();
		// Destroying the checklist shuts its speech engine down.
		assertTrue(shadowOf(speech).isShutdown());

		// The instruction is set only on the object that goes into the intent; it is not persisted
		// to the store.
		wash.instruction = "Use warm water.";
		Instruction dialog = Robolectric.buildActivity(Instruction.class, new Intent().putExtra("activity", wash)).setup().get();
		assertEquals("Use warm water.", shadowOf(speechOf(dialog)).getLastSpokenText());
	}

	private Notification notified() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling first ensures that a notification from an earlier call can't be mistaken for
		// a new one.
		manager.cancelAll();
		Robolectric.buildService(NotificationService.class).create();
		// The notification is looked up by the id R.string.serviceLabel, and this gives null when
		// nothing was posted.
		return shadowOf(manager).getNotification(R.string.serviceLabel);
	}

	@Test
	public void notificationsRepeatOnlyWhenAllowedAndNeverWithinThreeMinutes() {
		Activity medicine = activity(1, 0, 0, -10, "Medicine");
		medicine.repeat = true;
		medicine.last_notification = minutes(-2);
		store.persist(medicine);
		assertNull(notified());
		medicine.last_notification = minutes(-4);
		store.persist(medicine);
		settings.edit().putBoolean("vibrate", false).putBoolean("led", false).putString("ringtone", "content://sounds/1").commit();
		Notification notification = notified();
		assertEquals("Medicine", notification.extras.getString(Notification.EXTRA_TEXT));
		// With vibrate and led turned off, no default effects are set; the chosen ringtone becomes
		// the sound.
		assertEquals(0, notification.defaults);
		assertEquals(Uri.parse("content://sounds/1"), notification.sound);

		app.deleteDatabase("evrovik");
		Activity walk = activity(2, 0, 0, -20, "Walk");
		walk.last_notification = minutes(-10);
		store.persist(walk);
		// Walk does not repeat, so it is not notified again until always_repeat is on.
		assertNull(notified());
		settings.edit().putBoolean("always_repeat", true).commit();
		assertEquals("Walk", notified().extras.getString(Notification.EXTRA_TEXT));

		app.deleteDatabase("evrovik");
		activity(3, 0, 0, -61, "Old");
		store.mark_activity(activity(4, 0, 0, -5, "Done"), true);
		// Neither Old, 61 minutes back, nor the completed Done is notified; always_repeat is still
		// on here, because settings survive deleteDatabase.
		assertNull(notified());
		settings.edit().putBoolean("focus_on_notification", true).commit();
		activity(5, 0, 0, -1, "Focus");
		notified();
		// Main is started only after a delay, so the looper is advanced by 1.5 seconds before the
		// check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bootSchedulesNothingThatIsTurnedOff() {
		settings.edit().putBoolean("notifications", false).putBoolean("auto_sync", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// With both features off, the boot broadcast leaves no alarm for either service.
		assertNull(alarmFor(NotificationService.class));
		assertNull(alarmFor(SyncService.class));
	}
}
