/*
 * Models a composite entity: a template list of entity names that, inside an instance cache, is
 * stamped out into groups of cloned entities, each group kept in a cciCompositeHolder. load and
 * toXML read and write the definition, that is the attributes and the name list, while
 * loadInstanceXML and toInstanceXML restore and save the groups of an instance. Several methods
 * first check whether this entity is present in the instance. If it is not, they clone it there
 * with addClone and repeat the call on the clone, so group state lives on the per-instance copy.
 * process turns ADDCOMPOSITE, DELETECOMPOSITE_n and COPYCOMPOSITE_n selections into creating,
 * removing or copying a group. Slots the superclass cannot answer are handed to an optional
 * presentation object built by reflection.
 */
package com.pelmenix.orch.components;

import com.pelmenix.orch.auxilliary.cciId;
import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntity;
import com.pelmenix.orch.cciEntityGroup;
import com.pelmenix.orch.cciInstance;
import com.pelmenix.orch.cciLoadable;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.parser.ElementNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

public class cciComposite extends cciEntity {
	private String compositeName = "";
	private String compositeEntity = "";
	private String presentationManagerClass = "";
	/**
	 * Built lazily by getPresenter from presentationManagerClass unless it was set directly with
	 * setPresenter.
	 */
	private cciCompositePresentation presentationManager = null;
	/**
	 * Holds entity names, not entity objects; each new group clones whatever entity the cache
	 * returns for each name.
	 */
	private List entities = new ArrayList();
	private HashMap entityMap = new HashMap();
	private List composites = new ArrayList();  // a list of cciCompositeHolders
	/**
	 * Groups keyed by holder id; every group created or loaded is put here.
	 */
	private HashMap holders = new HashMap();
	/**
	 * Any positive value makes addDefaultComposites create a single group and then drop this to 0,
	 * so later calls add none.
	 */
	private int defaultComposites = 1;
	public void setCompositeEntity(String v) {
		compositeEntity = v;
	}
	public String getCompositeEntity() {
		return compositeEntity;
	}
	public void setCompositeName(String v) {
		compositeName = v;
	}
	public String getCompositeName() {
		return compositeName;
	}		
	public List getComposites() {
		return composites;
	}
	public void setDefaultComposites(int v) {
		defaultComposites = v;
	}
	public int getDefaultComposites() {
		return defaultComposites;
	}
	/**
	 * Returns the live name list; cciCompositeDisplay adds and removes names directly through it.
	 */
	public List getEntities() {
		return entities;
	}
	public HashMap getHolders() {
		return holders;
	}
	public void setPresentationClass(String v) {
		presentationManagerClass = v;
	}
	public String getPresentationClass() {
		return presentationManagerClass;
	}
	public void setPresenter(cciCompositePresentation v) {
		presentationManager = v;
	}
	/**
	 * The presenter is built once: on the first call with none set and a class name longer than
	 * five characters. The class needs a public no-argument constructor, and reflection failures
	 * are wrapped in cciException. A blank or short class name leaves the result null.
	 */
	public cciCompositePresentation getPresenter() throws cciException {
		if ((presentationManager == null) && (presentationManagerClass != null) && (presentationManagerClass.length() > 5))
			try {
				presentationManager = (cciCompositePresentation)Class.forName(getClassName(presentationManagerClass)).newInstance();
			}
			catch (ClassNotFoundException ex) {
				throw new cciException(ex);
			}
			catch (InstantiationException ex) {
				throw new cciException(ex);
			}
			catch (IllegalAccessException ex) {
				throw new cciException(ex);
			}
			catch (NullPointerException ex) {
				throw new cciException(ex);
			}
		return presentationManager;
	}
	
