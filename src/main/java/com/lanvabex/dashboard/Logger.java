/*
 * Every logging method here has an empty body, so calls return without output, and logFile stays
 * null within this class.
 */
package com.lanvabex.dashboard;

import java.io.File;

public class Logger {
	static File logFile = null;

	public static void logInfo(String string) {
	}

	public static void logWarning(String string){
	}
	public static void logError(String string) {
	}

	public static void logDebug(String string) {
	}
	public static void logVerbose(String string) {
	}
	public static void logTrace(String string) {
	}
}
