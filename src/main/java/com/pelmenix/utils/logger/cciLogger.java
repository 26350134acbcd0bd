/*
 * Thin static layer over log4j. Each method looks up the named logger with Logger.getLogger and
 * forwards the message, with an optional throwable, at the matching level. Loading the class
 * configures log4j once from cci_logging.xml.
 */
package com.pelmenix.utils.logger;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * 
 * This class is a wrapper class for Log4J Logger class.
 * Log4J is configured from the XML file cci_logging.xml.
 * 
 */

public class cciLogger {

	static {
		// The name is a relative path, so it is resolved against the process working directory.
		// This block runs before any method here can log.
		String fileName = "cci_logging.xml";
		DOMConfigurator.configure(fileName);
		fileName = null;
	}	
	private cciLogger() {
	}
	
	
	public static Logger getInstance(String loggerName) {
		return (Logger.getLogger(loggerName));
	}
	
	/**
	 * log4j returns the same Logger for the same name, so looking it up on every call does not
	 * create new loggers.
	 */
	public static void fatal(String loggerName, String message) {
		Logger.getLogger(loggerName).fatal(message);
	}
	
	public static void fatal(String loggerName, String message, Throwable t) {
		Logger.getLogger(loggerName).fatal(message, t);
	}
	
	public static void error(String loggerName, String message) {
		Logger.getLogger(loggerName).error(message);
	}
	
	public static void error(String loggerName, String message, Throwable t) {
		Logger.getLogger(loggerName).error(message, t);
	}
	
	public static void debug(String loggerName, String message) {
		Logger.getLogger(loggerName).debug(message);
	}
	
	public static void debug(String loggerName, String message, Throwable t) {
		Logger.getLogger(loggerName).debug(message, t);
	}
	
	/**
	 * Both warning methods map onto log4j's warn level.
	 */
	public static void warning(String loggerName, String message) {
		Logger.getLogger(loggerName).warn(message);
	}
	
	public static void warning(String loggerName, String message, Throwable t) {
		Logger.getLogger(loggerName).warn(message, t);
	}
	
	public static void info(String loggerName, String message) {
		Logger.getLogger(loggerName).info(message);
	}
	
	public static void info(String loggerName, String message, Throwable t) {
		Logger.getLogger(loggerName).info(message, t);
	}
	
}
