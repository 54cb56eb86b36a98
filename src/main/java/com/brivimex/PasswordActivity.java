/*
 * Shows the node password passed in the PASSWORD extra and lets an authorised user send a new one.
 * Access level 0 makes the field read-only and blocks saving. After a save, the handler's Integer
 * status arrives in update; status 1 encrypts the entered text and returns it to the caller with
 * RESULT_OK.
 */
package com.brivimex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;

public class PasswordActivity extends Activity implements OnClickListener, Observer
{
	private EditText password;
	private LelyControlBtConHandler lelyControlBtConHandler = null;
	private int accessLevel;
	private String strPsw;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.password);

		TextView backButton = (TextView)findViewById(R.id.backButton);
		backButton.setOnClickListener(this);
		TextView saveButton = (TextView)findViewById(R.id.saveButton);
		saveButton.setOnClickListener(this);

		password = (EditText)findViewById(R.id.passwordvalue);
		lelyControlBtConHandler = LelyControlBtConHandler.getInstance(this);

		LogHelper.e("LELYCONTROL", "PasswordActivity::onCreate");
	}

	@Override
	public void onStart()
	{
		super.onStart();
		lelyControlBtConHandler.addObserver(this);

		Intent it = getIntent();
		strPsw = it.getStringExtra("PASSWORD");
		// A missing extra is treated as an empty password.
		if (strPsw == null)
		{
			strPsw = "";
		}
		password.setText(strPsw);
		password.invalidate();

		accessLevel = it.getIntExtra("AUTHORIZATION", 0);
		// Only levels above 0 may save. At level 0 the field also loses its key listener, so it
		// cannot be typed into.
		if(accessLevel == 0)
		{
			password.setKeyListener(null);
		}

		LogHelper.e("LELYCONTROL", "PasswordActivity::onStart");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		lelyControlBtConHandler.deleteObserver(this);
		LogHelper.e("LELYCONTROL", "PasswordActivity::onStop");
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
        {
			case R.id.backButton:
                this.finish();
				break;

			case R.id.saveButton:
				if(accessLevel > 0)
				{
					// The field is read again in update, so edits made before the reply arrives
					// change what gets encrypted.
					lelyControlBtConHandler.sendSetNodeKey(password.getText().toString().trim());
				}
				else
				{
					Toast.makeText(this.getApplicationContext(), getResources().getString(R.string.notauthorized), Toast.LENGTH_SHORT).show();
				}
				break;

        }
	}

	public void update(Observable observable, Object data)
	{
		// Status data returned at the save command - finished the activity if the setting was saved correctly
		if (data instanceof Integer)
		{
			int status = (Integer)data;
			// Any other status, or data that is not an Integer, is ignored and the screen stays
			// open.
			if (1 == status)
			{
				Intent intent;
				byte[] encPsw;
				try
				{
					encPsw = Crypto.encrypt(password.getText().toString().trim());
					intent = new Intent(this, ElinkActivity.class);
					// The encrypted bytes are carried as a String built with the platform default
					// charset. ElinkActivity only names the intent's component; the caller
					// receives the intent as result data.
					intent.putExtra("PASSWORD", new String(encPsw));
					setResult(RESULT_OK, intent);
					finish();
				}
				catch (Exception e)
				{
					// If encryption throws, no result is set and the screen stays open.
					e.printStackTrace();
				}
			}
		}
	}
}
