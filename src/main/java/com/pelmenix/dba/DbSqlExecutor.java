/*
 * Runs SQL for DbObject records over JDBC. The data methods get a connection from
 * DbConnectionManager for the object's application name, prepare a statement built by
 * DbSqlGenerator (or supplied by the caller), and bind values through setPreparedStatementValues.
 * They then execute it and hand the result set, statement and connection to close in a finally
 * block. Query methods turn each result row into a fresh Vector of DbColumn copies filled by
 * populateResult, while insert, update and delete only execute. CLOB and BLOB writes run in a
 * manual transaction on Oracle only and roll back on failure, and errors are rethrown as
 * DbException, most after being logged.
 */
package com.pelmenix.dba;

import com.pelmenix.orch.auxilliary.cciOrchestra;
import com.pelmenix.utils.db.DBAccess;
import com.pelmenix.utils.logger.OrchestraLogger;

import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Holds only static methods and no fields; each data method gets its own connection and passes it
 * to close before returning.
 */
public class DbSqlExecutor {

    /**
     * Returns one Vector per matching row, each holding copies of obj's columns in getColumns
     * order; an empty result gives an empty Vector, never null, and obj's own columns are not
     * filled.
     */
    public static Vector findBy(DbObject obj, Collection searchByColumns) throws DbException {
        Vector columnsSet = new Vector();
        Connection conn = null; PreparedStatement ps = null; ResultSet rs = null;
        try {
            conn = DbConnectionManager.getInstance(obj.getApplicationName()).getConnection(obj);
            ps = conn.prepareStatement(DbSqlGenerator.generateSelectStatement(obj, searchByColumns));
            // The null first collection means only the search columns are bound, starting at
            // position 1, in the iteration order of searchByColumns, which has to match the
            // placeholder order of the generated SELECT.
            setPreparedStatementValues(ps, null, searchByColumns, DbConnectionManager.getInstance(obj.getApplicationName()).isOracle(obj), DbConnectionManager.getInstance(obj.getApplicationName()).isJDBC3(obj));
            rs = ps.executeQuery();
            Vector columns = obj.getColumns();
            while (rs.next()) {
                Vector newColumns = new Vector(columns.size());
                // A fresh copy of every template column is made per row; reusing the same DbColumn
                // objects would make every row in the result share, and show, the values of the
                // last row read.
                for (int i = 0; i < columns.size(); i++) newColumns.add(new DbColumn((DbColumn) columns.get(i)));
                // populateResult calls setValue(rs) on each copy in turn, reading the row the
                // cursor is on.
                populateResult(newColumns, rs);
                columnsSet.add(newColumns);
            }
        } catch (SQLException e) {
            OrchestraLogger.getInstance().error("DB Exception in findBy!\n" + e.getMessage(), e);
            throw new DbException(e);
        } catch (Exception e) {
            OrchestraLogger.getInstance().error("Exception in findBy!\n" + e.getMessage(), e);
            throw new DbException(e);
        } finally {
            close(rs, ps, conn);
        }
        return columnsSet;
    }

    public static Vector findBy(DbObject obj, Collection searchByColumns, String orderByCol) throws DbException {
       	// A null ordering column falls back to the unordered overload above.
       	if (orderByCol == null) return findBy(obj, searchByColumns);
        Vector columnsSet = new Vector();
        Connection conn = null; PreparedStatement ps = null; ResultSet rs = null;
        try {
            // Unlike the other queries here, this one uses the no-argument getConnection, isOracle
            // and isJDBC3 of the manager, so obj is not passed when choosing the connection or the
            // dialect flags.
            conn = DbConnectionManager.getInstance(obj.getApplicationName()).getConnection();
            ps = conn.prepareStatement(DbSqlGenerator.generateOrderedSelectStatement(obj, searchByColumns, orderByCol));
            setPreparedStatementValues(ps, null, searchByColumns, DbConnectionManager.getInstance(obj.getApplicationName()).isOracle(), DbConnectionManager.getInstance(obj.getApplicationName()).isJDBC3());
            rs = ps.executeQuery();
            Vector columns = obj.getColumns();
            while (rs.next()) {
                Vector newColumns = new Vector(columns.size());
                for (int i = 0; i < columns.size(); i++) newColumns.add(new DbColumn((DbColumn) columns.get(i)));
                populateResult(newColumns, rs);
                columnsSet.add(newColumns);
            }
        } catch (SQLException e) {
            OrchestraLogger.getInstance().error("DB Exception in findBy!\n" + e.getMessage(), e);
            throw new DbException(e);
        } catch (Exception e) {
            OrchestraLogger.getInstance().error("Exception in findBy!\n" + e.getMessage(), e);
            throw new DbException(e);
        } finally {
            close(rs, ps, conn);
        }
        return columnsSet;
    }

