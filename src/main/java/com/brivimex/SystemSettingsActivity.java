/*
 * Shows the search system id, phone password and list-clearing choice passed in as extras, and
 * returns them as extras when Save passes its checks. Failing checks show a toast and keep the
 * screen open. The version line opens VersionInfoActivity.
 */
package com.brivimex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Edits the robot system id to search for (0 = any robot), the phone password and whether the
 * robot list is cleared at each search. Save returns them with RESULT_OK; back returns nothing.
 */
public class SystemSettingsActivity extends Activity implements View.OnClickListener {

	private EditText editSystemId;
	private EditText editPassword;
	private CheckBox clearList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.systemsettings);

		editSystemId = (EditText) findViewById(R.id.systemid);
		editPassword = (EditText) findViewById(R.id.passwordvalue);
		clearList = (CheckBox) findViewById(R.id.clearlist);
		((TextView) findViewById(R.id.backButton)).setOnClickListener(this);
		((TextView) findViewById(R.id.saveButton)).setOnClickListener(this);
		((TextView) findViewById(R.id.versioninfo)).setOnClickListener(this);

		Intent intent = getIntent();
		// The integer is shown as text; a missing extra shows 0.
		editSystemId.setText("" + intent.getIntExtra("SYSTEMID", 0));
		editPassword.setText(intent.getStringExtra("PASSWORD"));
		// A missing extra defaults to clearing the list.
		clearList.setChecked(intent.getIntExtra("CLEARLIST", Global.CLEAR_LIST) == Global.CLEAR_LIST);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.backButton:
				finish();
				break;
			case R.id.versioninfo:
				startActivity(new Intent(this, VersionInfoActivity.class));
				break;
			case R.id.saveButton:
				// -1 makes any text that is not a number fail the range check below.
				int systemId = -1;
				try {
					systemId = Integer.parseInt(editSystemId.getText().toString().trim());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// Trimmed before the length checks, which allow 4 to 16 characters: "abc" is
				// refused, a 16-character password accepted.
				String password = editPassword.getText().toString().trim();
				// The system id must be within 0 to 255 inclusive.
				if (systemId < 0 || systemId > 255) {
					Toast.makeText(this, getResources().getString(R.string.wrongsystemidrange), Toast.LENGTH_SHORT).show();
				} else if (password.length() < 4) {
					Toast.makeText(this, getResources().getString(R.string.passwordtooshort), Toast.LENGTH_SHORT).show();
				} else if (password.length() > 16) {
					Toast.makeText(this, getResources().getString(R.string.passwordtoolong), Toast.LENGTH_SHORT).show();
				} else {
					Intent result = new Intent();
					result.putExtra("SYSTEMID", systemId);
					result.putExtra("PASSWORD", password);
					// The checkbox is returned as one of the two Global list flags, not as a
					// boolean.
					result.putExtra("CLEARLIST", clearList.isChecked() ? Global.CLEAR_LIST : Global.NOT_CLEAR_LIST);
					setResult(RESULT_OK, result);
					finish();
				}
				break;
		}
	}
}
