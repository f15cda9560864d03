/*
 * Shows a centered progress dialog built from a fixed layout and style, with an image whose
 * background animation starts on focus and a text line set through setMessage.
 */
package com.cyvario.tools;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloudpokers.game.R;

public class CustomProgressDialog extends Dialog {
	public CustomProgressDialog(Context context, int theme) {
		super(context, R.style.dialog_custome);
		setContentView(R.layout.custome_progress_dialog);
		getWindow().getAttributes().gravity = Gravity.CENTER;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		ImageView imageView = findViewById(R.id.progress_image);
		try {
			// If the background is not an AnimationDrawable, the error is only logged and nothing
			// animates.
			AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground();
			animationDrawable.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * setMessage 设置提示内容
	 */
	public void setMessage(String strMessage) {
		TextView tvMsg = findViewById(R.id.progress_text);
		// Skipped when the layout has no progress_text view.
		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}
	}
}
