/*
 * Static facade that sends every message to the log4j logger named ORCHESTRA through cciLogger. If
 * cciLogger has not been loaded yet, the first call here runs its one-time configuration. Each
 * level method passes its message and optional throwable straight through, and the extra names
 * log, logAction and logError fold into info and error.
 */
package com.pelmenix.utils.logger;

import org.apache.log4j.Logger;

/**
 * 
 * This class is a wrapper class for cciLogger. It always logs through the
 * logger named "ORCHESTRA".
 * @see cciLogger
 *
 */


public class OrchestraLogger  {
	
	/**
	 * Changing this name moves all output of the facade to another logger's configuration.
	 */
	private static String loggerName = "ORCHESTRA";
	
	private OrchestraLogger() {}

	/**
	 * Returns the same log4j logger that the static methods below write to.
	 */
	public static  Logger getInstance() {
		return cciLogger.getInstance(loggerName);
	}
	
	public static void fatal(String message) {
		cciLogger.fatal(loggerName, message);
	}
	
	public static void fatal(String message, Throwable t) {
		cciLogger.fatal(loggerName, message, t);
	}
	
	public static void error(String message) {
		cciLogger.error(loggerName, message);
	}
	
	public static void error(String message, Throwable t) {
		cciLogger.error(loggerName, message, t);
	}
		
	public static void debug(String message) {
		cciLogger.debug(loggerName, message);
	}
	
	public static void debug(String message, Throwable t) {
		cciLogger.debug(loggerName, message, t);
	}
	
	public static void warning(String message) {
		cciLogger.warning(loggerName, message);
	}
	
	public static void warning(String message, Throwable t) {
		cciLogger.warning(loggerName, message, t);
	}
	
	public static void info(String message) {
		cciLogger.info(loggerName, message);
	}
	
	public static void info(String message, Throwable t) {
		cciLogger.info(loggerName, message, t);
	}
	
	public static void log(String message) {
		info(message);
	}

	public static final void logError(String message) {
		error(message);
	}
	public static final void logError(String message, Exception e) {
		error(message, e);
	}

	public static final void logError(Exception e, String message) {
	  error(message, e);
	}

	/**
	 * Logs the exception at error level with an empty message.
	 */
	public static final void logError(Exception e) {
	  logError(e, "");
	}
		
	public static final void logAction(String message) {
	  info(message);
	}
}