	/**
	 * In an instance where this composite has no copy yet, the lookup runs on a fresh clone, and
	 * any failure in that path yields an empty string. A slot the superclass returns null for
	 * becomes UNDEFINED, or the presenter's value when a presenter exists.
	 */
	public String getSlot(String s, cciCache cache) throws cciException {
		if (cache.isInstance()) 
		try {
			if (cache.isPresent(getId()) == false)
			return ((cciComposite)addClone(cache)).getSlot(s, cache);
		}
		catch (Exception ex) {
			return "";
		}
		
		String ret = super.getSlot(s, cache);
		if (ret == null) {
			ret = "UNDEFINED";
			if (getPresenter() != null)
				ret = getPresenter().present(s, cache, this);
		}
		
		return ret;
	}
	
	/*
	 *  if in an instance, generate a series of new instances based on the entities in the group
	 *  must add entities AND register them against the instance
	 */
	public cciComposite addDefaultComposites(cciCache cache) throws cciException {
		// Returns null outside an instance; otherwise returns the instance copy, which is the new
		// clone when one had to be made.
		if (!cache.isInstance()) return null;
		if (cache.isPresent(getId()) == false) return ((cciComposite)addClone(cache)).addDefaultComposites(cache);
		if (getDefaultComposites() > 0) {
			createNewComposite(cache);
			setDefaultComposites(0);
		}
		return this;
	}
	
	public cciLoadable clonethis() throws cciException {
		try {
			cciComposite ret = (cciComposite)super.clonethis();
			// The copy starts with its own empty group list and map, so groups created on one
			// instance do not carry over to another.
			ret.initializeClone(this);
			return ret;
		}
		catch (Exception ex) {
			throw new cciException(ex);
		}
	}
	
	/*
	 *  if in an instance, generate a series of new instances based on the entities in the group
	 *  must add entities AND register them against the instance
	 */
	public void createNewComposite(cciCache cache) throws cciException {
		// Only a cciInstance can hold groups; any other cache is ignored.
		if (!(cache instanceof cciInstance)) return;
		cciCompositeHolder holder = new cciCompositeHolder(this);
		holders.put(holder.getId(), holder);
		ListIterator i = getEntities().listIterator();
		while (i.hasNext()) {
			// Names with no matching entity in the cache are skipped, so a group may have fewer
			// members than the name list.
			cciEntity entity = cache.getEntity("name", (String)i.next());
			if (entity != null) {
				entity = entity.addCloneWithGeneratedId(cache);
				// Tagging each clone with compositeId_holderId ties it to this particular group.
				entity.setComposite(getId() + "_" + holder.getId());
				holder.addEntity(entity);
				((cciInstance)cache).registerCompositeEntity(entity);
			}
		}
		
		// go through new composite and process any facts and rules
		i = holder.getEntities().listIterator();
		while (i.hasNext()) {
			cciEntity e = (cciEntity)i.next();
			if (e instanceof cciSimpleQuestion) {
				// This runs only after the member loop has finished, so every clone in the group
				// is already registered when its fact is processed.
				cache.processFact(e, true);
			}
		}
	}
	
	/*
	 *  if in an instance, generate a series of new instances based on the entities in the group
	 *  must add entities AND register them against the instance
	 */
	public void createPartialCompositeCopy(cciCache cache, String parentId) throws cciException {
		if (!(cache instanceof cciInstance)) return;
		cciInstance instance = (cciInstance)cache;
		// parentId is a position in composites, not a holder id; for example COPYCOMPOSITE_2
		// arrives here as "2" and selects the third entry. A non-numeric or out-of-range value
		// throws.
		cciCompositeHolder parentHolder = (cciCompositeHolder)composites.get(Integer.parseInt(parentId));
		cciCompositeHolder holder = new cciCompositeHolder(this);
		holders.put(holder.getId(), holder);
		ListIterator i = getEntities().listIterator();
		while (i.hasNext()) {
			cciEntity entity = cache.getEntity("name", (String)i.next());
			if (entity != null) {
				entity = entity.addCloneWithGeneratedId(cache);
				entity.setComposite(getId() + "_" + holder.getId());
				holder.addEntity(entity);
				instance.registerCompositeEntity(entity);
				if (entity instanceof cciSimpleQuestion) {
					cciSimpleQuestion childSq = (cciSimpleQuestion)entity;
					// Each child question is matched to the parent member with the same base
					// entity id and takes that member's value.
					cciSimpleQuestion parentSq = (cciSimpleQuestion)parentHolder.findEntity(childSq.getBaseEntityId());
					if ((childSq != null) && (parentSq != null))
						childSq.copyValueOf(parentSq, instance);
				}
			}
		}
		// After all members exist, values are compared again and recopied where they differ.
		verifySimpleQuestionCopy(parentHolder, holder, instance);
	}
	
