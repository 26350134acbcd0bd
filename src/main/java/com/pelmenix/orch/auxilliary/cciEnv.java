/*
 * Holds one application's environment settings, built from a parsed ElementNode tree: data
 * sources, properties, templates, HTML displays and controllers. load_node sends each child node
 * to the map for its type and creates an object for every named HTTP or controller class as it
 * goes. Templates map a template name to a class name, and the gif, label, display and
 * template-name maps are keyed by that class name. toXML writes everything back in the same
 * element format, and writefile saves that text to a file.
 */
package com.pelmenix.orch.auxilliary;

import com.pelmenix.utils.db.DBAccess;
import com.pelmenix.utils.env.Env;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.network.FtpSource;
import com.pelmenix.utils.parser.ElementNode;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

//cci specific environment settings
//maps template tags to class files. 
public class cciEnv extends Env
{
	/**
	 * Keeps the original DBSOURCE and FTPSOURCE nodes by name so toXML can write them back as
	 * loaded; the connection objects built from them go into the inherited data source map.
	 */
	private HashMap datasource_info;
	/**
	 * Template name to entity class name; the other template maps are keyed by that class name, so
	 * lookups by template name go through this map first.
	 */
	private HashMap templates;
	/**
	 * HTMLDISPLAY names in the order they were added; their objects are stored in htmldisplay
	 * under the same name.
	 */
	private List displays;
	private HashMap template_names;
	private HashMap gifs;
	private HashMap names;
	private HashMap htmldisplay;
	/**
	 * Controller name to an object created from its class, or null when no class name was given.
	 */
	private HashMap controllers;
    
	/**
	 * Looks the name up among the data sources registered by load_node, where FTPSOURCE entries
	 * are stored under their trimmed NAME.
	 */
	public FtpSource getFtpSource(String name)
	{
		return (FtpSource) get_datasources().get(name);
	}
	
	public String get_classpath()
	{
	    // An explicit classpath property takes priority; otherwise one is built from realpath and
	    // stored, so later calls return it from this branch.
	    if (get_property("classpath")!=null)
	    {
	        return get_property("classpath");
	    }
	    else
	    {
	        if (get_property("realpath")!=null)
	        {
		    String realPath=get_property("realpath");
		    // Each jar path sits under WEB-INF/lib of realpath, and the three are joined with the
		    // platform path separator, e.g. ':' between entries on Unix.
		    String warp8Jar=realPath+File.separator+"WEB-INF"+File.separator+"lib"+File.separator+"warp8.jar";
		    String cciutilsJar=realPath+File.separator+"WEB-INF"+File.separator+"lib"+File.separator+"cciutils.jar";
		    String ccicploJar=realPath+File.separator+"WEB-INF"+File.separator+"lib"+File.separator+"ccicplo.jar";
		    set_property("classpath",warp8Jar+File.pathSeparator+cciutilsJar+File.pathSeparator+ccicploJar);
		    return get_property("classpath");
		}
		else
		{
		    // With neither classpath nor realpath set, callers get null.
		    return null;
		}
		}
	}

	public Map get_datasource_info()
	{
		return datasource_info;
	}

	public Map getTemplates()
	{
		return templates;
	}

	public Map getTemplate_names()
	{
		return template_names;
	}

	public Map get_gifs()
	{
		return gifs;
	}

	public Map get_names()
	{
		return names;
	}

	public Map get_htmldisplay()
	{
		return htmldisplay;
	}

	/**
	 * The "template" kind is looked up by template name, while the other kinds expect the class
	 * name that templates maps to; any other kind gives null.
	 */
	public Object getTemplate(String property, String key)
	{
		if (property.equals("template"))
			return templates.get(key);
		if (property.equals("gif"))
			return gifs.get(key);
		if (property.equals("htmldisplay"))
			return htmldisplay.get(key);
		if (property.equals("name"))
			return names.get(key);
		if (property.equals("template_name"))
			return template_names.get(key);

		return null;
	}

	public cciEnv()
	{
	    datasource_info=new HashMap();

		templates = new HashMap();
		displays = new ArrayList();

		//table mapping tag with name
		template_names = new HashMap();
		
		// maps template tag with gif name
		gifs = new HashMap();
		// maps tag with label name
		names = new HashMap();
		// correctly responding http objects
		htmldisplay = new HashMap();
		// controllers to respond to user input commands and display changes to HTML
		controllers = new HashMap();
	}
	