    // Retrieve the records matching the non-null column values of obj
    public static Vector findBy(DbObject obj) throws DbException {
        Vector columnsSet = new Vector();
        Connection conn = null; PreparedStatement ps = null; ResultSet rs = null;
        Vector searchByColumns = new Vector();
        // Only columns holding a non-null value become search criteria; with none set,
        // searchByColumns is empty and nothing is bound. Example: ID=7, NAME=null, CODE="X" give a
        // search on ID and CODE, bound at positions 1 and 2 if both report a bind.
        for(Iterator it=obj.getColumns().iterator(); it.hasNext();) {
            DbColumn col = (DbColumn) it.next();
            if (col.getValue() != null) searchByColumns.add(col);
        }
        try {
            conn = DbConnectionManager.getInstance(obj.getApplicationName()).getConnection(obj);
            ps = conn.prepareStatement(DbSqlGenerator.generateSelectStatement(obj, searchByColumns, true));
            setPreparedStatementValues(ps, null, searchByColumns, DbConnectionManager.getInstance(obj.getApplicationName()).isOracle(obj), DbConnectionManager.getInstance(obj.getApplicationName()).isJDBC3(obj));
            rs = ps.executeQuery();
            Vector columns = obj.getColumns();
            while (rs.next()) {
                Vector newColumns = new Vector(columns.size());
                for (int i = 0; i < columns.size(); i++) newColumns.add(new DbColumn((DbColumn) columns.get(i)));
                populateResult(newColumns, rs);
                columnsSet.add(newColumns);
            }
        } catch (SQLException e) {
            OrchestraLogger.getInstance().error("DB Exception in findBy!\n" + e.getMessage());
            throw new DbException(e);
        } catch (Exception e) {
        	OrchestraLogger.getInstance().error("Exception in findBy!\n" + e.getMessage());
        	// Non-SQL failures are wrapped by message only, so this DbException carries no cause,
        	// while the SQLException branch above passes the exception itself.
        	throw new DbException(e.getMessage());
        } finally {
            close(rs, ps, conn);
        }
        return columnsSet;
    }

    /**
     * Searches on conditionColumns plus a collection of values for one column; the generator is
     * given the column's name and the values, and binding puts the conditions first and the values
     * after them.
     */
    public static Vector findBy(DbObject obj, Collection searchByColumns, DbColumn column, Collection values) throws DbException {
        Vector columnsSet = new Vector();
        Connection conn = null; PreparedStatement ps = null; ResultSet rs = null;
        try {
            conn = DbConnectionManager.getInstance(obj.getApplicationName()).getConnection(obj);
            ps = conn.prepareStatement(DbSqlGenerator.generateSelectStatement(obj, searchByColumns, column.getName(), values));
            System.out.println(ps);
            // The passed column is reused for every value, its value overwritten on each turn, so
            // after the call it holds the last element of values. Example: conditions A and B bind
            // at 1 and 2, values {10, 20} then go to 3 and 4, provided every setPreparedStatement
            // returns true.
            setPreparedStatementValues(ps, searchByColumns, column, values, DbConnectionManager.getInstance(obj.getApplicationName()).isOracle(obj), DbConnectionManager.getInstance(obj.getApplicationName()).isJDBC3(obj));
            rs = ps.executeQuery();
            Vector columns = obj.getColumns();
            while (rs.next()) {
                Vector newColumns = new Vector(columns.size());
                for (int i = 0; i < columns.size(); i++) newColumns.add(new DbColumn((DbColumn) columns.get(i)));
                populateResult(newColumns, rs);
                columnsSet.add(newColumns);
            }
        } catch (SQLException e) {
        	OrchestraLogger.getInstance().error("DB Exception in findBy!\n" + e.getMessage());
            throw new DbException(e);
        } catch (Exception e) {
        	OrchestraLogger.getInstance().error("Exception in findBy!\n" + e.getMessage());
        	throw new DbException(e.getMessage());
        } finally {
            close(rs, ps, conn);
        }
        return columnsSet;
    }

