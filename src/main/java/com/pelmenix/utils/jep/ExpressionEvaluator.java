package com.pelmenix.utils.jep;

import org.nfunk.jep.JEP;

/**
 * This class will take the string passed as argument and evaluate it using JEP.
 * It is assumed that expressions will not contain any variables.
 */


public class ExpressionEvaluator {
	private static JEP myParser = new JEP();
	private static boolean initialized=false; 
	private static void initialize() {
		myParser.addStandardFunctions();
		myParser.addStandardConstants();  
	}
	
	/**
	 * Evaluates the expression
	 * @param s the expression
	 * @return the value, or "Error in function" if parsing failed
	 */
	public static Object parseExpression(String s) {   
		// Standard JEP functions and constants must be added before the first parse.
		if( !initialized ) {
			initialize();
		}
		myParser.parseExpression(s);
		Object object= myParser.getValueAsObject();
		// The error is checked after evaluation. On failure a message String is returned in place
		// of the value, so callers must check the type.
		if(myParser.hasError() ) {
			return("Error in function");
		}
		return(object);
	}
}
