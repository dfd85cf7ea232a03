/*
 * Stand-in for the AR engine's helpers of the SDK: the engine's script is not rebuilt, so it is empty.
 */
package com.evvivo.architect;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

final class ArchitectUtils {

	private ArchitectUtils() {
	}

	static InputStream openArchitectJs(final Context context) {
		return new ByteArrayInputStream(new byte[0]);
	}
}