	/** 
	 * Load a DOM tree of the environment.
	 * @param p	ElementNode root node on the enviroment to be loaded.
	 * @throws cciException
	 */
	public void load_node(ElementNode p) throws cciException
	{
		// Node types are tested with separate ifs and unknown types are ignored; any exception,
		// including a failed class creation, is wrapped, and entries loaded before it stay in
		// place.
		try
		{
			List l = p.getChildren();
			ListIterator i = l.listIterator();
			while (i.hasNext())
			{
				ElementNode e = (ElementNode) i.next();
				if (e.getType().equals("DBSOURCE"))
				{
				    // The node is kept for toXML, then a DBAccess built from its attributes is
				    // registered under NAME.
				    datasource_info.put(e.getAttribute("NAME"),e);
				    	
					DBAccess db = new DBAccess();
					String dbid=e.getAttribute("DBID");
					String dsn=e.getAttribute("DSN");
					db.set_dsn(dsn);
					db.set_dbId(dbid);
					db.setName(e.getAttribute("NAME"));
					get_datasources().put(db.getName(), db);
					db.set_driver(e.getAttribute("DRIVER"));
					db.set_url(e.getAttribute("URL"));
					db.set_username(e.getAttribute("USERNAME"));
					db.set_password(e.getAttribute("PASSWORD"));
					if (dbid.equals("CLOUDSCAPE"))
					{
					    // The home property is the app directory with DBPATH appended directly,
					    // with no separator added between them.
					    db.set_property("cloudscape.system.home",get_app_dir()+e.getAttribute("DBPATH"));
					}
				}
				if (e.getType().equals("FTPSOURCE"))
				{
				    String name=e.getAttribute("NAME").trim();
				    String sname=e.getAttribute("SNAME").trim();
				    String uname=e.getAttribute("UNAME").trim();
				    String pwd=e.getAttribute("PWD").trim();
				    FtpSource ftpSource=new FtpSource(name,sname,uname,pwd);
				    System.out.println("Added ftpsource info, name="+name+".");
				    
					get_datasources().put(name,ftpSource);
					datasource_info.put(name,e);
				}
				// Properties go into the inherited property map, so a later PROPERTY with the same
				// KEY replaces the earlier value.
				if (e.getType().equals("PROPERTY"))
				{
					add_property(e.getAttribute("KEY"),e.getAttribute("VALUE"));
				}
				if (e.getType().equals("TEMPLATE"))
				{
					add_template(e.getAttribute("NAME"),e.getAttribute("CLASS"),e.getAttribute("HTTPCLASS"),
					e.getAttribute("GIF"),e.getAttribute("IDENAME"));
				}
				if (e.getType().equals("HTMLDISPLAY"))
				{
					add_display(e.getAttribute("NAME"),e.getAttribute("HTTPCLASS"));
				}
				if (e.getType().equals("CONTROLLER"))
				{
					addController(e.getAttribute("NAME"), e.getAttribute("HTTPCLASS"));
				}
			}
		} catch (Exception e)
		{
			throw new cciException("Env :: Problem loading node ", e);
		}
	}

	/**
	 * The HTTP class is instantiated now, so a bad name fails the load; two templates naming the
	 * same class overwrite each other's gif, label and display entries.
	 */
	public void add_template(String name, String classname, String httpclass,
	String gif, String idename) throws cciException
	{
		templates.put(name, classname);
		htmldisplay.put(classname, new_instance(httpclass));
		gifs.put(classname, gif);
		names.put(classname, idename);
		template_names.put(classname, name);
	}

	/**
	 * Only the name-to-class entry is dropped; the class-keyed entries remain, but toXML stops
	 * writing the template because it walks this map.
	 */
	public void remove_template(String name)
	{
		templates.remove(name);
	}

	/**
	 * Adding the same name twice lists it twice in displays, so toXML writes it twice, while its
	 * htmldisplay object is replaced.
	 */
	public void add_display(String name, String classname)
		throws cciException
	{
		displays.add(name);
		htmldisplay.put(name, new_instance(classname));
	}

