// The app's start under Robolectric, with the band stand-in in range (see README):
//   mvn -q test -Dtest=Start -Daddress=... -Dlogin=... -Dsteps=... -Drate=... -Dtemp=...
// It launches MainActivity, logs in on the Login screen as a user would, and prints what the screens show.
package com.obvotec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {

	static String option(String name) {
		String value = System.getProperty(name);
		if (value == null)
			throw new IllegalArgumentException("missing -D" + name);
		return value;
	}

	@Test
	public void start() {
		Band band = new Band(option("address"), option("login"));
		band.steps = Integer.parseInt(option("steps"));
		band.rate = Integer.parseInt(option("rate"));
		band.temp = Math.round(Float.parseFloat(option("temp")) * 10);
		Host.log = System.out;
		Host.start(band);
		Host.login(band.address, option("login"));
		Host.log = null;
		if (MainActivity.loginState != 1)
			return;
		Host.waitForSync();
		System.out.println("运动：" + MainActivity.steps + "步  心率：" + MainActivity.cur_rate + "  体温：" + MainActivity.cur_temp + "度");
		System.out.println(ShadowToast.getTextOfLatestToast());
	}
}
