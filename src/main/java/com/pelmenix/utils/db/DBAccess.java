package com.pelmenix.utils.db;

import com.pelmenix.dba.DbException;
import com.pelmenix.orch.auxilliary.cciOrchestra;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.logger.OrchestraLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Description: Facilitates access to databases.
 * Accepts basic JDBC parameters and provides utility methods for
 * accessing the database.
 */
public class DBAccess {
	/**
	 * This holds the transaction connection once get_connection runs inside a transaction. It is
	 * shared by every statement until the transaction ends.
	 */
	private Connection connection = null;
	private boolean transactionStarted = false;

	public void setConnection( Connection conn ) {
		this.connection = conn;
	}

	public Connection getConnection() {
		return this.connection;
	}

    // Member variables
    /**
     * A short name to identify this database access request.
     */
    private String _name="";

    /**
     * The database id is used to determine the driver to use for access.
     * Valid values include [ORACLE, MSSQLSERVER_ODBC, MSSQLSERVER_POOL,
     *                          ORACLE_POOL, JRUN_ORACLE_POOL]
     */
    private String _dbId=null;

    /**
     * The database URL to use for this database access request.
     */
    private String _url="";

    /**
     * Only to be used with pooled connections
     */
    private String _dsn="";

    /**
     * The username for this database access request.
     * Usernames are case insensitive in SQL.
     */
    private String _username="";

    /**
     * The password for this database access request.
     */
    private String _password="";

    /**
     * The driver for this database access request.
     */
    private String _driver="";

    /**
     * HashMap of extra properties which might be needed in certain DB drivers
     */
    private HashMap _properties = new HashMap();


    /**
     * The binary stream to store java objects into a database.
     */
    private ByteArrayOutputStream _bos = new ByteArrayOutputStream();

    /**
     * An internal object to convert java objects into an object stream to be
     * saved into a database.
     */
    private ObjectOutputStream _out = null;

    /**
     * An internal object to provide a stream of data to be saved into a database.
     */
    private InputStream _ios;

    /**
     * A parameterized SQL statement to execute on the database.
     */
    private PreparedStatement _pstmt = null;

    /**
     * An un-parameterized SQL statement to execute on the database.
     */
    private Statement _stmt = null;

    /**
     * A utility ResultSet.
     */
    private ResultSet _rs = null;


    // Getters and Setters

    /**
     * Sets a short name to identify the database access request.
     * @param name The short name to use for this database access request.
     */
    public void setName( String name ) {
        _name = name;
    }

    /**
     * Sets the database id.
     * Valid values include [ORACLE, MSSQLSERVER_ODBC, MSSQLSERVER_POOL,
     *                          ORACLE_POOL, JRUN_ORACLE_POOL]
     * @param dbId The database id to use for this database access request.
     */
    public void set_dbId(String dbId) {
        _dbId = dbId;
    }

    /**
     * Sets the dsn (only for pooled connections
     * @param dsn The data source name to use.
     */
    public void set_dsn(String dsn) {
        _dsn = dsn;
    }

    /**
     * Sets the username for this database access request.
     * @param username The username to use for this database access request.
     */
    public void set_username(String username) {
        _username = username;
    }

    /**
     * Sets the password for this database access request.
     * @param password The password to use for this database access request.
     */
    public void set_password(String password) {
        _password = password;
    }

    /**
     * Sets the driver for this database access request.
     * @param driver The driver to use for this database access request.
     */
    public void set_driver(String driver) {
        _driver = driver;
    }

    /**
     * Sets the URL for this database access request.
     * @param url The URL to use for this database access request.
     */
    public void set_url(String url) {
        _url = url;
    }

    public String get_dbId() {
        return this._dbId;
    }

    public String get_db_id() {
        return this._dbId;
    }

    public String get_dsn() {
        return this._dsn;
    }

    public String get_username() {
        return this._username;
    }

    public String getName() {
        return this._name;
    }

    public String get_password() {
        return this._password;
    }

    public String get_driver() {
        return this._driver;
    }

    public String get_url() {
        return this._url;
    }

    /**
     * get a property
     * @param key The property key.
     */
    public String get_property(String key) {
      return (String)this._properties.get(key);
    }

    /**
     * set a property
     * @param key The property key.
     * @param val The property val.
     */
    public void set_property(String key, String val) {
      _properties.put(key,val);
    }

    /**
     * remove a property
     * @param key The property key.
     */
    public void remove_property(String key) {
      _properties.remove(key);
    }

