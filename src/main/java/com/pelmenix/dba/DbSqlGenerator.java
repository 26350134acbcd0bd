package com.pelmenix.dba;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * This is an internal class.
 * It will generate Insert/Select/Update/Delete sql statements.
 *
 * In other words, this class will return a string for a sql to call.  If
 * getting a select statement, it will be the caller's responsibility to
 * call prepareStatement and bind the variables.
   */

class DbSqlGenerator
{
    /**
     * Generates a select statement.
     *
     * @param dbObjectI The dbObject object.  This should just be an
     *                  empty instantiated version of a class that implements DbObject.
     *
     * @param searchByColumnsI A collection of DbColumns that we wish to use for
     *                         the search condition.
     *
     * @return A string of SQL.
     */

    public static String generateSelectStatement(DbObject dbObjectI,
                                                 Collection searchByColumnsI)
    {
        StringBuffer s = new StringBuffer();

        // The table name is concatenated as is. Only search values become ? placeholders, which
        // the caller binds in the order of searchByColumnsI. Columns with a null value become IS
        // NULL and take no bind, and on Oracle LOB columns are left out.
        s.append( "SELECT * FROM " + dbObjectI.getTableName());

        if( searchByColumnsI != null )
        {
            s.append( " WHERE " + generatePairs(searchByColumnsI,"AND",
                                      DbConnectionManager.getInstance(dbObjectI.getApplicationName()).isOracle(dbObjectI)));
        }

        return s.toString();
    }

/**
 * Generates a select statement.
 *
 * @param dbObjectI The dbObject object.  This should just be an
 *                  empty instantiated version of a class that implements DbObject.
 *
 * @param searchByColumnsI A collection of DbColumns that we wish to use for
 *                         the search condition.
 *
 * @param orderByColumnsI Column to sort the result by

 *
 * @return A string of SQL.
 */
public static String generateOrderedSelectStatement(DbObject dbObjectI,
                                             Collection searchByColumnsI,
                                             String orderByColumnsI)
{
    StringBuffer s = new StringBuffer();

    s.append( "SELECT * FROM " + dbObjectI.getTableName());

    if( searchByColumnsI != null )
    {
        // This overload calls the manager's isOracle() without the object, unlike the other select
        // methods, which pass dbObjectI.
        s.append( " WHERE " + generatePairs(searchByColumnsI,"AND",
                                  DbConnectionManager.getInstance(dbObjectI.getApplicationName()).isOracle()));
    }
    if (orderByColumnsI != null){
	// orderByColumnsI is appended verbatim and the sort is always ascending; "name, id" gives
	// "ORDER BY name, id asc".
	s.append(" ORDER BY " +  orderByColumnsI + " asc");
    }
    return s.toString();
}

    /**
     * Generates a select statement.
     *
     * @param dbObjectI The dbObject object.  This should just be an
     *                  empty instantiated version of a class that implements DbObject.
     *
     * @param searchByColumnsI A collection of DbColumns that we wish to use for
     *                         the search condition.
     *
     * @param doSearchByPrimaryKeysI Not used; the operator of each search
     *        column is always applied.
     *
     * @return A string of SQL.
     */
    public static String generateSelectStatement(DbObject dbObjectI,
                                                 Collection searchByColumnsI,boolean doSearchByPrimaryKeysI)
    {
        StringBuffer s = new StringBuffer();

        s.append( "SELECT * FROM " + dbObjectI.getTableName());

        if( searchByColumnsI != null )
        {
            // The four-argument generatePairs writes each column's own operator, such as "age >
            // ?", instead of always "=?". A null value still becomes IS NULL.
            s.append( " WHERE " + generatePairs(searchByColumnsI,"AND",
                                                DbConnectionManager.getInstance(dbObjectI.getApplicationName()).isOracle(dbObjectI),true));
        }

        return s.toString();
    }

    /**
     * Generates a select statement.
     *
     * @param dbObjectI The dbObject object.  This should just be an
     *                  empty instantiated version of a class that implements DbObject.
     *
     * @param colToReturnI The column to return on.
     *
     * @return A string of SQL.
     *
     * @exception DbException if the primary key columns can't be obtained.
     */
    public static String generateSelectStatement(DbObject dbObjectI,
                                                 String colToReturnI)
        throws DbException
    {
        StringBuffer s = new StringBuffer();

        s.append( "SELECT " + colToReturnI + " FROM "  + dbObjectI.getTableName());
        // Every primary key column with a non-null value becomes a ? to bind, so only colToReturnI
        // of the row matching the key is selected.
        s.append( " WHERE " + generatePairs(dbObjectI.getPrimaryKeyColumns(),"AND",
                                            DbConnectionManager.getInstance(dbObjectI.getApplicationName()).isOracle(dbObjectI)));

        return s.toString();
    }

