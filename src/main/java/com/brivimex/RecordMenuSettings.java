/*
 * Keeps two sort checkboxes and the record menu's sorting flags in step: recordFilterChanged
 * copies the flags into the boxes, and a click builds the flags back from both boxes.
 * setRecordMenuActivity must be called before either path runs.
 */
package com.brivimex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

/**
 * Sort settings of the record menu: by date and by system id, the flags of
 * Global.RECORD_SORTING_*.
 */
public class RecordMenuSettings extends LinearLayout implements View.OnClickListener {

	private RecordMenuActivity recordMenuActivity;
	private CheckBox sortingDate;
	private CheckBox sortingSystemId;

	public RecordMenuSettings(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		sortingDate = (CheckBox) findViewById(R.id.checkboxSortingDate);
		sortingSystemId = (CheckBox) findViewById(R.id.checkboxSortingSystemId);
		// Click listeners, not check listeners: recordFilterChanged sets the boxes without sorting.
		sortingDate.setOnClickListener(this);
		sortingSystemId.setOnClickListener(this);
	}

	public void setRecordMenuActivity(RecordMenuActivity recordMenuActivity) {
		this.recordMenuActivity = recordMenuActivity;
	}

	public void recordFilterChanged() {
		int sorting = recordMenuActivity.getRecordSorting();
		// Each box shows whether its bit is set in the activity's flags.
		sortingDate.setChecked((sorting & Global.RECORD_SORTING_DATE) != 0);
		sortingSystemId.setChecked((sorting & Global.RECORD_SORTING_SYSTEM_ID) != 0);
	}

	public View getRecordSortingSystemId() {
		return sortingSystemId;
	}

	@Override
	public void onClick(View v) {
		// Both boxes are read together: both ticked gives DATE | SYSTEM_ID, neither gives NONE |
		// NONE.
		recordMenuActivity.setRecordSorting((sortingDate.isChecked() ? Global.RECORD_SORTING_DATE : Global.RECORD_SORTING_NONE)
				| (sortingSystemId.isChecked() ? Global.RECORD_SORTING_SYSTEM_ID : Global.RECORD_SORTING_NONE));
	}
}