	/**
	 * Compares each parent question's key slot with the child question that has the same base id,
	 * recopying on mismatch. Passes repeat while foundDiscrepancy is true and fewer than
	 * checkLimit (10) passes have run. The flag stays true once set, so a mismatch in any pass
	 * leads to all ten passes, while a first pass with no mismatch ends the loop. Finally every
	 * child question recomputes its selection value.
	 */
	private void verifySimpleQuestionCopy(cciCompositeHolder parentHolder, cciCompositeHolder childholder, cciInstance instance) throws cciException {
		int checkLimit = 10;
		boolean foundDiscrepancy = false;
		int checkLoop = 0;
		do {
			++checkLoop;
			ListIterator i = parentHolder.getEntities().listIterator();
			while (i.hasNext()) {
				cciEntity entity = (cciEntity)i.next();
				System.out.println("e : " + entity.getName());
				if (entity instanceof cciSimpleQuestion) {
					cciSimpleQuestion parentSq = (cciSimpleQuestion)entity;
					cciSimpleQuestion childSq = (cciSimpleQuestion)childholder.findEntity(parentSq.getBaseEntityId());
					String parentValue = parentSq.getSlot("key", instance);
					String childValue = childSq.getSlot("key", instance);
					if (parentValue.equals(childValue) == false) {
						childSq.copyValueOf(parentSq, instance);
						foundDiscrepancy = true;
					}
				}
			}
		} while (foundDiscrepancy && (checkLoop < checkLimit));
		
		ListIterator i = childholder.getEntities().listIterator();
		while (i.hasNext()) {
			cciEntity entity = (cciEntity)i.next();
			System.out.println("e : " + entity.getName());
			if (entity instanceof cciSimpleQuestion) {
				cciSimpleQuestion childSq = (cciSimpleQuestion)entity;
				childSq.updateSelectionValue(instance);
			}
		}
		System.out.println("Copy loops " + checkLoop);
	}
	
	/**
	 * parentId is an index into composites. The holder at that position leaves both the list and
	 * the map, then each member clone is removed from the cache and unregistered from the
	 * instance.
	 */
	public void removeComposite(cciCache cache, String parentId) throws cciException {
		if (!(cache instanceof cciInstance)) return;
		cciCompositeHolder holder = (cciCompositeHolder)composites.remove(Integer.parseInt(parentId));
		holders.remove(holder.getId());
		List deleteEntities = holder.getEntities();
		ListIterator i = deleteEntities.listIterator();
		while (i.hasNext()) {
			cciEntity entity = (cciEntity)i.next();
			if (entity != null) {
				entity.removeClone(cache);
				((cciInstance)cache).removeCompositeEntity(entity);
			}
		}
	}
	
	/**
	 * Returns null outside an instance; otherwise returns a map whose Text and Id entries come
	 * from the buffer and the ids string.
	 */
	public Object generateHtml(cciCache cache, HashMap params) throws cciException {
		try {
			if (!cache.isInstance()) return null;
			if (cache.isPresent(getId()) == false) return ((cciComposite)addClone(cache)).generateHtml(cache, params);
			HashMap ret = new HashMap();
			StringBuffer sb = new StringBuffer(4096);
			String ids = "";

			ret.put("Text", sb.toString());
			ret.put("Id", ids);

			return ret;

		}
		catch (Exception e) {
			throw new cciException(e);
		}
	}
	
