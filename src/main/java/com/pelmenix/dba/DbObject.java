package com.pelmenix.dba;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is the superclass of any object that will be persisted in the
 * database. It provides a generic API to manipulate data independently of
 * any particular table.
 */

abstract public class DbObject
{
	public static final String VALUES_SEPARATOR = "~|";

	/**
	 * this is set by set() to keep track of object's state.
	 */
	protected boolean changed = false;

	/**
	 * this is set on at first and then changed by sync() to keep track of object's state
	 */
	protected boolean _new = true;

	/**
	 * primary key columns names
	 */
	protected Vector primaryKeyColumnNames = new Vector();

	/**
	 * list of all the columns that make up this object
	 */
	protected Vector columns = new Vector();

	/**
	 * list of all the SQL select WHERE clause columns
	 */
	protected Vector conditionColumns = new Vector();

	/**
	 * SQL statement
	 */
	protected String sql;

	/**
	 * Application Name
	 */
	private String applicationName;

	/**
	 * The name of the table where this class is to be persisted
	 */
	private String tableName;

	/**
	 * Determines if the alternate connection is used for this DbObject
	 */
	private boolean useAltConnection = false;

	/**
	 * The DbConnection configuration name to use for this DbObject. Use this for
	 * DbObjects with custom connections.
	 */
	private String alternateConnection = "";

	/**
	 * These counters are shared by every DbObject. Each find or existence check adds one read, and
	 * each sync() that gets past the unchanged check adds one write.
	 */
	public static long numberOfReads = 0L;
	public static long numberOfWrites = 0L;

	protected DbObject()
	{ /** intentionally empty */
	}

	protected DbObject(String applicationName, String tableName, Vector columns)
	{
		this.applicationName = applicationName;
		this.tableName = tableName;
		// The given vector is kept by reference, not copied, and its key columns are recorded in
		// column order.
		initializeColumns(columns);
		_new = true;
		changed = false;
	}

	private void initializeColumns(Vector columns)
	{
		// setColumns() and setAllColumns() do not refresh primaryKeyColumnNames; only this path
		// does.
		this.columns = columns;
		setPrimaryKeyColumns();
	}

	/** call this to set PrimarKeyColumnNames inside the object.
	 */
	private void setPrimaryKeyColumns()
	{
		// Key names follow column order, and that order fixes the order of values in
		// getPrimaryKeyValues() and setPrimaryKeyValues(). This appends without clearing, so it
		// must run only once per column set.
		for (int i = 0; i < columns.size(); i++)
		{
			DbColumn column = (DbColumn)columns.get(i);
			if (column.isPrimaryKey())
			{
				primaryKeyColumnNames.add(column.getName());
			}
		}
	}

	/**
	 * @return the name of the application that this DbObject is part of.
	 */
	public String getApplicationName()
	{
		return applicationName;
	}

	/**
	 * @return The name of the table where this object is persisted
	 */
	public String getTableName()
	{
		return tableName;
	}

	public Vector getColumns()
	{
		// The live vector is returned, so changes made by callers change this object's columns.
		return columns;
	}

	/**
	 * @return Vector a list of SQL select WHERE clause columns.
	 */
	public Vector getConditionColumns()
	{
		return conditionColumns;
	}

	/**
	 * sets the list of SQL select WHERE clause columns.
	 */
	public void setConditionColumns(Vector columns)
	{
		// The vector is stored as given, and searchBy() later writes values into its columns.
		conditionColumns = columns;
	}

	/**
	 * @return The sql statement.
	 */
	public String getSql()
	{
		return sql;
	}

	/**
	 * set up the sql statement to be execcuted.
	 */
	public void setSql(String sql)
	{
		this.sql = sql;
	}

