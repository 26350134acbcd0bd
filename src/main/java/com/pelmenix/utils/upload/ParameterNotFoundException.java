package com.pelmenix.utils.upload;

/**
 * Signals that an attempt to find a specific parameter was not successful.
 *
 */
public class ParameterNotFoundException extends java.lang.Exception {

        /**
        * Constructs a ParameterNotFoundException with no detail message.
        */

        public ParameterNotFoundException() {
          super();
        }
        
        /**
        * Constructs a ParameterNotFoundException with detail message.
        * @param s String containing the message to appear upon return
        */

        public ParameterNotFoundException(String s) {
          // The message becomes the exception detail, so callers can read it back through
          // getMessage.
          super(s);
        }
}