    /**
     * Runs caller-supplied SQL and returns one DbColumn per row, each a copy of column filled by
     * setValue(rs); columns supplies the parameter values in placeholder order. Failures here are
     * rethrown without being logged.
     */
    public static Vector executeSingleColumnSelect(String sql, DbObject obj, DbColumn column, Collection columns, String applicationName) throws DbException {
        Connection conn = null; PreparedStatement ps = null; ResultSet rs = null;
        Vector foundRecords = new Vector();
        try {
            conn = DbConnectionManager.getInstance(applicationName).getConnection(obj);
            ps = conn.prepareStatement(sql);
            setPreparedStatementValues(ps, null, columns, DbConnectionManager.getInstance(applicationName).isOracle(obj), DbConnectionManager.getInstance(applicationName).isJDBC3(obj));
            rs = ps.executeQuery();
            while (rs.next()) {
                // column acts only as a template: each row gets its own copy, so reading rows does
                // not change the template's value.
                DbColumn col = new DbColumn(column);
                col.setValue(rs);
                foundRecords.add(col);
            }
        } catch (SQLException e) {
            throw new DbException(e);
        } catch (Exception e) {
            throw new DbException(e.getMessage());
        } finally {
            close(rs, ps, conn);
        }
        return foundRecords;
    }

    /**
     * Runs caller-supplied SQL, binding conditionColumns (if any) from position 1, and returns one
     * Vector per row holding copies of searchColumns filled from that row. No statement is
     * generated here, so the SQL's parameter order must agree with conditionColumns.
     */
    public static Collection executeMultipleColumnsSelect(String sql, DbObject obj, Collection searchColumns, Collection conditionColumns, String applicationName) throws DbException {
        Connection conn = null; PreparedStatement ps = null; ResultSet rs = null;
        Vector columns = new Vector();
        Vector columnsSet = new Vector();
        try {
            conn = DbConnectionManager.getInstance(applicationName).getConnection(obj);
            ps = conn.prepareStatement(sql);
            setPreparedStatementValues(ps, null, conditionColumns, DbConnectionManager.getInstance(applicationName).isOracle(obj), DbConnectionManager.getInstance(applicationName).isJDBC3(obj));
            rs = ps.executeQuery();
            while (rs.next()) {
                Vector newColumns = new Vector();
                for(Iterator it=searchColumns.iterator(); it.hasNext();) newColumns.add(new DbColumn((DbColumn) it.next()));
                populateResult(newColumns, rs);
                columnsSet.add(newColumns);
            }
        } catch (SQLException e) {
        	OrchestraLogger.getInstance().error("DB Exception in executeMultipleColumnsSelect!\n" + e.getMessage(), e);
            throw new DbException(e);
        } catch (Exception e) {
            OrchestraLogger.getInstance().error("Exception in executeMultipleColumnsSelect!\n" + e.getMessage(), e);
            throw new DbException(e);
        } finally {
            close(rs, ps, conn);
        }
        return columnsSet;
    }

    /**
     * For SQL without parameters: passing null conditions means setPreparedStatementValues binds
     * nothing.
     */
    public static Collection executeMultipleColumnsSelect(String sql, DbObject obj, Collection searchColumns, String applicationName) throws DbException {
          return executeMultipleColumnsSelect(sql, obj, searchColumns, null, applicationName);
    }

    public static void executeInsert(DbObject obj) throws DbException {
        Connection conn = null; PreparedStatement ps = null;
        try {
            conn = DbConnectionManager.getInstance(obj.getApplicationName()).getConnection(obj);
            ps = conn.prepareStatement(DbSqlGenerator.generateInsertStatement(obj));
            // All of obj's columns are bound from position 1 with no condition columns after them,
            // so the generated INSERT has to list its placeholders in getColumns order.
            setPreparedStatementValues(ps, obj.getColumns(), null, DbConnectionManager.getInstance(obj.getApplicationName()).isOracle(obj), DbConnectionManager.getInstance(obj.getApplicationName()).isJDBC3(obj));
            ps.executeUpdate();
        } catch (SQLException e) {
        	OrchestraLogger.getInstance().error("DB Exception in executeInsert!\n" + e.getMessage());
            throw new DbException(e);
        } catch (Exception e) {
        	OrchestraLogger.getInstance().error("Exception in executeInsert!\n" + e.getMessage());
        	throw new DbException(e.getMessage());
        } finally {
            close(null, ps, conn);
        }
    }

