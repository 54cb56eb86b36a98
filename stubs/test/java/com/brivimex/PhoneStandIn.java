package com.brivimex;

import android.app.Application;
import android.provider.Settings;

/**
 * Stand-in for the phone the app runs on: Robolectric's host has no ANDROID_ID, which every phone
 * has and BtActivity reads; this application gives it one, and each run of the app meets the
 * robots of RobotStandIn as they start.
 */
public class PhoneStandIn extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "3f8a61c2d9e04b75");
		RobotStandIn.reset();
	}
}