	public void load(ElementNode node, cciEntityGroup group, cciCache cache) throws cciException {
		try {
			super.load(node, group, cache);
			setCompositeName(node.getAttribute("COMPOSITENAME"));
			setCompositeEntity(node.getAttribute("COMPOSITEENTITY"));
			setPresentationClass(node.getAttribute("PRESENTATIONCLASS"));
			// A missing or non-numeric DEFAULTCOMPOSITES keeps the current count.
			try {
			setDefaultComposites(Integer.parseInt(node.getAttribute("DEFAULTCOMPOSITES")));
			}
			catch (Exception ex) {
				// ignore
			}
			List elements = node.getChildren();
			ListIterator i = elements.listIterator();
			while (i.hasNext()) {
				ElementNode child = (ElementNode)i.next();
				// Member names are appended in document order from the NAME of each ENTITY child.
				if (child.getType().equals("ENTITY")) {
					getEntities().add(child.getAttribute("NAME"));
				}
			}
		}
		catch (Exception ex) {
			throw new cciException("Unable to load XML for " + getName() + ":" + getType(), ex);
		}
	}
	
	/**
	 * Rebuilds groups from saved COMPOSITE children. Each group keeps its saved ID, and a loaded
	 * entity joins it only if its name is on the member list.
	 */
	public void loadInstanceXML(ElementNode node, cciCache cache) throws cciException {
		try {
			if (!(cache instanceof cciInstance)) return;
			super.loadInstanceXML(node, cache);
			try {
				setDefaultComposites(Integer.parseInt(node.getAttribute("DEFAULTCOMPOSITES")));
			}
			catch (Exception ex) {
				// ignore
			}
				
			// Groups already in the map are discarded before loading.
			holders.clear();
			ListIterator i = node.getChildren().listIterator();
			while (i.hasNext()) {
				ElementNode child = (ElementNode)i.next();
				if (child.getType().equals("COMPOSITE")) {
					cciCompositeHolder holder = new cciCompositeHolder(this);
					holder.setId(child.getAttribute("ID"));
					holders.put(holder.getId(), holder);
					// A working copy of the names in which each matched name is struck out once,
					// so a name listed twice needs two saved entities to be fully matched.
					List compositeEntities = (List)((ArrayList)getEntities()).clone();
					ListIterator j = child.getChildren().listIterator();
					while (j.hasNext()) {
						ElementNode entityNode = (ElementNode)j.next();
						cciEntity entity = (cciEntity)((cciInstance)cache).loadEntity(entityNode);
						if ((entity != null)) {
							if (compositeEntities.indexOf(entity.getName()) >= 0) {
								holder.addEntity(entity);
								((cciInstance)cache).registerCompositeEntity(entity);
								int ePos = -1;
								if ((ePos=compositeEntities.indexOf(entity.getName())) >= 0) {
									compositeEntities.remove(ePos);
								}			
							}
						}
					}
					// if not enough instances instantiated
					if ((compositeEntities != null) && (compositeEntities.size() > 0)) {
						ListIterator it = compositeEntities.listIterator();
						while (it.hasNext()) {
							cciEntity e = cache.getEntity("name", (String)it.next());
							if (e != null) {
								e = e.addCloneWithGeneratedId(cache);
								e.setComposite(getId() + "_" + holder.getId());
								holder.addEntity(e);
								((cciInstance)cache).registerCompositeEntity(e);
							}
						}
					}
				}
			}
		}
		catch (Exception ex) {
			throw new cciException("Unable to load instance XML for " + getName() + ":" + getType(), ex);
		}
	}
	