	/** call this to get the value of a DbColumn inside the object
	 * @param columnName the name of the column
	 * @return DbColumn value
	 * @exception DbException in case of errors
	 */
	public Object get(String columnName) throws DbException
	{
		DbColumn column = getColumn(columnName);
		if (column != null)
		{
			String type = column.getType();
			if (type.equals("CLOB"))
			{
				// CLOB and BLOB values are read through the executor on every call, not taken from
				// the value held in the column.
				return DbSqlExecutor.readClob(this, columnName);
			}
			else if (type.equals("BLOB"))
			{
				return DbSqlExecutor.readBlob(this, columnName);
			}
			else
			{
				return column.getValue();
			}
		}
		else
		{
			throw new DbException("Exception in get(columnName)!\nColumn " + columnName + " not found in the " + getTableName() + " DbObject!");
		}
	}

	/**
	 * call this to get a DbColumn inside the object
	 * @param columnName the name of the column
	 * @return DbColumn the actual column
	 * @exception DbException in case the column is not found
	 */
	public DbColumn getColumn(String columnName) throws DbException
	{
		DbColumn column = null;
		for (int i = 0; i < columns.size(); i++)
		{
			DbColumn col = (DbColumn)columns.get(i);
			// The match is exact and case-sensitive, and the first column with the name wins. No
			// match throws rather than returning null.
			if (col.getName().equals(columnName))
			{
				column = col;
				break;
			}
		}
		if (column == null)
		{
			throw new DbException("Exception in getColumn(columnName)!\nColumn " + columnName + " not found in the " + getTableName() + " DbObject!");
		}
		return column;
	}

	/**
	 * call this to get a collection of DbColumns
	 */
	private Collection getColumns(Collection columnNames) throws DbException
	{
		Vector columns = new Vector();
		// A null list of names means no search columns. Every name given must exist, or
		// getColumn() throws.
		if (columnNames == null)
		{
			return columns;
		}
		Iterator it = columnNames.iterator();
		while (it.hasNext())
		{
			columns.add(getColumn((String)it.next()));
		}

		return columns;
	}

	/** call this to get a list of primary key columns and their values
	 * @return Collection list of primary key columns
	 */
	public Collection getPrimaryKeyColumns() throws DbException
	{
		Vector primaryKeyColumns = new Vector();
		for (int i = 0; i < primaryKeyColumnNames.size(); i++)
		{
			primaryKeyColumns.add(getColumn((String)primaryKeyColumnNames.get(i)));
		}
		return primaryKeyColumns;
	}

	/**
	 * call this to get the list of primary key column names of this object.
	 */
	public Collection getPrimaryKeyColumnNames()
	{
		return primaryKeyColumnNames;
	}

	/**
	 * call this to get the primary keys values for this object, separated by ~| if multiple
	 * returns the string containing all the primary keys' values.
	 * @exception DbException if someone manages to mess with the primary key column names.
	 */
	public String getPrimaryKeyValues() throws DbException
	{
		// With key values 12 and AB this gives "12~|AB". A single key gives no separator, and no
		// keys give "".
		StringBuffer sb = new StringBuffer();
		Iterator it = getPrimaryKeyColumns().iterator();
		while (it.hasNext())
		{
			DbColumn col = (DbColumn)it.next();
			sb.append(col.getValueAsString());
			if (it.hasNext())
			{
				sb.append(VALUES_SEPARATOR);
			}
		}
		return sb.toString();
	}

	/**
	 * call this to set the primary keys values for this object, separated by ~| if multiple
	 * @exception DbException if someone manages to mess with the primary key column names.
	 */
	public void setPrimaryKeyValues(String pkValues) throws DbException
	{
		Iterator it = getPrimaryKeyColumns().iterator();
		// StringTokenizer treats each character of the separator as a delimiter, so key values
		// must not contain "~" or "|", and empty values are skipped rather than kept. Extra tokens
		// are ignored; too few throws after the earlier key columns have already been set.
		StringTokenizer st = new StringTokenizer(pkValues, VALUES_SEPARATOR);
		while (it.hasNext())
		{
			DbColumn col = (DbColumn)it.next();
			if (!st.hasMoreTokens())
			{
				throw new DbException("Not enough values to set the Primary Key columns!");
			}
			col.setValueFromString(st.nextToken());
		}
	}

