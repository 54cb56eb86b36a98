/*
 * Holds the state behind an Android map of networked devices. That state covers the device list
 * and its parallel label views, the neighbor and signal lines between them, the selection circle,
 * zoom and pan, and the persisted display options. Setters store a value, then notify Observable
 * observers with a string tag naming the change, leaving view work to them. Placement runs in
 * stages: placeDevices sets label translations, then setDevicesScale shrinks labels to fit. After
 * a 50 ms Handler delay, setDevicesScale caches label boxes, recomputes every line and redraws the
 * selection. Touch hit tests read those cached boxes, so loadDevicesPositions must have run first.
 */
package com.brivimex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Observable;

public class MapMapModel extends Observable {
	
	/**
	 * Decides which activity type supplies or receives the box scale, and provides resources for
	 * drawables and colors.
	 */
	private Activity activity;
	
	/**
	 * Device order here defines the index used by listViewDevices, listAssociatedNeighbors and
	 * listRssiLines, so these must stay in step.
	 */
	private LinkedList<Device> deviceList;
	private LinkedList<TextView> listViewDevices;
	/**
	 * Indexed by line number (a neighbor entry modulo 60), in step with listLqiView and
	 * listStateView.
	 */
	private LinkedList<NeighborLine> listNeighborsLines;
	/**
	 * One slot per device, null where no signal line exists; setLines skips null slots.
	 */
	private RssiLine[] listRssiLines;
	/**
	 * One list per device of line numbers: an entry below 60 means the line starts at this device,
	 * and the line number plus 60 means it ends here.
	 */
	private LinkedList[] listAssociatedNeighbors;
	private LinkedList<TextView> listLqiView;
	private LinkedList<TextView> listStateView;
	
	private Device connectedDevice;
	private boolean refreshing;

	private NodeSettings nodeSettings;
	private boolean record;
	private float mapScale;
	private float mapTranslationX;
	private float mapTranslationY;

	/**
	 * Per label, its visible box as left, top, right, bottom after the devicesScale shrink; null
	 * until loadDevicesPositions runs.
	 */
	private int[][] positionsDevices;
	private int mapWidth;
	private int mapHeight;

	private int nbRow;
	private int nbColumn;

	private int deviceLabel;
	
	private int delayRefreshes;
	private int mapMode;
	private boolean allLqiDisplayed;
	private boolean allStateDisplayed;
	
	/**
	 * -1 means no device is selected or connected.
	 */
	private int indexSelectedDevice;
	private int indexConnectedDevice;

	private final int MIN_DELAY_REFRESH = 10;
	private final int MAX_DELAY_REFRESH = 25;
	private final String LIMIT_VERSION = "1.02.87"; // version beginning to send rssi
	/**
	 * True when the connected node's version is at or above LIMIT_VERSION according to
	 * checkVersion.
	 */
	private boolean rssiVersion;
	private boolean saveAllVersion;
	
	/**
	 * While true, setNeighbor also rewrites LQI and state texts; setAllLines clears it after one
	 * pass.
	 */
	private boolean lineCreation = false;

	/**
	 * Observers cannot be attached before this constructor returns, so the notifications fired by
	 * loadMapSettings here reach none, but the stored values still take effect.
	 */
	public MapMapModel(Activity activity){
		this.activity = activity;
		mapScale = 1;
		mapTranslationX = 0;
		mapTranslationY = 0;
		// Placeholder with device ID 0, which setConnectedDevice(Device, int) treats as no
		// connection.
		connectedDevice = new Device((short) 0, "", "", 0);
		nbRow = 0;
		nbColumn = 0;
		devicesScale = 1;
		refreshing = false;
		indexSelectedDevice = -1;
		indexConnectedDevice = -1;
		deviceList = new LinkedList<Device>();
		listViewDevices = new LinkedList<TextView>();
		circle = new Circle(activity, 0, 0, 0);
		// Zero-length arrays make setLines and findOtherDeviceRoute see no devices until
		// resetLists is called with a real count.
		resetLists(0);
		loadMapSettings(activity.getFilesDir().getAbsolutePath());
		nodeSettings = NodeSettings.getInstance();
		saveAllVersion = false;
		rssiVersion = false;
	}

	/**
	 * Reads the fields in the order saveMapSettings writes them: three ints (map mode, device
	 * label, refresh delay), three booleans (LQI shown, state shown, record), then a float box
	 * scale. The float is read only for a MapRecordActivity. A missing file or any read error
	 * falls back to defaults, and each setter fires its own notification.
	 */
	public void loadMapSettings(String path){
		File file = new File(path + FILENAME_MAP_SETTINGS);

		if(!file.exists()){
			setMapMode(Global.MAP_MODE_NEIGHBORS);
			setDeviceLabel(Global.DEVICE_LABEL_ID);
			setDelayRefreshes(25);
			setAllLqiDisplayed(false);
			setAllStateDisplayed(false);
			setRecord(false);
			if(activity instanceof MapRecordActivity)
				((MapRecordActivity) activity).setBoxScale(1);
			return;
		}

		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(file));
			
