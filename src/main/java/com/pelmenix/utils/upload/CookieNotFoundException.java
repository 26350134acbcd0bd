package com.pelmenix.utils.upload;

/**
 * Signals that an attempt to find a specific cookie was not successful.
 *
 */
public class CookieNotFoundException extends java.lang.Exception {

        /** Constructs a CookieNotFoundException with no detail message.
        */
        public CookieNotFoundException() {
        	super();
        }
        
        /** Constructs a CookieNotFoundException with detail message.
        * @param s String containing the message to appear upon return
        */
        public CookieNotFoundException(String s) {
        	// The message is kept as the exception detail and can be read back through getMessage.
        	super(s);
        }
}