	/**
	 * call this to set a DbColumn's value inside the object.
	 * It will throw an exception if the column is not found.
	 * @exception DbException in case the column is not found.
	 */
	public void set(String columnName, Object value) throws DbException
	{
		DbColumn column = getColumn(columnName);
		if (column != null)
		{
			column.setValue(value);
			// The object is marked changed even when the new value equals the old one, so the next
			// sync() writes.
			changed = true;
		}
		else
		{
			throw new DbException("Exception in set(columnName, value)!\nColumn " + columnName + " not found in the " + getTableName() + " DbObject!");
		}
	}

	/**
	 * call this to set the whole DbColumn inside the object.
	 * <BR>It will throw an exception if the column is not found.
	 * <BR>The matching column (by name) copies the content of the given column.
	 * @param column DbColumn
	 */
	protected void setColumn(DbColumn column) throws DbException
	{
		if (column != null)
		{
			DbColumn dbColumn = getColumn(column.getName());
			if (dbColumn != null)
			{
				// Only an existing column with the same name is updated. A null column is ignored.
				dbColumn.copyColumn(column);
			}
		}
	}

	/**
	 * call this to set the whole list of DbColumns inside the object.
	 * The columns are set "as is".
	 * @param columns Vector
	 */
	protected void setColumns(Vector columns)
	{
		this.columns = columns;
	}

	/**
	 * call this to set the whole list of DbColumns inside the object,
	 * reading the CLOB and BLOB values from the database.
	 * @param columns Vector
	 */
	private void setAllColumns(Vector columns) throws DbException
	{
		this.columns = columns;
		for (int i = 0; i < this.columns.size(); i++)
		{
			DbColumn column = (DbColumn)this.columns.get(i);
			String columnName = column.getName();
			if (column.isClob())
			{
				column.setValue(DbSqlExecutor.readClob(this, columnName));
			}
			else if (column.isBlob())
			{
				column.setValue(DbSqlExecutor.readBlob(this, columnName));
			}
		}
	}

	/**
	 * call this to read ONLY the Blobs and Clobs values from the database for this object.
	 */
	public void readBlobsAndClobs() throws DbException
	{
		Iterator it = getColumns().iterator();
		while (it.hasNext())
		{
			DbColumn column = (DbColumn)it.next();
			if (column.getType().equals("CLOB"))
			{
				column.setValue(DbSqlExecutor.readClob(this, column.getName()));
			}
			else if (column.getType().equals("BLOB"))
			{
				column.setValue(DbSqlExecutor.readBlob(this, column.getName()));
			}
		}
	}

	/**
	 * Protected method, use to change the name of the application that this DbObject will use at runtime.
	 * Can be't used programmatcally to make instances of this object to work with different appplication names
	 */
	protected void setApplicationName(String name)
	{
		applicationName = name;
	}

	/**
	 * Protected method, use to change the name of the table which is used to store this object persistently.
	 * Can be't used programmatcally to make instances of this object to work with diferent tables.
	 */
	protected void setTableName(String name)
	{
		tableName = name;
	}

	/** 
	 * Find one record by the speficied primary key value in the table and populates the object with that record's values
	 * @exception DbException this happens if something bad happens in the dba layer.
	 */
	protected DbObject findByPrimaryKey() throws DbException
	{
		numberOfReads++;
		Iterator it = DbSqlExecutor.findBy(this, getPrimaryKeyColumns()).iterator();
		if (it.hasNext())
		{
			// The read column vector replaces this object's columns, but the primary key names are
			// kept. The found row must therefore use the same column names. When no row matches,
			// null is returned and the object keeps its state and stays new.
			setColumns((Vector)it.next());
			_new = false;
			return this;
		}
		return null;
	}

	protected boolean doesExistInDb() throws DbException
	{
		// This counts as a read and leaves this object's columns and flags untouched.
		numberOfReads++;
		Iterator it = DbSqlExecutor.findBy(this, getPrimaryKeyColumns()).iterator();
		if (it.hasNext())
		{
			return true;
		}
		return false;
	}

	/**
	 * Find all records from the table and returns their values as a list of lists of DbColumns
	 * This calls DbSqlExecutor.findBy(this, null) ...
	 * @return List of records: each record is represented as a collection of columns.
	 * @exception DbException this happens if something bad happens in the dba layer.
	 */
	protected Collection findAllObjects() throws DbException
	{
		numberOfReads++;
		return DbSqlExecutor.findBy(this, null);
	}

