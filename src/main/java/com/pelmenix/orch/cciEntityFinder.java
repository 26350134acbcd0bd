package com.pelmenix.orch;

import com.pelmenix.cpl.cciFact;
import com.pelmenix.cpl.cciFactFinder;
import com.pelmenix.utils.exceptions.cciException;

/**
 * CPL Implementation of FactFinder to put/return Rule Facts in instance
 */
public class cciEntityFinder implements cciFactFinder{

    /**
     * Looks up entities in one instance. Every failure is rewrapped as cciException.
     */
    private cciInstance instance=null;

    public cciEntityFinder(cciInstance instance) {this.instance=instance;}



    /**
     * Find fact by id
     * @param key
     * @return Found Fact (cciFact) or null if no match
     * @throws cciException
     */
    public cciFact getFact(String key) throws cciException {
        // Plain lookup with no cloning into the instance.
        return instance.getEntity(key);
    }

     /**
     * Find fact by slot value
     * @param property
     * @param key
     * @return Found Fact (cciFact) or null if no match
     * @throws cciException
     */
    public cciFact getFact(String property, String key) throws cciException {
        try {
            // "id" is looked up directly by key rather than as a slot.
            if(property.equals("id")) return this.getFact(key);
            else return instance.getEntity(property, key);
        } catch(Exception e) {
            throw new cciException(e);
        }
    }

    /**
     * Find fact by slot value
     * @param compositeId
     * @param property
     * @param key
     * @return Found Fact (cciFact) or null if no match
     * @throws cciException
     */
    public cciFact getFact(String compositeId,String property, String key) throws cciException {
        try {
            // A null or empty compositeId falls back to the property lookup.
            if((compositeId==null) || (compositeId.equals(""))) return this.getFact(property,key);
            return instance.getEntity(compositeId,property,key);
        } catch(Exception e) {
            throw new cciException(e);
        }
    }

   /**
     * Find fact by id
     * @param key
     * @return Found Fact (cciFact or cciFactChanger) or null if no match
     * @throws cciException
     */
    public cciFact getFactForAction(String key) throws cciException {
        // Makes sure the returned entity is present in the instance, cloning it in first, so
        // actions change the instance's own copy.
        try {
            cciEntity e=instance.getEntity(key);
            if(e==null) return null;

            if(!(instance.isPresent(e.getId()))) {
                e=e.addClone(instance);
            }
        
            return e;
        } catch(Exception exp) {
            throw new cciException(exp);
        }

    }

     /**
     * Find fact by slot value
     * @param property
     * @param key
     * @return Found Fact (cciFact or cciFactChanger) or null if no match
     * @throws cciException
     */
    public cciFact getFactForAction(String property, String key) throws cciException {
        try {
            cciEntity e= instance.getEntity(property, key);
            if(e==null) return null;

            if(!(instance.isPresent(e.getId()))) {
                e=e.addClone(instance);
            }

            return e;               
        } catch(Exception exp) {
            throw new cciException(exp);
        }
    }

    /**
     * Find fact by slot value
     * @param compositeId
     * @param property
     * @param key
     * @return Found Fact (cciFact or cciFactChanger) or null if no match
     * @throws cciException
     */
    public cciFact getFactForAction(String compositeId,String property, String key) throws cciException {
        try {
            if((compositeId==null) || (compositeId.equals(""))) return this.getFactForAction(property,key);
            // The composite lookup result is returned as found, without the clone step of the
            // other overloads.
            return instance.getEntity(compositeId,property,key);
        } catch(Exception exp) {
            throw new cciException(exp);
        }
    }

    /**
     * Unknown ids map to themselves.
     */
    public String getBaseEntityId(String id) throws cciException {
        try {
            cciEntity e=instance.getEntity(id);
            if(e==null) return id;
            return e.getBaseEntityId();
        } catch(Exception e) {
            throw new cciException(e);
        }
    }

    /**
     * Unknown ids have no composite and yield "".
     */
    public String getComposite(String id) throws cciException {
        try {
            cciEntity e=instance.getEntity(id);
            if(e==null) return "";
            return e.getComposite();
        } catch(Exception e) {
            throw new cciException(e);
        }
    }

}
