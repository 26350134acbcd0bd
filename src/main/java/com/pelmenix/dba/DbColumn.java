/*
 * Holds one database column as a name, a type tag, a current value, a primary-key flag and a
 * search operator. It moves that value between Java objects, text, JDBC result sets and prepared
 * statements. The type tag, one of the string constants below, picks the branch in each conversion
 * method. A value must therefore already be the Java class that tag expects: Integer for INTEGER,
 * Long for LONG, Double for DOUBLE, String for STRING and CLOB, byte[] for BLOB, java.util.Date
 * for DATE. Values read by setValue(ResultSet) or setValueFromString land in the same value field
 * that setPreparedStatement later binds.
 */
package com.pelmenix.dba;

import com.pelmenix.utils.logger.OrchestraLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DbColumn {

	private String name;
	private String type;
	private boolean isPrimaryKey;
	/**
	 * Untyped, and its Java class must match the type tag. Null marks an absent value: reads of
	 * SQL NULL store it, and setPreparedStatement binds nothing for it.
	 */
	private Object value;
	/**
	 * Comparison operator used for searches. It is "=" unless setOperator replaces it, and it is
	 * stored exactly as given.
	 */
	private String searchOperator = "=";
	
	/**
	 * Pattern shared by getValueAsString and setValueFromString, so a DATE value written out as
	 * text can be parsed back. Its length also fixes the input length that setValueFromString
	 * accepts.
	 */
	public static final String DATE_FORMAT = "yyyy/MM/dd";
	
	/**
	 * Type tags are compared with equals against the type field. A tag outside this set makes the
	 * conversion methods throw DbException, except where a null value returns early.
	 */
	public final static String STRING="STRING";
	public final static String INTEGER="INTEGER";
	public final static String CLOB="CLOB";
	public final static String BLOB="BLOB";
	public final static String DATE="DATE";	
	public final static String LONG="LONG";
	public final static String DOUBLE="DOUBLE";
	
	
//	 ------------------------------------------------------------------------------------------
	public DbColumn(String name, String type, Object value, boolean isPrimaryKey)
	{
		this.name = name;
		this.type = type;
		this.value = value;
		this.isPrimaryKey = isPrimaryKey;		
	}
//	 ------------------------------------------------------------------------------------------
	public DbColumn(String name, String type, boolean isPrimaryKey) {
		this(name, type, null, isPrimaryKey);		
	}
//	 ------------------------------------------------------------------------------------------
	public DbColumn(String type, Object value) {
		// Builds a nameless, non-key column that carries a bare typed value rather than a named
		// table column.
		this("", type, value, false);		
	}
//	 ------------------------------------------------------------------------------------------
	public DbColumn(DbColumn column)
	{
		// Copies every field except the search operator, which stays at its "=" default. The value
		// reference is shared, not cloned.
		name = column.getName();
		type = column.getType();
		value = column.getValue();
		isPrimaryKey = column.isPrimaryKey();
	}
	public void copyColumn(DbColumn column)
	{
		// Performs the same copy as the copy constructor, but this column keeps its own search
		// operator as it was.
		name = column.getName();
		type = column.getType();
		value = column.getValue();
		isPrimaryKey = column.isPrimaryKey();
	}
	//	 ------------------------------------------------------------------------------------------
	public String getName() {
		return name;
	}
//	 ------------------------------------------------------------------------------------------
	public String getType() {
		return type;
	}
//	 ------------------------------------------------------------------------------------------
	public Object getValue() { 
		return value;
	}
	
	public String getOperator()
	{
		return this.searchOperator;
	}
	
	//	 ------------------------------------------------------------------------------------------
	public String getValueAsString() throws DbException {
		String strValue = null;
		
		// Null is checked first, so any type, even BLOB or an unknown tag, yields an empty string
		// when no value is set. A BLOB that does have a value falls through to the error branch.
		if(value == null) {
			strValue = "";
		} else if(isString()) {
			strValue = value.toString();
		} else if(isClob()) {
			strValue = value.toString();
		} else if(isInteger() || isLong() || isDouble()) {
			strValue = String.valueOf(value);
		} else if(isDate()) {
			// Needs a java.util.Date value. For four-digit years the result is ten characters,
			// year first and slash-separated, which is the same shape setValueFromString accepts.
			strValue = (new SimpleDateFormat(DATE_FORMAT)).format((Date)value);			
		} else {
			String errorMsg = "Don't know how to represent type: " + getType() + " as String!";
			OrchestraLogger.getInstance().error(errorMsg);
			throw new DbException(errorMsg);
		}
		
		return strValue;
	}
//	---------------------------------------------------------------------------------------------		
	public boolean isPrimaryKey() {
		return isPrimaryKey;
	}
//	 ------------------------------------------------------------------------------------------
	public void setValue(Object value) {
		this.value = value;
	}	
//	 ------------------------------------------------------------------------------------------
	public void setValue(ResultSet rs) throws DbException {
		try {
			// Columns are read by name, so the name must match a column label in the result set's
			// current row.
			if(getType().equals(STRING)) {
				String val = rs.getString(getName());
				this.value = val; 				
			} else if(getType().equals(INTEGER)) {
				int val = rs.getInt(getName());
				// getInt returns 0 for SQL NULL, so wasNull is consulted to store null instead of
				// a false zero. The LONG and DOUBLE branches below follow the same pattern.
				this.value = rs.wasNull() ? null : new Integer(val);				
			} else if(getType().equals(LONG)) {
				long val = rs.getLong(getName());
				this.value = rs.wasNull() ? null : new Long(val);
			} else if(getType().equals(DOUBLE)) {
				double val = rs.getDouble(getName());
				this.value = rs.wasNull() ? null : new Double(val);
			} else if(getType().equals(DATE)) {
				// getDate already yields null for SQL NULL. Because java.sql.Date is a
				// java.util.Date, the result also works with getValueAsString and with binding.
				Date val = rs.getDate(getName());
				this.value = val;
			} else if(getType().equals(CLOB) || getType().equals(BLOB)) {
				// CLOB and BLOB values are not read from the result set here
			} else {
				throw new DbException("Column " + getName() + " set from ResultSet: " +
						"Don't know what to do with " + getType() + " type!");				
			}
		} catch(SQLException e) {
			// The SQLException constructor of DbException gathers the whole chain of linked
			// exceptions into the message.
			throw new DbException(e);
		} catch(Exception e) {
			throw new DbException(e);
		}
	}	
	
//	----------------------------------------------------------------------------------------------
	public void setValueFromString(String strValue) throws DbException {
		Object value = null;
		
		if(isString()) {
			value = strValue;						
		} else if(isClob()) {
			value = strValue; 
		} else if(isInteger()) {
			// A non-numeric string such as "12a" makes these number constructors throw
			// NumberFormatException, which reaches the caller as is.
			value = new Integer(strValue);
		} else if(isLong()) {
			value = new Long(strValue);
		} else if(isDouble()) {
			value = new Double(strValue);
		} else if(isDate()) {			
			// Length is checked before parsing. DATE_FORMAT has ten characters, so an unpadded
			// nine-character value is rejected here even though the parser alone would accept
			// single-digit months or days.
			if(strValue.length() != DATE_FORMAT.length()) {
				throw new DbException("Date format does not match! " +
						"Format: " + DATE_FORMAT + ", value: " + strValue); 
			} else {
				try {
					// SimpleDateFormat is lenient by default, so an out-of-range month or day
					// rolls over into the next period instead of failing.
					value = (new SimpleDateFormat(DATE_FORMAT)).parse(strValue);
				} catch(ParseException pe) {
					throw new DbException(pe);
				}				
			}
		} else {
			String errorMsg = "Cannot convert type: " + getType();
			throw new DbException(errorMsg);
		}
		
		setValue(value);
	}
//	---------------------------------------------------------------------------------------------		
	public boolean setPreparedStatement(PreparedStatement ps, int index, boolean isOracle, boolean isJDBC3) throws DbException {
		
		boolean result = false;
		
		// A false return means no parameter was bound at this index, so the caller has to handle
		// that placeholder itself.
		if(getValue() == null) {
			return result;
		}		
		
		// On Oracle, CLOB and BLOB values are not bound here at all, and the method reports false
		// just as it does for a null value.
		if((getType().equals(CLOB) || getType().equals(BLOB)) && isOracle) {
			return result;
		}		

		try {
			if(getType().equals(DbColumn.STRING)) {
				ps.setString(index, (String)getValue());
			} else if(getType().equals(DbColumn.CLOB)) {				
				// Without JDBC 3 the CLOB is bound as a plain string. With it, the text goes
				// through a character stream whose length is the string's char count.
				if(!isJDBC3) {
					ps.setString(index, (String)getValue());
				} else {
					String s = (String) getValue();
					ps.setCharacterStream(index, new java.io.StringReader(s), s.length());
				}
			} else if(getType().equals(DbColumn.INTEGER)) {
				ps.setInt(index, ((Integer)getValue()).intValue());
			} else if(getType().equals(DbColumn.LONG)) {
				ps.setLong(index, ((Long)getValue()).longValue());
			} else if(getType().equals(DbColumn.DOUBLE)) {
				ps.setDouble(index, ((Double)getValue()).doubleValue());
			} else if(getType().equals(DbColumn.BLOB)) {
				ps.setBytes(index, (byte[])getValue());					
			} else if(getType().equals(DbColumn.DATE)) {
				// Converts through epoch milliseconds because setDate needs a java.sql.Date, not a
				// java.util.Date.
				ps.setDate(index, new java.sql.Date(((java.util.Date)getValue()).getTime()));
			} else {
				throw new DbException("Don't know what to do with type: " + getType());
			}
		} catch(SQLException e) {
			System.out.println("In DbColumn: SQLException" + e.getMessage());
            System.out.println("SQL State: " + e.getSQLState());
            System.out.println("Error code" + e.getErrorCode());
			throw new DbException(e); 
		} catch(Exception e) {
			// Any other failure is rethrown with only its message, for example a value whose Java
			// class fails the cast for its tag.
			throw new DbException(e.getMessage());
		}
		
		result = true;
		
		return result;
	}
	
//	---------------------------------------------------------------------------------------------		
	public boolean isClob() 
	{
		boolean result = false;

		// Null-safe: a column with no type tag answers false to every isX check.
		if((type != null) && (type.equals(CLOB)))
			result = true; 
		
		return result;
	}
//	----------------------------------------------------------------------------------------------
	public boolean isBlob() 
	{
		boolean result = false;

		if((type != null) && (type.equals(BLOB)))
			result = true; 
		
		return result;
	}	
//	 ------------------------------------------------------------------------------------------
	public boolean isInteger() 
	{
		boolean result = false;

		if((type != null) && (type.equals(INTEGER)))
			result = true; 
		
		return result;
	}	
//	----------------------------------------------------------------------------------------------
	public boolean isLong() 
	{
		boolean result = false;

		if((type != null) && (type.equals(LONG)))
			result = true; 
		
		return result;
	}	
//	----------------------------------------------------------------------------------------------
	public boolean isDouble() 
	{
		boolean result = false;

		if((type != null) && (type.equals(DOUBLE)))
			result = true; 
		
		return result;
	}	
//	 ------------------------------------------------------------------------------------------
	public boolean isString() 
	{
		boolean result = false;

		if((type != null) && (type.equals(STRING)))
			result = true; 
		
		return result;
	}
//	 ------------------------------------------------------------------------------------------
	public boolean isDate() 
	{
		boolean result = false;

		if((type != null) && (type.equals(DATE)))
			result = true; 
		
		return result;
	}	
	
	
//	----------------------------------------------------------------------------------------------
	public void setOperator(String newOperator)
	{
//need to add validation to ensure we only accept valid SQL operators
		this.searchOperator = newOperator;
	}
	
//	 ------------------------------------------------------------------------------------------
	public String toString()
	{
		// Writes one field per line. The value is printed through its own toString, so a byte[]
		// shows as an array identity rather than its contents.
		StringBuffer sb = new StringBuffer();
		sb.append("COLUMN NAME: " + getName() + "\n");
		sb.append("COLUMN TYPE: " + getType() + "\n");
		sb.append("COLUMN IS PRIMARY KEY: " + isPrimaryKey() + "\n");
		sb.append("COLUMN VALUE: " + getValue());
		return sb.toString();
	}
}
