/*
 * Maps one model record onto a database table through the DbObject base class. Each constructor
 * builds a list of eight columns and passes it to the base. Typed getters and setters then read
 * and write values by column name through the inherited get and set. Lookups first write the key
 * into a column on this instance, call the base finder, and cast its result back to DbModel. ID is
 * the only column built with true as the third DbColumn argument.
 */
package com.pelmenix.orch.dba;

import com.pelmenix.dba.DbColumn;
import com.pelmenix.dba.DbException;
import com.pelmenix.dba.DbObject;

import java.util.Collection;
import java.util.Vector;

/**
 * Persistent model record: id, version, name, author, last modifier,
 * XML definition, status and compiled class data.
 */
public class DbModel extends DbObject {

    /**
     * Column names are shared by the column list, the getters and the setters. CLASS is read and
     * written as a byte array through getBlob and setBlob.
     */
    public static final String ID = "MODEL_ID";
    public static final String VERSION = "MODEL_VERSION";
    public static final String NAME = "MODEL_NAME";
    public static final String AUTHOR = "MODEL_AUTHOR";
    public static final String LAST_MODIFIED_BY = "MODEL_LAST_MODIFIED_BY";
    public static final String XML = "MODEL_XML";
    public static final String STATUS = "MODEL_STATUS";
    public static final String CLASS = "MODEL_CLASS";

    /**
     * Passes empty application and table names to the base.
     */
    public DbModel() {
        super("", "", defineColumns());
    }

    public DbModel(String applicationName, String tableName) {
        super(applicationName, tableName, defineColumns());
    }

    /**
     * Builds a new Vector on every call, so each instance gets its own column list. The type
     * strings line up with the getter casts: INTEGER with Integer, STRING and CLOB with String,
     * and BLOB with byte[].
     */
    private static Vector defineColumns() {
        Vector columns = new Vector();
        columns.add(new DbColumn(ID, "INTEGER", true));
        columns.add(new DbColumn(VERSION, "STRING", false));
        columns.add(new DbColumn(NAME, "STRING", false));
        columns.add(new DbColumn(AUTHOR, "STRING", false));
        columns.add(new DbColumn(LAST_MODIFIED_BY, "STRING", false));
        columns.add(new DbColumn(XML, "CLOB", false));
        columns.add(new DbColumn(STATUS, "INTEGER", false));
        columns.add(new DbColumn(CLASS, "BLOB", false));
        return columns;
    }

    /**
     * Boxes the int and delegates to the Integer overload.
     */
    public DbModel findByPrimaryKey(int id) throws DbException {
        return findByPrimaryKey(new Integer(id));
    }

    /**
     * Text that Integer cannot parse, such as "abc" or null, returns null without a lookup. Text
     * such as "12" looks up id 12.
     */
    public DbModel findByPrimaryKey(String id) throws DbException {
        try {
            return findByPrimaryKey(new Integer(id));
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The base finder takes no argument, so the key must first be written into this instance's ID
     * column.
     */
    public DbModel findByPrimaryKey(Integer id) throws DbException {
        set(ID, id);
        return (DbModel) super.findByPrimaryKey();
    }

    /**
     * Follows the same pattern: the value goes into the named column, then the base searches by
     * that column's name.
     */
    public Collection findBy(String columnName, Object values) throws DbException, Exception{
    	set(columnName, values);
        return super.findBy(columnName);
    }
    
    public Integer getId() throws DbException {
        return (Integer) get(ID);
    }

    public String getVersion() throws DbException {
        return (String) get(VERSION);
    }

    public String getName() throws DbException {
        return (String) get(NAME);
    }

    public String getAuthor() throws DbException {
        return (String) get(AUTHOR);
    }

    public String getLastModifiedBy() throws DbException {
        return (String) get(LAST_MODIFIED_BY);
    }

    public String getXml() throws DbException {
        return (String) get(XML);
    }

    public Integer getStatus() throws DbException {
        return (Integer) get(STATUS);
    }

    public byte[] getBlob() throws DbException {
        return (byte[]) get(CLASS);
    }

    /**
     * An ID may only be assigned while the record is new.
     */
    public void setId(Integer id) throws DbException {
        if (!isNew()) {
            throw new DbException("Cannot change the ID of the existing user!");
        }
        // A null or zero ID is replaced by generateStringId() parsed as an Integer. If that string
        // is not numeric, the Integer constructor throws NumberFormatException.
        if (id == null || id.intValue() == 0) {
            id = new Integer(generateStringId());
        }
        super.set(ID, id);
    }

    public void setVersion(String version) throws DbException {
        super.set(VERSION, version);
    }

    public void setName(String name) throws DbException {
        super.set(NAME, name);
    }

    public void setAuthor(String author) throws DbException {
        super.set(AUTHOR, author);
    }

    public void setLastModifiedBy(String lastModifiedBy) throws DbException {
        super.set(LAST_MODIFIED_BY, lastModifiedBy);
    }

    public void setXml(String xml) throws DbException {
        super.set(XML, xml);
    }

    public void setStatus(Integer status) throws DbException {
        super.set(STATUS, status);
    }

    public void setBlob(byte[] blob) throws DbException {
        super.set(CLASS, blob);
    }
}
