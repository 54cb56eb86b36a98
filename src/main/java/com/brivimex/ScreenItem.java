package com.brivimex;

/**
 * One drawing order of the robot's screen, filled by ElinkCan. type: 0 clear, 1 text, 2, 3, 8 and
 * 10 areas, 4 image, 5 beep, 6 line, 7 dashed line, 9 character, 11 text input, 12 number input.
 */
public class ScreenItem {
	public int type;
	public int x, y, ex, ey, width, heigth;
	public int font;
	public int c, d, v;
	public int image;
	public int beeptime;
	public int tMaxChars;
	public int gDot, gEmptyInitial, gMin, gInitial, gMax;
	public String strData, strTitle, strText, strInitial;
}
