/*
 * Holds the identity, naming, visibility and rule-action state of a work entity, and converts that
 * state to and from XML attribute strings. Entities are attached to a group and a cache through
 * init or load, and setName asks the group whether a name is allowed. When the cache is an
 * instance, actions and changes are routed to a copy of the entity that is present in that
 * instance. processAction and the addClone variants clone the entity into the instance first when
 * it is absent, and each new clone starts with an empty rule action list. setChanged records the
 * time and, inside an instance, reports the change to the instance and to the owning composite.
 */
package com.pelmenix.orch;

import com.pelmenix.cpl.cciFact;
import com.pelmenix.orch.auxilliary.cciId;
import com.pelmenix.orch.components.cciComposite;
import com.pelmenix.orch.components.cciCompositeHolder;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.parser.ElementNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

/**
 * Contains data for a Composite Rule Work Entity
 */
public class cciEntity implements Serializable, cciLoadable,Cloneable,cciFact{ 

    private String id="";
	/**
	 * Stored as the composite entity id, an underscore, then the holder id; empty means the entity
	 * belongs to no composite.
	 */
	private String composite="";
    /**
     * Id of the entity a clone came from; setId fills it with the first id assigned while it is
     * still empty.
     */
    private String baseEntityId="";
    private String name="";
	private String groupId="";
    private String type="";
    private String description="";
	private String external="";
    private boolean hidden=false;
    /**
     * Milliseconds since the epoch of the last change; 0 until changed or loaded from LASTCHANGED.
     */
    private long lastChanged=0;

    /**
     * -1 marks an entity that has never been saved; setLastSaved stamps the current time.
     */
    private long lastSaved=-1;

    /**
     * Slot names reported as available; load adds selection and key.
     */
    private List availableSlots=new ArrayList();

    /**
     * Descriptions of Act rule actions currently applied, one entry per activation, so duplicates
     * carry weight in getHideOutput.
     */
    private List ruleActions=new ArrayList();

    /**
     * init and load assign this directly, while setCache accepts only null or an instance cache.
     */
    private cciCache cache=null;
    private boolean cloneOnLoad=false;

    private boolean alwaysActive=false;

    public boolean isAlwaysActive() {
    return alwaysActive;
    }

    public void setAlwaysActive(boolean activate) {
        this.alwaysActive=activate;
    }

    /**
     * Case-insensitive; null or any value other than true or false leaves the flag unchanged.
     */
    public void setAlwaysActive(String activate) {
        if(activate==null) return;
        if(activate.toUpperCase().equals("TRUE")) alwaysActive=true;
        if(activate.toUpperCase().equals("FALSE")) alwaysActive=false;
    }

    public final String getId() { return id; }
	public final String getBaseEntityId() { return baseEntityId; }
	public final String getComposite() { return composite; }
	/**
	 * Splits the composite string before the first underscore, so "12_7" gives entity id "12". It
	 * returns that entity from the given cache only when it is a cciComposite, and null otherwise.
	 */
	public final cciComposite getCompositeEntity(cciCache cache) throws cciException {
		if(this.getComposite().equals("")) return null;
    	String entityId=this.getComposite().substring(0, this.getComposite().indexOf("_"));

        cciEntity entity=cache.getEntity(entityId);
    	if(entity==null) return null;
    	if (entity instanceof cciComposite) {
        	return (cciComposite)entity;
    	}

    	return null;
	}

    /**
     * Takes the part after the first underscore as the holder id ("12_7" gives "7") and looks it
     * up in the composite's holder map. Returns null when there is no composite string or no
     * composite entity.
     */
    public final cciCompositeHolder getCompositeHolder(cciCache cache) throws cciException {
        if(this.getComposite().equals("")) return null;
        String holderId=this.getComposite().substring(this.getComposite().indexOf("_")+1);

        cciComposite thisComposite=this.getCompositeEntity(cache);

		if(thisComposite==null) return null;

        return (cciCompositeHolder)thisComposite.getHolders().get(holderId);
    }