    /**
     * Generates a select statement.
     *
     * @param dbObjectI The dbObject object.  This should just be an
     *                  empty instantiated version of a class that implements DbObject.
     *
     * @param searchByColumnsI A collection of DbColumns that we wish to use for
     *                         the search condition.
     *
     * @param inColumnI The column that has the IN condition.
     *
     * @param inColumnValuesI Values for the IN condition.
     *
     * @return A string of SQL.
     */

    public static String generateSelectStatement(DbObject dbObjectI,
                                                 Collection searchByColumnsI,
                                                 String inColumnI,
                                                 Collection inColumnValuesI)
        throws DbException
    {
        StringBuffer s = new StringBuffer();

        s.append( "SELECT * FROM " + dbObjectI.getTableName());

        if( searchByColumnsI != null )
        {
            s.append( " WHERE " + generatePairs(searchByColumnsI,"AND",
                                                DbConnectionManager.getInstance(dbObjectI.getApplicationName()).isOracle(dbObjectI)));
        }

        /*
          handle in clause
          -----------------------
          create a in clause so that
          the statement would look like
          the following:

          select * from customers where cust_nbr in(?,?,?,?);

          If there was a search clause, then it will
          look like the following:

          select * from customers where cust_nme=? and cust_nbr in(?,?,?,?);
        */

        if( inColumnValuesI != null && inColumnValuesI.size() > 0 )
        {
            // An empty searchByColumnsI has already produced " WHERE " with no pairs, so the IN
            // condition follows it directly. Only a non-empty collection needs the AND.
            if( searchByColumnsI == null ) { s.append(" WHERE "); } else if( searchByColumnsI.size() == 0 ) { } else { s.append(" AND "); }

            s.append( inColumnI + " IN (");

            // One placeholder per value. The caller binds the IN values after any search values.
            for( int i=0; i<inColumnValuesI.size();i++)
            {
                s.append("?,");
            }

            // Drops the trailing comma. This works because size() > 0 guarantees at least one
            // "?,"; three values give "IN (?,?,?)".
            s.delete(s.length()-1,s.length());
            s.append(")");
        }

        return s.toString();
    }

    /**
     * Generates a select for update statement.
     *
     * @param dbObjectI The dbObject object.  This should just be an
     *                  empty instantiated version of a class that implements DbObject.
     *
     * @param colToReturnI The column to return on.
     */

    public static String generateSelectForUpdateStatement(DbObject dbObjectI,
                                                          String colToReturnI)
        throws DbException
    {
        StringBuffer s = new StringBuffer();


        // FOR UPDATE goes after the primary key WHERE clause built by generateSelectStatement, so
        // the whole statement ends with it.
        s.append( generateSelectStatement(dbObjectI,colToReturnI) + " FOR UPDATE");

        return s.toString();
    }

    /**
     * Generate a insert statement.
     */

    public static String generateInsertStatement(DbObject dbObjectI)
        throws DbException
    {
        StringBuffer s = new StringBuffer();
        String c = "";
        String q = "";


        Iterator itColumns = dbObjectI.getColumns().iterator();

        while( itColumns.hasNext() )
        {
            DbColumn col = (DbColumn)itColumns.next();
            Object val = col.getValue();
            String type = col.getType();

            // On Oracle a CLOB or BLOB column is inserted as an empty locator with no placeholder,
            // whatever its value, and a null value is written as a literal null. Neither takes a
            // bind, so the caller binds only the remaining columns, in column order. With id=5,
            // note=null and a CLOB body on Oracle this gives "INSERT INTO t (id,note,body)
            // VALUES(?,null,empty_clob())" with one bind.
            if( type.equals("CLOB") && DbConnectionManager.getInstance(dbObjectI.getApplicationName()).isOracle(dbObjectI) )
            {
                q += "empty_clob()";
            }
            else if( type.equals("BLOB") && DbConnectionManager.getInstance(dbObjectI.getApplicationName()).isOracle(dbObjectI))
            {
                q += "empty_blob()";
            }
            else if( val == null )
            {
                q += "null";
            }
            else
            {
                q += "?";
            }

            c += col.getName();

            // Separators are added only while another column follows, so neither list ends in a
            // comma.
            if( itColumns.hasNext() )
            {
                c += ",";
                q += ",";
            }
        }

        s.append( "INSERT INTO " + dbObjectI.getTableName() + " ("+ c +
                  ") VALUES(" + q + ")");

        return s.toString();
    }

    /**
     * Generate a update statement.
     *
     * @param dbObjectI The dbObject object.  This should just be an
     *                  empty instantiated version of a class that implements DbObject.
     *
     * @param whereColumnsI A collection of DbColumns that we wish to use for
     *                      the search condition.
     *
     * @return A string of SQL.
     */