    /**
     * Constructs a connection based on the driver and db id.
     * @return Connection A connection to the given database type.
     * @throws DbException
     */
    public synchronized Connection get_connection() throws DbException {
    	// While a transaction is running, every caller gets the one stored connection, so all
    	// statements share its commit or rollback. The stored connection is created by the first
    	// call after startTransaction.
    	if( transactionStarted && getConnection() != null ) {
    		return getConnection();
    	}
    	Connection _con = null;
    	//	Returns the new connection object for a specified datasource
    	if (_con==null) {
		    try {
		      // _dbId starts as null. The resulting NullPointerException here is caught below and
		      // rethrown as DbException.
		      if (_dbId.equals("CLOUDSCAPE")) {
		    	  // This property must be set, because System.setProperty throws on a null value.
		    	  System.setProperty("cloudscape.system.home",this.get_property("cloudscape.system.home"));
		          Class.forName(_driver);
		          _con = DriverManager.getConnection(_url);
		      } else if (_dbId.equals("MSSQLSERVER_POOL")) {
					Driver myDriver = (Driver)
						Class.forName(_driver).newInstance();
			       	// The username and password are not passed for this id; only the URL is used.
			       	_con = myDriver.connect(_url, null);
		      } else if (_dbId.equals("ORACLE_POOL")) {
					Driver myDriver = (Driver)
						Class.forName(_driver).newInstance();
			       	_con = DriverManager.getConnection(_url);
		      } else if (_dbId.equals("JRUN_ORACLE_POOL")) {
				OrchestraLogger.error("IN JRUN_ORACLE_POOL");
			    InitialContext context = null;
			    int step = 0;
				try {
					context = new InitialContext();
					step = 1;
	                DataSource ds = (DataSource)context.lookup(
	    					"java:comp/env/jdbc/" + _dsn);
	                step = 2;
	                _con = ds.getConnection();
	                step = 3;
	                if (_con==null) throw new DbException("_con is null in DbAccess.get_connection()");
	                step = 4;
				} catch(Exception ex) {
				  // Connection not ready yet
				  OrchestraLogger.error("Exception in first block: step ="+step,ex);
				  if (_con!=null) {
				  	try {
						_con.close();
					} catch (SQLException ex1) {
						OrchestraLogger.error("_con != null, SQLException: step ="+step,ex1);
					}
				  }
				  if (context!=null) {
				    try {
						context.close();
					} catch (NamingException ex11) {
						OrchestraLogger.error("Context != null,tried context.close NamingException: step ="+step,ex11);
					}
				  }
				}
		      } else if (_dbId.equals("ORACLE")) {

				    Driver myDriver = (Driver)
					Class.forName(_driver).newInstance();

					_con = DriverManager.getConnection(_url,_username,_password);

		      } else if (_dbId.equals("MSSQLSERVER_ODBC")) {
		            Class.forName(_driver);
		            _con = DriverManager.getConnection(_url,_username,_password);
		      } else if (_dbId.equals("QED")) {
		          Class.forName(_driver);
		          _con = DriverManager.getConnection(_url);
		      }
		      // This check is a separate if, not part of the else-if chain. Since _dbId can equal
		      // only one value, it still matches at most one branch.
		      if (_dbId.equals("HSQL")) {
				    Class.forName(_driver);
				    _con = DriverManager.getConnection(_url,_username,_password);
		      }
		    } catch(Exception e) {
		      throw new DbException("DBAccess :: Unable to instantiate connection " + _name,e);
		    }

    	}
    	// In a transaction, the new connection is stored and auto-commit is switched off, so later
    	// statements stay uncommitted until commitTransaction or rollbackTransaction. If no
    	// connection was made, for example after a failed JNDI lookup or an unknown db id, this
    	// throws instead of storing null.
    	if( transactionStarted ){
    		if( _con != null ) {
    			try{
    				setConnection( _con );
    				getConnection().setAutoCommit( false );
    				return getConnection();
    			}catch( Exception e ) {
    				throw new DbException( e );
    			}
    		} else {
    			throw new DbException( "DBAccess : Invalid state of stored connection in DBAccess" );
    		}
    	} else {
    		// Outside a transaction this can be null: a JRUN_ORACLE_POOL failure is only logged,
    		// and an unmatched db id sets nothing.
    		return _con;
    	}

  }

