/*
 * Screen for viewing and saving a node's sysID, ldnID and name, plus its software version. Each
 * start fills the fields from the shared NodeSettings and reads the caller's AUTHORIZATION level;
 * level 0 makes every field read-only and blocks saving. A save sends the trimmed texts through
 * the connection handler, and the Integer status reported back through update decides whether the
 * screen closes.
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

public class NodeSettingsActivity extends Activity implements OnClickListener, Observer
{
	private EditText edRobotName, edLdnId, edSystemId, edVersion;
	private TextView saveButton;
	private NodeSettings nodeSettings = NodeSettings.getInstance();
	private LelyControlBtConHandler lelyControlBtConHandler = null;
	private int accessLevel = 0;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.nodesettings);

		TextView backButton = (TextView)findViewById(R.id.backButton);
		backButton.setOnClickListener(this);
		saveButton = (TextView)findViewById(R.id.saveButton);
		saveButton.setOnClickListener(this);

		setTitle(getResources().getString(R.string.app_name));

		edRobotName = (EditText)findViewById(R.id.robotname);
		edLdnId = (EditText)findViewById(R.id.robotldnaddress);
		edSystemId = (EditText)findViewById(R.id.robotsystemid);
		edVersion = (EditText)findViewById(R.id.softwareversion);
		// The version can never be edited, whatever the access level.
		edVersion.setKeyListener(null);

		lelyControlBtConHandler = LelyControlBtConHandler.getInstance(this);

		LogHelper.e("LELYCONTROL", "NodeSettingsActivity::onCreate");
	}

	@Override
	public void onStart()
	{
		super.onStart();
		lelyControlBtConHandler.addObserver(this);
		// The fields are refilled on every start, so values changed in NodeSettings while this
		// screen was stopped show up when it returns.
		edLdnId.setText(""+nodeSettings.ldnID);
		edSystemId.setText(""+nodeSettings.sysID);
		edRobotName.setText(nodeSettings.name);
		edVersion.setText(nodeSettings.version);
		edLdnId.invalidate();
		edRobotName.invalidate();
		edVersion.invalidate();

		Intent it = getIntent();
		// A missing extra gives 0, which removes all key listeners below. onClick saves only for
		// levels above 0.
		accessLevel = it.getIntExtra("AUTHORIZATION", 0);
		if (accessLevel == 0)
		{
			edRobotName.setKeyListener(null);
			edLdnId.setKeyListener(null);
			edSystemId.setKeyListener(null);
			edVersion.setKeyListener(null);
		}

		LogHelper.e("LELYCONTROL", "NodeSettingsActivity::onStart");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		lelyControlBtConHandler.deleteObserver(this);
		LogHelper.e("LELYCONTROL", "NodeSettingsActivity::onStop");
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
					// The trimmed strings are passed in the order system ID, ldnID, name.
					lelyControlBtConHandler.sendSetNodeSettings(edSystemId.getText().toString().trim(),edLdnId.getText().toString().trim(),edRobotName.getText().toString().trim());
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
			// Only status 0 counts as saved. Its RESULT_OK also makes OptionMenuActivity finish
			// itself; any other status, or data that is not an Integer, leaves this screen open.
			if (status == 0)
			{
				setResult(RESULT_OK);
				finish();
			}
		}
	}

}
