/*
 * Keeps a configured list of entity, composite and group name triples, checks the matching
 * components of a user instance for stale search criteria or parameters, and renders the results
 * as HTML rows with checkboxes and action links. load and toXML read and write the triple list,
 * and clone setup gives each instance copy its own result lists and navigation manager.
 * doSynchronize fills issues, ids and components together, and refreshAll and process act on those
 * lists. generateHtml, when auto sync is on, alternates refreshAll and doSynchronize until no
 * issues remain or ten passes have run. Methods given an instance first hand off to the instance's
 * clone when this id is not yet present there.
 */
package com.pelmenix.components.template;

import com.pelmenix.orch.auxilliary.cciId;
import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntity;
import com.pelmenix.orch.cciEntityGroup;
import com.pelmenix.orch.cciInstance;
import com.pelmenix.orch.cciLoadable;
import com.pelmenix.orch.components.cciComposite;
import com.pelmenix.orch.components.cciCompositeHolder;
import com.pelmenix.orch.components.cciNavigationManager;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.parser.ElementNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

public class cciSynchronizer extends cciEntity {


// Persistent data
	private List entities = new ArrayList();

	
// Transient data
	private HashMap entityMap = new HashMap();
	/**
	 * Parallel to components: entry i is an action id ending in "_refresh" or "_recompute", and
	 * components entry i is the component id it applies to, so a component failing both checks
	 * appears twice.
	 */
	private List ids = new ArrayList();
	private List components = new ArrayList();
	/**
	 * HTML fragments, one per failed check, rebuilt only by doSynchronize.
	 */
	private List issues = new ArrayList();
	/**
	 * Ids of components whose last-saved value is zero or less, collected during doSynchronize.
	 */
	private List unsavedComponents = new ArrayList();
	/**
	 * Class name of the navigation manager, instantiated reflectively when a clone is set up.
	 */
	private String manager = "";
	private cciNavigationManager navigationManager = null;
	
	/**
	 * Per-instance flag written and read as the AUTO attribute of the instance XML.
	 */
	private boolean autosync = true;
	

// XML Specification
	public String toXML(cciCache cache) throws cciException {

		try {
			String ret = "";
			// The MANAGER attribute and one ENTITY child per element are the same data load reads
			// back.
			ret += "<SYNCHRONIZER ";
			ret += super.getXMLProperties();
			ret += ElementNode.attr("MANAGER",getManager());
			ret += ">\n";

			ListIterator i = getEntities().listIterator();
			while (i.hasNext()) {
				cciSynchronizerElement element = (cciSynchronizerElement)i.next();
				ret += "<ENTITY " +
					   ElementNode.attr("ENTITY",element.getEntity()) +
					   ElementNode.attr("COMPOSITE",element.getComposite()) +
					   ElementNode.attr("GROUP",element.getGroup()) +
					   "/>";
			}

			ret += "</SYNCHRONIZER>\n";
			
			return ret;

		} catch (Exception e) {
			throw new cciException(e);
		}

	}


// Instance XML Specification
	public String toInstanceXML(cciCache cache) throws cciException {

		try {

			// Instance XML carries only the id and the auto sync flag; the entity list lives in
			// the template XML.
			String ret = "<ENTITY ID=\"" + getId() + "\" " +
						  ElementNode.attr("AUTO",String.valueOf(getAutoSync())) +
						  " />";
			
			return ret;

		} catch (Exception e) {
			throw new cciException("Unable to generate Instance XML for " + getName() + ":" + getType(), e);
		}

	}


// Instance XML Parser
	public void loadInstanceXML(ElementNode node, cciCache cache) throws cciException {

		try {

			super.loadInstanceXML(node, cache);
			// Runs after the base load so the AUTO attribute is applied last.
			setAutoSync(node.getAttribute("AUTO"));	
							
		} catch (Exception e) {
			throw new cciException("Unable to load instance XML for " + getName() + ":" + getType(), e);
		}

	}


// XML Parser	
	public void load(ElementNode node, cciEntityGroup parent, cciCache cache) throws cciException {

		try {

			super.load(node, parent, cache);

			setManager(node.getAttribute("MANAGER"));

		// Load up the child entity elements

			List elements = node.getChildren();
			ListIterator i = elements.listIterator();
			while (i.hasNext()) {
				ElementNode child = (ElementNode)i.next();
				// Children of any other type are skipped.
				if (child.getType().equals("ENTITY")) {
					cciSynchronizerElement element = new cciSynchronizerElement();
					element.setEntity(child.getAttribute("ENTITY"));
					element.setComposite(child.getAttribute("COMPOSITE"));
					element.setGroup(child.getAttribute("GROUP"));
					getEntities().add(element);
				}
			}

		} catch (Exception e) {
			throw new cciException(e);
		}

	}

// Initialize a clone
	void initializeClone(cciSynchronizer as) throws cciException {
		
		// The clone gets four new lists for its results; entities and entityMap are not replaced
		// here.
		issues = new ArrayList();
		ids = new ArrayList();
		components = new ArrayList();
		unsavedComponents = new ArrayList();

        try {
			// The manager name passes through getClassName first; if loading or instantiation
			// fails, navigationManager is left unset and doSynchronize skips prep.
			navigationManager = (cciNavigationManager)Class.forName(getClassName(getManager())).newInstance();
		} catch (Exception e) {}

	}


// Return the clone of this entity
	public cciLoadable clonethis() throws cciException {

		try {

			cciSynchronizer p = (cciSynchronizer)super.clonethis();
			p.initializeClone(this);
			return p;

		} catch (Exception e) {

			throw new cciException(e);
		}
	}

// Return the value of slots
	public String getSlot(String key, cciCache cache) {

		// Every key yields "UNDEFINED".
		return "UNDEFINED";


	}

