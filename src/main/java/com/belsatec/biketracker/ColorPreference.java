/*
 * Edits a colour preference stored as one persisted int, using three seek bars for red, green and
 * blue. onCreateDialogView splits the stored int into its channels to set the bars, then attaches
 * a ColorSeekListener to each bar. updateColorBox redraws the preview from whatever the bars
 * currently show. showDialog runs after the dialog exists and gives its positive button a
 * ColorPickerConfirmListener.
 */
package com.belsatec.biketracker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPreference extends DialogPreference 
{
	SeekBar redSeekBar = null;
	SeekBar greenSeekBar = null;
	SeekBar blueSeekBar = null;
	private TextView colorBox = null;

	public ColorPreference(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	public ColorPreference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView()
	{
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View view = inflater.inflate(R.layout.color_picker, null, false);

		// When nothing is stored yet this is 0, so every bar starts at 0 and the preview is black.
		int color = getPersistedInt(0);
		
		redSeekBar = (SeekBar) view.findViewById(R.id.seekBarRed);
		redSeekBar.setMax(255);
		redSeekBar.setProgress(Color.red(color));
		greenSeekBar = (SeekBar) view.findViewById(R.id.seekBarGreen);
		greenSeekBar.setMax(255);
		greenSeekBar.setProgress(Color.green(color));
		blueSeekBar = (SeekBar) view.findViewById(R.id.seekBarBlue);
		blueSeekBar.setMax(255);
		blueSeekBar.setProgress(Color.blue(color));

		colorBox = (TextView) view.findViewById(R.id.textColorBox);
		// This must run after all three bars and colorBox are looked up, because updateColorBox
		// reads every one of them.
		updateColorBox();
		redSeekBar.setOnSeekBarChangeListener(new ColorSeekListener(this));
		greenSeekBar.setOnSeekBarChangeListener(new ColorSeekListener(this));
		blueSeekBar.setOnSeekBarChangeListener(new ColorSeekListener(this));
	    
	    return view;
	}

	@Override
	protected void showDialog(Bundle state) 
	{
	    super.showDialog(state);
		// getButton only returns the button once super.showDialog has shown the dialog. Setting a
		// click listener straight on the button replaces the dialog's own handler, so a click no
		// longer closes the dialog by itself.
		Button b = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
	    b.setOnClickListener(new ColorPickerConfirmListener(this));
	}

	final void updateColorBox()
	{
		int r = redSeekBar.getProgress();
		int g = greenSeekBar.getProgress();
		int b = blueSeekBar.getProgress();
		// Alpha is fixed at 255, so the preview is always opaque. For example, bars at 255, 128, 0
		// give 0xFFFF8000.
		int color = Color.argb(255, r, g, b);
		colorBox.setBackgroundColor(color);
	}
	
	/** Lets ColorPickerConfirmListener in this package store the colour. */
	@Override
	protected boolean persistInt(int value)
	{
		return super.persistInt(value);
	}
	
}
