/*
 * A component entity that hands its behaviour to a construct and a construct display, both created
 * by reflection from class names taken from a matched template. The definition XML (load, toXML)
 * declares search criteria and component parameters. Each maps a key to either a literal prefixed
 * with "#" or the name of another entity. The instance XML (loadInstanceXML, toInstanceXML) stores
 * the values resolved from them. verifyCriteria fills those values; a change in search criteria
 * makes loadTemplate swap the construct, and a change in parameters makes the construct recompute.
 * When load on demand is set, initializeConstruct builds the construct lazily from the template
 * and the saved construct XML.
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
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.parser.ElementNode;
import com.pelmenix.utils.parser.XMLParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class cciComponent extends cciEntity
{
	private String			templateType			= "";
	private String			templateTypeName		= "";
	/**
	 * Definition maps from key to description text, filled by load. verifyCriteria reads each
	 * description as either "#literal" or the name of an entity.
	 */
	private HashMap			searchCriteria			= new HashMap();
	private HashMap			componentParameters		= new HashMap();
	private boolean			resolved				= false;
	/**
	 * Resolved values per key, written to and read from instance XML. initializeClone sets both
	 * maps to null, so every reader checks for null or recreates them.
	 */
	private HashMap			criteriaValues			= new HashMap();
	private HashMap			parameterValues			= new HashMap();
	private String			templateId				= "";
	private String 			constructClass			= "";
	private String			constructDisplayClass	= "";
	private cciConstruct 			construct		= null;
	private cciConstructDisplay 	constructDisplay= null;
    /**
     * Stays null until the first addChangedParameter call and is never emptied here, so it gathers
     * every parameter key reported as changed.
     */
    private List                    changedParameters=null;
	private boolean                 loadOnDemand    =false;
	/**
	 * Construct state held back until initializeConstruct hands it to the construct on first use.
	 */
	private String constructInstanceXml = "";
	private String instanceTag = "";
	public void setInstanceTag(String v) {instanceTag =v;}
	public String getInstanceTag() {return instanceTag;}
	public void setConstructInstanceXml(String v){ constructInstanceXml = v;};
	public String getConstructInstanceXml(){ return constructInstanceXml; };
	/**
	 * Does nothing unless load on demand is set. It also returns at once when the construct is
	 * already initialized, and loadTemplate sets that flag, so repeated calls do no work.
	 */
	public void initializeConstruct(cciCache c) throws cciException
	{
		try
		{
			if (loadOnDemand())
			{
				if ((getConstruct() != null) && (getConstruct().isInitialized()))
					return;
				loadTemplate(c);
				//load construct from instance XML
				if ((constructInstanceXml != null) && (constructInstanceXml.trim().length() >0)) {
					XMLParser parser = new XMLParser(constructInstanceXml, true, "string");
					if (getConstruct() != null) {
						getConstruct().loadInstanceXML(getInstanceTag(), parser.getRoot(), c);
						// Cleared only after a construct took it; if no template produced a
						// construct, the XML is kept for a later call.
						constructInstanceXml = ""; //clear out XML
					}
				}
			}
		}
		catch(Exception e)
		{
			throw new cciException (" Error late loading component instanceTag=" + instanceTag + " \n constructInstanceXml=" + constructInstanceXml, e);
		}
	}
	public boolean loadOnDemand(){
	    return loadOnDemand;
	}
	/**
	 * Only "true" or "false", in any case and with surrounding spaces, changes the flag. Null or
	 * any other text keeps the current value, which defaults to false.
	 */
	public void setLoadOnDemand(String v) {
	    if ((v != null) && (v.trim().equalsIgnoreCase("true"))){
	        setLoadOnDemand(true);
	    } else if ((v != null) && (v.trim().equalsIgnoreCase("false"))){
	        setLoadOnDemand(false);
	    }
	}
	public void setLoadOnDemand( boolean v){
	    loadOnDemand = v;
	}
	public List getChangedParameters() {return changedParameters; }
	public void addChangedParameter(String s) {
	    if ( changedParameters == null) changedParameters = new ArrayList();
	    // indexOf keeps keys unique, so a parameter reported twice is listed once.
	    if (changedParameters.indexOf(s) == -1) changedParameters.add(s);
	}
	public HashMap getComponentParameters(){ return componentParameters;};
	/**
	 * Expects the composite name as "<compositeId>_<holderId>", split at the first underscore;
	 * "C1_H2" looks up entity C1 and holder H2. Returns null for a non-instance cache, a name
	 * without an underscore, a missing or non-composite entity, or no matching holder. Otherwise
	 * it returns the first matching holder's entity for the given id.
	 */
	public cciEntity getCompositeEntity(String id, cciCache cache) throws cciException
	{
		if (cache instanceof cciInstance == false) return null;
		String compositeName = getComposite();
		int index = compositeName.indexOf("_");
		if (index<0) return null;
		String compositeId = compositeName.substring(0,index);
		String holderId = compositeName.substring(index+1);
		cciEntity entity = cache.getEntity(compositeId);
		if (entity == null) return null;
		if (entity instanceof cciComposite == false) return null;
		cciComposite c = (cciComposite) entity;
		List compositeList = c.getComposites();
		ListIterator i = compositeList.listIterator();
		while (i.hasNext())
		{
			cciCompositeHolder holder = (cciCompositeHolder)i.next();
			if (holder.getId().equals(holderId))
			{
				return holder.findEntity(id);
			}
		}
		return null;
	}

	/**
	 * Also links the construct back to this component, so a construct is never held without
	 * knowing its owner.
	 */
	public void setConstruct(cciConstruct construct){ this.construct = construct; if (construct != null) construct.setComponent(this); }
	public cciConstruct getConstruct(){ return construct; }
	public void setConstructClass(String s){ constructClass = s; }
	public String getConstructClass(){ return constructClass; }
	public void setConstructDisplay(cciConstructDisplay display){ constructDisplay = display; }
	public cciConstructDisplay getConstructDisplay(){ return constructDisplay; }
	public void setConstructDisplayClass(String s){ constructDisplayClass = s; }
	public String getConstructDisplayClass(){ return constructDisplayClass; }
	public HashMap getCriteriaValues(){ return criteriaValues; }
	/**
	 * Treats the component parameter's description as an entity name; a missing key searches for
	 * "". When a composite is set, the copy of the entity held in the composite is preferred, with
	 * the base entity as fallback.
	 */
	public cciEntity getEntity(String name) throws cciException
	{
		if (getCache() == null) return null;
		String entityParam = (String)getComponentParameters().get(name);
		if (entityParam == null) entityParam = "";
		cciEntity baseEntity = getCache().getEntity("name", entityParam);
		cciEntity entity = null;
		if ((baseEntity != null) && (!getComposite().equals("")) )
			entity = getCompositeEntity(baseEntity.getBaseEntityId(), getCache());
		if (entity == null) entity = baseEntity;
		return entity;
	}
	public HashMap getParameterValues(){ return parameterValues; }
	public void setResolved(boolean b){ resolved = b; }
	public boolean isResolved(){ return resolved; }
	public HashMap getSearchCriteria(){ return searchCriteria; }
	public String getSlot(String key, cciCache cache) throws cciException
	{
		// The entity's own slots take precedence; the construct is asked only when the base lookup
		// returns null.
		String retVal = super.getSlot(key, cache);
		if (retVal != null) return retVal;
		retVal = "CONSTRUCT IS UNDEFINED";
		cciConstruct c = getConstruct();
		if (c != null) retVal = c.getSlot(key, cache);
		return retVal;	
	}
    
	public void setTemplateId(String s) { templateId = s; }
	public String getTemplateId(){ return templateId; }
	public void setTemplateType(String s){ templateType = s; }
	public String getTemplateType(){ return templateType; }
	public void setTemplateTypeName(String s){ templateTypeName = s; }
	public String getTemplateTypeName(){ return templateTypeName; }
	public cciLoadable clonethis() throws cciException
	{
		try{
			cciComponent p = (cciComponent)super.clonethis();
			// The copy starts with no criteria or parameter values and unresolved.
			p.initializeClone(this);
			return p;
		}
		catch(Exception e) { throw new cciException(e); }
	}
	
	/**
	 * Returns null outside an instance cache. A component not yet present in the cache is cloned
	 * into it, and the clone renders. Otherwise a lazily loaded construct is built first.
	 */
	public Object generateHtml(cciCache cache,HashMap params) throws cciException
	{
		try
		{
			if (cache.isInstance() == false) return null;			//return HTML Objects
			if (cache.isPresent(getId()) == false)
				return ((cciComponent)addClone(cache)).generateHtml(cache, params);
			else {
				initializeConstruct(cache);
			}
			
			//resolve first so the search criteria are in place before the template is used
			try{
				// Resolving runs verifyCriteria on the search criteria with updates on, which can
				// find a template and create the construct.
				if (getConstruct() == null)
					resolve(cache);
			}
			catch (Exception e){
				throw new cciException(e);
			}
			// Rendering needs a construct, a display and a non-empty template id. Without them a
			// map comes back whose "Text" lists each criterion and its value, so the page shows
			// why no template matched.
			if ((getConstructDisplay() != null) && (getConstruct() != null)
				&& (!getTemplateId().equals("")))
			{
				return getConstructDisplay().generateHtml(getConstruct(), cache,params);
			}
			
			HashMap hm = new HashMap();
			String ret = "<b> Unable to find the " + getTemplateTypeName() + " for the following parameters <B><BR><BR>";
			Iterator i = getCriteriaValues().keySet().iterator();
			while (i.hasNext())
			{
				String key = (String)i.next();
				String value = (String)getCriteriaValues().get(key);
				ret += (key + "  =  " + value + "<BR>");
			}
			hm.put("Text", ret);
			hm.put("Id", "");
			return hm;    
		}
		catch (Exception e)
		{
			throw new cciException(e);
		}
	}
	public void load(ElementNode node, cciEntityGroup parent, cciCache cache) throws cciException
	{
		try
		{
			// Base attributes load first. The attributes read here are then applied on top;
			// children other than SEARCHCRITERION and COMPONENTPARAMETERS are ignored, and a
			// repeated KEY overwrites the earlier description.
			super.load(node, parent, cache);
			setLoadOnDemand(node.getAttribute("LOADONDEMAND"));
			setTemplateType( node.getAttribute("TEMPLATETYPE"));
			setTemplateTypeName( node.getAttribute("TEMPLATETYPENAME"));
			List elements = node.getChildren();
			ListIterator i = elements.listIterator();
			while (i.hasNext())
			{
				ElementNode child = (ElementNode)i.next();
				if (child.getType().equals("SEARCHCRITERION"))
				{
					getSearchCriteria().put(child.getAttribute("KEY"), child.getAttribute("DESCRIPTION"));
				}
				if (child.getType().equals("COMPONENTPARAMETERS"))
				{
					getComponentParameters().put(child.getAttribute("KEY"), child.getAttribute("DESCRIPTION"));
				}

			}
		}
		catch(Exception e) { throw new cciException(e); }
	}
	/**
	 * Restores the template id, class names and CRITERIA/PARAMETER values. If a construct class is
	 * named, it creates the construct and display by reflection but loads no template XML into
	 * them, then marks the entity as saved.
	 */
	public void loadInstanceXML(ElementNode node, cciCache c) throws cciException
	{
		try
		{
			super.loadInstanceXML(node,c);
			setConstructClass(node.getAttribute("CONSTRUCTCLASS"));
			setConstructDisplayClass(node.getAttribute("CONSTRUCTDISPLAYCLASS"));
			setTemplateId(node.getAttribute("TEMPLATEID"));
			List children = node.getChildren();
			ListIterator i = children.listIterator();
			while (i.hasNext())
			{
				ElementNode child = (ElementNode)i.next();
				if (child.getType().equals("CRITERIA"))
				{
					if (criteriaValues == null) criteriaValues = new HashMap();
					criteriaValues.put(child.getAttribute("ID"), child.getAttribute("VAL"));
				}
				if (child.getType().equals("PARAMETER"))
				{
					if (parameterValues == null) parameterValues = new HashMap();
					parameterValues.put(child.getAttribute("ID"), child.getAttribute("VAL"));
				}
			}
			
		}
		catch (Exception e)
		{
			throw new cciException("Unable to load instance XML for " + getName() + ":" + getType(), e);
		}
		try
		{
			String constructClass = getConstructClass();
			if ( (constructClass != null) && (!constructClass.equals("")))
			{
				setConstruct((cciConstruct)Class.forName(getClassName(getConstructClass())).newInstance());
				setConstructDisplay((cciConstructDisplay)Class.forName(getClassName(getConstructDisplayClass())).newInstance());
				getConstruct().setId(getId());
			}
		}
		catch (Exception e)
		{
			throw new cciException("Unable to create construct instance for " + getName() + ":" + getType(), e);
		}
		setLastSaved();
	}
	/**
	 * Looks up a template by type and the current criteria values through the instance shell, so
	 * the cache must be a cciInstance. If none matches, the template id, class names, construct
	 * and display are all cleared.
	 */
	public void loadTemplate(cciCache c) throws cciException
	{
		long lastChanged = getLastChanged();
		cciTemplate template = ((cciInstance)c).getShell().findTemplate(templateType, criteriaValues);
		if (template == null)
		{
			setTemplateId("");
			setConstructClass("");
			setConstructDisplayClass("");
			setConstruct(null);
			setConstructDisplay(null);
			return;
		}
		try
		{
			// The same template as before keeps the existing construct and its state untouched.
			if (template.getId().equals(getTemplateId())) return;
			setTemplateId(template.getId());
			setConstructClass(template.getObjectClassName());
			setConstructDisplayClass(template.getUiClassName());
		}
		catch (Exception e)
		{
			throw new cciException("Error updating information about template", e);
		}
		try
		{
			setConstruct((cciConstruct)Class.forName(getClassName(getConstructClass())).newInstance());
			setConstructDisplay((cciConstructDisplay)Class.forName(getClassName(getConstructDisplayClass())).newInstance());
			getConstruct().setId(getId());
		}
		catch (Exception e)
		{
			throw new cciException("Unable to instantiate construct classes", e);
		}
		String templateXml = "";
		try
		{
			
			templateXml = template.getXml();
			// Only XML longer than 10 characters is parsed; shorter text leaves the new construct
			// without template data.
			if ((templateXml != null) && templateXml.length() > 10){
				XMLParser parser = new XMLParser(templateXml, true, "string"); //build entire XML DOM tree for object.
				getConstruct().load(parser.getRoot());
			}
		}
		catch (Exception e)
		{
			throw new cciException("Error rendering information about template of type " + getTemplateTypeName() + "\n with search parameters " + getCriteriaValues().toString() + "\n with XML = " + templateXml + "\n", e);
		}
		if (getConstruct() != null) getConstruct().setInitialized(true);
		// Restores the change stamp read on entry, so swapping templates does not by itself mark
		// the component changed; verifyCriteria calls setChanged itself when that is wanted.
		setChanged(lastChanged);
	}
	
	public void process(String[] selections, cciCache cache) throws cciException
	{
	}


	/**
	 * Forwards to the construct, passing this component as owner; without a construct the call
	 * does nothing.
	 */
	public void process(String[] selections, cciId subid,  
		cciCache cache, HashMap params) throws cciException
	{
		try
		{	if (construct != null) {
				construct.process(this, selections, subid, cache,params);
			}
		}
		catch (Exception e) {throw new cciException(e);}		
	}
	public void processAction(HashMap params, int activations, cciCache cache)throws cciException
	{
		try{
			System.out.println("cciComponent processAction");
			if (construct != null) {
				construct.processAction(params, activations, cache);
			}
		}
		catch (Exception e) {throw new cciException(e);}		
	}
	
	
	public void recalculate(cciCache cache) throws cciException
	{
		if (construct != null) construct.recalculate(cache);
	}
	public void recompute( cciCache cache) throws cciException
	{
		// Same as resolve but for component parameters: changed values feed changedParameters and
		// make the construct recompute.
		verifyCriteria(cache, true, "COMPONENTPARAMETERS");
	}
	public void recomputeConstruct(cciCache cache) throws cciException
	{
        if (construct != null)construct.recompute(cache);
	}
	public void resolve(cciCache cache) throws cciException
	{
		verifyCriteria(cache, true, "SEARCHCRITERIA");
	}
	/**
	 * One ENTITY element: base instance attributes plus template id and class names, then one
	 * CRITERIA and one PARAMETER child per map entry. Child order follows HashMap iteration and is
	 * not fixed.
	 */
	public String toInstanceXML(cciCache cache) throws cciException
	{
		try
		{
			String ret = "";
			ret += "<ENTITY ";
			ret += super.getXMLInstanceProperties();
			ret += ElementNode.attr("TEMPLATEID", getTemplateId());
			ret += ElementNode.attr("CONSTRUCTCLASS", getConstructClass());
			ret += ElementNode.attr("CONSTRUCTDISPLAYCLASS", getConstructDisplayClass());
			ret += ">";
			if (criteriaValues != null)
			{
				Iterator i = criteriaValues.keySet().iterator();
				while (i.hasNext())
				{
					String s = (String)i.next();
					ret += "<CRITERIA " + ElementNode.attr("ID", s) + " " + ElementNode.attr("VAL", (String)criteriaValues.get(s)) + " />";
				}
			}
			if (parameterValues != null)
			{
				Iterator i = parameterValues.keySet().iterator();
				while (i.hasNext())
				{
					String s = (String)i.next();
					ret += "<PARAMETER " + ElementNode.attr("ID", s) + " " + ElementNode.attr("VAL", (String)parameterValues.get(s)) + " />";
				}
			}
			ret += "</ENTITY>";
			return ret;
		}
		catch (Exception e) { throw new cciException("Unable to generate Instance XML for " + getName() + ":" + getType(), e); }
	}
	
	/**
	 * Writes the same attributes and child elements that load reads, so the output can be loaded
	 * back.
	 */
	public String toXML(cciCache cache) throws cciException
	{
		try
		{
			String ret = "";
			ret += "<COMPONENT ";
			ret += ElementNode.attr("ID", getId());
			ret += ElementNode.attr("NAME", getName());
			ret += ElementNode.attr("TYPE", getType());
			ret += ElementNode.attr("TEMPLATETYPE", getTemplateType());
			ret += ElementNode.attr("TEMPLATETYPENAME", getTemplateTypeName());
			ret += ElementNode.attr("EXTERNAL", getExternal());
			ret += ElementNode.attr("CLONEONLOAD", String.valueOf(cloneOnLoad()));
			ret += ElementNode.attr("LOADONDEMAND", String.valueOf(loadOnDemand()));
			ret += ">\n";
			Iterator i = getSearchCriteria().keySet().iterator();
			while (i.hasNext())
			{
				String key = (String)i.next();
				ret += "<SEARCHCRITERION ";
				ret += ElementNode.attr("KEY", key);
				ret += ElementNode.attr("DESCRIPTION", (String)getSearchCriteria().get(key));
				ret += ">\n";
				ret += "</SEARCHCRITERION>\n";
			}
			Iterator i1 = getComponentParameters().keySet().iterator();
			while (i1.hasNext()){
				String key = (String)i1.next();
				ret += "<COMPONENTPARAMETERS ";
				ret += ElementNode.attr("KEY", key);
				ret += ElementNode.attr("DESCRIPTION", (String)getComponentParameters().get(key));
				ret += ">\n";
				ret += "</COMPONENTPARAMETERS>\n";
			}
			ret += "</COMPONENT>\n";
			return ret;
		}
		catch (Exception e) { throw new cciException(e); }
	}
	/**
	 * A type of "SEARCHCRITERIA" selects the search criteria and the "selection" slot; any other
	 * type selects the component parameters and the "lastchanged" slot. With doUpdate false it
	 * only reports. The result is empty when no value changed. A component missing from the cache
	 * is first cloned in, and the clone does the work.
	 */
	public String verifyCriteria(cciCache cache, boolean doUpdate, String type) throws cciException
	{
		if  (cache.isInstance() == false) return "";
		if (cache.isPresent(getId()) == false)
			return ((cciComponent)addClone(cache)).verifyCriteria(cache, doUpdate, type);
		boolean doRefresh = false;
		if (criteriaValues == null) criteriaValues = new HashMap();
		if (parameterValues == null) parameterValues = new HashMap();
        HashMap baseMap = null;
        HashMap instanceMap= null;
        String  keyParameter="selection";
		String ret = "";
        if (type.equals("SEARCHCRITERIA")){
            baseMap = getSearchCriteria();
            instanceMap = getCriteriaValues();
        } else {
            baseMap = getComponentParameters();
            instanceMap = getParameterValues();
            keyParameter ="lastchanged";
        }
		Iterator i = baseMap.keySet().iterator();
		
        
		while (i.hasNext())
		{
			String key = (String)i.next();
			String value = "";
			String oldValue = (String)instanceMap.get(key);
			if (oldValue == null) oldValue = "";
			String searchEntity = (String)baseMap.get(key);
			searchEntity = searchEntity.trim();
			// A description starting with "#" is a literal. For criterion REGION = "#East" with
			// stored value "West", the result gets "REGION changed from West to East."
			if (searchEntity.indexOf("#") == 0) {
				value = searchEntity.substring(1);
				if (value == null) value = "";
				if (doUpdate) instanceMap.put(key, value);
				if (!oldValue.equals( value))
				{
				    if (type.equals("SEARCHCRITERIA")) {
                        ret += key + " changed from " + oldValue + " to " + value + ".";
                        
                    } else {
                        ret += key + " changed.";
                        addChangedParameter(key);
                    }
				}
			}
			else
			{
				// Otherwise the description names an entity whose slot gives the value, with the
				// composite copy preferred as in getEntity. A missing entity or null slot counts
				// as "".
				cciEntity baseEntity = cache.getEntity("name", searchEntity);
				cciEntity entity = null;
				if ( (baseEntity != null) && (!getComposite().equals(""))) 
					entity = getCompositeEntity(baseEntity.getBaseEntityId(), cache);
				if (entity == null) entity = baseEntity;		
				if (entity != null)
					value = entity.getSlot(keyParameter, cache);
				else
					value = "";
				if (value == null) value = "";
				if (doUpdate) instanceMap.put(key, value);
				if (!oldValue.equals( value))
				{			
                    if (type.equals("SEARCHCRITERIA"))	{
                        ret += key + " changed from " + oldValue + " to " + value + ".";
                    } else {
                        ret += key + " changed.";
                        addChangedParameter(key);
                    }

				}
			}			
		}
		// Changed criteria load a new template and mark the component changed. With no criteria
		// declared, a template is loaded once while no construct exists. Changed parameters make
		// the construct recompute.
		if (doUpdate) {
		    if (type.equals("SEARCHCRITERIA")) {
				
				if (!ret.equals("")){
					loadTemplate(cache); //load up any new Template
					setChanged();
				}
				else if ((baseMap.size() == 0) && (getConstruct() == null))
				{
					loadTemplate(cache);
					if (getConstruct() != null) setChanged();
				}
		    } else {
				if (!ret.equals("")) {
                    recomputeConstruct(cache);
                }
		    }
		}
		return ret;
	}

	/**
	 * Report-only check: values are compared but neither stored nor acted on.
	 */
	public String verifyParameters(cciCache cache) throws cciException
	{
		return verifyCriteria(cache, false, "COMPONENTPARAMETERS"); 	
	}
	public String verifySearchCriteria(cciCache cache) throws cciException
	{
		return verifyCriteria(cache, false, "SEARCHCRITERIA");
	}
	void initializeClone(cciComponent as) throws cciException
	{
		// The maps are nulled rather than emptied; verifyCriteria and loadInstanceXML recreate
		// them when needed.
		criteriaValues = null;
		parameterValues = null;
		resolved = false;
	}
	
	//maps class names from the old package prefix to the current one
	private static String getClassName(String cls)
	{
		String className = cls;
		String prefix = "com.gepower.pat.";
		// A name starting with the first prefix gets it swapped for the second; any other name
		// passes through unchanged.
		if (className.indexOf(prefix) == 0)
			className = "com.gepower.gees.pat." + className.substring(prefix.length());
		return className;
	}	
}
