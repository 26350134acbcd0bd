/*
 * Database exception with an optional vendor error code. The code is filled in only when the
 * exception is built from an SQLException; other constructors leave it at -1.
 */
package com.pelmenix.dba;

import com.pelmenix.utils.exceptions.cciException;

import java.sql.SQLException;

public class DbException extends cciException {
	
	private int code = -1;
	
	public DbException(String message)
	{
		super(message);
	}
	
	public DbException(SQLException ex)
	{
		super(ex);		
		StringBuffer excMsg = new StringBuffer();
		
		// Walks the getNextException chain so that each linked SQLException adds its message,
		// SQLState and vendor code. The stored code comes from the first one only.
		for(SQLException ex1 = ex; ex1 != null; ex1 = ex1.getNextException()) {
			excMsg.append("SQLException: " + ex1.getMessage() 	+ "\n" 
							+ "SQLState:     " + ex1.getSQLState() 	+ "\n"
							+ "VendorError:  " + ex1.getErrorCode() 	+ "\n");
		}
		
		setMessage(excMsg.toString()); 
		code = ex.getErrorCode();
	}
	
	public DbException(Exception ex)
	{
		super(ex);
	}	

	public DbException(String message, Exception ex)
	{
		super(message, ex);
	}
	
	public int getCode() {
		return this.code;
	}
}
