package com.pelmenix.orch;

import com.pelmenix.cpl.cciBlackBoard;
import com.pelmenix.cpl.cciFact;
import com.pelmenix.orch.auxilliary.cciEnv;
import com.pelmenix.orch.auxilliary.cciOrchestra;
import com.pelmenix.utils.exceptions.cciException;

import java.util.HashMap;
import java.util.List;

/**
 * cciCache class.
 *
 * The cciCache class is an abstract class that is subclassed
 * for each specific cci application.  This class provides the full blackboard
 * cache for an application, divided into two main methods of access
 *   1. by getRoot() which returns various cciEntity/cciEntityGroup levels, or
 *   2. getEntity() which allows access to specific entities by id tag.
 *
 * This class must remain independent of any facts(asserting/instantiating) and of any rule manipulations.
 */

public abstract class cciCache
{
    /**
     * Returns the Model ID
     */
    public String getModelId()
    {
	// The base class keeps no model id. This always returns an empty string, and setModelId
	// discards its argument.
	return "";
    }

    /**
     * Set the Model ID
     */
    public void setModelId(String modelIdI)
    {
    }



    /*
     *  Set the Doc Id.
     */
    
    public void setDocId(String docIdI)
    {
    }

    /**
     * Returns the Doc ID
     */
    public String getDocId()
    {
	// As with the model id, the base class always returns an empty string and setDocId discards
	// its argument.
	return "";
    }

    /**
     * Empty in the base class: copying does nothing unless a subclass overrides it.
     */
    protected void copyCache(cciCache fromCacheI) throws cciException
    {
    }

    public boolean isPresent(String entityIdI)
    {
        return false;
    }
    public boolean isInstance()
    {
        return false;
    }

    public cciEntityGroup getRoot() throws cciException
    {
	// The base class returns null from every lookup and list getter, so callers must check for
	// null unless a subclass overrides the method.
	return null;
    }

    /**
     * Return the cciBlackBoard.
     *
     * @return Returns the cciBlackBoard.
     * @exception Throws cciException.
     */
    public cciBlackBoard getBlackBoard() throws cciException
    {
        return null;
    }

    public cciEntity getEntity(String idName) throws cciException
    {
	return null;
    }

    public cciEntity getEntity(String idNameI,String valueI) throws cciException
    {
	return null;
    }

    public void addEntity(cciEntity entityI) throws cciException
    {
    }

    public void removeEntity(cciEntity entityI) throws cciException
    {
    }

    /**
     * Returns all the entities in the cache.
     */
    public List getEntities() throws cciException
    {
	return null;
    }

    protected Object getObject(String type) throws cciException
    {
	return null;
    }

    protected void addObject(Object objectI) throws cciException
    {
    }

    protected HashMap getIdMap(String type) throws cciException
    {
	return null;
    }

    public List getGroups() throws cciException
    {
	return null;
    }

    public void addGroup(cciEntityGroup objectI) throws cciException
    {
    }

    public void removeGroup(cciEntityGroup objectI) throws cciException
    {
    }

    public cciEntityGroup getGroup(String idName) throws cciException
    {
	return null;
    }

    public cciEntityGroup getGroup(String idNameI,String valueI) throws cciException
    {
	return null;
    }

    public void processFact(cciFact factI,boolean doAssertI) throws cciException
    {
    }

    /**
     * This should get defined by the cci Top Cache programmers.  Basically here
     * you want to get the root of the cache and the rule engine and assert the
     * base facts that we would want to assert for here.
     */
    public void populateCache() throws cciException
    {
    }

    /**
     * Returns a hash of rule action hash map that contain the ids of the violations on
     * current cache
     */

    public HashMap getViolations()
    {
        return null;
    }


    public String toXML() throws cciException
    {
        return null;
    }

    public String getApplicationName()
    {
        // setApplicationName ignores its argument here, so the name stays "global" unless a
        // subclass overrides both methods.
        return "global";
    }

    public void setApplicationName(String applicationNameI)
    {
    }

    public cciEnv getEnv()
    {
        // The environment is looked up by getApplicationName() on every call, so overriding the
        // name also changes the env returned.
        return cciOrchestra.getEnv(getApplicationName());
    }

    public void clear( )
    {
    }

    /**
     * return the status manager.
     */
    public cciStatusManager getStatusManager()
    { 
        return null;    
    }

    public boolean isDisabled() throws cciException
    {
	// A base cache is never disabled.
	return false;
    }
}//cciCache