	/**
	 * Find all records from the table and returns their values as a list of lists of DbColumns,
	 * sorted by the given column when the connection is Oracle.
	 * @return List of records: each record is represented as a collection of columns.
	 * @exception DbException this happens if something bad happens in the dba layer.
	 */
	public Collection findAllObjectsInOrder(String colname) throws DbException
	{
		numberOfReads++;
		// Ordering by the given column is applied only when isOracle() is true. Otherwise rows
		// come back in whatever order the executor returns them.
		if (isOracle())
		{
			return DbSqlExecutor.findBy(this, null, colname);
		}
		else
		{
			return DbSqlExecutor.findBy(this, null);
		}
	}

	/** 
	 * calls findBy(Collection searchByColumnName)
	 * @exception DbException this happens if something bad happens in the dba layer.
	 */
	protected Collection findBy(String searchByColumnName) throws DbException
	{
		Vector searchBy = new Vector(1);
		searchBy.add(searchByColumnName);
		return findBy(searchBy);
	}

	/**
	 * calls findBy(Collection searchByColumnNames, String orderCol) when ordering is requested
	 * and an order column is given, otherwise findBy(Collection searchByColumnNames).
	 * @param searchByColumnName The column to search by
	 * @param orderCol The column to order the results by...
	 * @param order Whether the results should be ordered
	 * @return A list of DbObject instances.
	 * @exception DbException if something goes wrong
	 */
	protected Collection findBy(String searchByColumnName, String orderCol, boolean order) throws DbException
	{
		// A null or empty order column falls back to the unordered search even when order is true.
		if (!order || orderCol == null || orderCol.equals(""))
		{
			Vector searchBy = new Vector(1);
			searchBy.add(searchByColumnName);
			return findBy(searchBy);
		}
		else
		{
			Vector searchBy = new Vector(1);
			searchBy.add(searchByColumnName);
			return findBy(searchBy, orderCol);
		}
	}

	/** 
	 * Find the records given some user-defined selection criteria and return them as new DbObject instances.
	 * @exception DbException this happens if something bad happens in the dba layer.
	 */
	public Collection findBy(Collection searchByColumnNames) throws DbException
	{
		numberOfReads++;
		Vector objs = new Vector();
		try
		{
			Iterator it = DbSqlExecutor.findBy(this, getColumns(searchByColumnNames)).iterator();

			while (it.hasNext())
			{
				// The subclass needs an accessible no-argument constructor. Any failure here,
				// reflective or from the executor, is rethrown wrapped in a DbException.
				DbObject o = (DbObject)getClass().newInstance();
				o.setColumns((Vector)it.next());
				// The no-argument constructor leaves the names null, so they are copied from this
				// object. _new is cleared so that a later sync() updates rather than inserts.
				o.setApplicationName(getApplicationName());
				o.setTableName(getTableName());
				o._new = false;
				objs.add(o);
			}
		}
		catch (Exception e)
		{
			throw new DbException(e);
		}
		return objs;
	}

	/** 
	 * Find the records given some user-defined selection criteria and return them as new DbObject instances. The output collection is order by a value
	 * @exception DbException this happens if something bad happens in the dba layer.
	 */
	public Collection findBy(Collection searchByColumnNames, String orderCol) throws DbException
	{
		numberOfReads++;
		Vector objs = new Vector();
		try
		{
			Iterator it = DbSqlExecutor.findBy(this, getColumns(searchByColumnNames), orderCol).iterator();

			while (it.hasNext())
			{
				DbObject o = (DbObject)getClass().newInstance();
				o.setColumns((Vector)it.next());
				o.setApplicationName(getApplicationName());
				o.setTableName(getTableName());
				o._new = false;
				objs.add(o);
			}
		}
		catch (Exception e)
		{
			throw new DbException(e);
		}
		return objs;
	}