    public final String getDescription() { return description; }
    public final String getType() { return type; }
    public final String getGroup() { return groupId; }
    /**
     * Trimmed on read, whereas getSlot("name") and getFullName use the stored value as it is.
     */
    public final String getName() { return name.trim(); }
	public final String getExternal() { return external; }
	public List getAvailableSlots() { return availableSlots; }
    public List getRuleActions() { return ruleActions; }
    public final boolean isHidden() { return hidden;}
    /**
     * The parameter means visible, so hide(true) shows the entity and hide(false) hides it.
     */
    public final void hide(boolean visible) { hidden=!visible; }
    /**
     * Only TRUE or FALSE, in any case, change the flag; null and other values leave it as it is.
     */
    public final void hide(String hide) { 
        if(hide==null) return; 
        if(hide.toUpperCase().equals("TRUE")) hidden=true;
        if(hide.toUpperCase().equals("FALSE")) hidden=false;
    }
    public final long getLastChanged() { return lastChanged;}
    public final long getLastSaved() { return lastSaved;}
    public boolean cloneOnLoad() { return cloneOnLoad; }
    public void setCloneOnLoad(boolean cloneOnLoad) { this.cloneOnLoad=cloneOnLoad; }
    /**
     * Unlike the other string setters, null or any value other than true resets the flag to false.
     */
    public void setCloneOnLoad(String cloneOnLoad) {
        if(cloneOnLoad!=null && cloneOnLoad.equalsIgnoreCase("true")) this.setCloneOnLoad(true);
        else this.setCloneOnLoad(false);
    }   

    /**
     * Stamps the current time. Only when the internal cache is a cciInstance is the change
     * reported to the instance and passed on to the owning composite, whose own setChanged may
     * pass it further up.
     */
    public final void setChanged() throws cciException {
        lastChanged=System.currentTimeMillis();
        if((cache!=null) && (cache instanceof cciInstance)) {
            ((cciInstance)cache).setChanged(this,lastChanged);

            cciComposite compositeEntity=this.getCompositeEntity(cache);
            if(compositeEntity!=null) {
                compositeEntity.setChanged();
            }
        }
    }
    /**
     * Sets the timestamp only, without notifying the instance or the composite.
     */
    public final void setChanged(long lastChanged) { this.lastChanged=lastChanged; }
    public final void setLastSaved() { lastSaved=System.currentTimeMillis(); }

    /**
     * Show name in full outline style = Eg. <code>[System_Name].[Submodule_Name].[Entity_Name]</code>
     */
    public final String getFullName(cciCache cache) throws cciException {
        // Builds the path recursively through the group chain, and a group whose full name is "[]"
        // counts as no parent. A top-level entity named Orders gives "[Orders]"; in a group named
        // "[Sys]" it gives "[Sys].[Orders]".
        cciEntityGroup parentGroup=cache.getGroup(groupId);
        if ((parentGroup==null) || (parentGroup.getFullName(cache).equals("[]"))) return "[" + name + "]";
        else return parentGroup.getFullName(cache) + ".[" + name + "]";
    }

    /**
     * Same as {@link #getFullName(cciCache cache) getFullName(cciCache cache)} but using
     * the internal cache reference
     * @see #getFullName(cciCache cache)
     */
    public final String getFullName() throws cciException {
        return this.getFullName(cache);
    }

    public final String getTemplate() { return ""; }
    public cciCache getCache() { return cache; }

    /**
     * Copies the id into baseEntityId only while that is empty, so later id changes keep the first
     * id as the base id.
     */
    public final void setId(String id) { this.id=id;
        if(baseEntityId.equals(""))
            this.setBaseEntityId(id);
    }
    public final void setBaseEntityId(String baseEntityId) { this.baseEntityId=baseEntityId; }
    public final void setComposite(String composite) { this.composite=composite; }
    public final void setDescription(String description) { this.description=description; }
    public final void setType(String type) { this.type=type; }
    public final void setGroup(String groupId) { this.groupId=groupId; }
	public final void setExternal(String external) { this.external=external; }

