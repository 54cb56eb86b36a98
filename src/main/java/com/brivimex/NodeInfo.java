/*
 * Shows a node's stored name, address, system id and password for editing with step-by-step undo,
 * and sends the chosen changes through the shared handler. initInfo loads the values from the map
 * model into the fields, subscribes as an observer and starts a timer that requests the signal
 * value every second; stopInfo undoes both. Text watchers push each user edit's previous text and
 * field code onto two parallel stacks and show the save/undo buttons; unless the model reports the
 * save-all version, they lock the password while settings are pending and the reverse. The save
 * button picks settings-only, password-only or combined sending, and the reply handled in update
 * writes the values back and finishes the activity. Both model setters must run before initInfo
 * and before any focus or text event, because every listener reads the models.
 */
package com.brivimex;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * View for node information in node settings screen.
 *
 */
public class NodeInfo extends LinearLayout implements Observer {

	/**
	 * The ping field holds a message to send, not a node setting, and is never locked or recorded
	 * for undo.
	 */
	private EditText editTextName, editTextAddress, editTextSystemId, editTextPassword, editTextPing;
	private TextView textSignalStrength;
	private TextView textSoftVersion;
	private Button buttonSave, buttonUndo, buttonPing;
	private LinearLayout buttonLayout;
	private TextView pingStatus;
	/**
	 * Captured once, on the first initInfo with access rights, so resetKeyListener can make locked
	 * fields editable again; with access level 0 they stay null and restoring keeps the fields
	 * read-only.
	 */
	private KeyListener editTextNameKeyListener, editTextAddressKeyListener, 
			editTextSystemIdKeyListener, editTextPasswordKeyListener;
	
	private MapSystemModel mapSystemModel;
	private MapMapModel mapMapModel;
	/**
	 * Set in onFinishInflate and cleared by the first initInfo, so key listeners and the version
	 * text are captured only once.
	 */
	private boolean firstLaunch; 
	
	private LelyControlBtConHandler lelyControlBtConHandler = null;
	
	/**
	 * Parallel undo stacks, newest first: the head of indexEditTextUndo names the field (codes 0
	 * to 3 as pushed in the watchers) that the head of textUndo belongs to, and both are always
	 * pushed and popped together.
	 */
	private LinkedList<Integer> indexEditTextUndo = new LinkedList<Integer>();
	private LinkedList<String> textUndo = new LinkedList<String>();
		
	/**
	 * A new timer is made by each initInfo and cancelled and dropped by stopInfo.
	 */
	private Timer updateTimer;
	