	public Collection findBy() throws DbException
	{
		numberOfReads++;
		Vector objs = new Vector();
		try
		{
			Iterator it = DbSqlExecutor.findBy(this).iterator();

			while (it.hasNext())
			{
				DbObject o = (DbObject)getClass().newInstance();
				o.setColumns((Vector)it.next());
				o.setApplicationName(getApplicationName());
				o.setTableName(getTableName());
				o._new = false;
				objs.add(o);
			}
		}
		catch (Exception e)
		{
			throw new DbException(e);
		}
		return objs;
	}

	/**
	 * Find the records given some user-defined selection criteria and return them as new DbObject instances.
	 * Note: it is recommended to NOT use this method if the user defined columns contain Clob or Blob columns (use findByWithClobAndBlob instead)
	 * @exception DbException this happens if something bad happens in the dba layer.
	 */
	protected Collection findBy(Collection searchByColumnNames, String columnName, Collection values) throws DbException
	{
		numberOfReads++;
		Vector objs = new Vector();
		try
		{
			Iterator it = DbSqlExecutor.findBy(this, getColumns(searchByColumnNames), getColumn(columnName), values).iterator();

			while (it.hasNext())
			{
				DbObject o = (DbObject)getClass().newInstance();
				o.setColumns((Vector)it.next());
				o.setApplicationName(getApplicationName());
				o.setTableName(getTableName());
				o._new = false;
				objs.add(o);
			}
		}
		catch (Exception e)
		{
			throw new DbException(e);
		}
		return objs;
	}

	/**
	 * Find all records from the table and returns them as DbObject instances
	 * This calls findAllObjects() ...
	 * @return List of DbObject instances. Slow.
	 * @exception DbException this happens if something bad happens in the dba layer.
	 */
	public Collection findAll() throws DbException
	{
		Vector objs = new Vector();

		try
		{
			Iterator it = findAllObjects().iterator();

			while (it.hasNext())
			{
				DbObject o = (DbObject)getClass().newInstance();
				o.setColumns((Vector)it.next());
				o.setApplicationName(getApplicationName());
				o.setTableName(getTableName());
				o._new = false;
				objs.add(o);
			}
		}
		catch (Exception e)
		{
			throw new DbException(e);
		}
		return objs;
	}

	public List findAllRecords() throws DbException
	{
		List objs = new ArrayList();

		try
		{
			Iterator it = findAllObjects().iterator();

			while (it.hasNext())
			{
				DbObject o = (DbObject)getClass().newInstance();
				o.setColumns((Vector)it.next());
				o.setApplicationName(getApplicationName());
				o.setTableName(getTableName());
				o._new = false;
				objs.add(o);
			}
		}
		catch (Exception e)
		{
			throw new DbException(e);
		}
		return objs;
	}

	public List findAllRecordsInOrder(String colname) throws DbException
	{
		List objs = new ArrayList();

		try
		{
			Iterator it = findAllObjectsInOrder(colname).iterator();

			while (it.hasNext())
			{
				DbObject o = (DbObject)getClass().newInstance();
				o.setColumns((Vector)it.next());
				o.setApplicationName(getApplicationName());
				o.setTableName(getTableName());
				o._new = false;
				objs.add(o);
			}
		}
		catch (Exception e)
		{
			throw new DbException(e);
		}
		return objs;
	}

	/** 
	 * Find the records given some user-defined selection criteria and return them as new DbObject instances.
	 * The returned objects will contain all the clob and blob columns too!
	 * @exception DbException this happens if something bad happens in the dba layer.
	 */
	public Collection findByWithClobAndBlob(String searchByColumnName) throws DbException
	{
		Vector searchBy = new Vector(1);
		searchBy.add(searchByColumnName);
		return findByWithClobAndBlob(searchBy);
	}