    /**
     * Set the name of work entity.
     * Note that Rule Entities must have a unique name. Invalid names will be replaced
     * with "Entity " followed by the entity id
     * @param newName name to set
     */
    public final void setName(String newName, cciCache cache ) throws cciException {
    	// Passes check as true, so a name the group rejects is replaced by the default name.
    	this.setName(newName.trim(),true, cache);
    }


    /**
     * A non-instance cache is ignored and the previous reference is kept.
     */
    public final void setCache(cciCache cache) {
        if((cache==null) || (cache.isInstance())) this.cache=cache;
    }

    public final void setName(String newName,boolean check, cciCache cache) throws cciException {
        try {
        	if(newName==null || newName.equals("")) return;

            // Dots and square brackets are the separators used by getFullName, so each becomes an
            // underscore: "a.b[c]" becomes "a_b_c_".
            String candidate=newName.replace('.','_').replace('[','_').replace(']','_').trim();

            // An unchanged name skips the group uniqueness check.
            if(candidate.equals(name)) return; // No need to check

            // Looks up the current groupId, so the group must be set before naming, as init and
            // load do.
            cciEntityGroup parent=cache.getGroup(groupId);
            if(parent==null) {
                throw new cciException("Could not find group "+groupId);
            }
            if(parent!=null) {
                if(parent.check_name(candidate,cache)) {
                    // Name ok
                    name=candidate;
                    return;
                }
            }

            // Revert to default
            if(check) {
                // For example, id 42 gives "Entity 42".
                name="Entity "+this.getId();
            }

        } catch (Exception e) {
            // Wraps every failure, including the missing-group exception above, with the old and
            // requested names.
            throw new cciException("Unable to change name of "+name+" to "+newName,e);
        }
    }

    public void addAvailableSlot(String slot) { availableSlots.add(slot); }
    public void setRuleActions(List actions) { ruleActions=actions; }
    /**
     * Returns null for unknown slots. COMPOSITEID is matched in upper case and the other slot
     * names in lower case.
     */
    public String getSlot(String slot,cciCache cache) throws cciException {
       if(slot.equals("id")) return id;
       if(slot.equals("name")) return name;
       if(slot.equals("fullname")) return getFullName(cache);
       if(slot.equals("lastchanged")) return ""+this.getLastChanged();
       if(slot.equals("lastsaved")) return ""+this.getLastSaved();
       if(slot.equals("COMPOSITEID")) return getComposite();
       return null;
    }

     public String getSlot(String slot) throws cciException {
        return getSlot(slot,cache);
    }

    /**
     * Allow entity to remember rules acting on it
     * @param map action parameters (ACTION and OPTIONS)
     * @param activations +ve to activate, -ve to deactivate
     * @throws cciException Raised in case of error
     */
    public void processAction(HashMap map, int activations, cciCache cache) throws cciException {
        // Only instance caches record rule actions; any other cache ignores the call.
        if(!(cache.isInstance())) return;

        // The entity is not itself present in the instance, so a clone is added and the action is
        // applied to that clone, leaving this object unchanged.
        if(!(cache.isPresent(this.getId()))) {
            try {
                // Use an present clone and process over that
                cciEntity instance=this.addClone(cache);
                instance.processAction(map,activations, cache);
            } catch (Exception e) {
                throw new cciException(e);
            }
            return;
        }

       String action=(String)map.get("ACTION");

        if(action==null) return;

        // Only the Act action is handled; other actions are ignored.
        if(action.equals("Act")) {
            try {
                // Entities always remember their rules
                String description=(String)map.get("OPTIONS");
                if(ruleActions==null) ruleActions=new ArrayList();
                
                // An activations value of 3 adds the OPTIONS string three times. A value of -2
                // removes two occurrences, because List.remove drops the first match each time and
                // does nothing once none remain. Zero changes nothing.
                if(activations>0) {
                    // Add
                    for(int k=0;k<activations;k++)
                        ruleActions.add(description);
                } else {
                    // Remove
                    for(int k=0;k<(-1)*activations;k++)
                        ruleActions.remove(description);
		        }
            } catch(Exception e) {
                throw new cciException(e);
            }
        }
    }

