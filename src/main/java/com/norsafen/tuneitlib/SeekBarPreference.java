/*
 * A dialog preference holding an int chosen on a seek bar, with an optional message and a large
 * value label above it. The constructor reads its settings from android-namespace XML attributes,
 * and onSetInitialValue loads the starting value. onCreateDialogView builds the layout, and each
 * slider move updates the label, persists the value and notifies the change listener.
 */
package com.norsafen.tuneitlib;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private static final String androidns = "http://schemas.android.com/apk/res/android";

	private SeekBar mSeekBar;
	private TextView mSplashText, mValueText;
	private Context mContext;
	private String mDialogMessage, mSuffix;
	private int mDefault, mMax, mProgress = 0;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		// Absent attributes give a null message and suffix, default 0 and max 100.
		mDialogMessage = attrs.getAttributeValue(androidns, "dialogMessage");
		mSuffix = attrs.getAttributeValue(androidns, "text");
		mDefault = attrs.getAttributeIntValue(androidns, "defaultValue", 0);
		mMax = attrs.getAttributeIntValue(androidns, "max", 100);
	}

	@Override 
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		mSeekBar.setMax(mMax);
		mSeekBar.setProgress(mProgress);
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout.LayoutParams params;
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6,6,6,6);
	
		mSplashText = new TextView(mContext);
		if (mDialogMessage != null)
			mSplashText.setText(mDialogMessage);

		layout.addView(mSplashText);

		mValueText = new TextView(mContext);
		mValueText.setGravity(Gravity.CENTER_HORIZONTAL);
		mValueText.setTextSize(32);

		int layoutWidth = LinearLayout.LayoutParams.FILL_PARENT;
		params = new LinearLayout.LayoutParams(layoutWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(mValueText, params);

		mSeekBar = new SeekBar(mContext);
		mSeekBar.setOnSeekBarChangeListener(this);
		layout.addView(mSeekBar, new LinearLayout.LayoutParams(layoutWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

		if (shouldPersist())
			mProgress = getPersistedInt(mDefault);

		// Max is set before progress so values above the bar's default maximum of 100 are not
		// clamped; a changed progress also fires onProgressChanged, which fills the value label.
		mSeekBar.setMax(mMax);
		mSeekBar.setProgress(mProgress);
		return layout;
	}
	
	public void onProgressChanged(SeekBar sek, int newValue, boolean fromTouch) {
		String s, t = String.valueOf(newValue);
		
		// A range of 90 is shown as negative decibels
		if (mMax == 90) {
			t = String.valueOf(0 - newValue);
			mSuffix = "dB";
		} else
			mSuffix = null;
		
		// With max 90, position 30 reads -30dB; any other max shows the bare number, replacing the
		// XML suffix.
		s = mSuffix == null ? t : t.concat(mSuffix);
		mValueText.setText(s);
		
		if (shouldPersist())
			persistInt(newValue);
		
		callChangeListener(new Integer(newValue));
	}

	public void onStartTrackingTouch(SeekBar seek) {}
	public void onStopTrackingTouch(SeekBar seek) {}

	@Override 
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		// On restore the persisted value is used, or 0 when not persisting; otherwise defaultValue
		// must be a non-null Integer.
		if (restore)
			mProgress = shouldPersist() ? getPersistedInt(mDefault) : 0;
		else
			mProgress = (Integer)defaultValue;
	}
}
