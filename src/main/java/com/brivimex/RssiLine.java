package com.brivimex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Line from the connected device to a device it hears, coloured by the RSSI against Global's
 * thresholds: green from -75, orange from -80, red from -100 and black below.
 */
public class RssiLine extends View {

	private Paint paint = new Paint();
	private int rssi;
	private float startx, starty, endx, endy;

	public RssiLine(Context context, int rssi) {
		super(context);
		this.rssi = rssi;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3F);
		if (rssi >= Global.RSSI_THRESHOLD_ORANGE) {
			paint.setColor(getResources().getColor(R.color.Green));
		} else if (rssi >= Global.RSSI_THRESHOLD_RED) {
			paint.setColor(getResources().getColor(R.color.Orange));
		} else if (rssi >= Global.RSSI_THRESHOLD_BLACK) {
			paint.setColor(getResources().getColor(R.color.Red));
		} else {
			paint.setColor(getResources().getColor(R.color.Black));
		}
		canvas.drawLine(startx, starty, endx, endy, paint);
	}

	public void setLocate(float startx, float starty, float endx, float endy) {
		this.startx = startx;
		this.starty = starty;
		this.endx = endx;
		this.endy = endy;
	}
}