    public void processAction(HashMap map, int activations) throws cciException {
        this.processAction(map,activations,this.cache);        
    }


    
   /**
    * Order matters here: the group must be set before setName looks it up, and an id must exist
    * before the entity registers with the group. A missing id becomes a random integer below
    * 10,000,000.
    */
   public final void init(String name,cciEntityGroup top, cciCache cache ) throws cciException
   {
        try {
            this.cache=cache;
            
            this.setGroup(top.getId());

            if((getId()==null) || (getId().equals("")))
                this.setId((int)(Math.random()*10000000)+"");
            
            top.addEntity(getId());
            // An empty name skips naming, so the name stays as it was.
            if(!name.equals("")) this.setName(name, cache);

            cache.addEntity(this);
        } catch (Exception e) {
            throw new cciException("Unable to initiate entity "+name,e);
        }
    }

    /**
     * Removes the entity through the given cache rather than through the internal reference.
     */
    public final void delete( cciCache cache ) throws cciException
    {
        try {
            cache.removeEntity(this);           
        } catch (Exception e) {
            throw new cciException("Unable to delete entity "+name,e);
       }
    }

    public void load(ElementNode xmlNode, cciEntityGroup parent, cciCache cache) throws cciException
    {
        try {
            this.cache=cache;

            // Sets the group before setName runs, because the uniqueness check looks up the group.
            this.setGroup(parent.getId());

            this.setType(xmlNode.getAttribute("TYPE"));
            this.setDescription(xmlNode.getAttribute("DESCRIPTION"));
		    this.setExternal(xmlNode.getAttribute("EXTERNAL"));

			// An empty ID attribute leaves baseEntityId empty until the generated id below fills
			// both values.
			this.setId(xmlNode.getAttribute("ID"));
            this.hide(xmlNode.getAttribute("HIDDEN"));
            this.setAlwaysActive(xmlNode.getAttribute("ALWAYSACTIVE"));
            this.setCloneOnLoad(xmlNode.getAttribute("CLONEONLOAD"));

            if((getId()==null) || (getId().equals("")))
                this.setId((int)(Math.random()*10000000)+"");

            parent.addEntity(getId());

			// Every loaded entity advertises selection and key slots, and each further call to
			// load appends them again.
			availableSlots.add("selection");
			availableSlots.add("key");
        
            // Runs after the group and id are set, so the name check and its "Entity <id>"
            // fallback have what they need.
            this.setName(xmlNode.getAttribute("NAME"),cache);

            cache.addEntity(this);
        } catch (Exception e) {
            throw new cciException("XML Format Error for Entity "+name,e);
        }
	}

    /**
     * Writes definition attributes only; instance state is written by getXMLInstanceProperties.
     */
    public final String getXMLProperties() {
    	StringBuffer xml=new StringBuffer(1000);

        xml.append(ElementNode.attr("ID",this.getId()));
		xml.append(ElementNode.attr("NAME",this.getName()));
    	xml.append(ElementNode.attr("TYPE",this.getType()));
	    xml.append(ElementNode.attr("EXTERNAL",this.getExternal()));
		xml.append(ElementNode.attr("DESCRIPTION",this.getDescription()));
        xml.append(ElementNode.attr("HIDDEN",this.isHidden()+""));

        return xml.toString();
    }

    /**
     * Changes and returns the map that is passed in, mapping the external name to the key slot
     * value; in this class getSlot returns null for key. With no external name, the map comes back
     * unchanged.
     */
    public final HashMap getExternalKeys(HashMap start, cciCache cache) throws cciException {
        try {
            HashMap external=start;
            if(!this.getExternal().equals("")) {
                    external.put(this.getExternal(), this.getSlot("key",cache));
            }
            return external;
        } catch(Exception e) {
            throw new cciException("Error getting external keys",e);
        }
    }

    public String toXML(cciCache cache) throws cciException { return "";}
    