    public static void executeUpdate(DbObject obj) throws DbException {
        executeUpdate(obj, null);
    }

    public static void executeUpdate(DbObject obj, Collection conditionColumns) throws DbException {
        Connection conn = null; PreparedStatement ps = null;
        // Without explicit conditions the row is addressed by its primary key columns, which the
        // one-argument executeUpdate relies on.
        if (conditionColumns == null) conditionColumns = obj.getPrimaryKeyColumns();
        try {
            conn = DbConnectionManager.getInstance(obj.getApplicationName()).getConnection(obj);
            ps = conn.prepareStatement(DbSqlGenerator.generateUpdateStatement(obj, conditionColumns));
            // All columns are bound first and the condition columns after them, so the statement's
            // placeholders for updated values must precede those of its condition. Example:
            // columns A, B, C and key K bind A=1, B=2, C=3, K=4; if B's setPreparedStatement
            // returns false, B takes no position and C=2, K=3.
            setPreparedStatementValues(ps, obj.getColumns(), conditionColumns, DbConnectionManager.getInstance(obj.getApplicationName()).isOracle(obj), DbConnectionManager.getInstance(obj.getApplicationName()).isJDBC3(obj));
            ps.executeUpdate();
        } catch (SQLException e) {
        	OrchestraLogger.getInstance().error("DB Exception in executeUpdate!\n" + e.getMessage());
            throw new DbException(e);
        } catch (Exception e) {
        	OrchestraLogger.getInstance().error("Exception in executeUpdate!\n" + e.getMessage());
        	throw new DbException(e.getMessage());
        } finally {
            close(null, ps, conn);
        }
    }

    public static void executeDelete(DbObject obj) throws DbException {
        Connection conn = null; PreparedStatement ps = null;
        try {
            conn = DbConnectionManager.getInstance(obj.getApplicationName()).getConnection(obj);
            // Rows are addressed by primary key when obj has any key columns, otherwise by obj's
            // condition columns.
            if (obj.getPrimaryKeyColumns().isEmpty()) ps = conn.prepareStatement(DbSqlGenerator.generateDeleteStatement(obj, obj.getConditionColumns()));
             else ps = conn.prepareStatement(DbSqlGenerator.generateDeleteStatement(obj, obj.getPrimaryKeyColumns()));
            // The same choice is repeated for binding and has to stay in step with the statement
            // chosen above, or values land on the wrong placeholders or some stay unbound.
            setPreparedStatementValues(ps, null, obj.getPrimaryKeyColumns().isEmpty() ? obj.getConditionColumns() : obj.getPrimaryKeyColumns(), DbConnectionManager.getInstance(obj.getApplicationName()).isOracle(obj), DbConnectionManager.getInstance(obj.getApplicationName()).isJDBC3(obj));
            ps.executeUpdate();
        } catch (SQLException e) {
        	OrchestraLogger.getInstance().error("DB Exception in executeDelete!\n" + e.getMessage());
            throw new DbException(e);
        } catch (Exception e) {
        	OrchestraLogger.getInstance().error("Exception in executeDelete!\n" + e.getMessage());
        	throw new DbException(e.getMessage());
        } finally {
            close(null, ps, conn);
        }
    }