			setMapMode(in.readInt());
			setDeviceLabel(in.readInt());
			setDelayRefreshes(in.readInt());
			setAllLqiDisplayed(in.readBoolean());
			setAllStateDisplayed(in.readBoolean());
			setRecord(in.readBoolean());
			if(activity instanceof MapRecordActivity)
				((MapRecordActivity) activity).setBoxScale(in.readFloat());
			
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (in != null) {
				try {
					in.close();
				} catch (IOException closeError) {
					closeError.printStackTrace();
				}
			}
			// These defaults overwrite values already applied before the failure; a file cut after
			// its first int still ends with the default map mode.
			setMapMode(Global.MAP_MODE_NEIGHBORS);
			setDeviceLabel(Global.DEVICE_LABEL_ID);
			setDelayRefreshes(25);
			setAllLqiDisplayed(false);
			setAllStateDisplayed(false);
			setRecord(false);
			if(activity instanceof MapRecordActivity)
				((MapRecordActivity) activity).setBoxScale(1);
		}
	}
	
	/**
	 * Must write the fields in the order loadMapSettings reads them. The box scale comes from
	 * either map activity, otherwise 1. Errors are only printed and never reach the caller.
	 */
	public void saveMapSettings(String path){
		LogHelper.e("LELYCONTROL", "saveMapSettings");
		File file = new File(path + FILENAME_MAP_SETTINGS);
		
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(new FileOutputStream(file));
			
			out.writeInt(mapMode);
			out.writeInt(deviceLabel);
			out.writeInt(delayRefreshes);
			out.writeBoolean(allLqiDisplayed);
			out.writeBoolean(allStateDisplayed);
			out.writeBoolean(record);
			float boxScale = 1;
			if(activity instanceof MapRecordActivity)
				boxScale = ((MapRecordActivity) activity).getBoxScale();
			else if(activity instanceof MapNetworkActivity)
				boxScale = ((MapNetworkActivity) activity).getBoxScale();
			out.writeFloat(boxScale);
			
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				out.close();
			} catch (IOException closeError) {
				closeError.printStackTrace();
			}
		}
	}
	
	public Activity getActivity() {
		return activity;
	}
	/**
	 * Returns null when the owning activity is not a MapNetworkActivity.
	 */
	public MapNetworkActivity getMapActivity() {
		if(activity instanceof MapNetworkActivity)
			return (MapNetworkActivity) activity;
		return null;
	}
	
	public LinkedList<Device> getDeviceList() {
		return deviceList;
	}

	public void setDeviceList(LinkedList<Device> deviceList) {
		this.deviceList = deviceList;
	}

	/**
	 * Empties every device's neighbor list and resets signal values: 1 for the device equal to the
	 * connected one, -101 for all others.
	 */
	public void clearNeighborsRssi(){
		LogHelper.e("LELYCONTROL", "clearNeighborsRssi");
		for(Device d:deviceList){
			d.clearNeighborList();
			if(d.equals(connectedDevice))
				d.setRssi(1);
			else
				d.setRssi(-101);
		}
	}
	
	public Device getConnectedDevice() {
		return connectedDevice;
	}
	
	/**
	 * The index comes from equals matching in deviceList. It is -1 when the device is absent, and
	 * then no RSSI is set.
	 */
	public void setConnectedDevice(Device connectedDevice) {
		this.connectedDevice = connectedDevice;
		setIndexConnectedDevice(deviceList.indexOf(connectedDevice));
	}

	/**
	 * Reports one of three connection events. Null or device ID 0 gives "noConnection", and both
	 * version flags keep their previous values. Otherwise the node version is compared to
	 * LIMIT_VERSION. At or above gives "newConnectionRssi", and saveAllVersion is set only if
	 * timeDelta also exceeds 122. Below gives "newConnection" and clears saveAllVersion.
	 */
	public void setConnectedDevice(Device connectedDevice, int timeDelta) {
		this.setConnectedDevice(connectedDevice);
		if(connectedDevice == null || connectedDevice.getDeviceID() == 0){
			setChanged();
			notifyObservers("noConnection");
		}else{
            rssiVersion = checkVersion(getNodeSettings().version, LIMIT_VERSION); 
			saveAllVersion = rssiVersion && (timeDelta > 122);
			if(rssiVersion){
				setChanged();
				notifyObservers("newConnectionRssi");
			}else{
				setChanged();
				notifyObservers("newConnection");
			}
		}
	}
	
	/**
	 * Compares dotted numeric versions left to right and returns true when version is at or above
	 * versionLimite. Against "1.02.87", "1.03.2" ties on 1, then 3 beats 2 and returns true.
	 * "1.02.86" reaches 86 below 87 and returns false; "1.02.87" ends equal and returns true. A
	 * non-numeric component returns false, and "1.02" returns true once it runs out of dots after
	 * two equal parts.
	 */
	public boolean checkVersion(String version, String versionLimite){
		int pointPosition;
		int pointPositionLimite;
		boolean atLeast;

		do{ 
			pointPosition = version.indexOf(".");
			pointPositionLimite = versionLimite.indexOf(".");
			atLeast = false;
			try{
				int version1 = pointPosition != -1
						? Integer.parseInt(version.substring(0, pointPosition)) : Integer.parseInt(version);
				int version2 = pointPositionLimite != -1
						? Integer.parseInt(versionLimite.substring(0, pointPositionLimite)) : Integer.parseInt(versionLimite);

				// a higher component decides regardless of the following ones
				if(version1 > version2)
					return true;
				if(version1 >= version2)
					atLeast = true;
			}catch(Exception e){
				return false;
			}
			// With no dot left, pointPosition + 1 is 0, so substring keeps the whole remainder and
			// the loop condition ends the scan.
			version = version.substring(pointPosition + 1);
			versionLimite = versionLimite.substring(pointPositionLimite + 1);
		}while(atLeast && pointPositionLimite != -1 && pointPosition != -1);

		return atLeast;
	}
	
	public boolean isSaveAllVersion() {
		return saveAllVersion;
	}
	
	public NodeSettings getNodeSettings() {
		return nodeSettings;
	}
	
	public boolean isRefreshing() {
		return refreshing;
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		// Observable ignores notifyObservers unless setChanged was called first, so every setter
		// here pairs the two.
		setChanged();
		notifyObservers("refreshingChanged");
	}

	public int getDelayRefreshes() {
		return delayRefreshes;
	}

	public void setDelayRefreshes(int delayRefreshes) {
		LogHelper.e("LELYCONTROL", "setDelayRefreshes " + delayRefreshes);
		this.delayRefreshes = delayRefreshes;
		setChanged();
		notifyObservers("delayRefreshesChanged");
	}

	public int getMapMode() {
		return mapMode;
	}
	
	public void setMapMode(int mapMode) {
		this.mapMode = mapMode;
		setChanged();
		notifyObservers("mapModeChanged");
	}

	public int getMapWidth() {
		return mapWidth;
	}
	public int getMapHeight() {
		return mapHeight;
	}
	/**
	 * Stores dimensions without notifying. placeDevices, setDevicesScale, convertPoint and the
	 * coordinate getters divide or offset by these values, so set them before placing devices.
	 */
	public void setMapSize(int width, int height) {
		this.mapWidth = width;
		this.mapHeight = height;
	}
	
	/**
	 * Dashed black outline drawn around the selected device label; the paint is configured on each
	 * draw.
	 */
	public class Circle extends View {
		private Paint paint = new Paint();
		/**
		 * Dash pattern of 5 on and 5 off with phase 1.
		 */
		private DashPathEffect dashPathEffect = new DashPathEffect(new float[] { 5, 5 }, 1);
		
		private float x;
		private float y;
		private float r;
		
		public Circle(Context context, float x, float y, float r){
			super(context);
			this.x = x;
			this.y = y;
			this.r = r;
		}
		
		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(getResources().getColor(R.color.Black));
			paint.setPathEffect(dashPathEffect);
			canvas.drawCircle(x, y, r, paint);
		}
		
		/**
		 * Shifts the center up and left by a twentieth of the radius, the same offset setNeighbor
		 * and setRssi apply to line ends, so circle and lines share a center. Example: center
		 * (200,100) with radius 60 is stored as (197,97).
		 */
		public void setCircle(float x, float y, float r) {
			this.x = x - r/20;
			this.y = y - r/20;
			this.r = r;
		}
		
		public float getRadius() {
			return r;
		}
	}
	
	private Circle circle;
	
	public Circle getCircle() {
		return circle;
	}
	/**
	 * "addCircle" fires only while the circle has no parent, letting observers attach it once
	 * before it is positioned. The circle is then raised above the labels, and "invalidate" asks
	 * for a redraw.
	 */
	public void setCircle(float x, float y, float radius) {
		if(circle.getParent() == null){
			setChanged();
			notifyObservers("addCircle");
		}
		getCircle().setCircle(x, y, radius);
		getCircle().bringToFront();
		setChanged();
		notifyObservers("invalidate");
	}
	
	public int getIndexSelectedDevice() {
		return indexSelectedDevice;
	}
	public void setIndexSelectedDevice(int indexSelectedDevice) {
		this.indexSelectedDevice = indexSelectedDevice;
	}
	
	public int getIndexConnectedDevice() {
		return indexConnectedDevice;
	}
	/**
	 * -1 leaves RSSI untouched; any other index must be valid in deviceList, and that device gets
	 * RSSI 1 as in clearNeighborsRssi.
	 */
	public void setIndexConnectedDevice(int indexConnectedDevice) {
		this.indexConnectedDevice = indexConnectedDevice;
		if(indexConnectedDevice != -1)
			deviceList.get(indexConnectedDevice).setRssi(1);
	}
	
	/**
	 * Maps a screen point to map coordinates by undoing the pan and a zoom about the map center.
	 * Example: at scale 2, width 1000 and no pan, x 500 stays 500 and x 0 becomes (0 + 500) / 2 =
	 * 250.
	 */
	public PointF convertPoint(float x, float y){
		float mapScale = getMapScale();

		PointF p = new PointF(0, 0);
		
		p.set((x -getMapTranslationX() - (1 - mapScale) * getMapWidth()/2)/mapScale,
				(y -getMapTranslationY() - (1 - mapScale) * getMapHeight()/2)/mapScale);
		
		return p;
	}
	
	public float getMapScale() {
		return mapScale;
	}
	
	public void setMapScale(float mapScale) {
		this.mapScale = mapScale;
		setChanged();
		notifyObservers("scale");
	}

	public float getMapTranslationX() {
		return mapTranslationX;
	}
	
	public float getMapTranslationY() {
		return mapTranslationY;
	}

	public void setMapTranslation(float mapTranslationX, float mapTranslationY) {
		this.mapTranslationX = mapTranslationX;
		this.mapTranslationY = mapTranslationY;
		
		setChanged();
		notifyObservers("translation");
	}
	
	private float devicesScale;
	public float getDevicesScale(){
		return devicesScale;
	}
	/**
	 * Picks one scale so the labels fit the grid, using the widest and tallest label and capping
	 * at 1. Rows span (nbRow - 1) * 3 + 1 label heights and columns (nbColumn - 1) * 3 + 1 widths.
	 * Example: width 1000 and 4 columns give 10 units, 1000 / 10 = 100 by integer division, and a
	 * 120 px label gives 0.83.
	 */
	public void setDevicesScale(){
		TextView t;
		float w = 0;
		float h = 0;
		for (int i = 0; i < getListViewDevices().size(); i++){
			t = getListViewDevices().get(i);
			w = Math.max(t.getWidth(), w);
			h = Math.max(t.getHeight(), h);
		}

		int nbV = (getNbRow() - 1)*3 + 1;
		int nbH = (getNbColumn() - 1)*3 + 1;

		float horizontalScale = getMapWidth() / nbH / w;
		float verticalScale = getMapHeight() / nbV / h;
		devicesScale = Math.min(1, Math.min(horizontalScale, verticalScale));

		for (int i = 0; i < getListViewDevices().size(); i++){
			t = getListViewDevices().get(i);
			t.setScaleX(getDevicesScale());
			t.setScaleY(getDevicesScale());
		}

		// Boxes, lines and the circle are recomputed 50 ms later. new Handler() binds to the
		// calling thread's Looper, so this must be called from a thread with one, such as the UI
		// thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				loadDevicesPositions();
				setAllLines();
				setSelectedDevice(getIndexSelectedDevice());
			}
		}, 50);
	}
	
	public int getDeviceLabel() {
		return deviceLabel;
	}
	
	public void setDeviceLabel(int deviceLabel) {
		this.deviceLabel = deviceLabel;
		setChanged();
		notifyObservers("deviceLabelChanged");
	}
	
	/**
	 * Relabels each view from the device at the same index in l, so l needs at least as many
	 * entries as there are views. It then rescales 50 ms later, since new text can change label
	 * sizes.
	 */
	public void setAllDevicesNames(final LinkedList<Device> l){
		int s = getListViewDevices().size();
		for (int i = 0; i < s; i++) {
			setDeviceName(l.get(i), i);
		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setDevicesScale();
			}
		}, 50);
	}
	
	/**
	 * Keeps the label centered when its text changes width. The width before setText is compared
	 * with the width 10 ms later, and half the difference, times devicesScale, is added to
	 * translationX. Example: 100 to 140 px at scale 0.5 shifts the label left by 10.
	 */
	public void setDeviceName(Device device, int index){
		final TextView t = getListViewDevices().get(index);
		final float w = t.getWidth();
		
		t.setText(device.getTextDevice(getDeviceLabel()));
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				float nw = t.getWidth();
				t.setTranslationX(t.getTranslationX() + (w - nw) * getDevicesScale() / 2);
			}
		}, 10);
	}
	
	public boolean isAllLqiDisplayed() {
		return allLqiDisplayed;
	}
	public void setAllLqiDisplayed(boolean allLqiDisplayed) {
		this.allLqiDisplayed = allLqiDisplayed;
		setChanged();
		notifyObservers("lqiDisplay");
	}

	public boolean isAllStateDisplayed() {
		return allStateDisplayed;
	}
	public void setAllStateDisplayed(boolean allStateDisplayed) {
		this.allStateDisplayed = allStateDisplayed;
		setChanged();
		notifyObservers("stateDisplay");
	}

	public boolean isRecord() {
		return record;
	}
	public void setRecord(boolean record) {
		LogHelper.e("LELYCONTROL", "setRecord " + record);
		this.record = record;
		setChanged();
		notifyObservers("recordChanged");
	}
	
	public int getNbRow() {
		return nbRow;
	}

	public int getNbColumn() {
		return nbColumn;
	}
	
	public LinkedList<TextView> getListViewDevices() {
		return listViewDevices;
	}
	
	public LinkedList<TextView> getListLqiView() {
		return listLqiView;
	}
	
	public LinkedList<TextView> getListStateView() {
		return listStateView;
	}
	
	public LinkedList<NeighborLine> getListNeighborsLines() {
		return listNeighborsLines;
	}

	public RssiLine[] getListRssiLines() {
		return listRssiLines;
	}

	public LinkedList<Integer>[] getListAssociatedNeighbors() {
		return listAssociatedNeighbors;
	}
	
	/**
	 * Replaces all per-device and per-line containers with fresh ones sized for newLength devices.
	 * RSSI slots start null, and the line and label lists start empty.
	 */
	@SuppressWarnings("rawtypes")
	public void resetLists(int newLength){
		listAssociatedNeighbors = new LinkedList[newLength];
		for (int i = 0; i < newLength; i++)
			getListAssociatedNeighbors()[i] = new LinkedList<Integer>();

		listNeighborsLines = new LinkedList<NeighborLine>();
		listRssiLines = new RssiLine[newLength];
		listLqiView = new LinkedList<TextView>();
		listStateView =  new LinkedList<TextView>();
	}

	/**
	 * Lays labels on the MapPlacement grid, one cell per device, each at its cell center. A label
	 * is pulled left by a third of its width in even rows and two thirds in odd rows, and up
	 * likewise by column parity, so neighbors stagger. Example: width 900 and 3 columns give step
	 * 300; a 90 px label in column 1 sits at 420 in row 0 and 390 in row 1.
	 */
	public void placeDevices() {
		MapPlacement mp = new MapPlacement(deviceList);
		nbRow = mp.getNbRow();
		nbColumn = mp.getNbColumn();
		
		int xStep;
		int yStep;
		if(getNbColumn() == 0 || getNbRow() == 0){
			xStep = 0;
			yStep = 0;
		}else{
			xStep = getMapWidth() / getNbColumn();
			yStep = getMapHeight() / getNbRow();
		}
		Device[][] placementDevice = mp.getPlacementDevice();

		for (int i = 0; i < getNbRow(); i++) {
			for (int j = 0; j < getNbColumn(); j++) {
				// Empty cells and devices absent from deviceList give -1 and are skipped.
				int index = deviceList.indexOf(placementDevice[i][j]);

				if (index != -1) {
					TextView t = getListViewDevices().get(index);

					t.setTranslationX(j * xStep + xStep / 2 - t.getWidth() * (2 + i%2*2) / 6);
					t.setTranslationY(i * yStep + yStep / 2 - t.getHeight() * (2 + j%2*2) / 6);
				}
			}
		}
		
		// Moves the selection circle 50 ms later to follow the relocated label.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setSelectedDevice(getIndexSelectedDevice());
			}
		}, 50);
	}

	/**
	 * Recomputes the neighbor lines of device indexL, then its own RSSI line if it has one, or
	 * else every existing RSSI line, and asks for a redraw. Indexes at or beyond the device count
	 * are ignored. The connected index must be set, since setRssi reads it.
	 */
	public void setLines(int indexL) {
		if(indexL < getListAssociatedNeighbors().length){
			setNeighbor(indexL);
			if(getListRssiLines()[indexL] != null)
				setRssi(indexL);
			else
				for (int i = 0; i < getListRssiLines().length; i++) {
					if(getListRssiLines()[i] != null)
						setRssi(i);
				}
			setChanged();
			notifyObservers("invalidate");
		}
	}

	public void setNeighbor(final int indexL){
		for (int indexN : getListAssociatedNeighbors()[indexL]) {
			final int index = indexN % 60;
			int indexO = findOtherDeviceRoute(indexL, index);

			TextView deviceStart;
			TextView deviceEnd;
			if(indexN<60){
				deviceStart = getListViewDevices().get(indexL);
				deviceEnd = getListViewDevices().get(indexO);
			}else{
				deviceStart = getListViewDevices().get(indexO);
				deviceEnd = getListViewDevices().get(indexL);
			}

			float widthDevS = deviceStart.getWidth();
			float heightDevS = deviceStart.getHeight();
			float widthDevE = deviceEnd.getWidth();
			float heightDevE = deviceEnd.getHeight();
			// The label radius is half its diagonal shrunk by devicesScale, so lines end on the
			// label's scaled bounding circle.
			double radiusDevS = Math.sqrt(widthDevS * widthDevS + heightDevS * heightDevS) / 2;
			radiusDevS *= getDevicesScale();
			double radiusDevE = Math.sqrt(widthDevE * widthDevE + heightDevE * heightDevE) / 2;
			radiusDevE *= getDevicesScale();

			// Label center in parent coordinates, offset by a twentieth of the radius as in
			// Circle.setCircle.
			float midX1 = deviceStart.getLeft() + deviceStart.getTranslationX() + deviceStart.getWidth() / 2 
					- (float) radiusDevS / 20;
			float midY1 = deviceStart.getTop() + deviceStart.getTranslationY() + deviceStart.getHeight() / 2 
					- (float) radiusDevS / 20;
			float midX2 = deviceEnd.getLeft() + deviceEnd.getTranslationX() + deviceEnd.getWidth() / 2 
					- (float) radiusDevE / 20;
			float midY2 = deviceEnd.getTop() + deviceEnd.getTranslationY() + deviceEnd.getHeight() / 2 
					- (float) radiusDevE / 20;

			final TextView lqiView = getListLqiView().get(index);
			final TextView stateView = getListStateView().get(index);

			if(lineCreation){
				if(allLqiDisplayed)
					lqiView.setText((getListNeighborsLines().get(index).getLqi()) + "");
				else
					lqiView.setText("  ");
				if(allStateDisplayed){
					stateView.setText(getListNeighborsLines().get(index).getState());
					stateView.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.device_state_background));
				}else{
					stateView.setText(" ");
					stateView.setBackgroundDrawable(null);
				}
			}

			int pixel = 2;
			double rad1, rad2;
			// The Y difference is reversed because screen Y grows downward; the sin terms below
			// flip the sign back.
			double theta1 = Math.atan2(midY1 - midY2, midX2 - midX1);
			// An angle of 2 / radius moves a point about 2 pixels along the circle, so these
			// endpoints sit slightly off the center-to-center line that setRssi draws.
			rad1 = pixel / radiusDevS;
			rad2 = pixel / radiusDevE;

			float startX = (float) (midX1 + radiusDevS * Math.cos(theta1 - rad1));
			float startY = (float) (midY1 - radiusDevS * Math.sin(theta1 - rad1));
			float endX = (float) (midX2 - radiusDevE * Math.cos(theta1 + rad2));
			float endY = (float) (midY2 + radiusDevE * Math.sin(theta1 + rad2));

			getListNeighborsLines().get(index).setLocate(startX, startY, endX, endY);

			// Centers the LQI label on the line midpoint with an offset set by the angle. At theta
			// 0 (horizontal), its top lies on the line and it is centered horizontally. At theta
			// pi/2 (vertical), its left edge lies on the line and it is centered vertically.
			lqiView.setTranslationY((float) (((endY + startY) / 2 
					+ lqiView.getHeight() * (Math.cos(theta1) - 1) / 2)));
			lqiView.setTranslationX((float) (((endX + startX) / 2 
					+ lqiView.getWidth() * (Math.sin(theta1) - 1) / 2)));

			// The state label sits just beyond the start label's circle along the line, 15 px out
			// vertically and 13 px horizontally, and is raised above other views.
			stateView.setTranslationY((float)(midY1 - Math.sin(theta1) * (radiusDevS + 15)) 
					- stateView.getHeight()/2);
			stateView.setTranslationX((float)(midX1 + Math.cos(theta1) * (radiusDevS + 13)) 
					- stateView.getWidth()/2);
			stateView.bringToFront();
		}
	}
	
	public void setLineCreation(boolean b){
		lineCreation = b;
	}

	/**
	 * Places the straight signal line from the connected device's label to device indexL, edge to
	 * edge on their scaled circles, with no angular offset. Needs a connected index other than -1
	 * and a non-null slot at indexL.
	 */
	public void setRssi(int indexL) {
		TextView deviceStart = getListViewDevices().get(getIndexConnectedDevice());
		TextView deviceEnd = getListViewDevices().get(indexL);
		float widthDevS = deviceStart.getWidth();
		float heightDevS = deviceStart.getHeight();
		float widthDevE = deviceEnd.getWidth();
		float heightDevE = deviceEnd.getHeight();
		double radiusDevS = Math.sqrt(widthDevS * widthDevS + heightDevS * heightDevS) / 2;
		radiusDevS *= getDevicesScale();
		double radiusDevE = Math.sqrt(widthDevE * widthDevE + heightDevE * heightDevE) / 2;
		radiusDevE *= getDevicesScale();

		float midX1 = deviceStart.getLeft() + deviceStart.getTranslationX() + deviceStart.getWidth() / 2 
				- (float) radiusDevS / 20;
		float midY1 = deviceStart.getTop() + deviceStart.getTranslationY() + deviceStart.getHeight() / 2 
				- (float) radiusDevS / 20;
		float midX2 = deviceEnd.getLeft() + deviceEnd.getTranslationX() + deviceEnd.getWidth() / 2 
				- (float) radiusDevE / 20;
		float midY2 = deviceEnd.getTop() + deviceEnd.getTranslationY() + deviceEnd.getHeight() / 2 
				- (float) radiusDevE / 20;

		double theta1 = Math.atan2(midY1 - midY2, midX2 - midX1);

		float startX = (float) (midX1 + radiusDevS * Math.cos(theta1));
		float startY = (float) (midY1 - radiusDevS * Math.sin(theta1));
		float endX = (float) (midX2 - radiusDevE * Math.cos(theta1));
		float endY = (float) (midY2 + radiusDevE * Math.sin(theta1));

		getListRssiLines()[indexL].setLocate(startX, startY, endX, endY);
	}
	
	/**
	 * Recomputes lines only when a device is connected; lineCreation is cleared even when nothing
	 * ran.
	 */
	public void setAllLines() {
		if(getIndexConnectedDevice() != -1){
			for (int i = 0; i < getListViewDevices().size(); i++)
				setLines(i);
		}
		lineCreation = false;
	}

	/**
	 * Returns the first device other than indexL whose list holds indexN in either form, plain or
	 * plus 60, or -1 when none does.
	 */
	public int findOtherDeviceRoute(int indexL, int indexN){
		for (int i = 0; i < getListAssociatedNeighbors().length; i++)
			if(i == indexL)
				continue;
			else if(getListAssociatedNeighbors()[i].contains(indexN) || getListAssociatedNeighbors()[i].contains(indexN + 60))
				return i;
		return -1;
	}

	public void setLqi(boolean display){
		if (display) {
			for (int i = 0; i < getListLqiView().size(); i++) {
				String lqi = getListNeighborsLines().get(i).getLqi() + "";
				getListLqiView().get(i).setText(lqi);
			}
		} else
			for (int i = 0; i < getListLqiView().size(); i++) {
				getListLqiView().get(i).setText("  ");
			}
		
		setAllLqiDisplayed(display);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setAllLines();
			}
		}, 10);
	}

	/**
	 * Same pattern as setLqi, but also sets or removes the state background and raises each shown
	 * label above the others.
	 */
	public void setState(boolean display){
		if (display) {
			for (int i = 0; i < getListStateView().size(); i++) {
				String state = getListNeighborsLines().get(i).getState() + "";
				getListStateView().get(i).setText(state);
				getListStateView().get(i).setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.device_state_background));;
				getListStateView().get(i).bringToFront();
			}
		} else
			for (int i = 0; i < getListStateView().size(); i++) {
				getListStateView().get(i).setText("  ");
				getListStateView().get(i).setBackgroundDrawable(null);
			}
		setAllStateDisplayed(display);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setAllLines();
			}
		}, 10);
	}
	
	/**
	 * Drag distances arrive in screen pixels and are divided by the map scale; at scale 2, a 40 px
	 * drag moves the label 20 map units. With no selection nothing happens.
	 */
	public void moveSelectedDevice(float dX, float dY) {
		if(getIndexSelectedDevice() != -1){
			TextView t = getListViewDevices().get(getIndexSelectedDevice());
			t.setTranslationX(t.getTranslationX() + dX / getMapScale());
			t.setTranslationY(t.getTranslationY() + dY/ getMapScale());
			
			setChanged();
			notifyObservers("selectedDeviceMoved");
		}
	}
	
	/**
	 * Records the selection and circles the label with half its diagonal times devicesScale. -1 is
	 * ignored and keeps any earlier selection.
	 */
	public void setSelectedDevice(int indexSelected) {
		if(indexSelected != -1){
			setIndexSelectedDevice(indexSelected);
			TextView t = getListViewDevices().get(indexSelected);
			float w = t.getWidth();
			float h = t.getHeight();
			float radius = (float) Math.sqrt(w * w + h * h) / 2 * getDevicesScale();
			setCircle(t.getLeft() + t.getTranslationX() + w/2, 
					t.getTop() + t.getTranslationY() + h/2, radius);
		}
	}
	
	/**
	 * Collapses the circle to radius 0 at the origin rather than detaching it.
	 */
	public void clearSelectedDevice() {
		setCircle(0, 0, 0);
		setIndexSelectedDevice(-1);
	}

	private final static String FILENAME_MAP_SETTINGS = "/mapSettings.dat";
	
	/**
	 * Each label's box center as a fraction of map width; a box from 100 to 200 on a 1000 px map
	 * gives 0.15. Needs loadDevicesPositions first.
	 */
	public ArrayList<Float> getDevicesAbscissa(){
		ArrayList<Float> abscissa = new ArrayList<Float>();
		for (int[] pos : positionsDevices) {
			abscissa.add((pos[0] + pos[2]) /2.0f / mapWidth);
		}
			
		return abscissa;
	}
	
	public ArrayList<Float> getDevicesOrdinates(){
		ArrayList<Float> ordinates = new ArrayList<Float>();
		for (int[] pos : positionsDevices) {
			ordinates.add((pos[1] + pos[3]) /2.0f / mapHeight);
		}
		
		return ordinates;
	}

	/**
	 * Centers label i on touch i, so there may be no more touches than labels, then derives a
	 * near-square grid. Example: 5 touches give ceil(sqrt 5) = 3 rows and ceil(5 / 3.0) = 2
	 * columns.
	 */
	public void placeDevices(ArrayList<Point> touchs) {
		TextView t;
		int s = touchs.size();
		for(int i = 0; i < s; i++){
			t = listViewDevices.get(i);
			Point touch = touchs.get(i);
			t.setTranslationX(touch.x - t.getWidth()/2);
			t.setTranslationY(touch.y - t.getHeight()/2);
		}

		nbRow = (int) Math.ceil(Math.sqrt(s));
		nbColumn = (int) Math.ceil(s / Math.ceil(Math.sqrt(s)));
	}
	
	/**
	 * Caches each label's visible box: the layout box moved by its translation, with translations
	 * truncated to int, and shrunk around its center by devicesScale. Example: a width of 100 at
	 * scale 0.6 insets each side by 20.
	 */
	public void loadDevicesPositions() {
		int l = getListViewDevices().size();
		positionsDevices = new int[l][4];
		TextView t;
		for (int i = 0; i < l; i++) {
			t = getListViewDevices().get(i);
			positionsDevices[i][0] = (int) (t.getLeft() + (int) t.getTranslationX() + t.getWidth() * (1 - getDevicesScale())/2);
			positionsDevices[i][1] = (int) (t.getTop() + (int) t.getTranslationY() + t.getHeight() * (1 - getDevicesScale())/2);
			positionsDevices[i][2] = (int) (t.getRight() + (int) t.getTranslationX() - t.getWidth() * (1 - getDevicesScale())/2);
			positionsDevices[i][3] = (int) (t.getBottom() + (int) t.getTranslationY() - t.getHeight() * (1 - getDevicesScale())/2);
		}
	}
	
	/**
	 * Converts the touch to map coordinates and returns the first cached box strictly containing
	 * it, or -1 if none does. Edges miss, and the lowest index wins where boxes overlap.
	 */
	public int findSelectedDevice(float dX, float dY){
		int indexTouchingDevice;
		PointF touching = convertPoint(dX, dY);

		for (indexTouchingDevice = 0; indexTouchingDevice < positionsDevices.length; indexTouchingDevice++) {
			if(touching.x > positionsDevices[indexTouchingDevice][0] && touching.x  < positionsDevices[indexTouchingDevice][2] 
					&& touching.y > positionsDevices[indexTouchingDevice][1] && touching.y < positionsDevices[indexTouchingDevice][3]){
				return indexTouchingDevice;
			}
		}
		return -1;
	}

	/**
	 * Returns null for any activity that is neither map activity.
	 */
	public MapSettings getMapSettings() {
		if(activity instanceof MapNetworkActivity)
			return ((MapNetworkActivity) activity).getMapSettings();
		else if(activity instanceof MapRecordActivity)
			return ((MapRecordActivity) activity).getMapSettings();
		return null;
	}

	/**
	 * Renames and re-IDs the list entry equal to the connected device; nothing happens if it is
	 * not in deviceList.
	 */
	public void setDeviceSettings(String name, int deviceID) {
		int index = deviceList.indexOf(connectedDevice);
		if(index != -1){
			Device device = deviceList.get(index);
			device.setDeviceName(name);
			device.setDeviceID(deviceID);
		}
	}

	/**
	 * Refresh delay bounds are 10 and 25; the fallback delay of 25 in loadMapSettings equals the
	 * maximum.
	 */
	public int getMaxDelayRefresh() {
		return MAX_DELAY_REFRESH;
	}

	public int getMinDelayRefresh() {
		return MIN_DELAY_REFRESH;
	}

}