  	/**
	 * Method to start the database transaction.
	 * A flag "transactionStarted" is set to true to indicate that the
	 * transaction has been started.
	 * @throws DbException
	 * @throws SQLException
	 */
	public void startTransaction() throws DbException, SQLException {
		// No connection is opened here. The transaction connection is created lazily by the next
		// get_connection call.
		transactionStarted = true;
	}
	public void endTransaction() throws DbException, SQLException {
		// This only clears the flag. It does not commit, roll back or close the stored connection,
		// which stays in the field. A later close() with that connection will close it, because
		// the transaction check no longer holds.
		transactionStarted = false;
	}
	public void rollbackTransaction() throws DbException, SQLException {
		// The stored connection only exists after some statement has run inside the transaction.
		// Rolling back straight after startTransaction therefore throws the invalid state error.
		if( transactionStarted ) {
			Connection conn = getConnection(); //Get a connection (doesn't matter whether mssql,oracle,hsql)
			if( conn != null ) {
				conn.rollback(); //Rollback all begin transaction statements as well as other db statements (insert, delete,...)
			} else {
				throw new DbException( "DBAccess: Invalid state of stored connection in DBAccess" );
			}
		} else {
			throw new DbException("Can't Rollback Transaction. Transaction not started yet");
		}
	}
	public void commitTransaction() throws DbException, SQLException {
		if( transactionStarted ) {
			Connection conn = getConnection();
			if( conn != null ) {
				conn.commit(); //Commit all begin transaction statements as well as other db statements (insert, delete,...)
			} else {
				throw new DbException( "DBAccess: Invalid state of stored connection in DBAccess" );
			}
		} else {
			throw new DbException("Can't commit Transaction. Transaction not started yet");
		}
	}

	/**
	 * Creates a local connection pointing to a local ODBC database.
	 * @return Connection A connection to the temporary local database.
	 * @throws DbException
	 */
	public static Connection getLocalConnection(String applicationName) throws DbException {

    		try {
				// This uses the JDBC-ODBC bridge driver, a fixed DSN named localDB and empty
				// credentials.
				String driver = "sun.jdbc.odbc.JdbcOdbcDriver";
				String url = "jdbc:odbc:localDB";

				String userName = "";
				String password = "";

				// Load the driver.
				Class.forName(driver);
				return DriverManager.getConnection(url,userName,password);
		    } catch(Exception e) {
		      throw new DbException("DBAccess :: Unable to instantiate connection " + applicationName,e);
		    }
  }

  /**
   * Used only for transitioning to jdbc 3
   */
	public static boolean isOracle(String applicationName) {

		// This returns false whatever the application name is.
		return false;

	}

  /**
   * Used only for transitioning to jdbc 3
   */
	public static boolean isJDBC3(String applicationName) {

		// This returns true whatever the application name is.
		return true;

	}

  public synchronized Rset execute_query(String stmt) throws DbException {
    return execute_query(stmt,null);
  }

  /**
   * Executes a query against a database.  Parameters are optional.
   * @param stmt The SQL string to query the database.
   * @param params Optional SQL parameters.
   * @return Rset A resultset containing the result of the query.
   * @throws DbException
   */
  public Rset execute_query(String stmt, HashMap params) throws DbException {
    Connection con = null;
    PreparedStatement ps = null;
    try {
      con = get_connection();
      ps = con.prepareStatement(stmt);
      // Keys are 1-based parameter positions given as strings. For example, {"1"->"abc", "2"->7}
      // binds setString(1,"abc") and setInt(2,7). A non-numeric key throws NumberFormatException,
      // which is wrapped in DbException. Other value types are Java-serialized by setObject.
      if (params != null) {
        Iterator keys = (params.keySet()).iterator();
        while(keys.hasNext()) {
          String key = (String)keys.next();
          Object value = params.get(key);
          if (value instanceof String) {
            ps.setString(Integer.parseInt(key),(String)value);
          } else if (value instanceof Integer) {
          	ps.setInt(Integer.parseInt(key),((Integer)value).intValue());
          } else {
          	setObject(ps,Integer.parseInt(key),value);
          }
        }
      }
      ResultSet rs = ps.executeQuery();
      // The finally block closes the statement, and the connection when no transaction is running,
      // after this Rset is built but before the caller receives it.
      Rset ret = new Rset(rs,_dbId);
      return ret;
    } catch(Exception e) {
      throw new DbException(e);
    } finally {
      try{if (ps!=null) ps.close();}catch(Exception e){}
      close(con);
    }
  }

  public int execute_update(String stmt) throws DbException {
    return execute_update(stmt, null);
  }

