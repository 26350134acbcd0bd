/*
 * Holds the state of one document built over a shared cciModel. It keeps its own entity and group
 * ids, their objects, name search indexes and composite clone lists. Most lookups check this
 * instance first and then fall back to the model, which is found again on each call from the
 * application name and model id. A rule blackboard over the model's rule base is created on first
 * use. Saving and loading go through a persistor class named by the environment, then through the
 * model root. XML loading sets the ids, loads each child node, then populates the cache.
 */
package com.pelmenix.orch;

import com.pelmenix.cpl.cciBlackBoard;
import com.pelmenix.cpl.cciCompiledFunction;
import com.pelmenix.cpl.cciFact;
import com.pelmenix.cpl.cciRulebaseException;
import com.pelmenix.orch.auxilliary.cciEnv;
import com.pelmenix.orch.auxilliary.cciOrchestra;
import com.pelmenix.orch.auxilliary.cciPersist;
import com.pelmenix.orch.components.cciComposite;
import com.pelmenix.orch.components.cciCompositeHolder;
import com.pelmenix.orch.components.cciSimpleQuestion;
import com.pelmenix.orch.controller.cciMvcShell;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.parser.ElementNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;

public class cciInstance extends cciCache implements java.io.Serializable {
	/**
	 * Maps a property name such as "name" or "fullname" to a map from value to a list of ids.
	 * register fills it and getId reads it.
	 */
	private HashMap srch              = new HashMap();
    /**
     * Maps a base entity id to the ids of its composite clones. registerCompositeEntity keeps each
     * id at most once per list.
     */
    private HashMap compositeMap      = new HashMap();
	/**
	 * Ids of entities added to this instance. Membership is checked by a linear indexOf, and
	 * addEntity does not deduplicate.
	 */
	private java.util.List entities   = new ArrayList();
	/**
	 * Ids of groups that isPresent, getGroup and addObject accept as belonging to this instance.
	 */
	private java.util.List groups     = new ArrayList();
	/**
	 * Objects owned by this instance, keyed "e--" plus id for entities and "g--" plus id for
	 * groups, so an entity and a group with the same id do not overwrite each other.
	 */
	private HashMap objects           = new HashMap();
	/**
	 * Stays empty until setModel, setModelId, load or copyCache sets it; getModel resolves the
	 * model from it.
	 */
	private String modelId            = "";
	private String docId              = "";
	private String applicationName    = "global";
    /**
     * Created by getBlackBoard on first use, not in the constructor.
     */
    private cciBlackBoard blackboard;
    private cciMvcShell shell         = null;
    /**
     * Both timestamps are milliseconds; lastSaved is set from the system clock, while lastChanged
     * takes whatever time the caller passes.
     */
    private long lastChanged          = 0;
    private long lastSaved            = 0;
    private cciStatusManager statusManager = null;

    /**
     * The starting doc id is a random whole number from 0 to 9999999 in decimal, e.g. 0.1234567
     * from Math.random gives "1234567". load replaces it with the DOCID attribute.
     */
    public cciInstance() {
        setDocId(((int)(Math.random()*10000000)) + "");
    }
    
    final public long getLastChanged() {
        return this.lastChanged;
    }
    
    final public long getLastSaved() {
        return this.lastSaved;
    }
    
    final public void setChanged(final long timeChanged) {
        this.lastChanged = timeChanged;
    }
    
    /**
     * Records the time and, when a status manager is set, reports the entity's id to it. Any
     * failure there is rethrown wrapped in cciException.
     */
    final public void setChanged(final cciEntity entity, final long timeChanged) throws cciException {
        this.lastChanged = timeChanged;
        try {
            if (getStatusManager() != null) {
                getStatusManager().registerChange(entity.getId());
            }
        } catch (Exception e) {
            throw new cciException(e);
        }
        
    }
    
    final public void setLastSaved() {
        this.lastSaved = System.currentTimeMillis();
    }
    
    public void setShell(final cciMvcShell shell) {
        this.shell = shell;
    }

    public cciMvcShell getShell() {
        return this.shell;
    }
    
    public void setApplicationName(final String s) {
        this.applicationName = s;
    }

    public String getApplicationName() {
        return this.applicationName;
    }

