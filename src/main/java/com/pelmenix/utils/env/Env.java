/*
 * Builds a registry of named data sources and string properties from an XML configuration, read
 * from a file or from an in-memory string. Both load methods parse the input with XMLParser and
 * pass its root to load_node. load_node walks the root's direct children and adds an entry for
 * each DBSOURCE, FTPSOURCE or PROPERTY element. Entries build up across loads, and lookups by name
 * return them from the shared maps.
 */
package com.pelmenix.utils.env;

import com.pelmenix.utils.db.DBAccess;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.network.FtpSource;
import com.pelmenix.utils.parser.ElementNode;
import com.pelmenix.utils.parser.XMLParser;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

public class Env{
    /**
     * Holds DBAccess and FtpSource objects together, keyed by NAME. A later entry with the same
     * name replaces the earlier one, and db() or getFtpSource() throw ClassCastException if the
     * name maps to the other type.
     */
    private HashMap data_sources;
    private HashMap properties;
    private String app_dir = "";
    /**
     * A minimal configuration with an empty root element; loading it adds no entries.
     */
    public static String initenv="<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"+
	" <CCIENVIRONMENT></CCIENVIRONMENT>";
    public Env(){
	data_sources = new HashMap();
	properties = new HashMap();
	app_dir = "";
    }
    public String get_app_dir(){
	return app_dir;
    }
    public String get_property(String key){
	return (String)properties.get(key);
    }
    public void set_property(String key,String val){
	properties.put(key,val);
    }
    public FtpSource getFtpSource(String s){
        return (FtpSource)data_sources.get(s);
    }
    public DBAccess db(String s){
        return (DBAccess)data_sources.get(s);
    }
    /**
     * Treats the argument as a file reference by passing "file" as the source type.
     */
    public void load_env(String s)
        throws cciException{
        load_env(s,"file");
    }
    public void load_env(String s, String s1)
        throws cciException{

        try{
            XMLParser xmlparser = new XMLParser(s, true,s1);
            load_node(xmlparser.getRoot());
            return;
        }
        catch(Exception exception){
            exception.printStackTrace();
            throw new cciException("Env :: Problem loading " + s, exception);
        }
    }
    public void loadString(String s)
        throws cciException{

        try{
            // The "string" source type is passed here so the argument is handed over as XML text.
            XMLParser parser = new XMLParser(s, true,"string");
            load_node(parser.getRoot());
            return;
        }
        catch(Exception e){
            e.printStackTrace();
            throw new cciException("Env :: Problem loading " + s, e);
        }
    }
    /**
     * Returns the live map, so changes made by callers affect later get_property calls.
     */
    public HashMap get_properties(){
	return properties;
    }
    public HashMap get_datasources(){
	return data_sources;
    }
    public void load_node(ElementNode parent)
        throws cciException{

        try{
            // Only direct children are examined; elements of other types are skipped without
            // notice.
            List elements = parent.getChildren();
            ListIterator i = elements.listIterator();
            while(i.hasNext()){
                ElementNode node = (ElementNode)i.next();
		
                if(node.getType().equals("DBSOURCE")){
                    DBAccess db = new DBAccess();
                    String dbid = node.getAttribute("DBID");
                    db.set_dbId(dbid);
                    db.setName(node.getAttribute("NAME"));
                    // The source is registered before its settings are filled in, so the stored
                    // object receives them through the same reference.
                    data_sources.put(db.getName(), db);
                    // Connection settings are read only for this DBID; other DBSOURCE entries keep
                    // just their id and name. If DBID comes back null, this call throws and the
                    // catch below ends the loop, leaving entries added so far in place.
                    if(dbid.equals("CLOUDSCAPE")){
                        db.set_driver(node.getAttribute("DRIVER"));
			System.out.println("I am here");
                        db.set_url(node.getAttribute("URL"));
                        db.set_username(node.getAttribute("USERNAME"));
                        db.set_password(node.getAttribute("PASSWORD"));
                        // app_dir is prefixed to DBPATH; with the empty value set in the
                        // constructor, the path is used as given.
                        db.set_property("cloudscape.system.home",app_dir+node.getAttribute("DBPATH"));
                    }
                }
                if(node.getType().equals("FTPSOURCE")){
                    String name = node.getAttribute("NAME");
                    String sname = node.getAttribute("SNAME");
                    String uname = node.getAttribute("UNAME");
                    String pwd = node.getAttribute("PWD");
                    FtpSource ftpSource = new FtpSource(name, sname, uname, pwd);
                    data_sources.put(name, ftpSource);
                }
                if(node.getType().equals("PROPERTY")){
		    System.out.println("Setting property "+node.getAttribute("KEY"));
                    properties.put(node.getAttribute("KEY"), node.getAttribute("VALUE"));
                }
            }
            return;
        }
        catch(Exception exception){
            exception.printStackTrace();
            // The cause is not attached here, so only the printed trace shows it.
            throw new cciException("Env :: Problem loading node ");
        }
    }
}