  /**
   * Executes an update against the database.  Parameters are optional.
   * @param stmt The SQL string to use in the update.
   * @param params Optional SQL parameters.
   * @return int The number of records updated.
   * @throws DbException
   */
  public synchronized int execute_update(String stmt, HashMap params) throws DbException {
    Connection con = null;
    PreparedStatement ps = null;
    try {
      con = get_connection();
      ps = con.prepareStatement(stmt);
      if (params != null) {
        Iterator keys = (params.keySet()).iterator();
        while(keys.hasNext()) {
          String key = (String)keys.next();
          Object value = params.get(key);
          if (value instanceof String) {
            ps.setString(Integer.parseInt(key),(String)value);
          } else if (value instanceof Integer) {
          	ps.setInt(Integer.parseInt(key),((Integer)value).intValue());
          } else if (value instanceof byte[]) {
          	// A byte[] is bound as raw bytes here. execute_query has no such branch, so a byte[]
          	// passed there is serialized by setObject instead.
          	setBytes(ps,Integer.parseInt(key),value);
          } else {
          	setObject(ps,Integer.parseInt(key),value);
          }
        }
      }
      int ret = ps.executeUpdate();
      return ret;
      }catch(Exception e){
          throw new DbException("DBAccess :: Error in executeUpdate",e);
      } finally {
          try{if (ps!=null) ps.close();}catch(Exception e){}
          close(con);
      }
  }

  /**
   * Sets the option in a prepared statement at the given offset
   * to the given int value.
   * @param col The parametized option to set.
   * @param val The value to use for the parameterized option.
   * @throws DbException
   */
  public void setInt( int col, int val) throws DbException {
    try {
      _pstmt.setInt(col,val);
    } catch(Exception e) {
      throw new DbException("DBAccess :: Error in setInt(" + col + "," + val + ") " + _name,e);
    }
  }

  /**
   * Sets the option in a prepared statement at the given offset
   * to the given String value.
   * @param col The parametized option to set.
   * @param val The value to use for the parameterized option.
   * @throws DbException
   */
  public void setString( int col, String val) throws DbException {
    try {
      _pstmt.setString(col,val);
    } catch(Exception e) {
      throw new DbException("DBAccess :: Error in setString(" + col + "," + val + ") " + _name,e);
    }
  }

  /**
   * Sets the option in a prepared statement at the given offset
   * to the given Object value.
   * @param col The parametized option to set.
   * @param value The value to use for the parameterized option.
   * @throws DbException
   */
  public void setObject( PreparedStatement ps, int col, Object value) throws DbException {
    try {
      // Only CLOUDSCAPE gets the object directly. Every other id stores the Java serialization of
      // the value, so the value must be Serializable. available() on a ByteArrayInputStream is its
      // full length, so the bound length covers the whole stream.
      if (_dbId.equals("CLOUDSCAPE")) {
        ps.setObject(col,value);
      } else {
        InputStream stream = object_to_input_stream(value);
        ps.setBinaryStream(col,stream,stream.available());
      }
    } catch(Exception e) {
      throw new DbException("DBAccess :: Error in setObject(" + col + ") " + _name,e);
    }
  }

  public void setBytes( PreparedStatement ps, int col, Object value) throws DbException {
    try {
      if (_dbId.equals("CLOUDSCAPE")) {
        ps.setObject(col,value);
      } else {
        ByteArrayInputStream stream = new ByteArrayInputStream((byte[])value);
        ps.setBinaryStream(col,stream,stream.available());
      }
    } catch(Exception e) {
      throw new DbException("DBAccess :: Error in setBytes(" + col + ") " + _name,e);
    }
  }

