/*
 * Describes a table by name only, as a DbObject with no columns; the table name comes from the
 * constructor argument.
 */
package com.pelmenix.dba;

import java.util.Vector;

public class DbDummy extends DbObject {

	public static final String TABLE_NAME = "";
	
//	 ------------------------------------------------------------------------------------------
	public DbDummy(String appName, String tableName)
	{
		super(appName, tableName, defineColumns());
	}	
//	 ------------------------------------------------------------------------------------------
	private static Vector defineColumns()
	{
		// Static because it runs inside the super call, before the instance exists.
		Vector columns = new Vector();
		
		return columns;
	}
}