	/**
	 * Only selections[0] is read. ADDCOMPOSITE must match exactly, while DELETECOMPOSITE and
	 * COPYCOMPOSITE may appear anywhere in the string and take the group index from after the
	 * first underscore, so DELETECOMPOSITE_3 gives 3. Each action calls setChanged, and any
	 * failure, including an empty array, is rethrown as cciException.
	 */
	public void process(String[] selections, cciId loc, cciCache cache, HashMap params) throws cciException {
		try {
			if (!cache.isInstance()) return;
			if (cache.isPresent(getId()) == false) { 
				((cciComposite)addClone(cache)).process(selections, loc, cache, params); 
				return; 
			}
			if (selections[0].equals("ADDCOMPOSITE")) {
				createNewComposite(cache);
				setChanged();
			}
		
			if (selections[0].indexOf("DELETECOMPOSITE") >= 0) {
				removeComposite(cache, selections[0].substring(selections[0].indexOf("_")+1));
				setChanged();
			}
	
			if (selections[0].indexOf("COPYCOMPOSITE") >= 0) {
				String parentCompositeId = selections[0].substring(selections[0].indexOf("_")+1);
				createPartialCompositeCopy(cache, parentCompositeId);
				setChanged();
			}
	
		}
		catch (Exception e) {
			throw new cciException(e);
		}
	}
	
	/**
	 * Writes an ENTITY element with the instance properties and the remaining default count, then
	 * one COMPOSITE element per entry in composites, each carrying its holder id and its members'
	 * own instance XML; loadInstanceXML reads this form back.
	 */
	public String toInstanceXML(cciCache cache) throws cciException {
		try {
			StringBuffer ret = new StringBuffer(2048);
			ret.append("<ENTITY ");
			ret.append(super.getXMLInstanceProperties());
			ret.append(ElementNode.attr("DEFAULTCOMPOSITES", "" + getDefaultComposites()));
			ret.append(">\n");
			ListIterator i = getComposites().listIterator();
			
			while (i.hasNext()) {
				cciCompositeHolder holder = (cciCompositeHolder)i.next();
				ret.append("<COMPOSITE ");
				ret.append(ElementNode.attr("ID", holder.getId()));
				ret.append(">\n");
				
				ListIterator j = holder.getEntities().listIterator();
				while (j.hasNext()) {
					cciEntity e = (cciEntity)j.next();		
					ret.append(e.toInstanceXML(cache));
				}
				
				ret.append("</COMPOSITE>");
			}
			ret.append("</ENTITY>");
		
			return ret.toString();
		}
		catch (Exception ex) {
			throw new cciException("Unable to generate Instance XML for " + getName() + ":" + getType(), ex);
		}

	}

	/**
	 * Writes the definition form that load reads: a COMPOSITE element with its attributes and one
	 * empty ENTITY element per member name.
	 */
	public String toXML(cciCache cache) throws cciException {
		try {
			String ret = "";
			ret += "<COMPOSITE ";
			ret += super.getXMLProperties();
			ret += ElementNode.attr("COMPOSITENAME", getCompositeName());
			ret += ElementNode.attr("COMPOSITEENTITY", getCompositeEntity());
			ret += ElementNode.attr("DEFAULTCOMPOSITES", "" + getDefaultComposites());
			ret += ElementNode.attr("PRESENTATIONCLASS", "" + getPresentationClass());
			ret += ">\n";
			ListIterator i = getEntities().listIterator();
			while (i.hasNext()) {
				ret += "<ENTITY " + ElementNode.attr("NAME", (String)i.next()) + "/>";
			}
			
			ret += "</COMPOSITE>\n";
	
			return ret;
	
		}
		catch (Exception ex) {
			throw new cciException(ex);
		}
	}
	
	/**
	 * Gives the copy its own empty group list and map; the source argument is not read.
	 */
	void initializeClone(cciComposite source) throws cciException {
		composites = new ArrayList();
		holders = new HashMap();
	}
	
	/**
	 * Replaces one fixed package prefix at the very start of the name with a different package
	 * root; any other name is returned unchanged.
	 */
	private static String getClassName(String cls) {
		String className = cls;
		int pos = -1;
		String prefix = "com.gepower.pat.";
		if ((pos=className.indexOf(prefix)) == 0) {
			className = "com.gepower.gees.pat." + className.substring(prefix.length());
		}
		return className;
	}
	
	
}