    public static String generateUpdateStatement(DbObject dbObjectI,
                                                 Collection whereColumnsI)
    {
        // All columns of the object go into the SET clause, minus the LOB columns that
        // generatePairs drops.
        return generateUpdateStatement(dbObjectI,dbObjectI.getApplicationName(),dbObjectI.getTableName(),
                                       dbObjectI.getColumns(),whereColumnsI);
    }

    /**
     * Generate a update statement by just updating one column.
     *
     * @param dbObjectI The dbObject object.  This should just be an
     *                  empty instantiated version of a class that implements DbObject.
     *
     * @param colToUpdate The column to update
     *
     * @param whereColumnsI A collection of DbColumns that we wish to use for
     *                      the search condition.
     *
     * @return A string of SQL.
     */

    public static String generateUpdateStatement(DbObject dbObjectI,
                                                 String colToUpdate,
                                                 Collection whereColumnsI)
        throws DbException
    {
        StringBuffer s = new StringBuffer();
        Vector colToUpdateV = new Vector(1);

        // A one-element collection reuses the general update builder, so only this column appears
        // in the SET clause.
        colToUpdateV.add(dbObjectI.getColumn(colToUpdate));

        return generateUpdateStatement(dbObjectI,dbObjectI.getApplicationName(),dbObjectI.getTableName(),colToUpdateV,whereColumnsI);
    }

    /**
     * Generate a update statement.
     *
     * @param applicationNameI The application name.  Something like "global".
     *
     * @param tableNameI The table name to update.
     *
     * @param columnsToUpdateI The columns to update.
     *
     * @param whereColumnsI A collection of DbColumns that we want to use for
     *                      the search condition.
     *
     * @return A string of SQL.
     */

    public static String generateUpdateStatement(DbObject dbObjectI,
                                                 String applicationNameI,
                                                 String tableNameI,
                                                 Collection columnsToUpdateI,
                                                 Collection whereColumnsI)
    {
        StringBuffer s = new StringBuffer();
	s.append( "UPDATE " + tableNameI + " " );
        // With "," as the separator a null value is written as "=null" rather than IS NULL. For
        // example, name="x" and note=null give "SET  name=? , note=null  WHERE ...". The SET
        // values are bound first, then the WHERE values.
        s.append( "SET "+ generatePairs(columnsToUpdateI,",",
                                        DbConnectionManager.getInstance(applicationNameI).isOracle(dbObjectI)) + " " );
        s.append( "WHERE " + generatePairs(whereColumnsI,"AND",
                                           DbConnectionManager.getInstance(applicationNameI).isOracle(dbObjectI)));

        return s.toString();
    }

    /**
     * Generate update statement to purge a CLOB.
     *
     * @param colNameI The CLOB column to update
     *
     */

    public static String generatePurgeClobStatement(DbObject dbObjectI,
                                                    String colNameI)
        throws DbException
    {
        return generatePurgeLobStatement( dbObjectI,
                                          dbObjectI.getApplicationName(),
                                          dbObjectI.getTableName(),
                                          colNameI,
                                          dbObjectI.getPrimaryKeyColumns(),
                                          "empty_clob()" );
    }

    /**
     * Generate update statement to purge a BLOB.
     *
     * @param colNameI The BLOB column to update
     *
     */

    public static String generatePurgeBlobStatement(DbObject dbObjectI,
                                                    String colNameI)
        throws DbException
    {
        return generatePurgeLobStatement( dbObjectI,
                                          dbObjectI.getApplicationName(),
                                          dbObjectI.getTableName(),
                                          colNameI,
                                          dbObjectI.getPrimaryKeyColumns(),
                                          "empty_blob()" );
    }

    /**
     * Generate update statement that purges a CLOB/BLOB.
     *
     * @param applicationNameI The application name.  Something like "global".
     *
     * @param tableNameI The table name to update.
     *
     * @param colNameI The CLOB/BLOB column to update
     *
     * @param whereColumnsI A collection of DbColumns that we want to use for
     *                      the search condition.
     *
     * @param conversionFuncI conversion function - empty_clob() or empty_blob()
     *
     * @return A string of SQL.
     */

    public static String generatePurgeLobStatement(DbObject dbObjectI,
                                                   String applicationNameI,
                                                   String tableNameI,
                                                   String colNameI,
                                                   Collection whereColumnsI,
                                                   String conversionFuncI )
    {
        StringBuffer s = new StringBuffer();
        s.append(" UPDATE " + tableNameI);
        // conversionFuncI is written inline, so the LOB column takes no placeholder and only the
        // where-clause values are bound.
        s.append(" SET " + colNameI + "="+conversionFuncI);
        s.append(" WHERE " + generatePairs(whereColumnsI,"AND",
                                   DbConnectionManager.getInstance(applicationNameI).isOracle(dbObjectI)));
        return s.toString();

    }