    /**
     * Insert LONG TEXT into a CLOB field
     * The caller to the method takes care of the row, just update the CLOB provided by empty_lob()
     * Make sure the object is the unique at the DB.
     *     1. For each SQL(ps) used, purge the CLOB field to 'empty'
     * 	   2. Write the CLOB, and commit.
     * 	   3. close (conn, ps, rs)
     *
     * @param obj
     * @param columnName
     * @param longText
     * @throws DbException
     */
    public static void insertClob(DbObject obj, String columnName, String longText) throws DbException {

		// On any database other than Oracle the method returns at once, writing nothing and
		// raising no exception, so callers cannot tell the text was skipped.
		if(!DbConnectionManager.getInstance(obj.getApplicationName()).isOracle(obj))
            return;

		Connection conn = null; PreparedStatement ps = null; ResultSet rs = null;
		try {
            conn = DbConnectionManager.getInstance(obj.getApplicationName()).getConnection(obj);
            // Auto-commit is turned off so the purge and the write through the selected CLOB run
            // as one transaction, committed at the end or rolled back in the catch.
            conn.setAutoCommit(false);
            if (DbConnectionManager.getInstance(obj.getApplicationName()).isOracle(obj)) {
            	// Purge the CLOB first - just clean up
            	ps = conn.prepareStatement(DbSqlGenerator.generatePurgeClobStatement(obj, columnName));
            	// The row is identified by its primary key columns alone, bound from position 1;
            	// obj's other column values play no part.
            	setPreparedStatementValues(ps, null, obj.getPrimaryKeyColumns(), DbConnectionManager.getInstance(obj.getApplicationName()).isOracle(obj), DbConnectionManager.getInstance(obj.getApplicationName()).isJDBC3(obj));
            	ps.executeUpdate();
            }

            // Now, read into the CLOB and update with longText
            ps = conn.prepareStatement(DbSqlGenerator.generateSelectForUpdateStatement(obj, columnName));

            setPreparedStatementValues(ps, null, obj.getPrimaryKeyColumns(), DbConnectionManager.getInstance(obj.getApplicationName()).isOracle(obj), DbConnectionManager.getInstance(obj.getApplicationName()).isJDBC3(obj));
            rs = ps.executeQuery();

            CLOB clob = null;
	        // Only the first row's first column is read; with no matching row the text is dropped
	        // after a warning, yet the transaction is still committed with the purge applied.
	        if (rs.next()) {
	            clob = (CLOB) rs.getClob(1);
	       	} else {
               	OrchestraLogger.getInstance().warn("insertClob(): rs has NO records.");
	        }
	        if (clob != null) {
                // The text is copied one character at a time from a StringReader into the CLOB's
                // character stream; closing the writer before the commit flushes any buffered
                // characters into the CLOB.
                Writer os = clob.getCharacterOutputStream();
                StringReader is = new StringReader(longText);
                int ch = 0;
                while ((ch = is.read()) != -1) os.write(ch);
                os.close();
            } else {
            	OrchestraLogger.getInstance().debug("insertClob(): CLOB is NULL!");
	        }
            conn.commit();

        } catch (Exception e) {
            // On any failure the transaction is rolled back first; a failed rollback is only
            // logged, and the original exception's message is then rethrown as DbException.
            try { if (conn != null) conn.rollback(); } catch (SQLException ee) {
            	OrchestraLogger.getInstance().error("Exception in insertClob.rollback!\n" + e.getMessage(), ee);
            }
        	OrchestraLogger.getInstance().error("Exception in insertClob!\n" + e.getMessage(), e);
        	throw new DbException(e.getMessage());

        } finally {
            close(rs, ps, conn);
    	}
    }

    /**
     * Returns the column's text for the row found by primary key: "" when no row matches, null
     * when the Oracle CLOB is null, otherwise the whole value; on other databases the first column
     * is read with getString.
     */
    public static String readClob(DbObject obj, String columnName) throws DbException {
        String longText = null;
        Connection conn = null; PreparedStatement ps = null; ResultSet rs = null;
        try {
            conn = DbConnectionManager.getInstance(obj.getApplicationName()).getConnection(obj);
            StringBuffer out = new StringBuffer();
            ps = conn.prepareStatement(DbSqlGenerator.generateSelectStatement(obj, columnName));
            setPreparedStatementValues(ps, null, obj.getPrimaryKeyColumns(), DbConnectionManager.getInstance(obj.getApplicationName()).isOracle(obj), DbConnectionManager.getInstance(obj.getApplicationName()).isJDBC3(obj));
            rs = ps.executeQuery();
            // This early return still passes through finally, so the resources are closed.
            if (!rs.next()) return "";
            if (DbConnectionManager.getInstance(obj.getApplicationName()).isOracle(obj)) {
                CLOB clob = null;
            	clob = (CLOB) rs.getClob(1);
            	// CLOB positions start at 1, so getSubString(1, length) reads the whole value; the
            	// length is cast to int, so the read covers values up to the int range of
            	// characters.
            	if (clob != null) longText = new String(clob.getSubString(1, (int)clob.length()));
            } else longText = rs.getString(1);
            rs.close();
        } catch (SQLException e) {
        	OrchestraLogger.getInstance().error("DB Exception in readClob!\n" + e.getMessage(), e);
            throw new DbException(e);
        } catch (Exception e) {
        	OrchestraLogger.getInstance().error("Exception in readClob!\n" + e.getMessage(), e);
        	throw new DbException(e.getMessage());
        } finally {
            close(rs, ps, conn);
        }
        return longText;
    }
    
