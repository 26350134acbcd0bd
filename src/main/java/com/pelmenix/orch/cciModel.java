/*
 * Holds a model as a root group, lists of entity and group ids, a transient map from prefixed ids
 * to the objects, and a search index from a property and value to ids. While locked, adds, removes
 * and index updates return without doing anything. The constructor registers the root and then
 * locks, so callers must unlock, as load does, before changing the contents. load builds each
 * child element through a class chosen by application name and node type, then rebuilds the name
 * index with populateCache. After deserialization the object map starts empty, and lookups return
 * null until addObject refills it.
 */
package com.pelmenix.orch;

import com.pelmenix.cpl.cciFunctionGenerator;
import com.pelmenix.cpl.cciRuleBase;
import com.pelmenix.orch.auxilliary.cciOrchestra;
import com.pelmenix.orch.components.cciSimpleQuestion;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.logger.cciDebugLogger;
import com.pelmenix.utils.parser.ElementNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class cciModel extends cciCache implements Serializable
{
    private cciEntityGroup  root = new cciEntityGroup();
    /**
     * Search index: property name to a map of value to a list of ids, filled by register, with
     * each id at most once per list.
     */
    private HashMap srch = new HashMap();
    private cciRuleBase rb;
    /**
     * Entity ids in insertion order; a lookup needs the id here as well as the matching entry in
     * the object map.
     */
    private List  entities = new ArrayList();
    private List  groups   = new ArrayList();
    // keyed by "e--" + entity id or "g--" + group id
    private transient HashMap objects = new HashMap();
    /**
     * When true, add, remove, register and populateCache return at once; addObject does not check
     * it.
     */
    private boolean locked = false;
    private String modelId      = "";
    private String modelName    = "";
    private String modelVersion = "";
    private String applicationName = "global";
    private cciFunctionGenerator fg = new cciFunctionGenerator();
    /**
     * Creates the rule base on first use with the shared function generator and wraps any failure
     * in cciException.
     */
    public cciRuleBase getRuleBase() throws cciException
    {
        try
        {
            if(rb == null)rb = new cciRuleBase(null, fg);
        }catch(Exception e)
        {
            throw new cciException("Error creating Rule Base", e);
        }
        return rb;
    }
    
    public cciFunctionGenerator getFunctionGenerator()
    {
        return fg;
    }
            
    /**
     * Goes through getRuleBase, so it may create the rule base first.
     */
    public void setCompiledFunctionClass(Class c) throws cciException
    {
        getRuleBase().setCompiledFunctionClass(c);
    }
    
    public Class getCompiledFunctionClass() throws cciException
    {
        return getRuleBase().getCompiledFunctionClass();
    }
    
    public cciModel() throws cciException
    {
        
        root.setId("0");
        root.setNameNoCheck("Root");
        try
        {
            // Runs before locked is set, so the root's id and name reach the group list, the
            // object map and the search index.
            addGroup(root);
        }catch(Exception e)
        {
            throw new cciException("Could not add group", e);
        }
        // Random id from 0 to 9999999 as a decimal string, e.g. 0.25 gives "2500000"; load later
        // replaces it with the ID attribute.
        setModelId("" + (int)(10000000 * Math.random()));
        locked = true;
    }

    public boolean isPresent(String id)
    {
        return false;
    }
    
    public boolean isInstance()
    {
        return false;
    }

    /**
     * Empties only the search index; the id lists and the object map stay.
     */
    public void clear()
    {
        srch.clear();
    }
    
    public String getModelId()
    {
        return modelId;
    }
    
    public void setModelId(String id)
    {
        modelId = id;
    }

    public void setDocId(String docId)
    {
        return;
    }
    
    public String getDocId()
    {
        return "";
    }
    
    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationName() {
        return this.applicationName;
    }

    
    public String getModelName()
    {
        return modelName;
    }
    
    public void setModelName(String modelName)
    {
        this.modelName = modelName;
    }
    
    public String getModelVersion()
    {
        return modelVersion;
    }
    
    public void setModelVersion(String modelVersion)
    {
        this.modelVersion = modelVersion;
    }
    
    public void lock()
    {
        locked = true;
    }
    
    public void unlock()
    {
        locked = false;
    }
  
    public cciEntityGroup getRoot()
    {
        return root;
    }
    
    /**
     * Takes the other model's root and its entity list by reference, so later changes to that list
     * show in both models; groups, the object map and the index are left as they are, and a cache
     * that is not a cciModel throws ClassCastException.
     */
    public void copyCache(cciCache cache)
    {
        root     = ((cciModel)cache).getRoot();
        entities = ((cciModel)cache).getEntities();
    }
    
    public List getEntities()
    {
        return entities;
    }
    
    public void addEntity(cciEntity e) throws cciException
    {
        try
        {
            // While locked, nothing is stored and no exception is raised; a repeated id is
            // appended again and replaces the map entry.
            if(locked)return;
            if(objects == null)objects = new HashMap();
            entities.add(e.getId());
            objects.put("e--" + e.getId(), e);
            addEntityToSearch(e);
        }catch(Exception exp)
        {
            throw new cciException("Cannot add entity", exp);
        }
    }
    
    public void removeEntity(cciEntity e) throws cciException
    {
        try
        {
            if(locked)return;
            if(objects == null)objects = new HashMap();
            // Only the first occurrence of the id is removed, and its search entries remain until
            // populateCache rebuilds the index.
            int index = entities.indexOf(e.getId());
            if(index >= 0)
            {
                entities.remove(index);
                objects.remove("e--" + e.getId());
            }
        }catch(Exception exp)
        {
            throw new cciException("Cannot remove entity", exp);
        }
    }

    public cciEntity getEntity(String id)
    {
        if(objects == null)objects = new HashMap();
        // An id in the list with no map entry, as after deserialization, gives null.
        int index = entities.indexOf(id);
        if(index < 0)return null;
        cciEntity e = (cciEntity)objects.get("e--" + id);
        if(e != null)return e;
        return null;
    }

    public cciEntity getEntity(String property, String value)
    {
        if(objects == null)objects = new HashMap();
        // Uses the first id that getId finds for the property and value.
        return getEntity(getId(property, value));
    }
    
    public void addEntityToSearch(cciEntity e) throws cciException
    {
        if(locked)
        {
            return;
        }
        // Only the name is indexed, so lookups by other properties find nothing unless register is
        // called for them.
        register("name", e.getName(), e.getId());
    }
    
    public void addGroupToSearch(cciEntityGroup g) throws cciException
    {
        if(locked)
        {
            return;
        }
        
        register("name", g.getName(), g.getId());
    }
    
    public void register(String property, String value, String id)
    {
        if(locked)
        {
            return;
        }
        if(property == null   || 
           value == null      ||
           id == null)
        {
            return;
        }
        // Creates the nested map and list on first use; e.g. register("name", "Age", "7") twice
        // leaves name -> Age -> ["7"].
        HashMap hm = (HashMap)srch.get(property);
        if(hm == null)
        {
            hm = new HashMap();
            srch.put(property, hm);
        }
        List l = (List)hm.get(value);
        if(l == null)
        {
            l = new ArrayList();
            hm.put(value, l);
        }
        if(l.indexOf(id) < 0)l.add(id);
    }
    
    public List getGroups()
    {
        return groups;
    }
    
    public void addGroup(cciEntityGroup g) throws cciException
    {
        try
        {
            if(locked)return;
            if(objects == null)objects = new HashMap();
            groups.add(g.getId());
            objects.put("g--" + g.getId(), g);
            addGroupToSearch(g);
        }catch(Exception e)
        {
            throw new cciException("Unable to add group", e);
        }
    }
    
    public void removeGroup(cciEntityGroup g) throws cciException
    {
        try
        {
            if(locked)return;
            if(objects == null)objects = new HashMap();
            int index = groups.indexOf(g.getId());
            if(index >= 0)
            {
                groups.remove(index);
                objects.remove("g--" + g.getId());
            }
        }catch(Exception e)
        {
            throw new cciException("Unable to remove group", e);
        }
    }
    
    public cciEntityGroup getGroup(String id)
    {
        if(objects == null)objects = new HashMap();
        int index = groups.indexOf(id);
        if(index < 0)return null;
        cciEntityGroup g = (cciEntityGroup)objects.get("g--" + id);
        if(g != null)return g;
        return null;
    }
    
    public cciEntityGroup getGroup(String property, String value)
    {
        if(objects == null)objects = new HashMap();
        return getGroup(getId(property, value));
    }
    
    /**
     * Refills the map only for objects whose id is already in the matching id list, and ignores
     * the lock; anything that is not a group is cast to cciEntity, so other types fail and are
     * wrapped.
     */
    protected void addObject(Object o) throws cciException
    {
        try
        {
            if(objects == null)objects = new HashMap();
            if(o == null)return;
            if(o instanceof cciEntityGroup)
            {
                cciEntityGroup g = (cciEntityGroup)o;
                if(groups.indexOf(g.getId()) < 0)throw new cciException("Attempt to add unrecognized group");
                objects.put("g--" + g.getId(), g);
            }else
            {
                cciEntity e = (cciEntity)o;
                if(entities.indexOf(e.getId()) < 0)throw new cciException("Attempt to add unrecognized entity");
                objects.put("e--" + e.getId(), e);
            }
        }catch(Exception e)
        {
            throw new cciException("Unable to add object", e);
        }
    }
    
    protected Object getObject(String id)
    {
        if(objects == null)objects = new HashMap();
        // Groups are checked first, so an id used by both a group and an entity yields the group.
        Object o = objects.get("g--" + id);
        if(o == null)o = objects.get("e--" + id);
        return o;
    }
    
    protected HashMap getIdmap(String property)
    {
        return (HashMap)srch.get(property);
    }
    
    public void populateCache() throws cciException
    {
        try
        {
            if(locked)return;
            if(objects == null)objects = new HashMap();
            // Rebuilds the index from scratch, which drops entries for removed objects and any
            // entries registered under other properties.
            clear();
            ListIterator i = entities.listIterator();
            while(i.hasNext())
            {
                // Each listed id must have an object in the map; a missing one makes getName fail,
                // and the error is wrapped.
                addEntityToSearch((cciEntity)objects.get("e--" + (String)i.next()));
            }
            i = groups.listIterator();
            while(i.hasNext())
            {
                addGroupToSearch((cciEntityGroup)objects.get("g--" + (String)i.next()));
            }
        }catch(Exception e)
        {
            throw new cciException("Error while populating cache", e);
        }
    }
    
    /**
     * Returns the index's own list, or null when the property or the value is unknown.
     */
    public List getIds(String property, String value)
    {
        {
            HashMap hm = (HashMap)srch.get(property);
            if(hm == null)
            {
                return null;
            }
            List l = (List)hm.get(value);
            if(l == null)
            {
                return null;
            }
            return l;
        }
    }
    
    public String getId(String property, String value)
    {
        HashMap hm = (HashMap)srch.get(property);
        if(hm == null)
        {
            return "";
        }
        List l = (List)hm.get(value);
        // Retries with surrounding spaces stripped, so " Age " finds an entry registered as "Age".
        if(l == null && value != null)l = (List)hm.get(value.trim());
        if(l == null)
        {
            return "";
        }
        // When several ids share the value, only the first registered one is returned.
        return (String)l.get(0);
    }
    
    public String toXML() throws cciException
    {
        StringBuffer ret = new StringBuffer(7000);
        try{
            
        ret.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");
        ret.append("<ORCHMODEL ");
        ret.append(ElementNode.attr("ID", getModelId()));
        ret.append(ElementNode.attr("NAME", getModelName()));
        ret.append(ElementNode.attr("VERSION", getModelVersion()));
        ret.append(">\n");
        // The root group writes the rest of the tree and is given this model.
        ret.append(getRoot().toXML(this));
        ret.append("\n</ORCHMODEL>");
        }catch(Exception e)
        {
            throw new cciException("Unable to generate Model XML", e);
        }
        return ret.toString();
    }
    
    public void load(ElementNode root) throws cciException
    {
      // Lock is called again only after every child loads without an exception.
      unlock();
        String type = "";
        try
        {
            
            setModelId(root.getAttribute("ID"));
            setModelName(root.getAttribute("NAME"));
            setModelVersion(root.getAttribute("VERSION"));

            List elements = root.getChildren();
            ListIterator i = elements.listIterator();

            while(i.hasNext())
            {
                ElementNode node = (ElementNode)(i.next());
                // Kept outside the loop so the error message names the node type that failed.
                type = node.getType();
                if(cciDebugLogger.active())cciDebugLogger.log("Loading node type " + type);
                // The class name comes from the template for this application and node type; the
                // class needs an accessible no-argument constructor and must implement
                // cciLoadable.
                Object obj = Class.forName(cciOrchestra.getTemplate(getApplicationName(),type)).newInstance();
                ((cciLoadable)obj).load(node, getRoot(), this);
                // Rebuilding after each child makes names from earlier children findable while
                // later ones load.
                populateCache();
            }
                
        }catch(Exception e)
        {
            throw new cciException("could not load :" + type, e);
        }
       lock();
    }
    
    public void refreshSimpleQuestions() throws cciException
    {
        // Returns without action while the object map is null, as after deserialization before any
        // other call recreates it.
        if(objects == null)return;
        Iterator i = objects.values().iterator();
        Object obj;
        while(i.hasNext())
        {
            obj = i.next();
            if(obj instanceof cciSimpleQuestion)
            {
                cciSimpleQuestion q = (cciSimpleQuestion)obj;
                // Only questions whose type contains "Select" and whose dd population value is 2
                // are refreshed from the database.
                if(q.getType().indexOf("Select") >= 0 && q.get_dd_population() == 2)
                {
                    q.refreshOptionsFromDatabase(this, true);
                }
            }
        }
    }

}