	public List getEntities() { return entities; }

	public List getIds() { return ids; }
	public List getComponents() { return components; } 
	public List getUnsavedComponents() { return unsavedComponents; }
	public String getManager() { return manager; }
	public void setManager(String s) { manager = s; }

	public boolean getAutoSync() {return autosync;}
	public void setAutoSync(boolean v) {autosync=v;}
	public void setAutoSync(String v) {
		// Case-insensitive containment test: "true" and "TRUE" enable it, while "yes", "" and null
		// disable it.
		if (v != null && v.toUpperCase().indexOf("TRUE")>=0) {
			setAutoSync(true);
		} else {
			setAutoSync(false);
		}
	}
	public cciNavigationManager getNavigationManager(cciInstance instance) throws cciException {
		
		// Asks the instance's clone, since the navigation manager is created only on clones.
		if (!instance.isPresent(getId())) {
			return ((cciSynchronizer)addClone(instance)).getNavigationManager(instance);
		}

		return navigationManager;
		
	}


	public cciSynchronizer doSynchronize(cciInstance instance) throws cciException {

		long st = System.currentTimeMillis();

		// Runs on the clone and returns that clone rather than this object.
		if (!instance.isPresent(getId())) {
			return ((cciSynchronizer)addClone(instance)).doSynchronize(instance);
		}

		// Results are rebuilt from scratch on every run.
		issues.clear();
		ids.clear();
		components.clear();
		unsavedComponents.clear();

		ListIterator i = getEntities().listIterator();
		while (i.hasNext()) {
			cciSynchronizerElement element = (cciSynchronizerElement)i.next();
			cciEntity entity = instance.getEntity("name",element.getEntity());
			// cid stays empty when no composite is named or the named entity is not a
			// cciComposite.
			cciEntity cEntity = instance.getEntity("name",element.getComposite());
            String cid="";
            if (cEntity != null && cEntity instanceof cciComposite) {
            	cid = cEntity.getId();
            }
			if (entity != null && entity instanceof cciComponent) {
				// The component's related entity ids; the component's own id is appended if
				// missing so it is always checked.
				List compositeList = instance.getComposites(entity.getId());
				if (compositeList == null) {
					compositeList = new ArrayList();
				}
				if (compositeList.indexOf(entity.getId())<0) {
					compositeList.add(entity.getId());
				}
				ListIterator j = compositeList.listIterator();

				while (j.hasNext()) {
					// The entity variable is reused for each related id.
					entity = instance.getEntity((String)j.next());
					boolean proceed = false;
					// With no composite only entities having an empty composite pass; with one,
					// entities whose composite string contains cid pass.
					if (entity != null && cid.equals("") && entity.getComposite().equals("")) proceed = true;
					if (entity != null && !cid.equals("") && entity.getComposite().indexOf(cid) >= 0) proceed = true;
					if (entity != null && entity instanceof cciComponent && proceed) {
						cciComponent component = (cciComponent)entity;

					// Track components that have never been saved
						if (component.getLastSaved() <= 0) {
							unsavedComponents.add(component.getId());
						}

					// Resolve construct if not resolved yet
						if (component.getConstruct() == null) {
							// A component just resolved is skipped for this pass; its checks run
							// on a later doSynchronize, such as the next generateHtml loop pass.
							component.resolve(instance);
							continue;

						}

					// Verify Search Criteria
						String s = component.verifySearchCriteria(instance);
						if (!s.equals("")) {
							String temp = "";
							// Each failed check adds one entry to ids and one to components at the
							// same index, keeping the lists aligned for refreshAll.
							String id = getId() + "_refresh";
							getIds().add(id);
							getComponents().add(component.getId());
							// The checkbox is named by the action id and carries the component id,
							// which is the form process later receives as selections.
							temp += "<INPUT TYPE=CHECKBOX NAME=\"" + id + "\" VALUE=\"" + component.getId() + "\" >";
							temp += "<b>" + component.getName() + "</b>";
							cciCompositeHolder holder = component.getCompositeHolder(instance);
							if (holder != null) temp += "(" + holder.getCompositeName(instance) + ")";
							getIssues().add(temp + s);
						}


					// Verify Parameters
						s = component.verifyParameters(instance);
						if (!s.equals("")) {
							String temp = "";
							String id = getId() + "_recompute";
							getIds().add(id);
							getComponents().add(component.getId());
							temp += "<INPUT TYPE=CHECKBOX NAME=\"" + id + "\" VALUE=\"" + component.getId() + "\" >";
							temp += "<b>" + component.getName() + "</b>";
							cciCompositeHolder holder = component.getCompositeHolder(instance);
							if (holder != null) temp += "(" + holder.getCompositeName(instance) + ")";
							getIssues().add(temp + s);
						}

					// Recompute
						if (component.getConstruct() != null) {
							// Recalculation runs after both checks, whether or not they reported
							// issues.
							component.recalculate(instance);
						}


					}								
				}
			}
		}

		// Prep happens once, after every element has been checked.
		if (navigationManager != null) navigationManager.prep(instance);

		// Elapsed milliseconds are printed to standard output.
		System.out.println("synch time=" + (System.currentTimeMillis()-st));

		return this;
	}

