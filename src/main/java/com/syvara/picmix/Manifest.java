package com.syvara.picmix;

public final class Manifest {

	/**
	 * Permission name strings for this package.
	 */
	public static final class permission {

		/**
		 * Permission necessary to receive GCM intents.
		 */
		public static final String C2D_MESSAGE = "com.syvara.picmix.permission.C2D_MESSAGE";
	}
}