	/**
	 * OnFocusChangeListeners.
	 * for ping edit text just open keyboard
	 * for others hide keyboard when losing focus, open keyboard when getting focus (only with access rights and an active key listener)
	 */
	private OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Reads the activity from mapMapModel, so that model must already be set when any
			// field gains or loses focus.
			InputMethodManager imm = (InputMethodManager) mapMapModel.getMapActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (hasFocus == false) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} else {
				// The ping field opens the keyboard whatever the access level.
				if(v.equals(editTextPing)){
					imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
				}
				else{
					// With access level 0 a focused settings field gets neither keyboard nor
					// message.
					if(mapSystemModel.getAccessLevel() != 0){
						// With access rights, a null key listener means the watchers locked this
						// field because the other kind of change is pending, so a message is shown
						// instead of the keyboard.
						if(((EditText)v).getKeyListener() == null){
							Toast.makeText(mapMapModel.getMapActivity(), getResources().getString(R.string.cannotChangeSettingsPassword), Toast.LENGTH_SHORT).show();
						}
						else{
							imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
						}
					}
				}
			}
		}
		
	};
	
	/**
	 * TextWatchers for editTexts (except password).
	 * Just keep track of changes for undo and show/hide save/undo-Buttons.
	 */
	private TextWatcher textChangeListener = new TextWatcher(){

		@Override
		public void afterTextChanged(Editable s) {
			// Empty address or system id counts as a change and is tested before parseInt, since
			// || stops early; values compare as numbers, so address "012" with stored ldnID 12
			// counts as unchanged.
			if(!(editTextName.getText().toString().equals(mapMapModel.getNodeSettings().name)) || 
					(editTextAddress.getText().toString().equals("")) || 
					((Integer.parseInt(editTextAddress.getText().toString())) != mapMapModel.getNodeSettings().ldnID) || 
					(editTextSystemId.getText().toString().equals("")) ||
					((Integer.parseInt(editTextSystemId.getText().toString())) != mapMapModel.getNodeSettings().sysID)){
				buttonLayout.setVisibility(VISIBLE);
				// Locking the password here keeps settings and password from both being pending,
				// which the save button can only send together in the save-all version.
				if(!mapMapModel.isSaveAllVersion()){
					editTextPassword.setKeyListener(null);
					editTextPassword.setSelectAllOnFocus(false);
				}
			}
			else if(editTextPassword.getText().toString().equals(mapMapModel.getNodeSettings().strPlainPassword)){
				// All three fields and the password match the stored values again, so the pending
				// state and undo history are dropped.
				resetUndo();
			}
		}

		// The tag is non-null only during setText calls made by code, which are kept out of the
		// history. This watcher is shared by three fields, so the field is found by its text
		// object, which is the one the changing field holds.
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Each change pushes the whole previous text, so typing "b" after "a" in the name
			// pushes 0 and "a", one undo step per edit.
			if(s == editTextName.getText() && editTextName.getTag() == null){
				indexEditTextUndo.addFirst(0); //0 for editTextName
				textUndo.addFirst(s.toString());
			}
			else if(s == editTextAddress.getText() && editTextAddress.getTag() == null){
				indexEditTextUndo.addFirst(1); //1 for editTextAddress
				textUndo.addFirst(s.toString());
			}
			else if(s == editTextSystemId.getText() && editTextSystemId.getTag() == null){
				indexEditTextUndo.addFirst(2); //2 for editTextSystemId
				textUndo.addFirst(s.toString());
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
	};
	
	/**
	 * TextWatchers for password editText
	 * Just keep track of changes for undo and show/hide save/undo-Buttons
	 */
	private TextWatcher textChangeListenerPassword = new TextWatcher(){

		@Override
		public void afterTextChanged(Editable s) {
			// Any password text other than the stored plain one counts as a pending change.
			if(!((s.toString()).equals(mapMapModel.getNodeSettings().strPlainPassword))){
				buttonLayout.setVisibility(VISIBLE);
				if(!mapMapModel.isSaveAllVersion()){
					// Locks the three settings fields while a password change is pending, the
					// mirror of the lock in the settings watcher.
					editTextName.setKeyListener(null);
					editTextAddress.setKeyListener(null);
					editTextSystemId.setKeyListener(null);
					
					editTextName.setSelectAllOnFocus(false);
					editTextAddress.setSelectAllOnFocus(false);
					editTextSystemId.setSelectAllOnFocus(false);
				}
			}
			else{
				// The settings watcher drops the pending state only if name, address and system
				// id match the stored values too.
				textChangeListener.afterTextChanged(editTextName.getText());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Only one field uses this watcher, so just the tag is checked.
			if(editTextPassword.getTag() == null){
				indexEditTextUndo.addFirst(3); //3 for editTextPassword
				textUndo.addFirst(s.toString());
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
	};
	
	/**
	 * TextWatcher for ping editText
	 * Just enable/disable ping button according to message contents (see LelyControlBtConHandler::checkPingId())
	 */
	private TextWatcher textChangeListenerPing = new TextWatcher(){

		@Override
		public void afterTextChanged(Editable s) {
			// The handler is set by the first initInfo, so earlier edits leave the button's state
			// unchanged.
			if(lelyControlBtConHandler != null){
				// The button's enabled state follows the handler's check of the trimmed address
				// and message.
				buttonPing.setEnabled(lelyControlBtConHandler.checkPingId(editTextAddress.getText().toString().trim(), s.toString().trim(), false));
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
	};

	/**
	 * Clear focus when pressing done on soft keyboard.
	 */
	private TextView.OnEditorActionListener clearFocusEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
			// Only the done action clears focus; the focus listener then hides the keyboard.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				arg0.clearFocus();
			}
			// Returning false leaves the action unconsumed, so the default handling still runs.
			return false;
		}
	};
	
	public NodeInfo(Context context) {
		super(context);
	}

	public NodeInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Child views exist only after inflation, so lookups and listener wiring happen here
		// rather than in the constructors.
		editTextName = (EditText) findViewById(R.id.editTextName);
		editTextAddress = (EditText) findViewById(R.id.editTextAdress);
		editTextSystemId = (EditText) findViewById(R.id.editTextSystemId);
		editTextPassword = (EditText) findViewById(R.id.passwordvalue);
		buttonSave = (Button) findViewById(R.id.buttonSave);
		buttonUndo = (Button) findViewById(R.id.buttonUndo);
		buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);
		textSignalStrength = (TextView) findViewById(R.id.editTextSignalStrength);
		editTextPing = (EditText) findViewById(R.id.editTextPing);
		textSoftVersion = (TextView) findViewById(R.id.editTextSoftVersion);
		buttonPing = (Button) findViewById(R.id.buttonPing);
		pingStatus = (TextView) findViewById(R.id.pingStatus);
			
		// The three settings fields share one watcher and the password has its own; the focus and
		// done listeners are shared by all five editable fields.
		editTextName.setOnFocusChangeListener(focusChangeListener);
		editTextName.addTextChangedListener(textChangeListener);
		editTextName.setOnEditorActionListener(clearFocusEditorActionListener);
		editTextAddress.setOnFocusChangeListener(focusChangeListener);
		editTextAddress.addTextChangedListener(textChangeListener);
		editTextAddress.setOnEditorActionListener(clearFocusEditorActionListener);
		editTextSystemId.setOnFocusChangeListener(focusChangeListener);
		editTextSystemId.addTextChangedListener(textChangeListener);
		editTextSystemId.setOnEditorActionListener(clearFocusEditorActionListener);
		editTextPassword.setOnFocusChangeListener(focusChangeListener);
		editTextPassword.addTextChangedListener(textChangeListenerPassword);
		editTextPassword.setOnEditorActionListener(clearFocusEditorActionListener);
		buttonSave.setOnClickListener(buttonSaveListener);
		buttonUndo.setOnClickListener(buttonUndoListener);
		editTextPing.setOnFocusChangeListener(focusChangeListener);
		editTextPing.addTextChangedListener(textChangeListenerPing);
		editTextPing.setOnEditorActionListener(clearFocusEditorActionListener);
		buttonPing.setOnClickListener(pingClickListener);
		pingStatus.setOnClickListener(pingStatusClickListener);
				
		firstLaunch = true;
	}
	
	/**
	 * Must run after the model setters; each call refreshes the fields and restarts polling, and
	 * stopInfo must follow before the next call.
	 */
	public void initInfo(){
		setVisibility(View.VISIBLE);
		if(firstLaunch){
			// The handler is fetched once and kept for later calls and for stopInfo.
			lelyControlBtConHandler = LelyControlBtConHandler.getInstance(mapMapModel.getMapActivity());
			//Without access rights the fields stay read-only.
			if(mapSystemModel.getAccessLevel() == 0){
				editTextName.setKeyListener(null);
				editTextAddress.setKeyListener(null);
				editTextSystemId.setKeyListener(null);
				editTextPassword.setKeyListener(null);
			}
			else{
				// The listeners from the layout are kept so resetKeyListener can restore them
				// after the watchers set null.
				editTextNameKeyListener = editTextName.getKeyListener();
				editTextAddressKeyListener = editTextAddress.getKeyListener();
				editTextSystemIdKeyListener = editTextSystemId.getKeyListener();
				editTextPasswordKeyListener = editTextPassword.getKeyListener();
			}
			
			textSoftVersion.setText(mapMapModel.getNodeSettings().version);
			
			firstLaunch = false;
		}
		else{
			// On later shows, fields locked during the previous visit become editable again.
			resetKeyListener();
		}
		
		// Starts each show with empty undo history.
		indexEditTextUndo = new LinkedList<Integer>();
		textUndo = new LinkedList<String>();
		
		// Added on every call; stopInfo removes it again.
		lelyControlBtConHandler.addObserver(this);
		
		updateTimer = new Timer();
		// First request at once, then every 1000 ms until stopInfo cancels the timer.
		updateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				lelyControlBtConHandler.sendGetLqi();
			}
		}, 0, 1000); //send getLqiMessage every second
		
		//Show locally stored settings; tags keep these changes out of the undo history
		editTextName.setTag("pragmatical change");
		editTextAddress.setTag("pragmatical change");
		editTextSystemId.setTag("pragmatical change");
		editTextPassword.setTag("pragmatical change");
		
		// Concatenating with "" turns the int ids into text, for example ldnID 12 becomes "12".
		String text = "" + mapMapModel.getNodeSettings().name;
		editTextName.setText(text);
		text = "" + mapMapModel.getNodeSettings().ldnID;
		editTextAddress.setText(text);
		text = "" + mapMapModel.getNodeSettings().sysID;
		editTextSystemId.setText(text);
		text = "" + mapMapModel.getNodeSettings().strPlainPassword;
		editTextPassword.setText(text);
		
		// From here on, user edits are recorded for undo again.
		editTextName.setTag(null);
		editTextAddress.setTag(null);
		editTextSystemId.setTag(null);
		editTextPassword.setTag(null);
		
		// Hides the buttons, which watcher callbacks during the setText calls above may have
		// shown.
		buttonLayout.setVisibility(GONE);
		pingStatus.setVisibility(GONE);
	}
	
	/**
	 * Relies on the handler and timer set by initInfo, so it must not run before it.
	 */
	public void stopInfo(){
		lelyControlBtConHandler.deleteObserver(this);
		updateTimer.cancel();
		updateTimer = null;
		setVisibility(View.GONE);
	}
	
	public void setMapSystemModel(MapSystemModel mapSystemModel){
		this.mapSystemModel = mapSystemModel;
	}
	
	public void setMapMapModel(MapMapModel mapMapModel){
		this.mapMapModel = mapMapModel;
	}

	public void setEditTextPing(String text){
		editTextPing.setText(text);
	}
	
	public String getEditTextPingText(){
		return editTextPing.getText().toString().trim();
	}
	
	public void clearFocusEditTexts(){
		editTextPing.clearFocus();
		editTextName.clearFocus();
		editTextAddress.clearFocus();
		editTextSystemId.clearFocus();
		editTextPassword.clearFocus();
	}
	
	/**
	 * hide buttons, reset keylisteners and reset undo
	 */
	public void resetUndo(){
		buttonLayout.setVisibility(GONE);
		resetKeyListener();
		indexEditTextUndo = new LinkedList<Integer>();
		textUndo = new LinkedList<String>();
	}
	
	public void resetKeyListener(){
		editTextName.setKeyListener(editTextNameKeyListener);
		editTextAddress.setKeyListener(editTextAddressKeyListener);
		editTextSystemId.setKeyListener(editTextSystemIdKeyListener);
		editTextPassword.setKeyListener(editTextPasswordKeyListener);
		
		editTextName.setSelectAllOnFocus(true);
		editTextAddress.setSelectAllOnFocus(true);
		editTextSystemId.setSelectAllOnFocus(true);
		editTextPassword.setSelectAllOnFocus(true);
	}
	
	/**
	 * undo the last step of editing
	 */
	public void undo(EditText editText){
		// The cursor position is taken before the old text is restored: current "abcX" against
		// stored "abc" gives 3, the end of "abc"; current "ab" against "abc" gives 2, just before
		// the restored "c".
		int index = indexFirstDifference(editText.getText().toString(), textUndo.getFirst());
		// The tag keeps this restore from being pushed as a new undo step.
		editText.setTag("programatical change");
		editText.setText(textUndo.getFirst());
		editText.setTag(null);
		// Focus first, so the selection is set in the field being restored.
		editText.requestFocus();
		editText.setSelection(index);
		
	}
	
	/**
	 * find first character which differs between two Strings
	 */
	public int indexFirstDifference(String text1, String text2){
		// Equal texts or an empty side put the cursor at the end of text2, for example "" against
		// "12" gives 2.
		if(text1.equals(text2) || text1.equals("") || text2.equals("")){
			return text2.length();
		}
		int i = 0;
		// Counts the length of the common prefix.
		while(i < text1.length() && i < text2.length() && text1.charAt(i) == text2.charAt(i)){
			i++;
		}
		// Reached only when both texts are the same length and equal, which the first test already
		// returns.
		if(i >= text1.length() && i >= text2.length()){
			return text2.length(); //should never be the case
		}
		return i;
	}
	
	/**
	 * Save changed data.
	 */
	public void saveNodeSettings(){
		// Sent as trimmed text, in the order system id, address, name.
		String name = editTextName.getText().toString().trim();
        String address = editTextAddress.getText().toString().trim();
        String systemId = editTextSystemId.getText().toString().trim();
        lelyControlBtConHandler.sendSetNodeSettings(systemId, address, name);
	}
	
	public void saveNodePassword(){
        lelyControlBtConHandler.sendSetNodeKey(editTextPassword.getText().toString().trim());
	}
	
	public void saveNodeSettingsPassword(){
		String name = editTextName.getText().toString().trim();
        String address = editTextAddress.getText().toString().trim();
        String systemId = editTextSystemId.getText().toString().trim();
		lelyControlBtConHandler.sendSetNodeSettingsNodeKey(systemId, address, name, editTextPassword.getText().toString().trim());
	}
	
	/**
	 * show signal strength
	 */
	public void gotLqi(ArrayList<Integer> lqiAr) {
        // Element 1 is shown as text and element 2 is used as the text colour.
        String text = "" + String.valueOf(lqiAr.get(1));
        textSignalStrength.setText(text);
        textSignalStrength.setTextColor(lqiAr.get(2));
    }
	
	/**
	 * set text for ping status
	 */
	public void gotPingMessage(String message){
		pingStatus.setText(message);
        pingStatus.invalidate();
	}
	
	/**
	 * right after saving new settings: show changes and send new settings to MapActivity
	 */
	public void settingsSaveOk() {
    	// Address and system id are parsed from the untrimmed field text.
    	String name = editTextName.getText().toString().trim();
        int ldnId = Integer.parseInt(editTextAddress.getText().toString());
        int sysId = Integer.parseInt(editTextSystemId.getText().toString());
        
        // Only name, address and system id change; the phone's stored encrypted password, access
        // level and authorization are passed on unchanged.
        mapSystemModel.setBackIntent(mapMapModel.getConnectedDevice().getDeviceAddress(),
				ldnId, name, mapSystemModel.getByteEncryptedPasswordPhone(), 
				mapSystemModel.getAccessLevel(), mapSystemModel.isAuthorized(), sysId);
        
        saveDone();
        
    }
	
	/**
	 * directly after saving a new password: show changes and send new settings to MapActivity
	 */
	public void keySaveOk() {
		try {
			// If encryption or any later step throws, the trace is printed and saveDone is
			// skipped, so the screen stays open.
			byte[] byteEncryptedPassword = Crypto.encrypt(editTextPassword.getText().toString().trim());
			
			// Only the password changes; address, id and name come from the connected device.
			mapSystemModel.setBackIntent(mapMapModel.getConnectedDevice().getDeviceAddress(),
					mapMapModel.getConnectedDevice().getDeviceID(), 
					mapMapModel.getConnectedDevice().getDeviceName(), 
					byteEncryptedPassword,
					mapSystemModel.getAccessLevel(),
					mapSystemModel.isAuthorized(), mapSystemModel.getSystemId());
			
			saveDone();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * directly after saving new settings and a new password: show changes and send new settings to MapActivity
	 */
	public void settingsKeySaveOk(){
		try {
			// Combined case: new encrypted password together with the new name, address and system
			// id.
			byte[] byteEncryptedPassword = Crypto.encrypt(editTextPassword.getText().toString().trim());
			String name = editTextName.getText().toString().trim();
	        int ldnId = Integer.parseInt(editTextAddress.getText().toString());
	        int sysId = Integer.parseInt(editTextSystemId.getText().toString());
			
	        mapSystemModel.setBackIntent(mapMapModel.getConnectedDevice().getDeviceAddress(),
					ldnId, name, byteEncryptedPassword, mapSystemModel.getAccessLevel(),
					mapSystemModel.isAuthorized(), sysId);
	        
	        saveDone();
        
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * after saving settings
	 */
	public void saveDone(){
		// Clearing focus makes the focus listener hide the keyboard.
		clearFocusEditTexts();
		
		// The map model gets the trimmed name and parsed address.
		mapMapModel.setDeviceSettings(editTextName.getText().toString().trim(), Integer.parseInt((editTextAddress.getText().toString())));
		
		// Finishing the activity closes this settings screen.
		mapMapModel.getMapActivity().finish();
	}
	
	/**
	 * Listener for undo button. Undo last change according to indexEditTextUndo. 
	 */
	private View.OnClickListener buttonUndoListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// With an empty history the button does nothing.
			if(indexEditTextUndo.size() != 0){
				// The head code picks the field whose previous text is restored.
				switch (indexEditTextUndo.getFirst()){
					case 0:
						undo(editTextName);
						break;
					case 1:
						undo(editTextAddress);
						break;
					case 2:
						undo(editTextSystemId);
						break;
					case 3:
						undo(editTextPassword);
						break;
				}
			
				// The last entry is not popped; resetUndo clears both stacks, hides the buttons
				// and unlocks the fields, so a single edit undone returns to the stored state.
				if(indexEditTextUndo.size() > 1){
					indexEditTextUndo.removeFirst();
					textUndo.removeFirst();
				}
				else{
					resetUndo();
				}
			}
		}
	};
	
	/**
	 * Listener for save button. 
	 */
	private View.OnClickListener buttonSaveListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Access level 0 shows a not-authorized message instead of saving.
			if(mapSystemModel.getAccessLevel() > 0){
				// Unchanged password means settings-only sending.
				if(editTextPassword.getText().toString().equals(mapMapModel.getNodeSettings().strPlainPassword)){
					saveNodeSettings();
				}
				else if(editTextName.getText().toString().equals(mapMapModel.getNodeSettings().name) && 
						!(editTextAddress.getText().toString().equals("")) && 
						(Integer.parseInt((editTextAddress.getText().toString())) == mapMapModel.getNodeSettings().ldnID) && 
						!(editTextSystemId.getText().toString().equals("")) &&
						(Integer.parseInt((editTextSystemId.getText().toString())) == mapMapModel.getNodeSettings().sysID)  ){
					saveNodePassword();
				}
				else if(mapMapModel.isSaveAllVersion()){
					saveNodeSettingsPassword();
				}
			}
			else{
				Toast.makeText(mapMapModel.getMapActivity().getApplicationContext(), getResources().getString(R.string.notauthorized), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private View.OnClickListener pingClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The status line is shown only when the handler reports that the ping was sent; the
			// handler also receives the status view.
			if(lelyControlBtConHandler.sendPingMessage(editTextAddress.getText().toString().trim(), editTextPing.getText().toString().trim(), pingStatus)){
				pingStatus.setVisibility(VISIBLE);
			}
		}
	};
	
	private View.OnClickListener pingStatusClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Tapping the status line hides it.
			pingStatus.setVisibility(GONE);
		}
	};
	

	@Override
	public void update(Observable observable, Object data) {
		// Dispatches on the type of data: handler messages for signal and ping, a string for ping
		// timeout, and Integer 0, 1 or 2 for the three save results.
		if (data instanceof LelyControlBtConHandlerMsg) {
        	LelyControlBtConHandlerMsg msg = (LelyControlBtConHandlerMsg) data;
            if (msg.key == Global.GET_LQI && msg.data instanceof ArrayList<?>) {
                @SuppressWarnings("unchecked")
                ArrayList<Integer> lqiAr = (ArrayList<Integer>) msg.data;
                gotLqi(lqiAr);
            }
            else if(msg.key == Global.GET_PING_MESSAGE && msg.data instanceof String){
            	gotPingMessage((String)msg.data);
            }
        }
		else if ("PING_TIMER_FINISHED".equals(data)) {
			pingStatus.setText(getResources().getString(R.string.nopingresponse));
            pingStatus.invalidate();
        }
		else if (data instanceof Integer && (Integer)data == 0) {
			settingsSaveOk();
		}
		else if (data instanceof Integer && 1 == (Integer)data) {
			keySaveOk();
		}
		else if (data instanceof Integer && 2 == (Integer)data) {
			settingsKeySaveOk();
		}
		
	}
	
}
