/*
 * Shows and drives a robot's screen over the Bluetooth link held by the LelyControlBtConHandler
 * singleton, which reports events to update(). ElinkCan turns link frames into ScreenItems and
 * posts them to screenHandler, which draws them in ScreenView or opens beep, text and number
 * dialogs. Two timers feed handlers on the UI thread: KeyTimer resends the held key, AliveTimer
 * keeps the session alive, and the alive timer is enabled only once permission to connect arrives
 * and disabled when the link drops. The map result can switch the screen to another node by
 * merging its extras into this activity's intent and reconnecting.
 */
package com.brivimex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.ralvetec.lfw.LFWMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Remote control of a robot's screen: connects to the robot, draws the screen items its ElinkCan
 * reports, sends the keys and opens the options menu, the network map, the backup download and
 * the restore upload.
 */
public class ElinkActivity extends Activity implements Observer, View.OnTouchListener {

	/** Keys of the robot's keypad, all sent with system 0; Escape is the one NumberInputDialog sends. */
	public static final int KEY_ESCAPE = 1;
	public static final int KEY_UP = 2;
	public static final int KEY_DOWN = 3;
	public static final int KEY_LEFT = 4;
	public static final int KEY_RIGHT = 5;
	public static final int KEY_ENTER = 6;

	/** Size of the robot's screen, in its own coordinates. */
	public static final int SCREEN_WIDTH = 240;
	/**
	 * ScreenView scales from this 240 by 128 grid to the view's size.
	 */
	public static final int SCREEN_HEIGHT = 128;

