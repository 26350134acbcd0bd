/*
 * Hands out one manager per application name, each able to open JDBC connections and to report
 * whether the target database is Oracle. Names starting with "LOCAL_" are routed to DBAccess's
 * local helpers. Every other name is looked up in the cciOrchestra environment, where a database
 * entry is chosen by key: either the default model database or a DbObject's alternate connection.
 * The DbObject overloads make the same key choice, so callers should pass the same object to
 * getConnection, isOracle and isJDBC3 to get answers that agree.
 */
package com.pelmenix.dba;

import com.pelmenix.orch.auxilliary.cciOrchestra;
import com.pelmenix.utils.db.DBAccess;

import java.sql.Connection;
import java.util.HashMap;

public class DbConnectionManager {

	/**
	 * Raw map from application name to manager. All access goes through the synchronized
	 * getInstance, so concurrent first calls for one name still create a single manager.
	 */
	private static HashMap instances = new HashMap();
	
	String applicationName;
	
	private DbConnectionManager(String applicationName)
	{
		this.applicationName = applicationName;
	}
	
	
	public synchronized static DbConnectionManager getInstance(String applicationName)
	{
		DbConnectionManager manager = (DbConnectionManager)instances.get(applicationName);
		if(manager == null) {
			manager = new DbConnectionManager(applicationName);
			instances.put(applicationName, manager);
		}
		
		return manager;
	}
	
//	 --------------------------------------------------------------------------------------------	
	public Connection getConnection() throws DbException
	{
		
		// indexOf == 0 is a prefix test: "LOCAL_X" qualifies, while "X_LOCAL_" (index 2) does not.
		if(applicationName.indexOf("LOCAL_") == 0 )
			return DBAccess.getLocalConnection(applicationName);
		
		Connection conn = null;
		// The environment is fetched again for each check and for the final lookup instead of
		// being kept in a local variable.
		if(cciOrchestra.getEnv(applicationName) == null)
			throw new DbException("Cannot get environment!");

		if(cciOrchestra.getEnv(applicationName).db("orchestra_model_db") == null)
			throw new DbException("Cannot get db 'orchestra_model_db'!");
			
		
		DBAccess d = cciOrchestra.getEnv(applicationName).db("orchestra_model_db");
		conn = d.get_connection(); 
		if(conn == null)
			throw new DbException("Cannot get a DB connection!");
		
		return conn;
		
	}
//	 --------------------------------------------------------------------------------------------	
	public Connection getConnection(DbObject obj) throws DbException
	{
		
		if(applicationName.indexOf("LOCAL_") == 0 )
			return DBAccess.getLocalConnection(applicationName);
		
		String connectionString = "orchestra_model_db";
		
		// The alternate key is used only when the object asks for it and supplies a non-empty
		// name. Otherwise, including for a null object, the default key applies.
		if((obj != null) && 
		   obj.useAltConnection() 
		   && (obj.getAlternateConnection().length() > 0) )
			connectionString = obj.getAlternateConnection();
		
		Connection conn = null;
		if(cciOrchestra.getEnv(applicationName) == null) {
			throw new DbException("Cannot get environment!");
		}
		if(cciOrchestra.getEnv(applicationName).db(connectionString) == null) {
			throw new DbException("Cannot get db " + connectionString + "!");
		}
				
		DBAccess d = cciOrchestra.getEnv(applicationName).db(connectionString);
		conn = d.get_connection(); 
		if(conn == null) {
			throw new DbException("Cannot get a DB connection!");
		}
		
		return conn;		
	}
//	 --------------------------------------------------------------------------------------------	
	public boolean isJDBC3()
	{
		if(applicationName.indexOf("LOCAL_") == 0) {
			return DBAccess.isJDBC3(applicationName);
		}
		
		DBAccess d = cciOrchestra.getEnv(applicationName).db("orchestra_model_db");		
		// For non-local applications this returns true exactly when the database id contains
		// "ORACLE", which is the same test isOracle uses.
		if(d.get_dbId().indexOf("ORACLE") >= 0)
			return true;
		else
		
			return false;
	}
	
//	 --------------------------------------------------------------------------------------------	
	public boolean isJDBC3(DbObject obj)
	{
		if(applicationName.indexOf("LOCAL_") == 0) {
			return DBAccess.isJDBC3(applicationName);
		}
		
		String connectionString = "orchestra_model_db";
		
		if((obj != null) && (obj.useAltConnection()) && (obj.getAlternateConnection().length() > 0) )
			connectionString = obj.getAlternateConnection();
		
		DBAccess d = cciOrchestra.getEnv(applicationName).db(connectionString);		
		if(d.get_dbId().indexOf("ORACLE") >= 0)
			return true;
		else
		
			return false;
	}	
	
//	 --------------------------------------------------------------------------------------------	
	public boolean isOracle()
	{
		if(applicationName.indexOf("LOCAL_") == 0)
			return DBAccess.isOracle(applicationName);
		
		DBAccess d = cciOrchestra.getEnv(applicationName).db("orchestra_model_db");		
		if(d.get_dbId().indexOf("ORACLE") >= 0)
			return true;
		else
		return false;
	}
	
//	 --------------------------------------------------------------------------------------------	
	public boolean isOracle(DbObject obj)
	{
		if(applicationName.indexOf("LOCAL_") == 0)
			return DBAccess.isOracle(applicationName);
		
		String connectionString = "orchestra_model_db";
		
		if((obj != null) && (obj.useAltConnection()) && (obj.getAlternateConnection().length() > 0) )
			connectionString = obj.getAlternateConnection();
		
		DBAccess d = cciOrchestra.getEnv(applicationName).db(connectionString);		
		if(d.get_dbId().indexOf("ORACLE") >= 0)
			return true;
		else
		return false;
	}
}