	/** 
	 * Find the records given some user-defined selection criteria and return them as new DbObject instances.
	 * The returned objects will contain all the clob and blob columns too!
	 * @exception DbException this happens if something bad happens in the dba layer.
	 */
	public Collection findByWithClobAndBlob(Collection searchByColumnNames) throws DbException
	{
		numberOfReads++;
		Vector objs = new Vector();
		try
		{
			Iterator it = DbSqlExecutor.findBy(this, getColumns(searchByColumnNames)).iterator();

			while (it.hasNext())
			{
				DbObject o = (DbObject)getClass().newInstance();
				o.setApplicationName(getApplicationName());
				o.setTableName(getTableName());
				// The application and table names are set first because the new object is passed
				// to the executor to read its CLOB and BLOB values.
				o.setAllColumns((Vector)it.next());
				o._new = false;
				objs.add(o);
			}
		}
		catch (Exception e)
		{
			throw new DbException(e);
		}
		return objs;
	}

	/**
	 * Find all records from the table and returns their values as a list of DbObject instances,
	 * including the clob and blob columns.
	 * @return List of DbObject instances.
	 * @exception DbException this happens if something bad happens in the dba layer.
	 */
	public Collection findAllWithClobAndBlob() throws DbException
	{
		Vector objs = new Vector();

		try
		{
			Iterator it = findAllObjects().iterator();

			while (it.hasNext())
			{
				DbObject o = (DbObject)getClass().newInstance();
				o.setApplicationName(getApplicationName());
				o.setTableName(getTableName());
				o.setAllColumns((Vector)it.next());
				o._new = false;
				objs.add(o);
			}
		}
		catch (Exception e)
		{
			throw new DbException(e);
		}
		return objs;
	}

	/**
	 * Do not use this unless you know exactly what you're doing.
	 * Very useful if you already have intimate knowledge of the data that you need to pass
	 * as input variables. This method bypasses the domain logic...
	 * @param values Collection
	 * @return Collection
	 * @throws DbException
	 */
	public Collection searchBy(Collection values) throws DbException
	{
		// Values are assigned to the condition columns by position. There must be at least as many
		// values as condition columns, or the iterator throws, and any extra values are ignored.
		// setSql() and setConditionColumns() must have been called first.
		Iterator columnsIt = getConditionColumns().iterator();
		Iterator valuesIt = values.iterator();

		while (columnsIt.hasNext())
		{
			DbColumn column = (DbColumn)columnsIt.next();

			column.setValue(valuesIt.next());
		}

		return searchByMultipleColumns(getSql(), getColumns(), getConditionColumns());
	}

	/** 
	 * Find the records given some user-defined selection criteria and return them as new DbObject instances.
	 * Use this when multiple columns are specified.
	 * @exception DbException this happens if something bad happens in the dba layer.
	 */
	public Collection searchByMultipleColumns(String sql, Collection selectedColumns, Collection conditionColumns) throws DbException
	{
		Vector objs = new Vector();
		numberOfReads++;

		try
		{
			Iterator it = DbSqlExecutor.executeMultipleColumnsSelect(sql, this, selectedColumns, conditionColumns, applicationName).iterator();

			while (it.hasNext())
			{
				DbObject o = (DbObject)getClass().newInstance();
				o.setColumns((Vector)it.next());
				o.setApplicationName(getApplicationName());
				o.setTableName(getTableName());
				o._new = false;
				objs.add(o);
			}
		}
		catch (Exception e)
		{
			throw new DbException(e);
		}
		return objs;
	}

	private Collection populateResults(Collection objects) throws DbException
	{
		Vector objs = new Vector();

		try
		{
			Iterator it = objects.iterator();

			while (it.hasNext())
			{
				DbObject o = (DbObject)getClass().newInstance();
				o.setColumns((Vector)it.next());
				o.setApplicationName(getApplicationName());
				o.setTableName(getTableName());
				o._new = false;
				objs.add(o);
			}
		}
		catch (Exception e)
		{
			throw new DbException(e);
		}
		return objs;
	}

	/**
	 * call this to delete the data from the database tables corrisponding to this object.
	 * @exception DbException
	 */
	public void delete() throws DbException
	{
		// The _new and changed flags are left as they are after the delete.
		DbSqlExecutor.executeDelete(this);
	}