	/**
	 * The object stays in htmldisplay; only the list entry goes.
	 */
	public void remove_display(String name)
	{
		displays.remove(name);
	}

	// adds a controller from a http class, so that
	// an instance is created and then mapped to a name
	public void addController(String name, String classname) throws cciException
	{
		controllers.put(name, new_instance(classname));
	}

	public void removeController(String name)
	{
		controllers.remove(name);
	}

	public HashMap getControllers()
	{
		return controllers;
	}

	public void add_property(String key, String value)
	{
		get_properties().put(key, value);
	}

	public void remove_property(String key)
	{
		get_properties().remove(key);
	}

	// returns null when no class name is given
	private Object new_instance(String classname) throws cciException
	{
		// A null or empty class name stores null, which get_class_name turns into an empty
		// HTTPCLASS on output.
		if (classname==null || classname.equals("")) return null;
		Object ret = null;
		try
		{
			// The class needs a public no-argument constructor for Class.newInstance.
			ret = Class.forName(classname).newInstance();
		} catch (Exception e)
		{
			throw new cciException("Unable to intantiate class " + classname, e);
		}
		return ret;
	}


	private String get_class_name(Object o)
	{
		if (o == null)
			return "";
		return o.getClass().getName();
	}


	/**
	 * Sections come out as data sources, properties, templates, displays, controllers; within each
	 * map-based section the order follows HashMap iteration and is not fixed.
	 */
	public String toXML()
	{
		String s="";
		s=s+"<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>";
		
		s=s+"<CCIENVIRONMENT>\n";
		Iterator iDs=datasource_info.values().iterator();
		while (iDs.hasNext())
		{
		    
			ElementNode el=(ElementNode)iDs.next();
			s=s+el.toXML()+"\n";

		}
		Iterator k = get_properties().keySet().iterator();
		while (k.hasNext())
		{
			String key=(String)k.next();
			s=s+"<PROPERTY";
			s=s+ElementNode.attr("KEY",key);
			s=s+ElementNode.attr("VALUE",(String)get_properties().get(key));
			s=s+"/>\n";
		}

		Iterator k2 = templates.keySet().iterator();
		while (k2.hasNext())
		{
			String name=(String)k2.next();
			String val=(String)templates.get(name);
			s=s+"<TEMPLATE";
			s=s+ElementNode.attr("NAME",name);
			s=s+ElementNode.attr("CLASS",val);
			// GIF, IDENAME and HTTPCLASS are looked up by the class name val, not by the template
			// name.
			s=s+ElementNode.attr("GIF",(String)gifs.get(val));
			s=s+ElementNode.attr("IDENAME",(String)names.get(val));
			s=s+ElementNode.attr("HTTPCLASS",get_class_name(htmldisplay.get(val)));
			s=s+"/>\n";
		}

		ListIterator i3=displays.listIterator();
		while (i3.hasNext())
		{
			String name=(String)i3.next();
			s=s+"<HTMLDISPLAY";
			s=s+ElementNode.attr("NAME",name);
			s=s+ElementNode.attr("HTTPCLASS",get_class_name(htmldisplay.get(name)));
			s=s+"/>\n";
		}
		Iterator i4=controllers.keySet().iterator();
		while (i4.hasNext())
		{
			String name=(String)i4.next();
			s=s+"<CONTROLLER";
			s=s+ElementNode.attr("NAME",name);
			s=s+ElementNode.attr("HTTPCLASS",get_class_name(controllers.get(name)));
			s=s+"/>\n";
		}
		s=s+"</CCIENVIRONMENT>";
		return s;
	}

	public void writefile(String file) throws cciException
	{
		try
		{
			// Replaces the file's contents with the toXML text; any I/O error is wrapped in a
			// cciException.
			File outputFile=new File(file);
			FileWriter out=new FileWriter(outputFile);
			String filedata=this.toXML();
			while (filedata.length()>0)
			{
				String c=filedata.substring(0,1);
				filedata=filedata.substring(1);
				out.write(c);
			}
			out.close();
		} catch (Exception e)
		{
			throw new cciException("Erorr in wrighting to file, in cciEnv", e);
		}
	}
}
