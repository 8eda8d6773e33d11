package com.veltatec.circo.main;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;

/**
 * The busy dialog shown while a server call runs: a spinner with a short text (layout
 * progress_avld).
 */
public class AVLoadingIndicatorDialog extends AlertDialog {

	/**
	 * Null parent: the layout is inflated on its own, and the dialog gives it its frame.
	 */
	public AVLoadingIndicatorDialog(Context context) {
		super(context);
		setView(LayoutInflater.from(context).inflate(R.layout.progress_avld, null));
	}
}