	/**
	 * call this to Insert or Update this object content into the database table
	 * depending on whether this object was found in the databse when it was retrieved...
	 * @exception DbException
	 */
	public void sync() throws DbException
	{
		// An unchanged object is never written, so a row read from the database and left untouched
		// costs no statement.
		if (!isChanged())
		{
			return;
		}
		numberOfWrites++;
		// A new object is inserted, and one read from the database is updated.
		if (isNew())
		{
			DbSqlExecutor.executeInsert(this);
		}
		else if (isChanged())
		{
			DbSqlExecutor.executeUpdate(this);
		}
		try
		{
			// This runs after the insert or update so the row already exists when the large values
			// are written. On failure only the message is kept, and the flags stay set so a later
			// sync() retries.
			insertClobsAndBlobs();
		}
		catch (Exception e)
		{
			throw new DbException(e.getMessage());
		}
		// The flags are cleared only after every write has succeeded.
		_new = false;
		changed = false;
	}

	/**
	 * call this when you only know that the DbObject has changes and for the rest you can
	 * check if the record exists in the database.
	 * 
	 * @exception DbException
	 */
	public void syncExternalData() throws DbException
	{
		// Both branches force changed to true, since otherwise sync() would return at once for an
		// object that was never set().
		if (doesExistInDb())
		{
			_new = false;
			changed = true;
		}
		else
		{
			_new = true;
			changed = true;
		}
		sync();
	}

	/**
	 * call this to update Clob & Blob Db fields separately.
	 * Only columns with a non-null value are written.
	 */
	protected void insertClobsAndBlobs() throws DbException
	{
		Iterator it = columns.iterator();

		while (it.hasNext())
		{
			DbColumn column = (DbColumn)it.next();
			// The type names are compared in upper case exactly. CLOB values must be a String and
			// BLOB values a byte[], or the cast fails. Null values are skipped, so a null LOB is
			// never written here.
			if (column.getType().equals("CLOB") && column.getValue() != null)
			{
				DbSqlExecutor.insertClob(this, column.getName(), (String)column.getValue());
			}
			else if (column.getType().equals("BLOB") && column.getValue() != null)
			{
				DbSqlExecutor.insertBlob(this, column.getName(), (byte[])column.getValue());
			}
		}
	}

	/**
	 * Returns an indication of whether this object has changed or not.
	 * 
	 * @return boolean, true if object has changed, false otherwise.
	 */
	public boolean isChanged()
	{
		return changed;
	}

	/**
	 * Returns an indication of whether this object is new or it comes
	 * from the database, in which case it can still may have been changed
	 * 
	 * @return boolean, true if object is new, false otherwise.
	 */
	public boolean isNew()
	{
		return _new;
	}

	public String generateStringId()
	{
		// The result lies between 0 and 9999999, with up to seven digits and no leading zeros. For
		// example, 0.1234567 gives "1234567". Nothing here prevents repeats.
		return String.valueOf((int)(10000000 * Math.random()));
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Application Name: " + getApplicationName() + "\n");
		sb.append("Table Name: " + getTableName() + "\n");
		Iterator it = columns.iterator();
		while (it.hasNext())
		{
			DbColumn column = (DbColumn)it.next();
			sb.append(column.getName() + ": " + column.getValue() + "\n");
		}
		return sb.toString();
	}

	public boolean isOracle()
	{
		// The answer comes from the connection manager for this object's application name.
		return DbConnectionManager.getInstance(getApplicationName()).isJDBC3(this);
	}

	/**
	 * @return Checks if a connection alternate to the main default connection for this application is set.
	 */
	public boolean useAltConnection()
	{
		return useAltConnection;
	}

	/**
	 * Sets if the alternate connection should be used with this oparation or not.
	 */
	public void setUseAlternateConnection(boolean v)
	{
		useAltConnection = v;
	}

	/**
	 * @return The DbConnection configuration name to use for this DbObject. Use this for
	 * DbObjects with custom connections.
	 */
	public String getAlternateConnection()
	{
		return alternateConnection;
	}

	/**
	 * Set the connection config (see getAlternateConnection()) to use. A null value is ignored.
	 * @param cName The connection name.
	 */
	public void setAlternateConnection(String cName)
	{
		if (cName != null)
		{
			alternateConnection = cName;
		}
	}
}
