/*
 * Token of an algebraic expression that carries a type character, a precedence and, for numbers
 * and functions, its text. The char constructor sets the precedence for operator and marker types.
 * The String constructor matches log, ln, sin, cos and exp case-insensitively and treats any other
 * text as a number. execute then hands the token to the shared Stack as an operation, as a value
 * pushed with addToStack, or as an error message.
 */
package com.pelmenix.utils.parser;

/**
 * This is a helper class for parsing an algebriac expression
 */

public class Obj {

	private Stack stack;
	/**
	 * Type characters absent from the constructor's switch keep this default of 7.
	 */
	private double precedence = 7;
	private char type = ' ';
	private String func = null;
	
	public double get_precedence() {
		return(precedence);
	}
	
	public char getType() {
		return(type);
	}
	
	public String to_string() {
		if( type == 'n' ) {
			return(""+number);
		} else {
			return(type+"");
		}
	}
	
	public String func() {
		return(func);
	}

	public Obj(char type, Stack stack) {
	
		this.stack = stack;
		this.type = type;
		
		switch(type) {
			case '+': precedence = 3; break;
			case '-': precedence = 3; break;
			case '*': precedence = 4; break;
			case '/': precedence = 4; break;
			case '^': precedence = 5; break;
			case '(': precedence = Parser.PrecParen; break;
			case ')': precedence = Parser.PrecParen; break;
			case ',': precedence = 6; break;
			case 'e': precedence = Parser.PrecEnd; break;
			case 'g': precedence = 0; break;
			case 'n': precedence = 6; break;
			case 'o': precedence = 7; break;
		}
	}
	
	public Obj(String s, Stack stack) {
	 if( s.equalsIgnoreCase("log")) {
		precedence = 5.5;
		this.type = 'f';
		this.stack = stack;
		func = "log";
	 } else if( s.equalsIgnoreCase("ln")) {
		precedence = 5.5;
		this.type = 'f';
		this.stack = stack;
		func = "ln";
	 } else if( s.equalsIgnoreCase("sin")) {
		precedence = 5.5;
		this.type = 'f';
		this.stack = stack;
		func = "sin";
	 } else if( s.equalsIgnoreCase("cos")) {
		precedence = 5.5;
		this.type = 'f';
		this.stack = stack;
		func = "cos";
	 } else if( s.equalsIgnoreCase("exp")) {
		precedence = 5.5;
		this.type = 'f';
		this.stack = stack;
		func = "exp";
	 } else {
		number = s;
		this.type   = 'n';
		precedence = 6;
		this.stack = stack;
	 }
	}
	
	/**
	 * Field initializers run before any constructor body, so the String constructor's assignment
	 * still overrides this default even though the field is declared below it.
	 */
	String number = "0.0";
	
	public void execute() {
		switch(type) {
			case '+': stack.add(); break;
			case '-': stack.subtract(); break;
			case '*': stack.multiply();break;
			case '/': stack.divide(); break;
			case '^': stack.power(); break;
			case '(': stack.adderror("Invalid reduction! Unmatched Parenthesis?"); break;
			case ')': stack.adderror("Invalid reduction! Unmatched Parenthesis?"); break;
			case 'n': stack.addToStack(number); break;
			case 'g': stack.adderror("Meaningless Operator!"); break;
			case 'f': stack.addToStack(func); break;
			case 'e': stack.adderror("Meaningless Operator!"); break;
			case ',': stack.argument(); break;
		    case 'o': stack.adderror("Meaningless Operator!"); break;
		    default :
			}
	}
	
	/**
	 * For a non-number token, prints a notice and returns -99 instead of throwing. For a number
	 * token whose text is not numeric, parseDouble throws NumberFormatException.
	 */
	public double getNumber() {
		if (type=='n') return(Double.parseDouble(number));
		else {
			System.out.println("not a number!");
			return(-99);
		}
	}
	
}
