package com.pelmenix.orch;

import com.pelmenix.utils.exceptions.cciException;

/**
 *	Interface class InterfaceValidate
 *	  Display customizable errors on the web page.
 */
public interface InterfaceValidate {

	/**
	 * Returns true if there is an error to display.
	 */
	 public boolean hasError(cciCache cacheI) throws cciException;

	/**
	 * Returns html with error messages
	 */
	public String getErrorHtml(cciCache cacheI) throws cciException;

	/**
	 * Returns html with warning messages
	 */
	public String getWarningHtml(cciCache cacheI) throws cciException;
}
