package com.pelmenix.orch.auxilliary;

import com.pelmenix.orch.cciModel;
import com.pelmenix.utils.db.DBAccess;
import com.pelmenix.utils.exceptions.cciException;

import java.util.HashMap;

/**
 * 
 * The cciSave class stores elements to the database.
 */
public class cciSave
{

    /**
     * save the model passed in param (m), with its XML and compiled class bytes, to the database.
     */
    public static void saveModelToDB(String appName, cciModel m, String name, String version, String user)
            throws cciException
    {
        // The model is stored as its XML together with its compiled class bytes. These bytes are
        // built with the classpath property of the model's own environment.
        String xmlstring = m.toXML();
        HashMap hm = new HashMap();
        String classpath = m.getEnv().get_property("classpath");
        hm.put("id", m.getModelId());
        hm.put("xml", xmlstring);
        hm.put("class", m.getFunctionGenerator().getCompiledBytes(classpath, true));
        DBAccess.saveModel(appName, hm, name, version, user);
    }

}