    /**
     * Insert LONG BINARY into a BLOB field
     * The caller to the method takes care of the row, just update the BLOB provided by empty_blob()
     * Make sure the object is the unique at the DB.
     *     1. For each SQL(ps) used, purge the BLOB field to 'empty'
     * 	   2. Write the BLOB, and commit.
     * 	   3. close (conn, ps, rs)
     *
     * @param obj
     * @param columnName
     * @param data
     * @throws DbException
     */
    public static void insertBlob(DbObject obj, String columnName, byte[] data) throws DbException {
        // As in insertClob, a non-Oracle database makes this a silent no-op.
        if(!DbConnectionManager.getInstance(obj.getApplicationName()).isOracle(obj))
        	return;

        Connection conn = null; PreparedStatement ps = null; ResultSet rs = null;
        try {
            conn = DbConnectionManager.getInstance(obj.getApplicationName()).getConnection(obj);
            // Auto-commit is off so the purge and the BLOB write commit or roll back together.
            conn.setAutoCommit(false);
            if (DbConnectionManager.getInstance(obj.getApplicationName()).isOracle(obj)) {
            	// Purge the BLOB first - just clean up
            	ps = conn.prepareStatement(DbSqlGenerator.generatePurgeBlobStatement(obj, columnName));
            	setPreparedStatementValues(ps, null, obj.getPrimaryKeyColumns(), DbConnectionManager.getInstance(obj.getApplicationName()).isOracle(obj), DbConnectionManager.getInstance(obj.getApplicationName()).isJDBC3(obj));
            	ps.executeUpdate();
            }

            // Now, read into the BLOB and update with data
            ps = conn.prepareStatement(DbSqlGenerator.generateSelectForUpdateStatement(obj, columnName));
           
            setPreparedStatementValues(ps, null, obj.getPrimaryKeyColumns(), DbConnectionManager.getInstance(obj.getApplicationName()).isOracle(obj), DbConnectionManager.getInstance(obj.getApplicationName()).isJDBC3(obj));
            rs = ps.executeQuery();

            BLOB blob = null;
	        if (rs.next()) {
	            // The BLOB is fetched by columnName here, whereas insertClob reads the first
	            // column by position.
	            blob = (BLOB) rs.getBlob(columnName);
	       	} else {
               	OrchestraLogger.getInstance().warn("insertBlob(): rs has NO records.");
	        }
	        if (blob != null) {
            	OrchestraLogger.getInstance().debug("insertBlob(): BLOB != null");
            	OutputStream os = blob.getBinaryOutputStream();
            	// The whole array is written in one call; flush and close push it into the BLOB
            	// before the commit.
            	os.write(data);
            	os.flush();
            	os.close();
        	} else {
            	OrchestraLogger.getInstance().debug("insertBlob(): BLOB is NULL!");
            }
            // As in insertClob, a missing row or null BLOB still ends in a commit, keeping the
            // purge.
            conn.commit();

        } catch (Exception e) {
        	
        	// Rollback is attempted before logging and rethrowing; a rollback failure is logged
        	// and does not replace the original exception.
        	try { if (conn != null) conn.rollback(); } catch (SQLException ee) {
            	OrchestraLogger.getInstance().error("Exception in insertClob.rollback!\n" + e.getMessage(), ee);
        	}
            OrchestraLogger.getInstance().error("Exception in insertBlob!\n" + e.getMessage(), e);
            throw new DbException(e.getMessage());

        } finally {
            close(rs, ps, conn);
    	}
    }
    
    

