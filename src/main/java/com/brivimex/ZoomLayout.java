package com.brivimex;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

public class ZoomLayout extends RelativeLayout implements ScaleGestureDetector.OnScaleGestureListener {

    /** Smallest zoom value. */
    private final float MIN_ZOOM = 0.8f;

    /** Zoom value while the layout isn't zoomed. */
    private final float NORMAL_ZOOM = 1;

    /** Largest zoom value. */
    private final float MAX_ZOOM = 3;

    /** The time between two successive clicks to be considered a Double click. */
    private final long doubleClickPrecision = 400;

    /** The time during which two successive touches are perceived as clicks. */
    private final long clickPrecision = 100;

    /** The current touch operation. */
    private Mode mode = Mode.NONE;

    /** The model of the list of the map. */
    private MapListModel mapListModel;

    /** The model of the map. */
    private MapMapModel mapMapModel;

    /** The scale factor of the layout. */
    private float saveScale = 1;

    /** The X position where any dragging starts. */
    private float startX = 0;

    /** The Y position where any dragging starts. */
    private float startY = 0;

    /** The current X position of the dragging. */
    private float currentX = 0;

    /** The current Y position of the dragging. */
    private float currentY = 0;

    /** The time of the last touch down. */
    private long tLastClick = 0;

    /** The time between the last two touches down. */
    private long delayLastClick = 0;

    /** Used to manage the changes of scaling. */
    private ScaleGestureDetector scaleDetector = null;

    /** The index of the device found under the last touch down. */
    private int index = -1;

    /**
     * The constructor of the class.
     * @param context - The context of the Map Activity.
     */
    public ZoomLayout(Context context) {
        super(context);
        init(context);
    }

    /**
     * The constructor of the class.
     * @param context - The context of the Map Activity.
     * @param attrs - a collection of attributes.
     */
    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The constructor of the class.
     * @param context - The context of the Map Activity.
     * @param attrs - a collection of attributes.
     * @param defStyle - a style identification.
     */
    public ZoomLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Initializes the view and the detector of scales.
     * @param context - the context of the activity.
     */
    private void init(Context context) {
        //Creates the scale detector.
        scaleDetector = new ScaleGestureDetector(context, this);

        // The listener field is already initialised here, because field initialisers run before
        // init is called from the constructor.
        setOnTouchListener(zoomLayoutTouchListener);
    }

    /**
     * Sets the model of the list.
     * @param mapListModel - the model of the list.
     */
    public void setMapListModel(MapListModel mapListModel) {
        this.mapListModel = mapListModel;
    }

    /**
     * Sets the model of the map.
     * @param mapMapModel - the model of the map.
     */
    public void setMapMapModel(MapMapModel mapMapModel) {
        this.mapMapModel = mapMapModel;
    }