    public String toInstanceXML(cciCache cache) throws cciException { return "";}

    /**
     * Writes the attributes that loadInstanceXML reads back: id, base id, composite and the
     * last-changed time.
     */
    public final String getXMLInstanceProperties()
    {
        StringBuffer xml=new StringBuffer(1000);
        xml.append(ElementNode.attr("ID",this.getId()));
        xml.append(ElementNode.attr("BASE_ENTITY_ID",this.getBaseEntityId()));
        xml.append(ElementNode.attr("COMPOSITE",this.getComposite()));
	    xml.append(ElementNode.attr("LASTCHANGED",this.getLastChanged()+""));
	    return xml.toString();
    }

    public void loadInstanceXML(ElementNode xmlNode,cciCache cache) throws cciException { 
        // setBaseEntityId runs after setId, so the BASE_ENTITY_ID attribute overrides any base id
        // that setId filled in.
        this.setId(xmlNode.getAttribute("ID"));
        this.setBaseEntityId(xmlNode.getAttribute("BASE_ENTITY_ID"));
        this.setComposite(xmlNode.getAttribute("COMPOSITE"));

        String lastChanged=xmlNode.getAttribute("LASTCHANGED");
	    // Parsed only when non-empty; a non-numeric value throws NumberFormatException.
	    if(!lastChanged.equals(""))
		this.lastChanged=Long.parseLong(lastChanged);
        
    }

    /**
     * Restores only the timestamp, leaving the id and composite untouched.
     */
    public void resetLastChanged(ElementNode xmlNode, cciCache cache) throws cciException { 
        String lastChanged=xmlNode.getAttribute("LASTCHANGED");
	    if(!lastChanged.equals(""))
		    this.lastChanged=Long.parseLong(lastChanged);
    }

    /**
     * Writes one self-closing RULEACTION element per entry, keeping duplicates; an empty list
     * gives an empty string.
     */
    public final String getRuleActionsXML() {
        String instanceXML="";
	
	    ListIterator i=ruleActions.listIterator();
        while(i.hasNext()) {
    	    instanceXML+="<RULEACTION ";
            instanceXML+=ElementNode.attr("DESCRIPTION",(String)i.next());
    	    instanceXML+="/>";
	    }

        return instanceXML;
    }

    /**
     * Appends to the existing actions rather than replacing them, and skips children of any other
     * type.
     */
    public void loadRuleActionsXML(ElementNode xmlNode,cciCache cache) throws cciException { 
        try {
            List elements=xmlNode.getChildren();
            if(ruleActions==null) ruleActions=new ArrayList();

            ListIterator i=elements.listIterator();
            while(i.hasNext()) {
                ElementNode child=(ElementNode)i.next();

                if(child.getType().equals("RULEACTION"))
                    ruleActions.add(child.getAttribute("DESCRIPTION"));
            }
        } catch (Exception e) {
            throw new cciException("Unable to load rule instance XML for "+getName()+":"+getType(),e);
        }
    }

    public Object generateHtml(cciCache cache, HashMap params) throws cciException { return null; }

    public String getLabel() { return ""; }

    public String getHelp() { return ""; }

    /**
     * Hide output when the entity is hidden or HIDE rule actions outweigh SHOW ones
     * @return map with empty Text and Id when hidden, otherwise null
     */
     public HashMap getHideOutput() {
        // The same map with empty Text and Id is returned whenever the entity ends up hidden.
        HashMap results=new HashMap();
        results.put("Text","");
        results.put("Id","");

        // Counts votes: the hidden flag adds 1, each HIDE adds 1 and each SHOW subtracts 1,
        // ignoring case and surrounding spaces. A hidden entity with one SHOW scores 0 and is
        // shown; a visible entity with two HIDE and one SHOW scores 1 and is hidden.
        int hidden=0;

        if(isHidden()) hidden++;

        ListIterator i=this.getRuleActions().listIterator();
        while(i.hasNext()) {
            String actionName=(String)i.next();
            if(actionName.toUpperCase().trim().equals("HIDE")) hidden++;
            if(actionName.toUpperCase().trim().equals("SHOW")) hidden--;
        }
        if(hidden>0) 
        return results;
        else
        return null;       
    }

