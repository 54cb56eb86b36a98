/*
 * Checks the system settings screen opened from the main screen. A password that is too short is
 * rejected with a toast. A valid save finishes the screen and, once its result reaches the main
 * screen, leaves a settings file and a 16-byte password file that a new main screen reads back.
 * The saved system id then limits a device search to one node, and a second test follows the
 * version-info link.
 */
package com.brivimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SystemSettingsTest {

	private SystemSettingsActivity openSettings(BtActivity bt) {
		bt.findViewById(R.id.systemsettings).performClick();
		Intent started = shadowOf(bt).getNextStartedActivity();
		assertEquals(SystemSettingsActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(SystemSettingsActivity.class, started).setup().get();
	}

	@Test
	public void savedSettingsAreKeptEncryptedAndFilterTheNextSearch() {
		BtActivity bt = Robolectric.buildActivity(BtActivity.class).setup().get();
		SystemSettingsActivity settings = openSettings(bt);
		((EditText) settings.findViewById(R.id.systemid)).setText("26");
		((EditText) settings.findViewById(R.id.passwordvalue)).setText("ab");
		// A two-character password is refused and the screen stays open.
		settings.findViewById(R.id.saveButton).performClick();
		assertEquals(bt.getString(R.string.passwordtooshort), ShadowToast.getTextOfLatestToast());

		((EditText) settings.findViewById(R.id.passwordvalue)).setText("secret1");
		settings.findViewById(R.id.saveButton).performClick();
		ShadowActivity shadow = shadowOf(settings);
		assertTrue(settings.isFinishing());
		// Robolectric matches this intent to the pending request in order to deliver the settings
		// screen's result to the main screen. The files are checked only after this call.
		shadowOf(bt).receiveResult(new Intent(bt, SystemSettingsActivity.class), shadow.getResultCode(), shadow.getResultIntent());
		assertTrue(new File(bt.getFilesDir(), "settings.dat").exists());
		// The seven-character password takes 16 bytes on disk, so it is not stored as its own
		// seven bytes.
		assertEquals(16, new File(bt.getFilesDir(), "password.dat").length());

		final BtActivity again = Robolectric.buildActivity(BtActivity.class).setup().get();
		SystemSettingsActivity reopened = openSettings(again);
		assertEquals("26", ((EditText) reopened.findViewById(R.id.systemid)).getText().toString());
		// A fresh main screen restores both values, with the password back in plain form.
		assertEquals("secret1", ((EditText) reopened.findViewById(R.id.passwordvalue)).getText().toString());

		// With system 26 saved, the search lists a single device, node 21.
		Driver.search(again);
		ListView list = (ListView) again.findViewById(R.id.listView1);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("21 Discovery 0021", BtActivityTest.rowText(list, 0));
	}

	@Test
	public void versionInfoShowsTheVersionAndReleaseDate() {
		BtActivity bt = Robolectric.buildActivity(BtActivity.class).setup().get();
		SystemSettingsActivity settings = openSettings(bt);
		settings.findViewById(R.id.versioninfo).performClick();
		Intent started = shadowOf(settings).getNextStartedActivity();
		// The info screen is built from the intent the link started, and the asserts read its
		// version number and release date fields.
		Activity info = Robolectric.buildActivity(VersionInfoActivity.class, started).setup().get();
		assertEquals("1.7.3", ((EditText) info.findViewById(R.id.versionNumber)).getText().toString());
		assertEquals("21 Apr 2021", ((EditText) info.findViewById(R.id.releaseDate)).getText().toString());
	}
}
