package com.pelmenix.utils.exceptions;

import com.pelmenix.utils.logger.cciLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Checked exception carrying an optional wrapped base exception, a severity, a module name and a
 * detail text.
 */
public class cciException extends Exception
{
	
	/*****************************************
		        Constants
	******************************************/
	final static int MAJOR_ERROR    = 1;
	/**
	 * Severity levels: 1 major, 2 moderate, 3 minor.
	 */
	final static int MODERATE_ERROR = 2;
	final static int MINOR_ERROR    = 3;
	
	/********************************************
		        Instance  Variables
	********************************************/
	/*
	 * Exception thrown by the module
	 */
	Exception baseException = null;
	/*
	 * Severity level of the exception
	 */
	int severity;
	/*
	 * Message describing the exception
	 */
	String message = "";
	/*
	 * Name of the module throwing the exception
	 */
	String module = "";
	
	String detail = "";

	/*
	 * The stackTrace associated with this exception.
	 */
	String stackTrace = "";
	
	/********************************************
		              Constructors
	*********************************************/
	/**
	 * Creates a new instance of the cciException class.
	 * 
	 * @param msg The message describing exception condition
	 */
	public cciException(String msg)
	{
		super(msg);
		message = msg;
	}
	
	/**
	 * Creates a new instance of the cciException class.
	 * 
	 * @param msg The message describing exception condition
	 * @param detail The detail of the exception, a child message
	 */
	public cciException(String msg, String detail)
	{
		super(msg);
		message = msg;
		this.detail = detail;
	}
	
	/**
	 * Creates a new instance of the cciException class with
	 * everything defaulted.
	 */
	public cciException()
	{

	}

	/**
	 * Creates a new instance of the cciException class for the
	 * supplied base exception
	 * 
	 * @param e Exception which appears to be the base cause of this exception
	 */
	public cciException(Exception e)
	{
		// super(msg) is not called here, so the text callers see comes from the getMessage
		// override.
		baseException = e;
	}
	
	/**
	 * Creates a new instance of the cciException class for the
	 * supplied base exception
	 * 
	 * @param e Exception which appears to be the base cause of this exception
	 */
	public cciException(Exception e, String message, String module, int severity)
	{
		// message starts as "", so this yields the argument; a null argument becomes the text
		// "null".
		this.message = this.message + message; 
		baseException = e;
		this.module = module;
		this.severity = severity;
	}
	
	/**
	 * Creates a new instance of the cciException class for the
	 * supplied base exception
	 * 
	 * @param e Exception which appears to be the base cause of this exception
	 * @param module Name of the module throwing the exception
	 */
	public cciException(Exception e, String message, String module)
	{
		// Defaults severity to MAJOR_ERROR.
		this(e,message,module, MAJOR_ERROR);
	}

	/**
	 * Creates a new instance of the cciException class for the
	 * supplied base exception
	 * 
	 * @param e Exception which appears to be the base cause of this exception
	 */
	public cciException(Exception e, String message )
	{
		// Defaults module to "UNDEFINED" and severity to MAJOR_ERROR.
		this(e, message, "UNDEFINED", MAJOR_ERROR);
	}	
	
	/**
	 * Same as (Exception, String) with the arguments swapped.
	 */
	public cciException(String message, Exception e){	
		this( e, message);
	}
	
	/*****************************************
		              Gets
	******************************************/
	/**
	 *  Gets the exception associate with this message that was 
	 *  originally thrown.
	 */
	public Exception getBaseException()
	{
		return baseException;
	}
	
	/**
	 * Gets the severity of the exception which signifies the consequence of the
	 * exception
	 */
	public int getSeverity()
	{
		return severity;
	}
	
	/**
	 * Gets the name of the base module that caused the exception.
	 */
	public String getModule()
	{
		return module;
	}
	
	/**
	 * Gets the message describing the exception condition.
	 */
	public String getMessage()
	{
          
		// With a base exception the result becomes "Message = <message>" followed by the full base
		// stack trace, so it is multi-line.
		String msg = message != null ? message : "";
        Exception srcExp = getBaseException();
        if(srcExp != null){
            try {
              
              ByteArrayOutputStream bas = new ByteArrayOutputStream();
              PrintStream ps = new PrintStream(bas);              
              srcExp.printStackTrace(ps);
              msg = "Message = " + message + "\n" + bas.toString();
              ps.close();
              bas.close();
            }
            catch(IOException excp) {
                excp.printStackTrace();}
        }
       
              
		return msg;
	}
	
		
	/********************************************
		           Sets
	********************************************/
	/**
	 * Sets the exception associate with this message that was 
	 * originally thrown.
	 */
	public void setBaseException(Exception baseException)
	{
		this.baseException = baseException;
	}
	
	/**
	 * Sets the severity of the exception which signifies the consequence of the
	 * exception
	 */
	public void setSeverity(int severity)
	{
		this.severity = severity;
	}
	
	/**
	 * Sets the name of the base module that caused the exception.
	 */
	public void setModule(String module)
	{
		this.module = module;
	}
	
	/**
	 * Sets the message describing the exception condition.
	 */
	public void setMessage(String message)
	{
		this.message = message;
	}
    /**
     * Formats e's message, a newline, then its stack trace; this instance's state is not used.
     */
    public String getStackTrace(Exception e){
    String trace = "";
        try{
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
              PrintStream ps = new PrintStream(bas);
              ps.print(e.getMessage());
              ps.print("\n");              
              e.printStackTrace(ps);
              trace = bas.toString();
              ps.close();
              bas.close();
        }
        catch (IOException excp){
            cciLogger.getInstance("ORCHESTRA");}
        return trace;
        
    }
	/**
	 * Writes "<< message >>" with no newline before the base trace; with no base exception nothing
	 * else is printed.
	 */
	public void printStackTrace(PrintStream s) {
		synchronized (s) {
			s.print("<< " + message + " >>");
            if(s != null && baseException != null){
				baseException.printStackTrace(s);
            }
        }
    }
	
	public void printStackTrace(PrintWriter s)
	{
		synchronized (s) {
			s.write("<< " + message + " >>");
            if(s != null && baseException != null){
                baseException.printStackTrace(s);
            }
            else if (s != null){
                super.printStackTrace(s);
            }
        }
	}
	
    public void printStackTrace() {
		// Routes through the PrintStream override, so the "<< message >>" prefix appears.
		printStackTrace(System.err);
	}

}