     public boolean doSave(cciInstance instance, HashMap params) throws cciException { return true; }
     public boolean doLoad(String id, cciInstance instance, HashMap params) throws cciException { return true; }

    public void process(String s, cciCache cache) throws cciException {}
    public void process(String[] s, cciCache cache) throws cciException {}
    public void process(String[] s, cciId id, cciCache cache) throws cciException {}
    /**
     * Drops params and delegates to the three-argument form.
     */
    public void process(String[] s, cciId id, cciCache cache, HashMap params) throws cciException {
        this.process(s,id,cache);
    }

    public void recalculate(cciCache cache, String qualifier) throws cciException {}

    /**
     * With Object.clone the copy is shallow, so list fields are shared until they are replaced.
     */
    public cciLoadable clonethis() throws cciException {
        try {
            return (cciLoadable)this.clone();
        } catch(Exception e) {
            throw new cciException("Unable to clone",e);
        }
    }

    /**
     * Returns null outside an instance. The clone keeps this id, so it becomes the entity the
     * instance holds under that id. A fresh rule action list stops it from sharing the original's
     * list.
     */
    public cciEntity addClone(cciCache cache)  throws cciException {
    try {
            if(!(cache.isInstance())) return null;
            cciEntity e=(cciEntity)this.clonethis();
            ((cciInstance)cache).addEntity(e);
            e.setCache(cache); // TODO: Clean this up
            e.setRuleActions(new ArrayList()); // New clones start with no cached actions
            return e;
        } catch (Exception ex) {
            throw new cciException("Unable to add clone",ex);
        }
    }

    /**
     * When this entity is absent, it is first cloned into the instance under the same id, and that
     * clone is then cloned under newId, so two entities are added.
     */
    public cciEntity addCloneWithNewId(cciCache cache, String newId)  throws cciException {
        try {
                if(!(cache.isInstance())) return null;
                if(!(cache.isPresent(this.getId()))) {
                // Use an present clone and process over that
                cciEntity instance=this.addClone(cache);
                return instance.addCloneWithNewId(cache,newId);
                }
                cciEntity e=(cciEntity)this.clonethis();
                e.setId(newId);
                if(cache instanceof cciInstance) {
                    ((cciInstance)cache).addEntity(e);
                }
                e.setCache(cache); // TODO: Clean this up
                e.setRuleActions(new ArrayList()); // New clones start with no cached actions
                return e;
            } catch (Exception ex) {
                throw new cciException("Unable to add clone",ex);
            }
        }

     /**
      * Works like addCloneWithNewId, with a random integer below 10,000,000 as the new id.
      */
     public cciEntity addCloneWithGeneratedId(cciCache cache)  throws cciException {
        try {
                if(!(cache.isInstance())) return null;
                if(!(cache.isPresent(this.getId()))) {
                // Use an present clone and process over that
                cciEntity instance=this.addClone(cache);
                return instance.addCloneWithGeneratedId(cache);
                }
                cciEntity e=(cciEntity)this.clonethis();
                String newId=(int)(Math.random()*10000000)+"";
                e.setId(newId);
                if(cache instanceof cciInstance) {
                    ((cciInstance)cache).addEntity(e);
                }
                e.setCache(cache); // TODO: Clean this up
                e.setRuleActions(new ArrayList()); // New clones start with no cached actions
                return e;
            } catch (Exception ex) {
                throw new cciException("Unable to add clone",ex);
            }
        }

    /**
     * Removes this entity only when the cache is an instance; otherwise nothing happens.
     */
    public void removeClone(cciCache cache) throws cciException {
    try {
            if(cache instanceof cciInstance) {
                ((cciInstance)cache).removeEntity(this);
            }
        } catch (Exception e) {
            throw new cciException("Unable to add clone",e);
        }
    }

    public void resolve(cciCache cache) throws cciException {
        
    }
     
}
