/*
 * Keeps an integer preference inside a range read from custom XML attributes, and edits it with a
 * seek bar in its own row layout. The constructor reads the range and the unit labels, and
 * onSetInitialValue either restores the stored value or stores the default. onBindView shows the
 * value and places it on the bar. A seek bar's progress starts at zero, so the value is shifted by
 * minValue on the way in and on the way out. Every progress change is persisted at once.
 */
package com.talrevik.utilits.hibernate;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Stores an int between seekbar:min and seekbar:max, set with a seek bar and shown with its units
 * (seekbar:unitsLeft, seekbar:unitsRight).
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	private static final String NAMESPACE = "urn:seekbar";
	private final int minValue;
	private final int maxValue;
	private final String unitsLeft;
	private final String unitsRight;
	private int currentValue;
	private TextView valueView;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.seek_bar_preference);
		// Range attributes come from the urn:seekbar namespace. When they are absent, the range is
		// 0 to 100.
		minValue = attrs.getAttributeIntValue(NAMESPACE, "min", 0);
		maxValue = attrs.getAttributeIntValue(NAMESPACE, "max", 100);
		unitsLeft = units(context, attrs, "unitsLeft");
		unitsRight = units(context, attrs, "unitsRight");
		currentValue = minValue;
	}

	private static String units(Context context, AttributeSet attrs, String name) {
		int id = attrs.getAttributeResourceValue(NAMESPACE, name, 0);
		// A unit attribute must name a string resource. When it is missing,
		// getAttributeResourceValue returns 0 and the label is empty.
		return id != 0 ? context.getString(id) : "";
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// A declared default that holds no int falls back to minValue.
		return a.getInt(index, minValue);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			currentValue = getPersistedInt(currentValue);
		} else {
			currentValue = (Integer) defaultValue;
			// Persisting the default here lets a later restore with restoreValue read the same
			// number back.
			persistInt(currentValue);
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		((TextView) view.findViewById(R.id.seekBarPrefUnitsLeft)).setText(unitsLeft);
		((TextView) view.findViewById(R.id.seekBarPrefUnitsRight)).setText(unitsRight);
		valueView = (TextView) view.findViewById(R.id.seekBarPrefValue);
		valueView.setText(String.valueOf(currentValue));
		SeekBar bar = (SeekBar) view.findViewById(R.id.seekBarPrefSeekBar);
		// The bar spans only the width of the range. For example, min 5, max 30 and value 12 give
		// a bar with max 25 at progress 7.
		bar.setMax(maxValue - minValue);
		bar.setProgress(currentValue - minValue);
		// The listener is attached after setProgress, so that call does not persist or redraw.
		bar.setOnSeekBarChangeListener(this);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// This is the reverse of the mapping in onBindView: progress 7 with min 5 stores and shows
		// 12. valueView is always set here, because only a bound bar has this listener.
		currentValue = progress + minValue;
		persistInt(currentValue);
		valueView.setText(String.valueOf(currentValue));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