  /**
   * This version of DBAccess provides a single available utility method:
   * This utility method, masked_query, uses a sql that will return one column.
   * Using a mask produces the outputed String.
   * This is used for results that 'look cute', like a phone number that includes the
   * area code prefix and a specific number of digits.  '(' ')' and '-' can appear
   * in the masks. [] are used to delimit the fields to replace within the mask.
   * Example:  select user_name, user_phone, user_zip, name, address from orchestra_users
   *           mask:  (Call [1] at [2]) or mail to us at [3] or send [4] to [5]
   * @param _sql Query to execute (no parameters)
   * @param _mask String that represents the output mask, see above
   * @return String The outputed results, with the mask applied
   */
  public String masked_query(String _sql,String _mask) throws DbException {

    String retVal 	= "";
    Vector prefix 	= new Vector();
    Vector fields 	= new Vector();
    String tempmask = _mask;
    String keystring = "";

    int index = 1;
    int start = 0;
    int end = 0;
    int col = 0;

    // Since have a temporary mask anyway, do the following
	while (tempmask.indexOf("[") > -1)
	 {
		  start = tempmask.indexOf("[");
		  end = tempmask.indexOf("]") + 1;
		  // Create two vectors here, prefix strings, and fields
		  prefix.add(tempmask.substring(0,start));
		  fields.add(tempmask.substring(start+1,end-1));
		  tempmask = tempmask.substring(end);
		  index++;
	}

	// now, the index is one greater than the number of fields
	  Rset rs = execute_query(_sql);
	  // Rows are concatenated with no separator. Each field must be an integer column number, and
	  // a null from getString is appended as the text "null".
	  while (rs.next()) {
	  // Now want to process each set in this record
	  for (int i=0;i<index-1;i++)
	   {
			keystring = (String) prefix.elementAt(i);
			retVal = retVal + keystring;
			keystring = (String) fields.elementAt(i);
			col = (new Integer(keystring)).intValue();
			retVal = retVal + rs.getString(col);
		}
		// Now, at the end, add whatever is left of the mask
		retVal = retVal + tempmask;
	  }
     return retVal;
  }

  /**
   * Sets the option in a prepared statement at the given offset
   * to the given Object value.
   * @param col The parametized option to set.
   * @param value The value to use for the parameterized option.
   * @throws DbException
   */
  public void setObject( int col, Object value) throws DbException {
  	setObject(_pstmt,col,value);
  }

  /**
   * Closes the connection, and any objects that are currently
   * available, it also nulls the objects.
   * While a transaction is running, the stored transaction connection is kept open.
   *
   * @param _con The connection to close
   */
  public synchronized void close(Connection _con) throws DbException {
    // The stored transaction connection is kept open here, and only the statements are closed. Any
    // other connection, or any connection when no transaction is running, is closed.
    if( transactionStarted && getConnection() == _con ) {
		try {
	        if (_pstmt!=null) _pstmt.close();
	        if (_stmt!=null) _stmt.close();
		} catch(Exception e) {
	        throw new DbException(e);
		}

    } else if( !transactionStarted || ( transactionStarted && _con != getConnection() ) ) { 
	    try {
	      if (_con!=null) _con.close();
		     if (_pstmt!=null) _pstmt.close();
		     if (_stmt!=null) _stmt.close();
	    } catch(Exception e) {
	      throw new DbException("DBAccess :: Error in close(connection con) " + _name,e);
	    }
    }
    _pstmt=null;
    _stmt=null;
    _con = null;
  }


  /**
   * Converts a java object to an input stream to be saved in the database.
   * @param _object The object to convert to a stream.
   * @return InputStream The stream of data from the database.
   * @throws DbException
   */
  public InputStream object_to_input_stream(Object _object) throws DbException {
    // Every call makes a new buffer. The previous stream held in _ios is closed first, which for a
    // ByteArrayInputStream has no effect on reads.
    try{
      // construct the input stream
      _bos = new ByteArrayOutputStream();
      _out = new ObjectOutputStream(_bos);
      if (_ios!=null) _ios.close();
      _out.writeObject(_object);
      _out.flush();
      _ios = new ByteArrayInputStream(_bos.toByteArray());
    } catch(Exception e) {
      _ios = null;
      throw new DbException("DBAccess :: Error in converting object to input stream " + _name ,e);
    }
    return _ios;
  }


