/*
 * Drives the authentication screen opened from BtActivity through a key pick that is refused. The
 * start state is checked first. The file chooser opens only once storage access is fully granted.
 * The chooser's pick is fed back while the screen is stopped, which brings up a refusal alert, and
 * the key can then be deleted. The files the chooser lists are written to Robolectric's external
 * storage beforehand.
 */
package com.brivimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {

	/**
	 * Reads the text of one of the screen's EditText fields; a view with that id that is not an
	 * EditText fails the cast.
	 */
	private String text(AuthenticationActivity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void aPickedKeyThatIsNotValidIsRefusedAndTheKeyCanBeDeleted() throws Exception {
		BtActivity bt = Robolectric.buildActivity(BtActivity.class).setup().get();
		bt.findViewById(R.id.authenticate).performClick();
		ActivityController<AuthenticationActivity> controller = Robolectric.buildActivity(AuthenticationActivity.class,
				shadowOf(bt).getNextStartedActivity()).setup();
		AuthenticationActivity auth = controller.get();
		assertEquals("3F:8A:61:C2:D9:E0", text(auth, R.id.bluetoothaddress));
		assertEquals("No", text(auth, R.id.levelvector));
		assertEquals("No", text(auth, R.id.leveljuno));
		// With no key loaded, the expiration date is empty and the delete button is disabled.
		assertEquals("", text(auth, R.id.expirationdate));
		assertFalse(auth.findViewById(R.id.deleteKey).isEnabled());

		File root = Environment.getExternalStorageDirectory();
		new File(root, "keys").mkdirs();
		FileWriter writer = new FileWriter(new File(root, "mine.lelykey"));
		writer.write("forged key");
		writer.close();
		// The storage root now holds three entries: a folder, a file with the key extension whose
		// content is not a key, and a text file the chooser must leave out, so the list below
		// holds two entries.
		new File(root, "notes.txt").createNewFile();
		auth.findViewById(R.id.choosebutton).performClick();
		// Drops any activity the click started, so the check after the permission answer sees only
		// what that answer starts.
		shadowOf(auth).getNextStartedActivity();
		ShadowActivity.PermissionsRequest asked = shadowOf(auth).getLastRequestedPermission();
		int[] writeOnly = new int[asked.requestedPermissions.length];
		for (int i = 0; i < writeOnly.length; i++)
			writeOnly[i] = asked.requestedPermissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) ? 0 : -1;
		auth.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, writeOnly);
		assertNull(shadowOf(auth).getNextStartedActivity());
		shadowOf(auth.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		auth.findViewById(R.id.choosebutton).performClick();
		Intent choose = shadowOf(auth).getNextStartedActivity();
		DialogChooseDirectory chooser = Robolectric.buildActivity(DialogChooseDirectory.class, choose).setup().get();
		ListView list = chooser.getListView();
		assertEquals(2, list.getAdapter().getCount());
		// The order of the two entries is not assumed: the key file is located, and the other
		// entry must be the keys folder with its trailing slash.
		int position = list.getAdapter().getItem(0).equals("mine.lelykey") ? 0 : 1;
		assertTrue(list.getAdapter().getItem(1 - position).equals("keys/"));
		shadowOf(list).performItemClick(position);
		assertTrue(chooser.isFinishing());

		// The pick's result is delivered between stop and restart, so the screen handles it on the
		// way back to resumed, where the refusal alert appears.
		controller.pause().stop();
		shadowOf(auth).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		controller.restart().resume();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(auth.getString(R.string.authorizationfilenotvalid), shadowOf(alert).getTitle().toString());
		// A key that is refused is not copied into the app's files directory.
		assertFalse(new File(auth.getFilesDir(), Global.LELYKEY).exists());
		alert.dismiss();

		// The refused pick still leaves deletion enabled.
		assertTrue(auth.findViewById(R.id.deleteKey).isEnabled());
		auth.findViewById(R.id.deleteKey).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(auth.getString(R.string.areyousuredeletekey), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("", text(auth, R.id.userFirst));
		// -1 is Activity.RESULT_OK; confirming the deletion empties the first-name field and sets
		// that result.
		assertEquals(-1, shadowOf(auth).getResultCode());
	}
}