    public void setStatusManager(final cciStatusManager statusManager) {
        this.statusManager = statusManager;
    }

    public cciStatusManager getStatusManager() {
        return this.statusManager;
    }
    
    /**
     * The blackboard is built once from the model's rule base and given a cciEntityFinder over
     * this instance, so rule evaluation can look up facts here. A failure in the model lookup is
     * also wrapped as "Unable to create Blackboard".
     */
    public cciBlackBoard getBlackBoard() throws cciException {
        try {
            if (this.blackboard == null) {
                this.blackboard = new cciBlackBoard(getModel().getRuleBase());
                this.blackboard.setFactFinder(new cciEntityFinder(this));
            }
            return this.blackboard;
        } catch (Exception e) {
            throw new cciException("Unable to create Blackboard", e);
        }
    }
    
    /**
     * Calling this creates the blackboard if needed.
     */
    public cciCompiledFunction modelFunction() throws cciException {
        try {
            return getBlackBoard().getCompiledFunction();
        } catch (Exception e) {
            throw new cciException("Unable to find model function", e);
        }
    }
    
    public cciEntityGroup getRoot() throws cciException {
        return getModel().getRoot();
    }
    
    /**
     * Only the model id is stored, so the model is resolved from cciOrchestra on every call.
     * setModel likewise keeps just the id.
     */
    public cciModel getModel() throws cciException {
        try {
            return cciOrchestra.getModelById(getApplicationName(), modelId);
        } catch (Exception e) {
            throw new cciException(e);
        }
    }
    
    public void setModel(final cciModel s) {
        this.modelId = s.getModelId();
    }

    public String getModelId() {
        return this.modelId;
    }
    
    public void setModelId(final String id) {
        this.modelId = id;
    }
    
    public void setDocId(final String s) {
        this.docId = s;
    }

    public String getDocId() {
        return this.docId;
    }
    
    public HashMap getSrch() {
        return this.srch;
    }
    
    /**
     * Empties the five collections but keeps the model id, doc id, blackboard, shell, status
     * manager and timestamps.
     */
    public void clear() {
        this.srch.clear();
        this.compositeMap.clear();
        this.entities.clear();
        this.groups.clear();
        this.objects.clear();
    }

    /**
     * True when the id is in the entity list or the group list. A null id gives false.
     */
    public boolean isPresent(final String id) {
        boolean ret = false;
        if (id != null) {
            if (this.entities != null && this.entities.indexOf(id) >= 0) {
                ret = true;
            }
            if (!ret) {
                if (this.groups != null && this.groups.indexOf(id) >= 0) {
                    ret = true;
                }
            }
        }
        return ret;
    }
    
    public boolean isInstance() {
        return true;
    }

    /**
     * When objects is null it is recreated and the model answers. Otherwise the instance's own
     * object is used only if the id is listed in entities and an "e--" object exists; in every
     * other case the model's entity is returned.
     */
    public cciEntity getEntity(final String id) throws cciException {
        if (this.objects == null) {
            this.objects = new HashMap();
            return getModel().getEntity(id);
        } else {
            final int index = this.entities.indexOf(id);
            if (index >= 0) {
                final cciEntity e = (cciEntity) objects.get("e--" + id);
                if (e != null) {
                    return e;
                }
            }
            return getModel().getEntity(id);
        }
    }

    /**
     * Tries the value exactly, then trimmed, so a value of " Age " still matches a key "Age". The
     * first id in the list wins. If this instance has no list for the value, the model's id map is
     * asked instead.
     */
    public String getId(final String property, final String value) throws cciException {
        final HashMap hm = (HashMap) srch.get(property);
        if (hm != null) {
            java.util.List l = (java.util.List) hm.get(value);
            if (l == null) {
                l = (java.util.List) hm.get(value.trim());
            }
            if (l != null) {
                return (String) l.get(0);
            }
        }
        return getModel().getId(property, value);
    }

    public cciEntity getEntity(final String property, final String value) throws cciException {
        return getEntity(getId(property, value));
    }

