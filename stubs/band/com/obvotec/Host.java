// The host's part, which Android does on a phone, done under Robolectric: it binds a UartService that Robolectric
// created for bindService, launches MainActivity as the launcher would, shows the activities that the app starts,
// runs the main looper while the app's own threads work, and goes through the Login screen as a user would.
package com.obvotec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintStream;
import java.util.function.BooleanSupplier;

public class Host {
	public static ActivityController<MainActivity> main;
	// where Login's texts are shown as they change; none in tests
	public static PrintStream log;
	private static String shown = "";

	public static MainActivity start(Band band) {
		Application app = RuntimeEnvironment.getApplication();
		UartService service = Robolectric.setupService(UartService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class), service.onBind(null));
		band.inRange();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		main = Robolectric.buildActivity(MainActivity.class, launch).setup();
		waitFor(() -> MainActivity.mService != null, 5);
		return main.get();
	}

	// shows the activity that the app started last
	public static <T extends Activity> T open(Class<T> type) {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	// the main screen comes back once the screen above it has finished
	public static void back() {
		main.pause().stop().restart().resume();
	}

	public static void waitFor(BooleanSupplier done, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out after " + seconds + " s");
			shadowOf(Looper.getMainLooper()).idle();
			String now = Login.infoText == null ? "" : Login.infoText.getText().toString();
			if (log != null && !now.equals(shown))
				log.print(now.startsWith(shown) ? now.substring(shown.length()) : now);
			shown = now;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	// the history sync that follows the login ends with its toast
	public static void waitForSync() {
		waitFor(() -> "手环数据同步完成".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 60);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	// types the band's address and login number, presses 扫描手环 and, once the band is found, 登录手环
	public static Login login(String address, String number) {
		Login login = open(Login.class);
		((TextView) login.findViewById(R.id.editText7)).setText(address);
		((TextView) login.findViewById(R.id.editText8)).setText(number);
		login.findViewById(R.id.button9).performClick();
		waitFor(() -> login.findViewById(R.id.button9).isEnabled(), 30);
		if (text(login, R.id.button9).equals("登录手环")) {
			login.findViewById(R.id.button9).performClick();
			waitFor(() -> login.isFinishing() || text(login, R.id.textView27).contains("失败"), 40);
		}
		if (login.isFinishing())
			back();
		return login;
	}
}
