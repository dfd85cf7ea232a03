package com.evvivo.location;

/**
 * Defines app-wide constants
 */
public final class LocationUtils {

	/**
	 * Constants for milliseconds
	 */
	public static final int MILLISECONDS_PER_SECOND = 1000;
	public static final int UPDATE_INTERVAL_IN_SECONDS = 2;
	/**
	 * 1000 ms times 2 s gives 2000 ms between regular location updates.
	 */
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
	public static final int FAST_CEILING_IN_SECONDS = 1;
	/**
	 * 1000 ms times 1 s gives a 1000 ms ceiling for the fastest update interval.
	 */
	public static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS = MILLISECONDS_PER_SECOND * FAST_CEILING_IN_SECONDS;

	/**
	 * Constant for connection failure request code
	 */
	public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	/**
	 * Constant for empty string
	 */
	public static final String EMPTY_STRING = new String();

	/**
	 * Application tag
	 */
	public static final String APPTAG = "Evvivo";

	/**
	 * Shared preference keys
	 */
	public static final String SHARED_PREFERENCES = "com.evvivo.location.SHARED_PREFERENCES";
}