  /**
   * Retrieves the directory where the cloudscape database resides,
   * read from the first line of the file "dir.txt".
   * @return String The install directory for the database.
   * @throws DbException
   */
  public String get_install_dir() throws DbException {

      String installdir = "";
      try {

		    // dir.txt is resolved against the working directory. Only the first line is read, and
		    // backslashes become slashes: C:\db\cs gives C:/db/cs. With no such file, the result
		    // is "".
		    File install_info = new File("dir.txt");
		    if (install_info.isFile()) {
		    	FileInputStream fin = new FileInputStream(install_info);
	            int ch = 0;
	            while ((ch = fin.read()) != -1)
		    		if ( ((char)ch == '\r') || ((char)ch == '\n') ) break;
		    		else installdir += ((char)ch == '\\') ? '/' : (char)ch;
		    }
      } catch(Exception e) {
       	throw new DbException("DBAccess :: Unable to get install directory " + _name,e);
      }

      return installdir;
  }



// Below are methods for saving objects to database

/**
 * Saves a java object to the database.
 * @param appName
 * @param params
 * @param name
 * @param version
 * @param user
 * @throws cciException
 */
  public static void saveModel(String appName,HashMap params,String name,String version,String user) throws cciException {
    Connection con = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      // params must hold "id" as integer text, "class" as byte[] and "xml" as a String. A
      // non-numeric id throws before anything is written.
      String saveId = (String)params.get("id");
      // The table name may be configured per application
      String orchestraModelTable = cciOrchestra.getEnv(appName).get_property("orchestra_model_table");
      if (orchestraModelTable == null) orchestraModelTable = "orchestra_models";
      boolean newmodel = true;
      DBAccess db = ((cciOrchestra.getEnv(appName)).db("orchestra_model_db"));
      con = db.get_connection();
      ps = con.prepareStatement("select model_id from " + orchestraModelTable + " where model_id = ?");
      ps.setInt(1,Integer.parseInt(saveId));
      rs = ps.executeQuery();
      // Whether the id already exists decides between insert and update.
      if (rs.next()) newmodel=false;
      try{rs.close();}catch(Exception e){throw new cciException(e);}
      try{ps.close();}catch(Exception e){throw new cciException(e);}

      InputStream class_stream = new ByteArrayInputStream((byte[])params.get("class"));
      String xml_string = ((String)params.get("xml"));
      new StringReader(xml_string);

      if (newmodel) {
          if (db.get_dbId().indexOf("ORACLE")>=0) {
          	// On Oracle, the row is inserted with empty_clob() and empty_blob() locators. The
          	// content is then streamed into them by selecting the row FOR UPDATE. Without the
          	// empty locators, getClob/getBlob would return null and nothing would be written.
          	ps = con.prepareStatement("insert into " + orchestraModelTable + " (model_id,model_name,model_version,model_xml,model_class,model_author,model_last_modified_by,model_status) values (?,?,?,empty_clob(),empty_blob(),?,?,0)");
          	ps.setInt(1,Integer.parseInt(saveId));
          	ps.setString(2,name);
          	ps.setString(3,version);
          	ps.setString(4,user);
          	ps.setString(5,user);
          	ps.executeUpdate();
          	// insert_clob and insert_blob each commit on this connection. On Oracle, the row and
          	// the CLOB are committed before the BLOB is written, and the rollback in the catch
          	// block cannot undo those commits.
          	insert_clob(orchestraModelTable,"model_xml",xml_string,"model_id",saveId,con);
          	insert_blob(orchestraModelTable,"model_class",class_stream,"model_id",saveId,con);
          } else {
          	ps = con.prepareStatement("insert into " + orchestraModelTable + " (model_id,model_name,model_version,model_xml,model_class,model_author,model_last_modified_by,model_status) values (?,?,?,?,?,?,?,0)");
          	ps.setInt(1,Integer.parseInt(saveId));
          	ps.setString(2,name);
          	ps.setString(3,version);
          	ps.setString(4,(String)params.get("xml"));
          	ps.setBytes(5,(byte[])params.get("class"));
          	ps.setString(6,user);
          	ps.setString(7,user);
          	ps.executeUpdate();
          }
      } else {
        // An empty name keeps the stored name, version and last-modified user, and replaces only
        // the XML and class.
        if (!name.equals("")) {
            if (db.get_dbId().indexOf("ORACLE")>=0) {
            	ps = con.prepareStatement("update " + orchestraModelTable + " set model_name=?,model_version=?,model_xml=empty_clob(),model_class=empty_blob(),model_last_modified_by=? where model_id=?");
            	ps.setString(1,name);
            	ps.setString(2,version);
            	ps.setString(3,user);
            	ps.setInt(4,Integer.parseInt(saveId));
            	ps.executeUpdate();
            	insert_clob(orchestraModelTable,"model_xml",xml_string,"model_id",saveId,con);
            	insert_blob(orchestraModelTable,"model_class",class_stream,"model_id",saveId,con);
            } else {
            	ps = con.prepareStatement("update " + orchestraModelTable + " set model_name=?,model_version=?,model_xml=?,model_class=?,model_last_modified_by=? where model_id=?");
            	ps.setString(1,name);
            	ps.setString(2,version);
            	ps.setString(3,(String)params.get("xml"));
            	ps.setBytes(4,(byte[])params.get("class"));
            	ps.setString(5,user);
            	ps.setInt(6,Integer.parseInt(saveId));
            	ps.executeUpdate();
            }
          } else {
              if (db.get_dbId().indexOf("ORACLE")>=0) {
              	ps = con.prepareStatement("update " + orchestraModelTable + " set model_xml=empty_clob(),model_class=empty_blob() where model_id=?");
              	ps.setInt(1,Integer.parseInt(saveId));
              	ps.executeUpdate();
              	insert_clob(orchestraModelTable,"model_xml",xml_string,"model_id",saveId,con);
              	insert_blob(orchestraModelTable,"model_class",class_stream,"model_id",saveId,con);
              } else {
              	ps = con.prepareStatement("update " + orchestraModelTable + " set model_xml=?,model_class=? where model_id=?");
              	ps.setString(1,(String)params.get("xml"));
              	ps.setBytes(2,(byte[])params.get("class"));
              	ps.setInt(3,Integer.parseInt(saveId));
              	ps.executeUpdate();
              }
          }
      }
      con.commit();
    } catch(Exception e) {
      try{con.rollback();}catch(Exception ee){throw new cciException(ee);}
      throw new cciException(e);
    } finally {
      // The connection is closed directly, not through DBAccess.close, so a running transaction's
      // connection is closed too. A null result set or statement is ignored.
      processFinalClause(rs,ps,con);
    }
  }

  /**
   * Loads a java object in a given application by ID.
   * @param appName
   * @param id
   * @return List A list of objects retrieved.
   * @throws cciException
   */
  public static List loadModel(String appName, String id) throws cciException {
    Connection con = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    List ret = new ArrayList();

    String orchestraModelTable = cciOrchestra.getEnv(appName).get_property("orchestra_model_table");
    if (orchestraModelTable == null) orchestraModelTable = "orchestra_models";

    try{
        DBAccess db = (cciOrchestra.getEnv(appName)).db("orchestra_model_db");
        con = db.get_connection();
    	ps = con.prepareStatement("select model_xml,model_class from " + orchestraModelTable + " where model_id=?");
    	ps.setInt(1,Integer.parseInt(id));
    	rs = ps.executeQuery();
    	// The list holds the XML String and then the class bytes, or is empty when the id is not
    	// found. The Oracle path requires the driver to return oracle.sql CLOB and BLOB objects.
    	if (rs.next()) {
            if (db.get_dbId().indexOf("ORACLE")>=0) {
                ret.add(read_clob((CLOB)rs.getClob(1)).toString());
                ret.add(read_blob((BLOB)rs.getBlob(2)));
            } else {
                ret.add(rs.getString(1));
                ret.add(rs.getBytes(2));
            }
    	}
    } catch(Exception e) {
      throw new cciException(e);
   } finally {
      processFinalClause(rs,ps,con);
    }
    return ret;
  }

  private static void processFinalClause(ResultSet rs, PreparedStatement ps, Connection con)
                               throws cciException {
    try{rs.close();}catch(Exception e){};
    try{ps.close();}catch(Exception e){};
    try{con.close();}catch(Exception e){throw new cciException(e);}
  }

  private static StringBuffer read_clob(CLOB clob) throws cciException {
    InputStream stream = null;
    int ch = 0;
    StringBuffer stb = null;
    try {
    	// A null or zero-length CLOB gives an empty buffer. Each byte of the ASCII stream becomes
    	// one char, and the length is cast to int.
    	if (clob==null) {
    	    return new StringBuffer("");
    	}
    	if (clob.length()<=0) {
    	    return new StringBuffer("");
    	}
    	stb = new StringBuffer((int)clob.length());
        stream = new BufferedInputStream(clob.getAsciiStream(),(int)clob.length());
        while ((ch=stream.read())!=-1) {
        	stb.append((char)ch);
        }
    } catch(Exception e) {
      throw new cciException(e);
    } finally {
    	try {
    	  if (stream!=null) stream.close();
	    } catch(Exception e) {
	      throw new cciException(e);
	    }
    }
    return stb;
  }

  private static byte[] read_blob(BLOB blob) throws cciException {
     if (blob == null) return null;
     byte[] retb = null;
    try {
    	// BLOB positions start at 1. The length is cast to int.
    	retb = blob.getBytes(1,(int)blob.length());
    } catch(Exception e) {
      throw new cciException(e);
    }
    return retb;
  }

  /**
   * Inserts a CLOB object to a given table and column.
   * @param table The table to save the object to.
   * @param column The column in the table to save the object in.
   * @param data The java object to save as a CLOB.
   * @param columnid
   * @param columnidData
   * @param conn The connection to the database.
   * @throws DbException
   */
  private static void insert_clob( String table, String column, String data,String columnid,String columnidData, Connection conn) throws DbException  {
    try {
         conn.setAutoCommit(false);
         // columnidData is placed in the SQL as a literal and must be numeric text. For example,
         // "42" gives "WHERE model_id=42 for update". FOR UPDATE locks the row until the commit
         // below.
         ResultSet rset = conn.createStatement().executeQuery("SELECT " + column + " FROM " + table + " WHERE " + columnid +"="+ columnidData + " for update");
         CLOB clobValue = null;
         if ( rset.next() )  {
             clobValue = (CLOB) rset.getClob(column);
         }


        // Now update the CLOB with the ByteArrayInputStream object
        if ( clobValue != null )    {
            OutputStream output= clobValue.getAsciiOutputStream();
            ByteArrayInputStream input = new ByteArrayInputStream(data.getBytes());
            int ch = 0;
        	while ((ch=input.read())!=-1) output.write(ch);
            output.close();
        }
        conn.commit();
     } catch(Exception e) {
         throw new DbException(e);
     }
  }