    /**
     * A composite id has the form entityId_holderId, and the text before the first underscore
     * names the entity, e.g. "q7_h2" gives "q7". An id with no underscore makes substring(0, -1)
     * throw. An empty id, an unknown entity or an entity that is not a cciComposite all give null.
     */
    public cciComposite getCompositeEntity(final String compositeId) throws cciException {
        if (compositeId.equals("")) {
            return null;
        } else {
            final String entityId = compositeId.substring(0, compositeId.indexOf("_"));
            final cciEntity entity = getEntity(entityId);
            if (entity == null) {
                return null;
            } else {
                if (entity instanceof cciComposite) {
                    return (cciComposite) entity;
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * The holder id is everything after the first underscore, so "q7_h2" gives "h2" and "q7_a_b"
     * gives "a_b". It is looked up in the composite's holders map.
     */
    public cciCompositeHolder getCompositeHolder(final String compositeId) throws cciException {
        if (compositeId.equals("")) {
            return null;
        } else {
            final String holderId = compositeId.substring(compositeId.indexOf("_") + 1);
            final cciComposite thisComposite = getCompositeEntity(compositeId);
            if (thisComposite == null) {
                return null;
            } else {
                return (cciCompositeHolder) thisComposite.getHolders().get(holderId);
            }
        }
    }

    /**
     * With property "id" the key is used as the entity id; otherwise the key is searched under
     * that property. With a non-empty composite id, the found entity's id is then looked up inside
     * that holder, so null comes back if the entity, the composite or the holder is missing.
     */
    public cciEntity getEntity(final String compositeId, final String property, final String key) throws cciException {
        cciEntity e = null;
        if (property.equals("id")) {
            e = getEntity(key);
        } else {
            e = getEntity(property, key);
        }
        if (compositeId.equals("")) {
            return e;
        } else {
            if (e == null) {
                return null;
            } else {
                final cciCompositeHolder holder = getCompositeHolder(compositeId);
                if (holder == null) {
                    return null;
                } else {
                    return holder.findEntity(e.getId());
                }
            }
        }
    }

    public java.util.List getEntities() {
        return this.entities;
    }

    /**
     * Records the id and the object. The name and fullname indexes are updated only for an entity
     * the model does not know that is also its own base, i.e. not a clone of another entity.
     */
    public void addEntity(final cciEntity e) throws cciException {
        try {
            if (this.objects == null) {
                this.objects = new HashMap();
            }
            this.entities.add(e.getId());
            this.objects.put("e--" + e.getId(), e);
            if (getModel().getEntity(e.getId()) == null && e.getId().equals(e.getBaseEntityId())) {
                addEntityToSearch(e, true);
            }
        } catch (Exception exp) {
             throw new cciException("Cannot add entity", exp);
        }
    }

    /**
     * Removes only the first listed occurrence of the id, and does nothing for an id not listed.
     * The search aliases are dropped under the same condition addEntity used to add them.
     */
    public void removeEntity(final cciEntity e) throws cciException {
       try {
            if (this.objects == null) {
                this.objects = new HashMap();
            }
            final int index = this.entities.indexOf(e.getId());
            if (index >= 0) {
                this.entities.remove(index);
                objects.remove("e--" + e.getId());
                if (getModel().getEntity(e.getId()) == null && e.getId().equals(e.getBaseEntityId())) {
                    addEntityToSearch(e, false);
                }
            }
        } catch (Exception exp) {
             throw new cciException("Cannot remove entity", exp);
        }
    }

    /**
     * Adds or removes the entity's search aliases depending upon 'add'.
     */
    protected void addEntityToSearch(final cciEntity e, final boolean add) throws cciException {
        register("name", e.getName(), e.getId(), add);
        register("fullname", e.getFullName(this), e.getId(), add);
    }

    /**
     * Adds or removes the group's search aliases depending upon 'add'.
     */
    protected void addGroupToSearch(final cciEntityGroup g, final boolean add) throws cciException {
        register("name", g.getName(), g.getId(), add);
        register("fullname", g.getFullName(this), g.getId(), add);
    }

    /**
     * Does nothing if the property, value or id is null. Adding creates the inner map and list on
     * demand and never lists an id twice. Removing leaves the possibly empty list in place.
     */
    protected void register(final String property, final String value, final String id, final boolean add) {
        if (property != null && value != null && id != null) {
            HashMap hm = (HashMap) srch.get(property);
            if (add) {
                if (hm == null) {
                    hm = new HashMap();
                    srch.put(property, hm);
                }
                java.util.List l = (java.util.List) hm.get(value);
                if (l == null) {
                    l = new ArrayList();
                    hm.put(value, l);
                }
                if (l.indexOf(id) < 0) {
                    l.add(id);
                }
            } else {
                if (hm == null) {
                    return;
                }
                java.util.List l = (java.util.List) hm.get(value);
                if (l == null) {
                    return;
                }
                if (l.indexOf(id) >= 0) {
                    l.remove(l.indexOf(id));
                }
            }
        }
    }

    public java.util.List getGroups() {
        return this.groups;
    }

    /**
     * Groups are added to and removed from the model itself, not to this instance's group list.
     */
    public void addGroup(cciEntityGroup g) throws cciException {
        getModel().addGroup(g);
    }

    public void removeGroup(final cciEntityGroup g) throws cciException {
        getModel().removeGroup(g);
    }

    /**
     * Works like getEntity(String): the "g--" object is used only when the id is listed in groups,
     * and otherwise the model answers.
     */
    public cciEntityGroup getGroup(final String id) throws cciException {
        if (this.objects == null) {
            this.objects = new HashMap();
        }
        final int index = this.groups.indexOf(id);
        if (index >= 0) {
            final cciEntityGroup g = (cciEntityGroup) objects.get("g--" + id);
            if (g != null) {
                return g;
            }
        }
        return getModel().getGroup(id);
    }

    /**
     * Searches by property only in the model, never in this instance's indexes.
     */
    public cciEntityGroup getGroup(final String property, final String value) throws cciException {
        return getModel().getGroup(property, value);
    }

    /**
     * Checks the group key before the entity key, so a group wins when both share an id. The model
     * answers when neither is held here.
     */
    protected Object getObject(final String id) throws cciException {
        if (this.objects == null) {
            this.objects = new HashMap();
        }
        Object o = objects.get("g--" + id);
        if (o == null) {
            o = objects.get("e--" + id);
        }
        if (o == null) {
            return getModel().getObject(id);
        } else {
            return o;
        }
    }

    /**
     * A null is ignored. Anything that is not a group is cast to cciEntity, so another type fails
     * and is wrapped. The id must already be listed, or an exception is thrown.
     */
    protected void addObject(final Object o) throws cciException {
        try {
            if (this.objects == null) {
                this.objects = new HashMap();
            }
            if (o == null) {
            } else if (o instanceof cciEntityGroup) {
                final cciEntityGroup g = (cciEntityGroup) o;
                if (this.groups.indexOf(g.getId()) < 0) throw new cciException("Attempt to add unrecognized group");
                objects.put("g--" + g.getId(), g);
            } else {
                final cciEntity e = (cciEntity) o;
                if (this.entities.indexOf(e.getId()) < 0) throw new cciException("Attempt to add unrecognized entity");
                objects.put("e--" + e.getId(), e);
            }
        } catch (Exception e) {
             throw new cciException("Unable to add object", e);
        }
    }

    protected HashMap getIdMap(final String property) throws cciException {
        return getModel().getIdmap(property);
    }
    
    /**
     * Assigns the other instance's search map and id lists by reference, so later changes show in
     * both. Its objects and composite map are not taken over. The argument must be a cciInstance,
     * or the cast fails.
     */
    protected void copyCache(final cciCache cache) throws cciException {
        srch = ((cciInstance) cache).getSrch();
        entities  = ((cciInstance) cache).getEntities();
        groups = ((cciInstance) cache).getGroups();
        modelId         = ((cciInstance) cache).getModelId();
    }

    /**
     * Clones are grouped under their base entity id, e.g. clone "q7_2" with base "q7" is listed
     * under "q7".
     */
    public void registerCompositeEntity(final cciEntity entity) throws cciException {
        final String id = entity.getId();
        final String baseId = entity.getBaseEntityId();
        java.util.List l = (java.util.List) compositeMap.get(baseId);
        if (l == null) {
            l = new ArrayList();
            compositeMap.put(baseId, l);
        }
        if (l.indexOf(id) < 0) {
            l.add(id);
        }
    }

    /**
     * An id that is not registered, or a base with no list, leaves the map unchanged.
     */
    public void removeCompositeEntity(final cciEntity entity) throws cciException {
        final String id = entity.getId();
        final String baseId  = entity.getBaseEntityId();
        final java.util.List l = (java.util.List) compositeMap.get(baseId);
        int p = -1;
        if (l != null) {
            if ((p = l.indexOf(id)) != -1) {
                l.remove(p);
            }
        }
    }

    /**
     * Returns the live list, or null when no clone was ever registered under that base id.
     */
    public java.util.List getComposites(final String id) throws cciException {
        return (java.util.List) compositeMap.get(id);
    }

    public void populateCache() throws cciException {
        getModel().populateCache();
    }

    public void processFact(final cciFact fact, final boolean doAssert) throws cciException {
        try {
            getBlackBoard().processFact(fact, doAssert);
        } catch (Exception e) {
            throw new cciException("Unable to process fact ", e);
        }
    }
    
    /**
     * The persistor class comes from the environment property "instance_saver" and is created
     * through its no-argument constructor on each call. Its result is returned, and then the model
     * root loads its own part.
     */
    public boolean doLoad(final String id, final HashMap params) throws cciException {
        try {
            final String saveClass = cciOrchestra.getEnv(applicationName).get_property("instance_saver");
            cciPersist persistor = (cciPersist) Class.forName(saveClass).newInstance();
            final boolean b = persistor.doLoad(id, this, params);
			getModel().getRoot().doLoad(id, this, params);
			persistor = null;
			return b;
        } catch (Exception e) {
            throw new cciException("Unable to load instance ", e);
        }
    }
    
    /**
     * Saving uses the same persistor lookup as doLoad. Only the persistor's result is returned,
     * after the root has saved.
     */
    public boolean doSave(final HashMap params) throws cciException {
        try {
            final String saveClass = cciOrchestra.getEnv(applicationName).get_property("instance_saver");
            cciPersist persistor = (cciPersist) Class.forName(saveClass).newInstance();
            final boolean b = persistor.doSave(this, params);
            getModel().getRoot().doSave(this, params);
            persistor = null;
            return b;
        } catch (Exception e) {
            throw new cciException("Unable to save instance ", e);
        }
    }
    
    /**
     * Writes the header with model and doc ids, then the root's instance XML, then the
     * blackboard's XML. Reading the blackboard creates it if it does not exist yet.
     */
    public String toXML() throws cciException {
        final StringBuffer ret = new StringBuffer(10000);
        try {
            ret.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");
            ret.append("<ORCHMODELINSTANCE MODELID=\"" + getModel().getModelId() + "\"" + " DOCID=\"" + getDocId() + "\">\n");
            ret.append(getModel().getRoot().toInstanceXML(this));
            ret.append(getBlackBoard().toInstanceXML());
            ret.append("\n</ORCHMODELINSTANCE>");
        } catch (Exception e) {
             throw new cciException("Unable to create Instance XML", e);
        }
        return ret.toString();
    }
    
    /**
     * Builds exactly the same text as toXML.
     */
    public String toInstanceXML() throws cciException {
        final StringBuffer ret = new StringBuffer(10000);
        try {
            ret.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");
            ret.append("<ORCHMODELINSTANCE MODELID=\"" + getModel().getModelId() + "\"" + " DOCID=\"" + getDocId() + "\">\n");
            ret.append(getModel().getRoot().toInstanceXML(this));
            ret.append(getBlackBoard().toInstanceXML());
            ret.append("\n</ORCHMODELINSTANCE>");
        } catch (Exception e) {
             throw new cciException("Unable to create Instance XML", e);
        }
        return ret.toString();
    }

    public void load(final ElementNode root) throws cciException {
        try {
            // The model id must be set before the children load, because loadEntity resolves
            // template entities through getModel.
            setModelId(root.getAttribute("MODELID"));
            setDocId(root.getAttribute("DOCID"));
            final java.util.List elements  = root.getChildren();
            final ListIterator i = elements.listIterator();
            while (i.hasNext()) {
                final ElementNode node = (ElementNode) i.next();
                loadEntity(node);
            }
            // The cache is populated only after every child node has been loaded.
            populateCache();
        } catch (Exception e) {
            throw new cciException("Unable to load ElementNode", e);
        }
    }

    /**
     * If we return an entity we should have already added it.
     */
    public Object loadEntity(final ElementNode node) throws cciException, cciRulebaseException {
        // Returns null for node types other than ENTITY, for BLACKBOARD nodes and when no entity
        // is found.
        if (node.getType().equals("ENTITY")) {
            // The base id is looked up first, so a node with BASE_ENTITY_ID "q7" and ID "q7_2"
            // finds template "q7". If "q7_2" is not yet present here, the template is cloned under
            // that id before the node's state is read into it.
            String nodeId = node.getAttribute("BASE_ENTITY_ID");
            if (nodeId.equals("")) {
                nodeId = node.getAttribute("ID");
            }
            if (!nodeId.equals("")) {
                cciEntity e = getEntity(nodeId);
                if (e != null) {
                    final String entityId = node.getAttribute("ID");
                    if (!isPresent(entityId)) {
                        e = e.addCloneWithNewId(this, entityId);
                    }
                    e.loadInstanceXML(node, this);
                    return e;
                }
            }
        } else if (node.getType().equals("BLACKBOARD")) {
            getBlackBoard().loadInstanceXML(node);
        }
        return null;
    }
    
    public HashMap getExternalKeys() throws cciException {
        return getRoot().getExternalKeys(new HashMap(), this);
    }
    
    public cciEnv getEnv() {
        return cciOrchestra.getEnv(getApplicationName());
    }
    
    /**
     * Finds the entity by its "name" index. The value is applied only to a cciSimpleQuestion and
     * then marked changed; any other entity, or none, is silently ignored.
     */
    public void setSimpleQuestionValue(final String entityName, final String entityValue) throws cciException {
        try {
            final cciEntity entity = getEntity("name", entityName);
            if (entity != null) {
                if (entity instanceof cciSimpleQuestion) {
                    final cciSimpleQuestion q = (cciSimpleQuestion) entity;
                    q.process(entityValue, this);
                    q.setChanged();
                }
            }
        } catch (Exception e) {
            throw new cciException(e);
        }
    }
    
    /**
     * Returns an empty string when no entity has that name or when it is not a cciSimpleQuestion.
     */
    public String getSimpleQuestionValue(final String entityName, final String slotName) throws cciException {
        String value = "";
        try {
            final cciEntity entity = getEntity("name", entityName);
            if (entity != null) {
                if (entity instanceof cciSimpleQuestion) {
                    final cciSimpleQuestion q = (cciSimpleQuestion) entity;
                    value = q.getSlot(slotName, this);
                }
            }
            return value;
        } catch (Exception e) {
            throw new cciException(e);
        }
    }

    /**
     * The model is fetched by id alone, without the application name. All clones are created in
     * the first pass before the second pass asserts each cloneOnLoad entity as a fact, so no fact
     * reaches the blackboard until every clone exists.
     */
    public void cloneOnLoad() throws cciException {
        final cciModel model = cciOrchestra.getModelById(getModelId());
        if (model != null) {
            final java.util.List modelEntities = model.getEntities();
            if (modelEntities != null) {
                final java.util.Iterator eIt = modelEntities.iterator();
                while (eIt.hasNext()) {
                    final String entityId = (String) eIt.next();
                    final cciEntity entity = getEntity(entityId);
                    if (entity != null && entity.cloneOnLoad()) {
                        entity.addClone(this);
                    }
                }
                final java.util.Iterator eIt1 = modelEntities.iterator();
                while (eIt1.hasNext()) {
                    final String entityId = (String) eIt1.next();
                    final cciEntity entity = getEntity(entityId);
                    if (entity != null && entity.cloneOnLoad()) {
                        processFact(entity, true);
                    }
                }
            }
        }
    }
    
    /**
     * Disabled only when a status manager is set and reports this instance locked.
     */
    public boolean isDisabled() throws cciException {
        boolean disabled = false;
        final cciStatusManager m = getStatusManager();
        if (m != null && m.isLocked(this)) {
            disabled = true;
        }
        return disabled;
    }
}
