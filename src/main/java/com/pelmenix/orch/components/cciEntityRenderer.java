/*
 * Renders a single-select question as HTML radio buttons, one table row per option, and pairs each
 * shown option with columns read by a per-option SQL query. renderEntity dispatches on the
 * question's type and control type, and generate_radio builds the markup. For each shown option,
 * recordsForKeyValuePair fills the relation SQL template with the option's key and value and then
 * runs it. The last resolved SQL is kept in a field that getNumCols reads.
 */
package com.pelmenix.orch.components;

import com.pelmenix.orch.auxilliary.cciOrchestra;
import com.pelmenix.orch.cciCache;
import com.pelmenix.utils.db.DBAccess;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.utils.OrderedMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class cciEntityRenderer {
	public cciEntityRenderer(cciSimpleQuestion entity,String appName )
	{
		this.q=entity;
		this.appName=appName;
	}
	
	private String relationType = "onetoone";
	public String getRelationType() {
		return relationType;
	}

	public void setRelationType(String _relationType) {
		relationType = _relationType;
	}

	private String relationSql = "";
	public String getRelationSql() {
		return relationSql;
	}

	public void setRelationSql(String _relationSql) {
		relationSql = _relationSql;
	}
	private String resolvedSql = null;
	private cciSimpleQuestion q=null;
	private String appName="";
	
	/**
	 * Replaces the question given to the constructor. Returns null for anything other than a
	 * SingleSelect question with a Radio control.
	 */
	public Map renderEntity(cciCache cache,cciSimpleQuestion en,HashMap params) throws cciException{
		q=en;
		System.out.println("Simple question type: "+q.getType()+", and Control Type = "+q.get_control_type());
		if(q.getType().equals("SingleSelect")&&q.get_control_type().equals("Radio"))
		{
			return generate_radio( params, cache);
		}
		return null;
	}
	
	
	public Map generate_radio(HashMap params,cciCache cache ) throws cciException {
		StringBuffer ret_val = new StringBuffer(512);
		String connStr = null; 
		// A connection passed in under CONNECTIONREF is used as is. Otherwise one is looked up by
		// the CONSTRING name, and any exception during that lookup falls back to the
		// orchestra_model_db connection.
		Connection con=(Connection)params.get("CONNECTIONREF");
		if (con==null){
			try {
				connStr = (String) params.get("CONSTRING");
				DBAccess d = cciOrchestra.getEnv(this.appName).db(connStr);
				con = d.get_connection();
			} catch (Exception e) {
				DBAccess d = cciOrchestra.getEnv(this.appName).db("orchestra_model_db");
				con = d.get_connection();
			} 
		}


		ret_val.append("<FONT COLOR=GRAY>");
		String required_indicator = cache.getEnv().get_property("required_indicator");
		String disabled="";
		// The indicator is blanked both when the property is missing and when the question is not
		// required.
		if (required_indicator == null) {
			required_indicator = "&nbsp;&nbsp;";
		}
		if (!q.get_required()){
	  		required_indicator = "&nbsp;&nbsp;";
		}
		ret_val.append(required_indicator);
		int cnt = 0;
		OrderedMap entityOptions = q.get_options();

		HashMap entity_selections = q.get_selections("key");
	    List entity_eliminations = q.getEliminations();

	    //================================================================================
	    // The actual display loop on the options
		//================================================================================
	    if(entityOptions.size()==0&&!q.getShowControlsWithNoOptions()){
			ret_val.append("<TR>");
			ret_val.append (simpleCol(getNumCols(null,null,con),"No Contracts exist in CARS for this proposal"));
			ret_val.append ("</TR>");
	    }
	    else {
	    		Iterator optionIterator=entityOptions.iterator();
	    		while (optionIterator.hasNext()){
					   String key=(String)optionIterator.next();
					   String value=entityOptions.get(key);
					   String checked = "";
					   int exists = 0;
					   // An option is checked when its key is present in the selections map.
					   if (entity_selections.get(key) == null) {
						 exists = -1;
					   }
					   if (key == null) {
						 key = "";
					   }
					   // An option counts as eliminated if either its value or its key appears in
					   // the eliminations list.
					   int eliminated = entity_eliminations.indexOf(value);
					   if (eliminated < 0) {
					    	eliminated = entity_eliminations.indexOf(key);
					   }
					    if (exists >= 0) {
					   	  checked = " CHECKED ";
						}
					   // Auto-refresh takes precedence. The autosubmit handler is added only when
					   // auto-refresh is off.
					   if (q.getAutoRefresh()) {
					   	checked = checked + " onClick=\"autorefresh('" + q.get_controlId() + "',this.value)\" ";
					   } else if (q.get_autosubmit()) {
						 checked = checked + " onClick=\"autosubmit()\" ";
					   }
					   
					   
					   // disabled is declared outside the loop, so once READONLY is present it
					   // stays set for every later option.
					   if ( params.get("READONLY") != null) {
						    disabled = " disabled ";
							
						}
						 
					   ret_val.append("<TR>");
					   // Eliminated options are skipped unless the question's getEliminated flag
					   // is set. Without READONLY, the input takes its disabled state from
					   // q.disabled(cache).
					   if (eliminated < 0 || q.getEliminated()) {
						  if (disabled.equals("")) {
						    ret_val.append(
						    		simpleCol(1, 
										    		( ((cnt == 0)? "": "&nbsp;&nbsp;")) + 
									 				"<INPUT TYPE=RADIO NAME=\"" +
									 				q.get_controlId() + "\" VALUE=\"" + key + "\" " +
									 				(( params.get("READONLY") == null)?"":(" readonly ")) +
										       		checked + " " +
										       		q.disabled(cache) +
										       		">"
									 	)
						    	);
							} else {
						 	 ret_val.append(
						       simpleCol(1, ( ((cnt == 0)? "": "&nbsp;&nbsp;")) + 
									 			"<INPUT TYPE=RADIO NAME=\"" +
									 			q.get_controlId() + "\" VALUE=\"" + key + "\" " +
									 			(( params.get("READONLY") == null)?"":(" readonly ")) +
									 			checked + " " +
									 			disabled +
									 			">"
									 	)
						 	);
							}

						// Only the first record returned for this option is rendered, one cell per
						// column. The row's closing tag is written only when such a record exists.
						Iterator it = recordsForKeyValuePair(key,value,con).iterator();
							if (it.hasNext()) {
								boolean first = true;
								List nextRecord = (List)it.next();
								Iterator iterator=nextRecord.iterator();
								while (iterator.hasNext())
								{
									ret_val.append(simpleCol(1,(String)iterator.next()) );
									first = false;
								}
								ret_val.append("</TR>");
							}
						}
						// cnt counts every option, eliminated ones included, so the leading
						// spacing depends on the option's position in the full option list.
						cnt++;
						
	    			}

			}
	    	   //================================================================================
			  //End of kv pair display code
			  //================================================================================
			ret_val.append("</FONT>");
			
			// In the no-options case the map holds only Text set to #N/A. Otherwise it carries the
			// control id under Id and the markup under Text.
			HashMap ret=new HashMap();
			if (entityOptions.size()==0&&!q.getShowControlsWithNoOptions()) {
				ret.put("Text", "#N/A");
			} else {
				ret.put("Id", q.get_controlId());ret.put("Text", ret_val.toString());
			}
			
		return ret;
				

		
	}

	/**
	 * Returns 0 unless key, value and resolvedSql are all non-null. Otherwise it runs resolvedSql
	 * and returns the result's column count, which is still 0 when there are no rows. Database
	 * errors are wrapped in cciException.
	 */
	private int getNumCols(String key, String value, Connection con) throws cciException {
		int numberOfColumns=0;
		if ( key != null && value != null && resolvedSql != null ) {
			String sql = new String (resolvedSql);
			try{
				PreparedStatement ps = con.prepareStatement(sql);
				ResultSet rs = ps.executeQuery();
				Vector ret = new Vector();
				Vector rec = null;
				if ( rs.next() ) {
					rec = new Vector();
					ResultSetMetaData rsmd = rs.getMetaData();
					numberOfColumns = rsmd.getColumnCount();
				}	
				
				return numberOfColumns;
				
			}catch(Exception ex){
			throw new cciException(ex);
			}
		}
		return numberOfColumns;
	}

	private static String simpleCol(int colspan, String s)
	{
		return "<TD colspan=" + colspan + ">" + s + "</TD>";
	}
	
	private List recordsForKeyValuePair(String key, String value, Connection con) throws cciException {
		
		// Stores the resolved SQL in the shared field before running it; getNumCols reuses that
		// field.
		resolvedSql = getResolvedRelationSql(key, value);
		String sql = new String (resolvedSql);
		PreparedStatement ps = null;
		try{
			ps = con.prepareStatement(sql);
			ResultSet rs = ps.executeQuery();
			//Make a Vector of Vectors to hold the records.
			Vector ret = new Vector();
			// Move through the result to build the Vector.
			while ( rs.next() ) {
				Vector rec = new Vector();
			//Build a list as a rec while traversing the record.
				ResultSetMetaData rsmd = rs.getMetaData();
				int numberOfColumns = rsmd.getColumnCount();
				for ( int i = 1; i <= numberOfColumns; ++i) {
					rec.add(rs.getString(i));
				}
				ret.add(rec);
			}	
			
			return ret;
			
		}catch(Exception ex){
		throw new cciException(ex);
		}
		finally {
			try {ps.close();} catch (Exception ignore){}	// closes its ResultSet too
		}
		
		
	}


	
	/**
	 * Replaces every QUESTIONKEY, then every QUESTIONVALUE, with a quoted and escaped literal. For
	 * example, relationSql "select c from t where k=QUESTIONKEY" with key "a'b" gives "select c
	 * from t where k='a''b'".
	 */
	private String getResolvedRelationSql(String key, String value) throws cciException {
		StringBuffer sqlBuf = new StringBuffer(relationSql);
		int keypos = sqlBuf.toString().indexOf("QUESTIONKEY");
		while ( keypos != -1)
		{
			sqlBuf.replace(keypos, keypos + "QUESTIONKEY".length(), "'" + escapeSqlLiteral(key) + "'");
			keypos = sqlBuf.toString().indexOf("QUESTIONKEY");
		}
		int valuepos = sqlBuf.toString().indexOf("QUESTIONVALUE");
		while ( valuepos != -1)
		{
			sqlBuf.replace(valuepos, valuepos + "QUESTIONVALUE".length(), "'" + escapeSqlLiteral(value) + "'");
			valuepos = sqlBuf.toString().indexOf("QUESTIONVALUE");
		}
		return sqlBuf.toString();
	}

	// Doubles single quotes so the text stays inside its SQL string literal.
	private static String escapeSqlLiteral(String s) {
		return (s == null) ? null : s.replace("'", "''");
	}
	
	
}
