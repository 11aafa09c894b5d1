package com.zentaza.uc;

/**
 * Permisos de la aplicación.
 */
public final class Manifest {

	/**
	 * Permisos Manifest
	 * 
	 */
	public static final class permission {
		public static final String C2D_MESSAGE = "com.zentaza.uc.permission.C2D_MESSAGE";
	}

}
