/*
 * Holds a title and an icon together with the Intent they stand for.
 */
package com.veltatec.circo.settings;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
	public CharSequence title;
	public Drawable icon;
	public Intent appIntent;
}
