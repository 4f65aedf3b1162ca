package com.talrevik.utilits.hibernate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Asks the message in a dialog with a positive and a negative button; run() is called with the
 * pressed button in buttonPressed.
 */
public abstract class DialogCallback implements Runnable {
	protected int buttonPressed;

	public DialogCallback(Context context, String message) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both buttons share this listener, so which (BUTTON_POSITIVE or BUTTON_NEGATIVE)
				// is the only way run() can tell them apart; it must be stored before run() is
				// called.
				buttonPressed = which;
				run();
			}
		};
		new AlertDialog.Builder(context)
			.setMessage(message)
			.setPositiveButton(R.string.yes, listener)
			.setNegativeButton(R.string.no, listener)
			.show();
	}
}
