package com.brivimex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * View class extending View and representing a line representing a neighbor relation between two devices.
 *
 */
public class NeighborLine extends View {
	
	/**
	 * Draw tools.
	 */
	private Paint paint;

	/**
	 * Is the lqi value of the line.
	 */
	private int lqi;
	
	/**
	 * Is the state of the line.
	 */
	private String state;
	
	/**
	 * Is the x coordinate of the start point of the line.
	 */
	private float startx;
	
	/**
	 * Is the y coordinate of the start point of the line.
	 */
	private float starty;
	
	/**
	 * Is the x coordinate of the ending point of the line.
	 */
	private float endx;

	/**
	 * Is the y coordinate of the ending point of the line.
	 */
	private float endy;

	/**
	 * Constructor of a line.
	 * @param context Application's context
	 * @param lqi the lqi value
	 * @param state the state of neighbor discovery
	 */
	public NeighborLine(Context context, int lqi, String state) {
		super(context);
		paint = new Paint();
		
		startx = 0;
		starty = 0;
		endx = 0;
		endy = 0;
		
		this.lqi = lqi;
		this.state = state;
	}
	
	/**
	 * Constructor of a line.
	 * @param context Application's context
	 */
 	public NeighborLine(Context context) {
 		// The default lqi of 0 is drawn green.
 		this(context, 0, context.getResources().getString(R.string.unknown));
	}
	

 	/**
 	 * Gets the last lqi line's value.
 	 * @return the last lqi line's value
 	 */
	public int getLqi() {
		return lqi;
	}

	/**
	 * Gets the last state line's value.
	 * @return the last state line's value
	 */
	public String getState() {
		return state;
	}

	/**
	 * Draw the line
	 * @param canvas the canvas to draw on
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setStyle(Paint.Style.STROKE);
		// Style and width are set on every draw, and the shared Paint then only changes colour.
		paint.setStrokeWidth(3F);
		
		// Thresholds: below -20 is red, -20 to -16 is orange, -15 and above is green. Example: -20
		// is orange, -21 is red.
		if (lqi < Global.LQI_THRESHOLD_RED) {
			paint.setColor(getResources().getColor(R.color.Red));
		} else if (lqi < Global.LQI_THRESHOLD_ORANGE) {
			paint.setColor(getResources().getColor(R.color.Orange));
		} else {
			paint.setColor(getResources().getColor(R.color.LimeGreen));
		}
		
		// Coordinates stay at 0, giving a zero-length line, until setLocate is called.
		canvas.drawLine(startx, starty, endx, endy, paint);
	}

	/**
	 * Sets the line's coordinate.
	 * @param startx starting point x coordinate
	 * @param starty starting point y coordinate
	 * @param endx ending point x coordinate
	 * @param endy ending point y coordinate  
	 */
	public void setLocate(float startx, float starty, float endx, float endy)  {
		// No redraw is requested here; the new position shows on the next draw.
		this.startx = startx;
		this.starty = starty;
		this.endx = endx;
		this.endy = endy;
	}

}
