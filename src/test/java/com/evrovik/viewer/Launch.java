/*
 * Runs the app under Robolectric as a device would and reports the screen it settles on. It starts
 * a PlanningServer on the plan file and points the JVM's HTTP proxy at it, then launches Main with
 * a launcher intent. Each loop pass idles the main looper and handles one thing: a started service
 * goes to AppTest.run, a started activity goes to open, finished screens go to closeFinished, or,
 * when an email was given, the login or release-notes screen is tapped. The stack field is shared
 * by open, closeFinished and the loop. The loop ends after 20 quiet passes in a row, or once every
 * screen has closed, and then show and print report the front screen.
 */
package com.evrovik.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovik.viewer.activities.Link;
import com.evrovik.viewer.activities.Main;
import com.evrovik.viewer.ui.ReleaseNotes;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import planning.PlanningServer;

/**
 * The start: does the device's part under Robolectric. Starts the stub planning server, launches
 * Main as the launcher does, then starts each activity the app starts and runs each service it
 * starts until the app settles. With -Demail and -Dpassword it types them on the link screen and
 * taps Login, and taps Next on the release notes, as a person would. Prints the screen it ends on
 * and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	/**
	 * Front screen at the head: push and peek use the head, and the iterator walks from the front
	 * back.
	 */
	private final Deque<ActivityController<?>> stack = new ArrayDeque<ActivityController<?>>();

	@Test
	public void start() throws Exception {
		// The plan file comes from the "plan" system property and is resolved against the working
		// directory.
		PlanningServer server = new PlanningServer(new File(System.getProperty("plan", "stubs/plan.json")));
		server.start();
		// This must follow start, because the proxy port is only known once the server is bound.
		server.useAsProxy();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		String email = System.getProperty("email");
		// Set once Login has been tapped, so a login that fails and leaves Link in front is not
		// typed again on every pass.
		boolean typed = false;

		open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), Main.class));
		// quiet counts passes with nothing to do; with the 100 ms sleep, 20 of them in a row is
		// about two seconds without activity.
		for (int quiet = 0; quiet < 20 && !stack.isEmpty(); quiet++) {
			// Runs the tasks already posted, so starts they request are recorded before the two
			// queues are polled.
			shadowOf(Looper.getMainLooper()).idle();
			Intent service = app.getNextStartedService();
			Intent started = app.getNextStartedActivity();
			// The loop condition guarantees the stack is not empty here.
			android.app.Activity top = stack.peek().get();
			if (service != null) {
				AppTest.run(service);
			} else if (started != null) {
				open(started);
			} else if (closeFinished()) {
				// the screen below is back in front
			} else if (email != null && !typed && top instanceof Link) {
				((TextView) top.findViewById(R.id.emailAddress)).setText(email);
				((TextView) top.findViewById(R.id.password)).setText(System.getProperty("password", ""));
				// Runs the login click handler straight away; whatever it starts is picked up on a
				// later pass.
				top.findViewById(R.id.actionLogin).performClick();
				typed = true;
			} else if (email != null && top instanceof ReleaseNotes) {
				// This is tapped again on every pass while the release notes stay in front.
				top.findViewById(R.id.actionNext).performClick();
			} else {
				// Gives other threads, such as network requests, time to finish; continue skips
				// the reset, so this pass counts as quiet.
				Thread.sleep(100);
				continue;
			}
			// Any handled event restarts the count of quiet passes.
			quiet = 0;
		}
		// The stack is empty when every screen has finished.
		if (!stack.isEmpty()) {
			show(stack.peek().get());
		}
		server.stop();
	}

	private void open(Intent intent) throws Exception {
		// An intent with no component names no class to build, so it is only printed.
		if (intent.getComponent() == null) {
			System.out.println("(the app asks another app: " + intent.getAction() + " " + intent.getDataString() + ")");
			return;
		}
		// Throws if the named class cannot be loaded or is not an Activity.
		Class<? extends android.app.Activity> type =
				Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class);
		// The lifecycle order follows a real launch: the screen below is paused, the new one is
		// created, started and resumed by setup, and only then is the one below stopped.
		ActivityController<?> below = stack.peek();
		if (below != null) {
			below.pause();
		}
		stack.push(Robolectric.buildActivity(type, intent).setup());
		if (below != null) {
			below.stop();
		}
	}

	/** Destroys the screens that finished; the one then in front resumes. */
	private boolean closeFinished() {
		// The front screen is remembered so that, afterwards, a change of front can be detected.
		ActivityController<?> top = stack.peek();
		boolean closed = false;
		// Every entry is checked, because a screen below the front can also have finished.
		for (Iterator<ActivityController<?>> i = stack.iterator(); i.hasNext(); ) {
			ActivityController<?> controller = i.next();
			if (controller.get().isFinishing()) {
				// Only the front screen is resumed, so only it needs pausing and stopping; the
				// ones below were already stopped by open.
				if (controller == top) {
					controller.pause().stop();
				}
				controller.destroy();
				i.remove();
				closed = true;
			}
		}
		// Example: with the stack [B, A] and B finished, B is paused, stopped and destroyed, and
		// A, now in front, is restarted and resumed; if only A had finished, the front would be
		// unchanged and nothing resumes.
		if (closed && !stack.isEmpty() && stack.peek() != top) {
			stack.peek().restart().resume();
		}
		// True counts as a handled event, so the loop's quiet count restarts.
		return closed;
	}

	private void show(android.app.Activity activity) throws Exception {
		System.out.println("== " + activity.getClass().getSimpleName() + " ==");
		View decor = activity.getWindow().getDecorView();
		print(decor);
		// A decor that was never laid out measures 0, and createBitmap rejects a zero width or
		// height, so the size is at least 1 by 1.
		Bitmap screen = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		decor.draw(canvas);
		// Only the latest alert is reported, and only while it is still showing.
		Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Alert: " + shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
			View window = dialog.getWindow().getDecorView();
			// Centres the dialog on the screen: with a 480x800 screen and a 400x200 dialog, it is
			// drawn at (40, 300).
			canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		// The output path is relative to the working directory.
		new File("target").mkdirs();
		FileOutputStream out = new FileOutputStream("target/screen.png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("(written to target/screen.png)");
	}

	/** Prints the visible texts, list rows included, and marks a shown picture. */
	private void print(View view) {
		// Returning here skips a hidden or gone view together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// AdapterView must be tested before ViewGroup, which it extends; getView builds a fresh
		// row for each adapter item, so rows that are off screen are printed too.
		if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				System.out.println("- row " + (i + 1) + ":");
				print(adapter.getView(i, null, (ViewGroup) view));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText().toString().trim());
		} else if (view instanceof ImageView && view.getId() == R.id.rowPicto) {
			Drawable picto = ((ImageView) view).getDrawable();
			System.out.println("  [picto " + (picto == null ? "missing" : "shown") + "]");
		}
	}
}
