package com.veltatec.circo.main;

/**
 * Permission name strings. C2D_MESSAGE is prefixed with the app package.
 */
public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.veltatec.circo.main.permission.C2D_MESSAGE";
		public static final String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
	}
}
