package bririrel.blogspot.com.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

import calendarstub.CalendarProvider;

/**
 * The host's part under Robolectric, shared by Start and the tests: storage mounted, the calendar
 * stand-in registered, and every activity or service the app starts started in turn, as Android
 * would, until nothing new is started.
 */
public class Host {
	public final Application app;
	public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	/** For each started activity: who started it, with what intent and request code. */
	private final List<Object[]> starts = new ArrayList<>();

	public Host() {
		// Set before the application is fetched, so the app sees mounted storage from its first
		// read.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		app = RuntimeEnvironment.getApplication();
	}

	/** Launches the app as the launcher does, then follows what it starts. */
	public Activity launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		app.startActivity(launch);
		return pump();
	}

	/** Starts an activity as if another app had, then follows what it starts. */
	public Activity start(Intent intent) {
		// Mirrors a start from outside any activity, which Android only accepts with
		// FLAG_ACTIVITY_NEW_TASK.
		app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return pump();
	}

	/** Starts whatever the app has asked for, until nothing new is asked; returns the foreground. */
	@SuppressWarnings("unchecked")
	public Activity pump() {
		// Order per round: activities, then one result, then services. Each step restarts the
		// loop, so whatever a new component queues is handled before the foreground is returned.
		while (true) {
			idle();
			Activity caller = foreground();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				// Pops the caller's own record in step with the application's queue; -1 means no
				// result is expected, and deliverResult skips those.
				int requestCode = caller == null ? -1 : shadowOf(caller).getNextStartedActivityForResult().requestCode;
				// An implicit intent (chooser, web search) is consumed but not built, since no
				// class of the app stands behind it.
				if (next.getComponent() != null) {
					try {
						Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
						activities.add(Robolectric.buildActivity(cls, next).setup());
						// Kept index-aligned with activities; deliverResult pairs them by
						// position.
						starts.add(new Object[] { caller, next, requestCode });
					} catch (ClassNotFoundException e) {
						throw new AssertionError(e);
					}
				}
				continue;
			}
			if (deliverResult())
				continue;
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null) {
				startService(service);
				continue;
			}
			return foreground();
		}
	}

	/** Hands the result of a finished activity to the one that started it for a result. */
	private boolean deliverResult() {
		for (int i = 0; i < activities.size(); i++) {
			Activity child = activities.get(i).get();
			Object[] start = starts.get(i);
			if (child.isFinishing() && start[0] != null && (Integer) start[2] >= 0) {
				// Finished activities stay in the list, so clearing the code is what stops the
				// same result being delivered again on every round.
				start[2] = -1;
				shadowOf((Activity) start[0]).receiveResult((Intent) start[1], shadowOf(child).getResultCode(),
						shadowOf(child).getResultIntent());
				// One result per round, so the receiver's follow-up starts are pumped before the
				// next result.
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// The download outlives onStartCommand; pump waits until GetProgramsOnWeek.status drops,
		// for at most a minute.
		waitFor(() -> !GetProgramsOnWeek.status, 60000);
	}

	/** Saved settings as the setup leaves them: Moscow, three favourites, the stand-in's calendar. */
	public WorkData configure() {
		WorkData workdata = new WorkData();
		workdata.setNewRegion(new City("Москва", 5506, 70));
		// Format "%name%id" joined by "."; getFavChannel turns this into "1.2.4".
		workdata.favorites = "%Первый канал%1.%Россия 1%2.%Культура%4";
		workdata.mCalendarID = "1";
		workdata.mCalendarName = "Мой календарь";
		workdata.SaveFromPrefs(app);
		return workdata;
	}

	/** Downloads the given days as the app does, with the cache step (logos) as after the setup. */
	public void download(WorkData workdata, boolean cache, long... days) {
		app.startService(new Intent(app, GetProgramsOnWeek.class).setAction(GetProgramsOnWeek.GET_PROGRAMS)
				.putExtra("workdata", workdata).putExtra("flg_load_cach", cache).putExtra("dates", days));
		pump();
	}

	/** The newest activity that has not finished. */
	public Activity foreground() {
		// Newest first, so the last unfinished start wins; null when nothing was started or all
		// are finishing.
		for (int i = activities.size() - 1; i >= 0; i--)
			if (!activities.get(i).get().isFinishing())
				return activities.get(i).get();
		return null;
	}

	/** The first view of a window's tree that is of the given class. */
	public static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		return null;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Polls the app's own background threads: sleeps and idles the main looper until done. */
	public static void waitFor(java.util.function.BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				// Gives the app's threads time to run between polls.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Runs what those threads posted to the paused main looper, or done may never turn
			// true.
			idle();
		}
		// Also runs callbacks posted just before done turned true, so the caller asserts on the
		// final state.
		idle();
	}

	/** The texts of the visible views of an activity's window, action bar included. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// A hidden group hides its whole subtree, so its children are not visited.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}
}