    /**
     * This method is the listener set on the zoom layout.
     * It defines the treatments to do whether it is a drag or a touch, and where.
     */
    View.OnTouchListener zoomLayoutTouchListener = new View.OnTouchListener() {

        // mapMapModel is read without a null check, so setMapMapModel must be called before the
        // first touch. While the model refreshes, touches are consumed but change no state.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            //Checks if the map refreshes, avoiding any reverse effect.
            if (!mapMapModel.isRefreshing()) {
                // The detector runs before the switch so that onScaleBegin and onScale can set
                // mode, start and current positions for this same event before they are read
                // below.
                scaleDetector.onTouchEvent(event);

                // While zooming, currentX and currentY hold the pinch focus written by onScale.
                // Overwriting them with the first pointer's raw position here would make
                // ACTION_MOVE pan by the wrong amount.
                if (mode != Mode.ZOOM) {
                    currentX = event.getX();
                    currentY = event.getY();
                }

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        //Manages a click.
                        if (event.getEventTime() - tLastClick < clickPrecision) {
                            // A click is an up that comes less than 100 ms after the last down.
                            // For example, down at 5000 and up at 5080 gives 80, which selects the
                            // device under the touch; an index of -1 clears the selection.
                            setSelectedDevice(index);
                        }
                        mapMapModel.loadDevicesPositions();
                        mode = Mode.NONE;
                        break;

                    case MotionEvent.ACTION_DOWN:
                        //Manages the double click and the start of a drag.
                        delayLastClick = event.getEventTime() - tLastClick;
                        tLastClick = event.getEventTime();

                        mapMapModel.loadDevicesPositions();

                        if (delayLastClick < doubleClickPrecision) {
                            //Zoom is set to 1.
                            saveScale = NORMAL_ZOOM;
                            // saveScale is reset as well, since the next pinch multiplies onto it.
                            mapMapModel.setMapScale(NORMAL_ZOOM);
                            mapMapModel.setMapTranslation(0, 0);
                            mode = Mode.NONE;
                        } else {
                            index = mapMapModel.findSelectedDevice(currentX, currentY);

                            // Only a touch on the device that is already selected drags it. A
                            // touch on any other device pans the map, and the selection changes
                            // only on the following quick up.
                            if (index != -1 && index == mapMapModel.getIndexSelectedDevice())
                                mode = Mode.DRAG_DEVICE;
                            else
                                mode = Mode.DRAG;
                            startX = event.getX();
                            startY = event.getY();
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Drags are incremental because start is moved to current at the end of
                        // every move. For example, moves to x 110 and then 125 from a start of 100
                        // give 10 and then 15.
                        float dragX = currentX - startX;
                        float dragY = currentY - startY;
                        if (mode == Mode.DRAG || mode == Mode.ZOOM) {
                            float mapTranslationX = mapMapModel.getMapTranslationX();
                            float mapTranslationY = mapMapModel.getMapTranslationY();
                            float mapWidth = mapMapModel.getMapWidth();
                            float mapHeight = mapMapModel.getMapHeight();
                            //Binds the sheet to the mobile's screen.
                            PointF topLeft = mapMapModel.convertPoint(0, 0);
                            // Each axis moves only while the converted screen corner stays within
                            // the map. With mapWidth 1000, bottomRight.x 980 and dragX -15, 980 <
                            // 985 applies the move, but dragX -30 does not.
                            PointF bottomRight = mapMapModel.convertPoint(getWidth(), getHeight());

                            //Manages the sheet X translation.
                            if (( (dragX < 0) && bottomRight.x < (mapWidth + dragX) ) || ( (dragX > 0) && topLeft.x > dragX) )
                                mapTranslationX += dragX;

                            //Manages the sheet Y translation.
                            if (( (dragY < 0) && bottomRight.y < (mapHeight + dragY) ) || ( (dragY > 0) && topLeft.y > dragY) )
                                mapTranslationY += dragY;

                            //Blocks any movement while zoomed out.
                            if (mapMapModel.getMapScale() < NORMAL_ZOOM) {
                                // Below normal zoom the translation is forced to 0, even in the
                                // middle of a pinch.
                                mapTranslationX = 0;
                                mapTranslationY = 0;
                            }

                            mapMapModel.setMapTranslation(mapTranslationX, mapTranslationY);

                        } else if (mode == Mode.DRAG_DEVICE) {
                            View selectedDeviceView;

                            //Translates the device into the sheet.
                            mapMapModel.moveSelectedDevice(dragX, dragY);

                            selectedDeviceView = mapMapModel.getListViewDevices().get(mapMapModel.getIndexSelectedDevice());

                            // Lines are redrawn only while some device is connected.
                            if (mapMapModel.getIndexConnectedDevice() != -1)
                                mapMapModel.setLines(mapMapModel.getIndexSelectedDevice());

                            mapMapModel.getListViewDevices().get(mapMapModel.getIndexSelectedDevice()).bringToFront();

                            // width / 2 is integer division. For example, left 100, translation
                            // 12.5 and width 41 give a centre of 132.5.
                            mapMapModel.setCircle(selectedDeviceView.getLeft() + selectedDeviceView.getTranslationX() + selectedDeviceView.getWidth() / 2, selectedDeviceView.getTop() + selectedDeviceView.getTranslationY() + selectedDeviceView.getHeight() / 2, mapMapModel.getCircle().getRadius());
                        }

                        startX = currentX;
                        startY = currentY;

                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        mode = Mode.ZOOM;
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        mode = Mode.NONE;
                        break;
                }
            }

            // The touch is always consumed, including while the model refreshes.
            return true;
        }
    };

    /**
     * Selects the device.
     * @param pos - The position of the device.
     */
    public void setSelectedDevice(int pos) {
        if (!mapMapModel.isRefreshing()) {
            if (pos != -1) {
                mode = Mode.NONE;

                //Gets the device linked to the position in the map activity.
                Device device = mapMapModel.getDeviceList().get(pos);

                //Selects the device in the map.
                mapMapModel.setSelectedDevice(pos);

                // Without a list model, only the map selection changes and no buttons or panels
                // are touched.
                if (mapListModel != null) {
                    //Selects the device in the list activity.
                    mapListModel.setSelectedDevice(device);

                    mapMapModel.getMapActivity().getNodeInfo().clearFocusEditTexts();

                    //Hides the setting panel.
                    if (mapMapModel.getMapSettings().getVisibility() == View.VISIBLE)
                        mapMapModel.getMapSettings().setVisibility(View.GONE);

                    //Displays the appropriate button to connect or not to a device.
                    if (mapMapModel.getDeviceList().get(pos).equals(mapMapModel.getConnectedDevice())) {
                        mapMapModel.getMapActivity().getBtnInfoDevice().setVisibility(View.VISIBLE);
                        mapMapModel.getMapActivity().getBtnConnectDevice().setVisibility(View.GONE);

                    } else if (mapMapModel.getMapActivity().getNodeInfo().getVisibility() != View.VISIBLE) {
                        //Hides the info button.
                        mapMapModel.getMapActivity().getBtnInfoDevice().setVisibility(View.GONE);

                        // The connect button is shown in both cases and is enabled only for
                        // reachable devices.
                        if (mapListModel.getReachableDevices().contains(device)) {
                            mapMapModel.getMapActivity().getBtnConnectDevice().setEnabled(true);
                            mapMapModel.getMapActivity().getBtnConnectDevice().setVisibility(View.VISIBLE);
                        } else {
                            mapMapModel.getMapActivity().getBtnConnectDevice().setEnabled(false);
                            mapMapModel.getMapActivity().getBtnConnectDevice().setVisibility(View.VISIBLE);
                        }
                    }

                    //When click a device, set ping number to its ID
                    String pingContent = "";
                    // The ping field gets the device's ID, or stays empty when the device is the
                    // connected one.
                    if (!mapMapModel.getDeviceList().get(pos).equals(mapMapModel.getConnectedDevice()))
                        pingContent = pingContent + mapMapModel.getDeviceList().get(pos).getDeviceID();

                    mapMapModel.getMapActivity().getNodeInfo().setEditTextPing(pingContent);
                }
            } else
                clearSelectedDevice();
        }
    }

    /**
     * Unselects the device.
     */
    public void clearSelectedDevice() {
        // This button and panel handling runs even while the model refreshes. Only the map-side
        // clearing below is skipped.
        if (mapListModel != null) {
            mapMapModel.getMapActivity().getBtnConnectDevice().setVisibility(View.GONE);

            if (mapMapModel.getMapActivity().getNodeInfo().getVisibility() != View.VISIBLE) {
                //Hides the info button.
                mapMapModel.getMapActivity().getBtnInfoDevice().setVisibility(View.GONE);
            } else {
                // With the info panel open, a first clear only empties the ping field, and a
                // second clear hides the panel.
                if (mapMapModel.getMapActivity().getNodeInfo().getEditTextPingText().equals("")) {
                    mapMapModel.getMapActivity().getBtnInfoDevice().setVisibility(View.GONE);
                    mapMapModel.getMapActivity().getNodeInfo().setVisibility(View.GONE);
                } else {
                    mapMapModel.getMapActivity().getNodeInfo().setEditTextPing("");
                }
            }
        }

        if (!mapMapModel.isRefreshing()) {
            // An open settings panel is closed first. The list is hidden only when settings were
            // not open and the list model has no last click.
            if (mapMapModel.getMapSettings().getVisibility() == View.VISIBLE)
                mapMapModel.getMapSettings().setVisibility(View.GONE);
            else if (mapListModel != null)
                if (mapMapModel.getMapActivity().getExpandableListView().getVisibility() == View.VISIBLE && mapListModel.getListLastClick() == -1)
                    mapMapModel.getMapActivity().getExpandableListView().setVisibility(View.GONE);

            //Clears the selection in the map activity.
            mapMapModel.clearSelectedDevice();
        }

        if (mapListModel != null) {
            mapMapModel.getMapActivity().getNodeInfo().clearFocusEditTexts();
            //Clears the selection on the devices in the list activity.
            mapListModel.setSelectedDevice(new Device(0, "", "", 0));
        }

        // Resetting mode ends any drag that is still in progress.
        mode = Mode.NONE;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mode = Mode.ZOOM;

        //Beginning of the scaling.
        startX = detector.getFocusX();
        startY = detector.getFocusY();

        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float mScaleFactor = detector.getScaleFactor();
        // Scale factors from the detector are multiplied in and then clamped. For example, 2.8 *
        // 1.2 = 3.36 becomes 3, and 0.85 * 0.9 = 0.765 becomes 0.8.
        saveScale *= mScaleFactor;

        //Ending of the scaling.
        currentX = detector.getFocusX();
        currentY = detector.getFocusY();

        if (saveScale > MAX_ZOOM) {
            //Maximum zoom is reached.
            saveScale = MAX_ZOOM;
        } else if (saveScale < MIN_ZOOM) {
            //Minimum zoom is reached.
            saveScale = MIN_ZOOM;
        }

        mapMapModel.setMapScale(saveScale);

        // Above normal zoom, the translation shifts by the amount a corner lies outside the map.
        // For example, topLeft.x of -20 lowers the X translation by 20. At normal zoom or below,
        // the translation resets to 0.
        if (saveScale > NORMAL_ZOOM) {
            float mapWidth = mapMapModel.getMapWidth();
            float mapHeight = mapMapModel.getMapHeight();
            //Clamps the sheet to the mobile's screen.
            PointF topLeft = mapMapModel.convertPoint(0, 0);
            PointF bottomRight = mapMapModel.convertPoint(getWidth(), getHeight());

            //Manages the sheet X translation.
            if (topLeft.x < 0)
                mapMapModel.setMapTranslation(mapMapModel.getMapTranslationX() + topLeft.x, mapMapModel.getMapTranslationY());
            else if (bottomRight.x > mapWidth)
                mapMapModel.setMapTranslation(mapMapModel.getMapTranslationX() + bottomRight.x - mapWidth, mapMapModel.getMapTranslationY());

            //Manages the sheet Y translation.
            if (topLeft.y < 0)
                mapMapModel.setMapTranslation(mapMapModel.getMapTranslationX(), mapMapModel.getMapTranslationY() + topLeft.y);
            else if (bottomRight.y > mapHeight)
                mapMapModel.setMapTranslation(mapMapModel.getMapTranslationX(), mapMapModel.getMapTranslationY() + bottomRight.y - mapHeight);
        } else
            mapMapModel.setMapTranslation(0, 0);

        // Returning true tells the detector the factor was used, so the next factor is relative to
        // this event.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        //End of the scaling.
    }

    /**
     * The type of operation, according to a tap.
     */
    private enum Mode {NONE, DRAG, DRAG_DEVICE, ZOOM}
}