    /**
     * Generate a delete statement.
     *
     * @param dbObjectI The dbObject object.  This should just be an
     *                  empty instantiated version of a class that implements DbObject.
     * @param whereColumnsI A collection of DbColumns that we wish to use for
     *                      the search condition.
     *
     * @return A string of SQL.
     */

    public static String generateDeleteStatement(DbObject dbObjectI,
                                                 Collection whereColumnsI)
    {
        StringBuffer s = new StringBuffer();
        s.append( "DELETE FROM " + dbObjectI.getTableName() + " " );
        s.append( "WHERE " + generatePairs(whereColumnsI,"AND",
                                           DbConnectionManager.getInstance(dbObjectI.getApplicationName()).isOracle(dbObjectI)));

        return s.toString();
    }

    /**
     * Generates a set or where clause for sql statements.
     * If a CLOB was passed in, then it will not be generated.
     *
     * @param columnsI Columns that need to be generated.
     *
     * @param andOrI Either AND or OR, but really you can add any string;
     *               "," makes a set clause, where a null value is set with =null
     *               instead of tested with IS NULL.
     *
     * @param isOracleConnectionI If true and the data type is a CLOB/BLOB, then
     *                            the CLOB/BLOB is skipped.
     *
     * @return Something like this:  id1=? AND id2=?
     */

    private static String generatePairs(Collection columnsI,String andOrI,
                                        boolean isOracleConnectionI)
    {
        StringBuffer s = new StringBuffer();
        Iterator itwhereColumns = columnsI.iterator();

        while( itwhereColumns.hasNext() )
        {
            DbColumn col = (DbColumn)itwhereColumns.next();
            // LOB columns never appear in the clause on Oracle. On other databases they are left
            // out only when their value is null, so a non-null LOB is bound like any other column.
            if(  ( isOracleConnectionI && (col.getType().equals("CLOB") || col.getType().equals("BLOB")) ) ||
                 ( col.getValue() == null && (col.getType().equals("CLOB") || col.getType().equals("BLOB")) ) )
            {
                continue;
            }
            else if( col.getValue() == null )
            {
                // A WHERE test needs IS NULL because "= null" never matches in SQL. In a SET
                // clause (separator ",") "=null" assigns the value.
                s.append( " " + col.getName() + (andOrI.equals(",") ? "=null " : " IS NULL ") + andOrI);
            }
            else
            {
                s.append( " " + col.getName() + "=? " + andOrI);
            }
        }

        // Nothing was appended when the collection is empty or every column was skipped, and the
        // result is then an empty string.
        if( s.length()!=0)
        {
            // Each pair ends with the separator, so exactly its length is cut off: " id1=? AND
            // id2=? AND" becomes " id1=? AND id2=? ". The leading space of the first pair stays.
            s.delete(s.length()-(andOrI.length()),s.length());
        }

        return s.toString();
    }

    /**
     * Generates a set or where clause for sql statements, using the
     * operator of each column.
     * If a CLOB was passed in, then it will not be generated.
     *
     * @param columnsI Columns that need to be generated.
     *
     * @param andOrI Either AND or OR, but really you can add any string.
     *
     * @param isOracleConnectionI If true and the data type is a CLOB/BLOB, then
     *                            the CLOB/BLOB is skipped.
     *
     * @param isSearchByColumnsI Not used.
     *
     * @return Something like this:  id1 = ? AND id2 > ?
     */

    private static String generatePairs(Collection columnsI,String andOrI,
                                        boolean isOracleConnectionI,boolean isSearchByColumnsI)
    {
        StringBuffer s = new StringBuffer();
        Iterator itwhereColumns = columnsI.iterator();

        while( itwhereColumns.hasNext() )
        {
            DbColumn col = (DbColumn)itwhereColumns.next();
            String operator = col.getOperator();
            if(  ( isOracleConnectionI && (col.getType().equals("CLOB") || col.getType().equals("BLOB")) ) ||
                 ( col.getValue() == null && (col.getType().equals("CLOB") || col.getType().equals("BLOB")) ) )
            {
                continue;
            }
            else if( col.getValue() == null )
            {
                // IS NULL is used whatever the separator, so this version only builds WHERE
                // conditions, not SET clauses.
                s.append( " " + col.getName() + " IS NULL "+ andOrI);
            }
            else
            {
                // The operator is written verbatim between the name and the placeholder; ">="
                // gives " age >= ? AND".
                s.append( " " + col.getName() + " " + operator + " ? " + andOrI);
            }
        }

        if( s.length()!=0)
        {
            s.delete(s.length()-(andOrI.length()),s.length());
        }

        return s.toString();
    }
}
