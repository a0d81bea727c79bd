/*
 * Stand-in for the colour picker library's ColorPickerDialog, which the build lacks: an
 * AlertDialog with alpha, red, green and blue sliders that start from the given colour,
 * and a panel that shows the colour picked.
 */
package afzkl.development.colorpickerview.dialog;

import afzkl.development.colorpickerview.view.ColorPanelView;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {
	private final SeekBar alpha, red, green, blue;
	private final ColorPanelView panel;

	/**
	 * Unlike the library's dialog, which holds a ColorPickerView, this one shows a panel over four
	 * sliders from 0 to 255, alpha first.
	 */
	public ColorPickerDialog(Context context, int color) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		panel = new ColorPanelView(context);
		layout.addView(panel, LinearLayout.LayoutParams.MATCH_PARENT, 96);
		alpha = addSlider(layout, Color.alpha(color));
		red = addSlider(layout, Color.red(color));
		green = addSlider(layout, Color.green(color));
		blue = addSlider(layout, Color.blue(color));
		panel.setColor(color);
		setView(layout);
	}

	private SeekBar addSlider(LinearLayout layout, int value) {
		SeekBar slider = new SeekBar(getContext());
		slider.setMax(255);
		slider.setProgress(value);
		slider.setOnSeekBarChangeListener(this);
		layout.addView(slider);
		return slider;
	}

	public void setAlphaSliderVisible(boolean visible) {
		alpha.setVisibility(visible ? SeekBar.VISIBLE : SeekBar.GONE);
	}

	public int getColor() {
		return Color.argb(alpha.getProgress(), red.getProgress(), green.getProgress(), blue.getProgress());
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		panel.setColor(getColor());
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
