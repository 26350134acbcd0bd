package com.pelmenix.dba;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class provides a "report runner" in the domain layer that performs select operations.
 */


public class DbReportRunner
{
	/**
	 * use this to run a custom multiple columns SELECT statement on the database.
	 * Note: this assumes that all the columns are of STRING types!
	 * @return a list of rows, each one a list of the column values, or null if no rows were returned
	 */
	public static Collection runMultipleStringColumnsReport(String sql, DbObject obj, Collection searchColumnsNames, String applicationName) throws DbException
	{
		Vector columns = new Vector();
		Iterator it = searchColumnsNames.iterator();
		while (it.hasNext())
		{
			// Every requested name becomes a STRING column that is not a key, whatever its real
			// type in the database.
			DbColumn column = new DbColumn((String)it.next(), "STRING", false);
			columns.add(column);
		}
		Collection returnedRows = DbSqlExecutor.executeMultipleColumnsSelect(sql, obj, columns, applicationName);
		// A null result from the executor is passed back as null. Otherwise each row becomes a
		// list of values in the same order as the requested names.
		if (returnedRows == null)
		{
			return null;
		}
		Vector allRows = new Vector();
		Iterator rowsIt = returnedRows.iterator();
		while(rowsIt.hasNext())
		{
			Vector columnValues = new Vector();
			Iterator columnsIt = ((Collection)rowsIt.next()).iterator();
			while (columnsIt.hasNext())
			{
				columnValues.add(((DbColumn)columnsIt.next()).getValue());
			}
			allRows.add(columnValues);
		}
		return allRows;
	}
}
