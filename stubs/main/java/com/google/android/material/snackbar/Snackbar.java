package com.google.android.material.snackbar;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the material library's Snackbar, which needs resources and a theme that this build
 * cannot compile. It shows the text in a bar at the bottom of the view's window and, when an
 * action is set, a button with the action's label that runs the listener and closes the bar.
 */
public class Snackbar {
	public static final int LENGTH_INDEFINITE = -2;
	public static final int LENGTH_SHORT = -1;

	private final View view;
	private final CharSequence text;
	private final int duration;
	private CharSequence actionText;
	private View.OnClickListener actionListener;

	private Snackbar(View view, CharSequence text, int duration) {
		this.view = view;
		this.text = text;
		this.duration = duration;
	}

	public static Snackbar make(View view, int resId, int duration) {
		return new Snackbar(view, view.getResources().getText(resId), duration);
	}

	public Snackbar setAction(CharSequence text, View.OnClickListener listener) {
		actionText = text;
		actionListener = listener;
		return this;
	}

	public void show() {
		final ViewGroup root = (ViewGroup) view.getRootView();
		final LinearLayout bar = new LinearLayout(view.getContext());
		bar.setBackgroundColor(0xFF323232);
		TextView message = new TextView(view.getContext());
		message.setText(text);
		message.setTextColor(0xFFFFFFFF);
		bar.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		if (actionListener != null) {
			Button action = new Button(view.getContext());
			action.setText(actionText);
			action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					root.removeView(bar);
					actionListener.onClick(v);
				}
			});
			bar.addView(action);
		}
		root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		if (duration != LENGTH_INDEFINITE) {
			bar.postDelayed(new Runnable() {
				@Override
				public void run() {
					root.removeView(bar);
				}
			}, 2000);
		}
	}
}