	public List getIssues() { return issues; }


	public void refreshAll(cciCache cache) throws cciException {

		// Walks ids and components by the same index; the action text decides between resolve and
		// recompute.
		for (int i = 0; i<getIds().size(); i++) {
			String action = (String)getIds().get(i);
			String id = (String)getComponents().get(i);
			if (action.indexOf("refresh")>=0) {
				cciEntity entity = cache.getEntity(id);
				cciComponent component = null;
				if (entity != null && entity instanceof cciComponent) {
					component = 	(cciComponent)entity;
				}
				if (component != null) {
					component.resolve(cache);
				}					
			}
			if (action.indexOf("recompute")>=0) {
				cciEntity entity = cache.getEntity(id);
				cciComponent component = null;
				if (entity != null && entity instanceof cciComponent) {
					component = 	(cciComponent)entity;
				}
				if (component != null) {
					component.recompute(cache);
				}					
			}

		}

		// Issues are left in place; only the next doSynchronize replaces them.
		getIds().clear();
		getComponents().clear();

	}


// Process an action request
	public void process(String[] selections, cciId subid, cciCache cache, HashMap params) throws cciException {
		
		try {

		// Don't process if not user instance
			if (!cache.isInstance()) return;

		// Delegate to the instance clone if not present yet

			if (!cache.isPresent(getId())) {
				((cciSynchronizer)addClone(cache)).process(selections,subid,cache,params);
				return;
			}


			// Without a subid the first selection names a whole-panel action: REFRESHALL,
			// MANUALSYNC or AUTOSYNC.
			if (subid == null) {
				if (selections!=null && selections[0].equals("REFRESH")) {
				}
				if (selections!=null && selections[0].equals("REFRESHALL")) {
					refreshAll(cache);
				} else if (selections!=null && selections[0].equals("MANUALSYNC")) {
					setAutoSync(false);
				} else if (selections!=null && selections[0].equals("AUTOSYNC")) {
					setAutoSync(true);
				}
			} else {
			
				// Selections here are component ids from the checkboxes; they are acted on only
				// while ids is non-empty, that is after a doSynchronize that found issues.
				if (subid.first(2).equals("refresh") && selections!= null && getIds().size()>0) {
					for (int i=0;i<selections.length;i++) {
						cciEntity entity = cache.getEntity(selections[i]);
						cciComponent component = null;
						if (entity != null && entity instanceof cciComponent) {
							component = (cciComponent)entity;
						}
						if (component != null) {
							component.resolve(cache);
						}					
					}
				}

				// Same as above but recomputes instead of resolving.
				if (subid.first(2).equals("recompute") && selections!= null && getIds().size()>0) {
					for (int i=0;i<selections.length;i++) {
						cciEntity entity = cache.getEntity(selections[i]);
						cciComponent component = null;
						if (entity != null && entity instanceof cciComponent) {
							component = (cciComponent)entity;
						}
						if (component != null) {
							component.recompute(cache);
						}					
					}
				}

			}

		} catch (Exception e) {

			throw new cciException(e);
		}

	}


// generate html
	public Object generateHtml(cciCache cache, HashMap params) throws cciException {
		
		try {
			
			if (!cache.isInstance()) return null;

			if (!cache.isPresent(getId())) {
				return ((cciSynchronizer)addClone(cache)).generateHtml(cache,params);
			}
			String controllerName = "";
			String imagePath = "";
			if (params != null) {
				// Values are read from params only when params is given; otherwise both stay
				// empty.
				controllerName = (String)params.get("CONTROLLER");
				imagePath = (String)params.get("image_path");
			}
		
			HashMap ret = new HashMap();
			StringBuffer sb = new StringBuffer(4096);
			String ids = "";


			StringBuffer autoSyncMsg = new StringBuffer();


			cciSynchronizer synchronizer = null;


			if (getAutoSync()) {

				int syncLoop = 0;
				int syncLoopLimit = 10;
				// The condition uses issues from the previous doSynchronize, so with none the loop
				// runs zero passes; each pass refreshes everything listed and then rechecks.
				while (getIssues().size()>0 && syncLoop<syncLoopLimit) {
					refreshAll(cache);
					doSynchronize((cciInstance)cache);
					syncLoop++;
				}

				// Reached when all ten passes ran, for example when one component keeps failing
				// its search criteria.
				if (syncLoop == syncLoopLimit) {
					sb.append("<TR><TD colspan=2 bgcolor=silver><FONT SIZE=1 COLOR=red>Too many sync iterations!</FONT></TD></TR>");
				}


				// In auto mode the link offers switching to manual; the else branch offers the
				// reverse.
				autoSyncMsg.append("<TR><TD colspan=2 bgcolor=gray><FONT SIZE=1>");
				autoSyncMsg.append("<a class=\"synclink\" href=\"javascript:submitProcForm('" + controllerName + "','" + getId() + "','MANUALSYNC')\">");
				autoSyncMsg.append(" Synchronize Manualy </a> &nbsp;&nbsp;");
				autoSyncMsg.append("</FONT><BR></TD></TR>");
			} else {
				autoSyncMsg.append("<TR><TD colspan=2 bgcolor=gray><FONT SIZE=1 COLOR=red>");
				autoSyncMsg.append("<a class=\"synclink\" href=\"javascript:submitProcForm('" + controllerName + "','" + getId() + "','AUTOSYNC')\">");
				autoSyncMsg.append(" Auto Synchronize </a> &nbsp;&nbsp;");
				autoSyncMsg.append("</FONT><BR></TD></TR>");
			}

			sb.append("<TR><TD colspan=2 bgcolor=silver></TD></TR>");
			sb.append(autoSyncMsg);




			// With no issues only the synchronized message is shown, with no refresh links.
			if (getIssues().size() == 0) {
				sb.append("<TR><TD colspan=2><FONT SIZE=1>");
				sb.append("Proposal is currently synchronized");
				sb.append("</FONT><BR></TD></TR>");
			} else {
				ListIterator i = getIssues().listIterator();
				while (i.hasNext()) {
					sb.append("<TR><TD colspan=2><FONT SIZE=1>");
					sb.append((String)i.next());
					sb.append("</FONT><BR></TD></TR>");
				}

				ListIterator i1 = getIds().listIterator();
				while (i1.hasNext()) {
					// Ids are joined with a leading bar, so two issues give
					// "|X_refresh|X_recompute" for a synchronizer with id X.
					ids += "|" + (String)i1.next();
				}
				sb.append("<TR><TD colspan=2 bgcolor=gray><FONT SIZE=1>");
				sb.append("<a class=\"synclink\" href=\"javascript:submitProcForm('" + controllerName + "','" + getId() + "','REFRESH')\">");
				sb.append(" Refresh </a> &nbsp;&nbsp;");
				sb.append("<a class=\"synclink\" href=\"javascript:submitProcForm('" + controllerName + "','" + getId() + "','REFRESHALL')\">");
				sb.append(" Refresh All </a>");
				sb.append("</FONT><BR></TD></TR>");
			}



			// Callers get a map with the HTML under "Text" and the joined ids under "Id".
			ret.put("Text",sb.toString());
			ret.put("Id",ids);
			return ret;

		} catch (Exception e) {

			throw new cciException(e);
		}

	}


// Utility function to return classname
    private static String getClassName(String cls) {
        
      String className = cls;
      int pos = -1;
      String prefix = "com.gepower.pat.";
 
      // Only a name that begins with the first prefix is rewritten, keeping the rest after the
      // second prefix; any other name, including one containing the prefix later on, is returned
      // unchanged.
      if ((pos = className.indexOf(prefix)) == 0) {
        className = "com.gepower.gees.pat." + className.substring(prefix.length());
      }
 
      return className;
    }

}