/**
   * Inserts a CLOB object to a given table and column.
   * @param table The table to save the object to.
   * @param column The column in the table to save the object in.
   * @param data The java object to save as a CLOB.
   * @param condition
   * @param conn The connection to the database.
   * @throws DbException
   */
  private static void insert_clob( String table, String column, String data,String condition,Connection conn) throws DbException  {
    try {
         conn.setAutoCommit(false);
         // The condition is inserted verbatim after WHERE.
         ResultSet rset = (conn.createStatement()).executeQuery("SELECT " + column + " FROM " + table + " WHERE " + condition + " for update");
         CLOB clobValue = null;
         if ( rset.next() )  {
             clobValue = (CLOB) rset.getClob(column);
         }

        // Now update the CLOB with the ByteArrayInputStream object
        if ( clobValue != null )    {
        	OutputStream output= clobValue.getAsciiOutputStream();
            ByteArrayInputStream input = new ByteArrayInputStream(data.getBytes());
            int ch = 0;
        	while ((ch=input.read())!=-1) output.write(ch);
            output.close();
        }
        conn.commit();
     } catch(Exception e) {
         throw new DbException(e);
     }
  }

  /**
   * Inserts a BLOB object to a given table and column.
   * @param table The table to save the object to.
   * @param column The column in the table to save the object in.
   * @param data The java object to save as a BLOB.
   * @param conn The connection to the database.
   * @throws DbException
   */
  private static void insert_blob( String table, String column, InputStream data,String columnid,String columnidData, Connection conn) throws DbException  {
    try {
         conn.setAutoCommit(false);
         ResultSet rset = conn.createStatement().executeQuery("SELECT " + column + " FROM " + table + " WHERE " + columnid +"="+ columnidData + " for update");
         BLOB blobValue = null;
         if ( rset.next() )  {
        	 blobValue = (BLOB) rset.getBlob(column);
         }

        // The input stream is read byte by byte to its end, so it is consumed and cannot be reused
        // for a second write.
        if ( blobValue != null )    {
          OutputStream output=blobValue.getBinaryOutputStream();
          int byteValue=0;
            while((byteValue=data.read())!=-1) { output.write(byteValue); }
          output.close();
        }
        conn.commit();
      } catch(Exception e) {
        throw new DbException(e);
    }
  }

  /**
   * Close a db's connection, result set, and prepared statement
   * @param rs The resultset
   * @param ps The prepared statement
   * @param conn The connection to close
   */
public synchronized void close(ResultSet rs, PreparedStatement ps, Connection conn) throws DbException {

 // This applies the same rule as close(Connection): the transaction connection stays open, and
 // only the result set and statement are closed.
 if ( transactionStarted && getConnection() == conn ){
  	try {
		if (rs!=null) rs.close();
	}catch(Exception e){
		throw new DbException(e);
	}
	try {
		if (ps!=null) ps.close();
	}catch(Exception e){
		throw new DbException(e);
	}

 } else if ( !(transactionStarted) || (transactionStarted && conn != getConnection() ) ) {
   	try {
		if (rs!=null) rs.close();
	} catch(Exception e) {
		throw new DbException(e);
	}
	try {
		if (ps!=null) ps.close();
	} catch(Exception e) {
		throw new DbException(e);
	}
	try {
		if (conn!=null) conn.close();
	} catch(Exception e) {
		throw new DbException(e);
	}

 }

}




} // End of main class