	private LelyControlBtConHandler lelyControlBtConHandler;
	private ElinkCan elinkCan;
	private KeyTimer keyTimer;
	private AliveTimer aliveTimer;
	private Backup backup;
	private Programmer programmer;
	private ScreenView screenView;
	private ProgressDialog imageProgress;
	/**
	 * Created with the activity and released in onDestroy.
	 */
	private ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);

	/**
	 * 0 means no access level: connect and alive messages are then sent without one; a map result
	 * can replace it.
	 */
	private int level;
	private boolean authorized;
	private byte[] byteEncryptedPasswordPhone;
	/**
	 * 0 until the link reports GET_COMPUTER_TYPE; only forwarded to the map screen.
	 */
	private int mtu;
	/**
	 * Set on touch down and read by keyHandler on every repeat while the key is held.
	 */
	private int pressedKey;
	private String backupDir;

	private Handler screenHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ElinkCan.MESSAGE_SCREENITEM:
					showScreenItem((ScreenItem) msg.obj);
					break;
				case ElinkCan.MESSAGE_NEXTIMAGE:
					// The first image message creates the progress dialog and later ones only
					// update it; arg1 counts from 0, so arg1 4 of arg2 5 shows 5 of 5.
					if (imageProgress == null) {
						imageProgress = new ProgressDialog(ElinkActivity.this);
						imageProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						imageProgress.setTitle(getResources().getString(R.string.downloadingimages));
						imageProgress.show();
					}
					imageProgress.setMax(msg.arg2);
					imageProgress.setProgress(msg.arg1 + 1);
					break;
				// Emptying the bitmap cache makes the next draw fetch images from ImageFactory
				// again.
				case ElinkCan.MESSAGE_SETVERSION:
					if (imageProgress != null) {
						imageProgress.dismiss();
						imageProgress = null;
					}
					screenView.reloadImages();
					break;
			}
		}
	};

	private Handler keyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on each KeyTimer tick while enabled, resending the key last pressed.
			elinkCan.sendKey(0, pressedKey);
		}
	};

	private Handler aliveHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A level above 0 is sent along with each alive message.
			if (level > 0)
				elinkCan.sendAliveWithLevel(level);
			else
				elinkCan.sendAlive();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.elink);

		Intent intent = getIntent();
		level = intent.getIntExtra("LEVEL", 0);
		authorized = intent.getBooleanExtra("AUTHORIZED", false);
		byteEncryptedPasswordPhone = intent.getByteArrayExtra("PASSWORD_ENCRYPTED");

		screenView = new ScreenView(this);
		((FrameLayout) findViewById(R.id.screen)).addView(screenView);
		int[] keys = {R.id.keyEscape, R.id.keyUp, R.id.keyDown, R.id.keyLeft, R.id.keyRight, R.id.keyEnter};
		for (int id : keys)
			findViewById(id).setOnTouchListener(this);
		findViewById(R.id.menuButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu();
			}
		});

		// ScreenView loads type 4 images through ImageFactory, so its base dir must be set before
		// any screen item arrives.
		ImageFactory.getInstance().setBaseDir(getFilesDir().getAbsolutePath());
		ImageFactory.getInstance().setColor(Color.BLACK);
		backupDir = new File(Environment.getExternalStorageDirectory(), Global.LELY_BACKUP).getAbsolutePath();
		// The backup folder is created up front because Backup and BackupRoute write into it.
		new File(backupDir).mkdirs();
		BackupRoute.getInstance().setBaseDir(backupDir);
		BackupRoute.getInstance().setFileName(intent.getStringExtra("NAME"));
		backup = new Backup(this, backupDir, this, findViewById(R.id.main_layout));
		backup.setDeviceName(intent.getStringExtra("NAME"));

		// ElinkCan is made before the timers and the connection, since their handlers and messages
		// call it.
		elinkCan = new ElinkCan(screenHandler);
		keyTimer = new KeyTimer(keyHandler);
		keyTimer.start();
		aliveTimer = new AliveTimer(aliveHandler);
		aliveTimer.start();

		lelyControlBtConHandler = LelyControlBtConHandler.getInstance(this);
		lelyControlBtConHandler.addObserver(this);
		// The outcome of this call comes back through update(), not as a return value.
		lelyControlBtConHandler.connection(intent.getStringExtra("BTADDRESS"));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fetched again so the field holds the singleton's current instance.
		lelyControlBtConHandler = LelyControlBtConHandler.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Timers are cancelled before the observer is removed and the link closed, so no timer
		// handler sends on a closed link.
		keyTimer.cancel();
		aliveTimer.cancel();
		lelyControlBtConHandler.deleteObserver(this);
		lelyControlBtConHandler.cancelConnection();
		toneGenerator.release();
		super.onDestroy();
	}

	public boolean isAuthorized() {
		return authorized;
	}

	public byte[] getByteEncryptedPasswordPhone() {
		return byteEncryptedPasswordPhone;
	}

	/**
	 * Every message of the link: screen frames go to ElinkCan, a refused permission ends the
	 * screen with result code 1.
	 */
	public void messageRead(LFWMessage message) {
		// A first data byte other than 1 is a refusal; finish() does not return early, so the
		// message still goes to ElinkCan below.
		if (message.msgID == Global.PERMISSION_TO_CONNECT && message.address == Global.MB_CANZIG && message.pcData[0] != 1) {
			setResult(1);
			finish();
		}
		elinkCan.processMessage(message);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Notifications that are not LelyControlBtConHandlerMsg are ignored.
		if (!(data instanceof LelyControlBtConHandlerMsg))
			return;
		LelyControlBtConHandlerMsg msg = (LelyControlBtConHandlerMsg) data;
		switch (msg.key) {
			case Global.PERMISSION_TO_CONNECT:
				connectScreen();
				// Alive messages start only after the robot grants the connection.
				aliveTimer.enable(true);
				break;
			case Global.GET_COMPUTER_TYPE:
				mtu = (Integer) msg.data;
				break;
			case BtCon.MESSAGE_CONNECTIONLOST:
			case BtCon.MESSAGE_CONNECTIONFAILED:
				aliveTimer.enable(false);
				finish();
				break;
			case Global.MB_BACKUP:
				backup.m_handleLfwBackupMessage((LFWMessage) msg.data);
				break;
			case Global.MB_SW:
				// programmer is only set in onActivityResult once a backup file has been picked.
				programmer.receiveLFWMessage((LFWMessage) msg.data);
				break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			// Touch down sends the key at once and starts the repeat timer; up or cancel stops it.
			case MotionEvent.ACTION_DOWN:
				switch (v.getId()) {
					case R.id.keyEscape: pressedKey = KEY_ESCAPE; break;
					case R.id.keyUp: pressedKey = KEY_UP; break;
					case R.id.keyDown: pressedKey = KEY_DOWN; break;
					case R.id.keyLeft: pressedKey = KEY_LEFT; break;
					case R.id.keyRight: pressedKey = KEY_RIGHT; break;
					// keyEnter is the only other registered key view, so it takes the default.
					default: pressedKey = KEY_ENTER; break;
				}
				elinkCan.sendKey(0, pressedKey);
				keyTimer.enable(true);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				keyTimer.enable(false);
				break;
		}
		// Returning false leaves the event unconsumed, so the key view still handles it itself.
		return false;
	}

	private void showMenu() {
		// Menu index 0 opens options, 1 the network map, and any other index the backup file
		// chooser.
		new AlertDialog.Builder(this).setItems(R.array.elinkmenu, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent;
				switch (which) {
					case 0:
						intent = new Intent(ElinkActivity.this, OptionMenuActivity.class);
						intent.putExtra("AUTHORIZATION", level);
						startActivityForResult(intent, Global.REQUEST_OPTION_MENU);
						break;
					case 1:
						Intent elinkIntent = getIntent();
						intent = new Intent(ElinkActivity.this, MapNetworkActivity.class);
						intent.putExtra("SOURCE", "ElinkActivity");
						intent.putExtra("AUTHORIZATION", level);
						intent.putExtra("AUTHORIZED", authorized);
						intent.putExtra("PASSWORD_ENCRYPTED", byteEncryptedPasswordPhone);
						// The node extras come from this activity's intent, which a previous map
						// result may have replaced.
						intent.putExtra("DEVICE_SYSTEM_ID", elinkIntent.getIntExtra("DEVICE_SYSTEM_ID", 0));
						intent.putExtra("ID", elinkIntent.getIntExtra("ID", 0));
						intent.putExtra("NAME", elinkIntent.getStringExtra("NAME"));
						intent.putExtra("BTADDRESS", elinkIntent.getStringExtra("BTADDRESS"));
						intent.putExtra("MTU", mtu);
						intent.putExtra("SYSTEMID", elinkIntent.getIntExtra("SYSTEMID", 0));
						startActivityForResult(intent, Global.REQUEST_MAP);
						break;
					default:
						intent = new Intent(ElinkActivity.this, DialogChooseDirectory.class);
						intent.putExtra("EXTENSION", Global.BACKUP);
						intent.putExtra("ROOT", backupDir);
						startActivityForResult(intent, Global.REQUEST_CODE_BKP);
						break;
				}
			}
		}).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored for every request.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == Global.REQUEST_CODE_BKP) {
			// The chosen path is split into folder and file name for Programmer before the MTU is
			// requested.
			File file = new File((String) data.getCharSequenceExtra("FILENAME"));
			programmer = new Programmer(this, file.getParent());
			programmer.setFileName(file.getName());
			lelyControlBtConHandler.requestMTU();
		} else if (requestCode == Global.REQUEST_MAP) {
			// The map connected to another node: this screen now drives that robot.
			getIntent().putExtras(data);
			// Keeps the current level when the map returns none.
			level = data.getIntExtra("LEVEL", level);
			BackupRoute.getInstance().setFileName(data.getStringExtra("NAME"));
			backup.setDeviceName(data.getStringExtra("NAME"));
			// A new ScreenItem has type 0, so it clears the old robot's items before the new
			// screen is requested.
			screenView.showItem(new ScreenItem());
			connectScreen();
		}
	}

	/** Asks the robot for its screen, with the access level when there is one. */
	private void connectScreen() {
		if (level > 0)
			elinkCan.sendConnectWithLevel(level);
		else
			elinkCan.sendConnect();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == Global.PERMISSION_REQUEST_WRITE_STORAGE)
			backup.onStoragePermissionBackupReceiveAnswered(permissions, grantResults);
	}

	private void showScreenItem(final ScreenItem si) {
		switch (si.type) {
			case 5:
				// beeptime is in tenths of a second: 3 plays a 300 ms beep.
				toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 100 * si.beeptime);
				break;
			case 11:
				final EditText input = new EditText(this);
				input.setText(si.strInitial);
				// Limits the input to the robot's maximum number of characters.
				input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(si.tMaxChars)});
				new AlertDialog.Builder(this).setTitle(si.strTitle).setMessage(si.strText).setView(input).setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								elinkCan.sendTextInput(input.getText().toString());
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Cancelling answers the robot with the Escape key.
								elinkCan.sendKey(0, KEY_ESCAPE);
							}
						}).show();
				break;
			case 12:
				new NumberInputDialog(this, elinkCan, si.strTitle, si.strText, si.gDot, si.gEmptyInitial, si.gMin, si.gInitial, si.gMax).show();
				break;
			default:
				// Every other type, including 0 for clear, goes to ScreenView.
				screenView.showItem(si);
		}
	}

	/**
	 * Draws the robot's screen items, white on black, scaled from the robot's coordinates to fit.
	 */
	static class ScreenView extends View {
		/**
		 * Items pile up and are all redrawn on each frame until a type 0 item clears them.
		 */
		ArrayList<ScreenItem> items = new ArrayList<ScreenItem>();
		/**
		 * Bitmaps cached by image number; reloadImages empties the cache.
		 */
		private SparseArray<Bitmap> images = new SparseArray<Bitmap>();
		private Paint paint = new Paint();

		ScreenView(Context context) {
			super(context);
			setBackgroundColor(Color.BLACK);
		}

		void showItem(ScreenItem si) {
			if (si.type == 0)
				items.clear();
			else
				items.add(si);
			invalidate();
		}

		void reloadImages() {
			images.clear();
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Uses the smaller factor to keep the aspect ratio: a 720 by 512 view gives min(3, 4)
			// = 3, drawn from the top-left.
			float scale = Math.min(getWidth() / (float) SCREEN_WIDTH, getHeight() / (float) SCREEN_HEIGHT);
			canvas.scale(scale, scale);
			for (ScreenItem si : items) {
				paint.reset();
				// Characters (type 9) are always white; other items are white when c is 0 and
				// black otherwise.
				paint.setColor(si.type == 9 || si.c == 0 ? Color.WHITE : Color.BLACK);
				switch (si.type) {
					case 1:
					case 9:
						// Font 2 gives size 16; adding the size to y puts the baseline below y, so
						// y is the top of the text.
						paint.setTextSize(8 + 4 * si.font);
						canvas.drawText(si.type == 1 ? si.strData : String.valueOf((char) si.c), si.x, si.y + paint.getTextSize(), paint);
						break;
					case 2:
					case 8:
						canvas.drawRect(si.x, si.y, si.x + si.width, si.y + si.heigth, paint);
						break;
					case 10:
						// Type 10 always fills black, so it erases what was drawn before it.
						paint.setColor(Color.BLACK);
						canvas.drawRect(si.x, si.y, si.x + si.width, si.y + si.heigth, paint);
						break;
					case 3:
						paint.setStyle(Paint.Style.STROKE);
						paint.setStrokeWidth(si.d);
						canvas.drawRect(si.x, si.y, si.x + si.width, si.y + si.heigth, paint);
						break;
					case 7:
						// Falls through to the solid-line case with a 4-on, 4-off dash.
						paint.setPathEffect(new DashPathEffect(new float[] {4, 4}, 0));
					case 6:
						// A width of 0 or less is drawn 1 unit wide.
						paint.setStrokeWidth(Math.max(1, si.d));
						canvas.drawLine(si.x, si.y, si.ex, si.ey, paint);
						break;
					case 4:
						Bitmap bitmap = images.get(si.image);
						if (bitmap == null) {
							bitmap = ImageFactory.getInstance().getImage(si.image);
							// A null bitmap is cached as null, so get misses again and the image
							// is looked up on each draw.
							images.put(si.image, bitmap);
						}
						if (bitmap != null)
							canvas.drawBitmap(bitmap, si.x, si.y, paint);
						break;
				}
			}
		}
	}
}
