// Stand-in for the material colour picker dialog, which is not served here as a jar; the class comment says what it does.
package com.pes.androidmaterialcolorpickerdialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;

/**
 * Stand-in for the material colour picker dialog: four sliders (alpha, red, green, blue, 0..255)
 * with a preview, and an OK button (R.id.okColorButton) whose click the caller handles.
 */
public class ColorPicker extends Dialog implements SeekBar.OnSeekBarChangeListener {

	private int alpha, red, green, blue;
	private SeekBar alphaSeekBar, redSeekBar, greenSeekBar, blueSeekBar;
	private View colorView;

	public ColorPicker(Activity activity, int alpha, int red, int green, int blue) {
		super(activity);
		this.alpha = alpha;
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.materialcolorpicker__layout_color_picker);
		colorView = findViewById(R.id.colorView);
		alphaSeekBar = setUp(R.id.alphaSeekBar, alpha);
		redSeekBar = setUp(R.id.redSeekBar, red);
		greenSeekBar = setUp(R.id.greenSeekBar, green);
		blueSeekBar = setUp(R.id.blueSeekBar, blue);
		colorView.setBackgroundColor(getColor());
	}

	private SeekBar setUp(int id, int value) {
		SeekBar seekBar = (SeekBar) findViewById(id);
		seekBar.setProgress(value);
		seekBar.setOnSeekBarChangeListener(this);
		return seekBar;
	}

	public int getColor() {
		return Color.argb(alpha, red, green, blue);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar == alphaSeekBar) {
			alpha = progress;
		} else if (seekBar == redSeekBar) {
			red = progress;
		} else if (seekBar == greenSeekBar) {
			green = progress;
		} else if (seekBar == blueSeekBar) {
			blue = progress;
		}
		colorView.setBackgroundColor(getColor());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
