/*
 * Modal dialog that asks for a fixed-point number and reports it to an ElinkCan. Values come in as
 * integers scaled by 10^dot and are shown and typed as decimals. A text watcher keeps OK enabled
 * only while the typed value lies in the scaled range, and onClick scales the entry back up before
 * sending it. Back is ignored, so the dialog closes only through OK or Cancel.
 */
package com.brivimex;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class NumberInputDialog extends Dialog implements OnClickListener
{
	private ElinkCan elinkCan;
	private String strTitle;
	private String strText;
	/**
	 * Number of implied decimal places: the stored integer equals the shown value times 10^dot.
	 */
	private int dot;
	/**
	 * When 1, an initial value of 0 is shown as an empty field instead of 0.
	 */
	private int emptyInitial;
	private int min;
	private int max;
	private int initial;
	private EditText editText;

	public NumberInputDialog(Context context, ElinkCan can, String title,
			String text, int dot, int em, int min, int ivalue, int max)
	{
		super(context);
		this.elinkCan = can;
		this.strTitle = title.replace('\r', '\n');
		this.strText = text.replace('\r', '\n');
		this.dot = dot;
		this.emptyInitial = em;
		this.min = min;
		this.initial = ivalue;
		this.max = max;
	}

	// Format a fixed-point value with 'dot' decimal places
	private String m_formatFloat(int value, int dot)
	{
		String strOut;
		if(dot==0)
		{
			strOut=String.valueOf(value);
		}
		else
		{
			// The sign is written apart, so -0.5 keeps it although its integer part is 0.
			double fl=Math.abs(value)/Math.pow(10,dot);
			int low=(int)fl;
			strOut=(value<0 ? "-" : "")+String.valueOf(low);
			fl-=low;
			// The fraction is rescaled to an integer and left-padded to dot digits. For value 1005
			// and dot 3: the integer part is 1 and the fraction is 5, padded to "1.005". For value
			// 1200 and dot 2 the result is "12" with no point, because the fraction is 0.
			low=(int)Math.abs(Math.round(fl*Math.pow(10,dot)));
			if (low>0)
			{
				strOut+=".";
				String str=String.valueOf(low);
				for(int n=str.length();n<dot;n++)
				{
					strOut+="0";
				}
				strOut+=str;
			}
		}
		return strOut;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.numberinputdialog);
		setTitle(strTitle);

		TextView txtText = (TextView) findViewById(R.id.nid_text);
		txtText.setText(strText);

		this.editText = (EditText) findViewById(R.id.nid_val);

		int inputType;
		if (dot == 0)
			inputType = InputType.TYPE_CLASS_NUMBER;
		else
			inputType = InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL;
		// The sign key is offered only when the range reaches below zero.
		if(min<0)
			inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
		editText.setInputType(inputType);

		final Button ok = (Button) findViewById(R.id.nid_ok);
		Button cancel = (Button) findViewById(R.id.nid_cancel);

		// OK starts disabled. The setText below fires the watcher, which enables OK if the initial
		// text parses and lies in range.
		ok.setEnabled(false);

		// The bounds are converted to the displayed scale; for example, min -50, max 150 and dot 1
		// give -5.0 to 15.0.
		editText.addTextChangedListener(new MinMaxTextWatcher(ok, this.editText,
				(double) min / Math.pow(10, dot), (double) max
						/ Math.pow(10, dot)));
		// An out-of-range initial value is blanked so it is never offered as a default. An empty
		// field fails parsing in the watcher, which leaves OK disabled and the field red.
		if((this.initial==0 && this.emptyInitial==1) || this.initial<this.min || this.initial>this.max)
		{
			this.editText.setText("");
		}
		else
		{
			String strInitial = m_formatFloat(initial, dot);
			this.editText.setText(strInitial);
		}

		// Set cursor position to the end of the text
		editText.setSelection(editText.getText().toString().trim().length());

		// Determine min and max values and present them in the dialog
		TextView minmax = (TextView) findViewById(R.id.nid_range);
		String minText = m_formatFloat(min, dot);
		String maxText = m_formatFloat(max, dot);

		minmax.setText(minText + " - " + maxText);

		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	// Check if backbutton is pressed and do nothing then
	@Override
	public void onBackPressed()
	{
		// Just do nothing then the back button is pressed
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.nid_ok:
							String strText = editText.getText().toString();

							// For example, 1.15 with dot 2 multiplies to 114.99999999999999; the
							// rounding below turns that into 115 before sending.
							double nInput = strText.equals("") ? 0.0 : Double.parseDouble(strText);

							// Convert input value depending on the objected dot value
							double dInput = nInput * Math.pow(10, dot);

							// Send the data
							elinkCan.sendNumberInput((int) Math.round(dInput));
							break;

			default:
							// Send Escape
							elinkCan.sendKey(0, 1);
							break;
		}

		// Both branches close the dialog after sending.
		this.dismiss();
	}

	public class MinMaxTextWatcher implements TextWatcher
	{
		private Button ok;
		private EditText text;
		private double twMin;
		private double twMax;

		public MinMaxTextWatcher(Button ok, EditText text, double min,
				double max)
		{
			this.ok = ok;
			this.text = text;
			this.twMin = min;
			this.twMax = max;
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			try
			{
				double n = Double.parseDouble(s.toString());

				if (isInRange(this.twMin, this.twMax, n))
				{
					this.ok.setEnabled(true);
					this.text.setBackgroundColor(Color.WHITE);
					return;
				}
			}
			catch (NumberFormatException e)
			{
				// Do nothing if the string does not contain a parsable number
			}
			this.ok.setEnabled(false);
			this.text.setBackgroundColor(Color.RED);
		}

		// Check if n is between a and b
		private boolean isInRange(double a, double b, double n)
		{
			// Accepts the bounds in either order and includes both ends.
			return b > a ? n >= a && n <= b : n >= b && n <= a;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
		}
	}
}