    /**
     * Returns the bytes of columnName for the row found by primary key, or null when no row
     * matches or the Oracle BLOB is null; other databases use getBytes on the first column.
     */
    public static byte[] readBlob(DbObject obj, String columnName) throws DbException {
    	byte [] data = null;
        Connection conn = null; PreparedStatement ps = null; ResultSet rs = null;
        try {
            conn = DbConnectionManager.getInstance(obj.getApplicationName()).getConnection(obj);
            StringBuffer out = new StringBuffer();
            ps = conn.prepareStatement(DbSqlGenerator.generateSelectStatement(obj, columnName));
            setPreparedStatementValues(ps, null, obj.getPrimaryKeyColumns(), DbConnectionManager.getInstance(obj.getApplicationName()).isOracle(obj), DbConnectionManager.getInstance(obj.getApplicationName()).isJDBC3(obj));
            rs = ps.executeQuery();
            if (!rs.next()) return null;
            if (DbConnectionManager.getInstance(obj.getApplicationName()).isOracle(obj)) {
            	BLOB blob = null;
            	blob = (BLOB) rs.getBlob(1);
            	if (blob != null) {
                    // Byte positions start at 1, so getBytes(1, length) returns the full content,
                    // within the int range of the cast length.
                    data = blob.getBytes( 1, (int)blob.length());
                } else {
                	OrchestraLogger.getInstance().debug("readBlob(): BLOB is NULL!");
                }
            } else {
            	data = rs.getBytes(1);
            }
            rs.close();
        } catch (SQLException e) {
        	OrchestraLogger.getInstance().error("DB Exception in readBlob!\n" + e.getMessage());
            throw new DbException(e);
        } catch (Exception e) {
        	OrchestraLogger.getInstance().error("Exception in readBlob!\n" + e.getMessage());
        	throw new DbException(e.getMessage());
        } finally {
            close(rs, ps, conn);
        }
        return data;
    }

    /**
     * Fills each column of the collection from the current row of rs through its own setValue, in
     * iteration order; rs must already be positioned on a row by next().
     */
    private static void populateResult(Collection columns, ResultSet rs) throws DbException {
        for(Iterator it=columns.iterator(); it.hasNext();) {
            DbColumn column = (DbColumn) it.next();
            column.setValue(rs);
        }
    }

	/**
	 * Binds values in two runs: allColumns first from position 1, then conditionColumns continuing
	 * where the first stopped; either may be null to skip it. The running index is what keeps
	 * condition values behind the column values.
	 */
	public static void setPreparedStatementValues(PreparedStatement ps, Collection allColumns, Collection conditionColumns, boolean isOracle, boolean isJDBC3) throws DbException {
        int index = 1;
        if (allColumns != null) index = setStatement(ps, allColumns, index, isOracle, isJDBC3);
        if (conditionColumns != null) index = setStatement(ps, conditionColumns, index, isOracle, isJDBC3);
    }

    /**
     * Binds conditionColumns from position 1, then writes each element of values into column and
     * binds it at the next position; nothing from values is bound when column or values is null.
     */
    public static void setPreparedStatementValues(PreparedStatement ps, Collection conditionColumns, DbColumn column, Collection values, boolean isOracle, boolean isJDBC3) throws DbException {
        int index = 1;
        if (conditionColumns != null) index = setStatement(ps, conditionColumns, index, isOracle, isJDBC3);
        if (column != null && values != null) {
            for(Iterator it=values.iterator(); it.hasNext();) {
                column.setValue(it.next());
                // A value counts toward the position only when setPreparedStatement reports true,
                // so a value it skips leaves no gap and the next one takes the same position.
                if (column.setPreparedStatement(ps, index, isOracle, isJDBC3)) index++;
            }
        }
    }

    /**
     * Binds each column at the next free position and returns the first position still unused, so
     * a following call can continue from it. Example: startIndex 1 with three columns all
     * reporting true returns 4; if the middle one reports false it returns 3.
     */
    private static int setStatement(PreparedStatement ps, Collection columns, int startIndex, boolean isOracle, boolean isJDBC3) throws DbException {
        int index = startIndex;
        for(Iterator it=columns.iterator(); it.hasNext();) {
            DbColumn column = (DbColumn) it.next();
            if (column.setPreparedStatement(ps, index, isOracle, isJDBC3)) index++;
        }
        return index;
    }

    /**
     * Closing is handed to the DBAccess of the "orchestra_model_db" environment of cciOrchestra's
     * current application, not looked up by the application name of the object that supplied the
     * connection; the write methods pass null for rs.
     */
    public static void close(ResultSet rs, PreparedStatement ps, Connection conn) throws DbException {
    	DBAccess d = cciOrchestra.getEnv(cciOrchestra.getApplicationName()).db("orchestra_model_db");
    	d.close(rs, ps, conn);
    }

}
