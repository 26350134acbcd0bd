/*
 * Loads orchestra models and instances. A model is found by name or primary key in the table named
 * by the application's orchestra_model_table property, falling back to orchestra_models, and
 * loadModel builds a cciModel from the row's XML plus, when present, a compiled function class
 * from its blob. load_instance reads an instance either from a file or from the instances table.
 * Every failure is wrapped in a cciException.
 */
package com.pelmenix.orch.auxilliary;

import com.pelmenix.cpl.cciCompiler;
import com.pelmenix.orch.cciInstance;
import com.pelmenix.orch.cciModel;
import com.pelmenix.orch.dba.DbModel;
import com.pelmenix.utils.db.Rset;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.parser.XMLParser;

import java.util.Collection;
import java.util.Iterator;

public class cciLoad
	{
	/**
	 * loads a model by its name from the model table.
	 * @param appName String name of the application.
	 * @param modelName String name of the model to be loaded.
	 * @return the loaded model, or null if no model has that name.
	 * @throws cciException
	 */
	public static cciModel loadModelByName(String appName, String modelName) throws cciException
		{
		cciModel m=null;
	    try
	    {	
	        String modeltable=cciOrchestra.getEnv(appName).get_property("orchestra_model_table");
			if (modeltable==null) modeltable="orchestra_models";
	        DbModel model=new DbModel(appName,modeltable);
		    Collection c=model.findBy("MODEL_NAME",modelName);
		    Iterator i=c.iterator();
		    // No row with that name gives null instead of an exception; if several rows share the
		    // name, only the first the iterator returns is loaded.
		    if (!i.hasNext()) return null;
		    model=(DbModel)i.next();
		    m=loadModel(appName,model);
		}
	    catch (Exception e)
		{
	        throw new cciException("Erorr in cciLoad.loadModelByName ",e);
		}
	    return m;
		}
	
	public static cciModel loadModelById(String appName, String modelId) throws cciException
	{
		cciModel m=null;
	    try
	    {	
	        String modeltable=cciOrchestra.getEnv(appName).get_property("orchestra_model_table");
			if (modeltable==null) modeltable="orchestra_models";
	        DbModel model=new DbModel(appName,modeltable);
		    // An unknown primary key also gives null.
		    model=model.findByPrimaryKey(modelId);
		    if (model==null) return null;
		    m=loadModel(appName,model);
		}
	    catch (Exception e)
		{
	        throw new cciException("Erorr in cciLoad.loadModelById ",e);
		}
	    return m;
		}
	
	public static cciModel loadModel(String appName, DbModel model) throws cciException
	{
		XMLParser pX=null;
		cciModel m=null;
		Class compiledClass=null;
	    try
	    {	
	        m=new cciModel();
	        m.setApplicationName(appName);
	        String xml=model.getXml();
	        try
	        {
		        byte[] blob=model.getBlob();
		        // A blob of 100 bytes or fewer counts as no compiled class, and the model is built
		        // from its XML alone.
		        if (blob!=null && blob.length>100)
		        {
			        // A null class from the compiler is only reported on the console; the model
			        // still loads without a compiled function class.
			        cciCompiler compiler=new cciCompiler(m.getClass().getClassLoader());
		            compiledClass=compiler.getClass(blob);
		            if (compiledClass!=null) m.setCompiledFunctionClass(compiledClass);
		            else System.out.println("CLASS IS NULL IN DB!");
		            
		        }
	        }
	        catch (Exception e)
    		{
	            // Blob errors are wrapped here and then again by the outer catch, so the cause
	            // chain has two cciException layers.
	            throw new cciException("Erorr in cciLoad.loadModel in compile model ",e);
	    	}
	        pX=new XMLParser(xml,true,"string");
	        m.load(pX.getRoot());
	        // The id is set after load, so the row's primary key is what the model carries.
	        m.setModelId(model.getId().toString());
	        return m;
	    }
	    catch (Exception e)
		{
	        throw new cciException("Erorr in cciLoad.loadModel ",e);
		}
	    
	    }

	public static String getModelId(String appName, String keytype, String key) throws cciException
	{
		try
	    {	
	        // Only the "name" key type is handled; any other type, like an unknown name, returns
	        // an empty string.
	        if (!keytype.equals("name")) return "";
	        String modeltable=cciOrchestra.getEnv(appName).get_property("orchestra_model_table");
			if (modeltable==null) modeltable="orchestra_models";
	        DbModel model=new DbModel(appName,modeltable);
		    Collection c=model.findBy("MODEL_NAME",key);
		    Iterator i=c.iterator();
		    if (!i.hasNext()) return "";
		    model=(DbModel)i.next();
		    return (model.getId().toString());
	    }
	    catch (Exception e)
		{
	        throw new cciException("Erorr in cciLoad.getModelId ",e);
		}
	}
	
	public static cciInstance load_instance(String xmlId, String source) throws cciException
	{
		XMLParser pX=null;
		cciInstance instance=null;		
	    try
	    {	
	        instance=new cciInstance();
	        // With source "file", xmlId is a path; any other source value treats it as a numeric
	        // instance id.
	        if (source.equals("file")) pX=new XMLParser(xmlId,true,"file");
	        else
	        {
	            String xml="";
	            // the id is numeric; parsing it keeps arbitrary SQL out of the query
	            long instanceId=Long.parseLong(xmlId.trim());
	            Rset rs=cciOrchestra.global_env().db("orchestra_instance_db").execute_query("select instancexml from instances where instanceid="+instanceId);
	            // Without a matching row the XML stays empty and that empty string is what gets
	            // parsed.
	            if (rs.next()) xml=rs.getString(1);
	            pX=new XMLParser(xml,true,"string"); 
	            
	        }
	        instance.load(pX.getRoot());
	    }
	    catch (Exception e)
		{
	        throw new cciException("Erorr in cciLoad.load_instance ",e);
		}
	    return instance;
	}	
}
