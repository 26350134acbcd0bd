/*
 * Models a clickable action button entity that can be switched on or off. It reads its settings
 * and OPTION children from an ACTIONBUTTON element, writes them back in the same form, and keeps
 * its per-instance on/off state in an ENTITY/SELECTION fragment. It answers slot queries and
 * renders an HTML INPUT button. When the cache is an instance that does not yet hold this entity's
 * id, processAction, getSlot and generateHtml first create a clone with addClone and pass the call
 * to it, so instance state lives on the clone. An "Act" action with a "setActive" option turns the
 * button on or off.
 */
package com.pelmenix.orch.components;

import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntity;
import com.pelmenix.orch.cciEntityGroup;
import com.pelmenix.orch.cciInstance;
import com.pelmenix.orch.cciLoadable;
import com.pelmenix.orch.cciStatusManager;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.logger.OrchestraLogger;
import com.pelmenix.utils.parser.ElementNode;
import com.pelmenix.utils.utils.OrderedMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

public class cciActionButton extends cciEntity {
    private boolean autosubmit = false;
	/**
	 * -- label for the button
	 */
	private String label = "";
	/**
	 * -- user input mask
	 */
    private String mask = "";

    private String help = "";
    private String entity_value = "";
    private String entity_default = "";
    private String controlAttributes = "";
    
	/**
	 * normalizeSlot -- whether slot input is normalized
	 */	
    private boolean normalizeSlot = true;

	
	/**
	 * -- true if the button is active
	 * false if the button is turned off
	 */
	private boolean buttonActive=true;
	

	/**
	 * -- sort priority of the button
	 */
	private int sortPriority = 0;

    /**
     * -- options read from and written to the OPTION elements (key to description)
     */
    OrderedMap actionXMLoptions = new OrderedMap();

	public String getPriority() {
		return String.valueOf(sortPriority);
	}

	public void setPriority(int p) {
		sortPriority = p;	
	}

	/**
	 * A null or non-numeric value makes Integer.parseInt throw, so the priority falls back to 0,
	 * e.g. "abc" gives 0 and "7" gives 7.
	 */
	public void setPriority(String p){
		try {
			sortPriority=Integer.parseInt(p);
		} catch (Exception ex){
			OrchestraLogger.debug("Parse trouble in setPriority(String s)");
			sortPriority=0;
		}
	}   

	public boolean isButtonActive(){
		return buttonActive;
	}

	public void setButtonActive(boolean x){
		buttonActive=x;
	}
	
	public void setButtonActive(String x){
		// Only "true", in any case, turns the button on; null or any other text turns it off.
		if (x==null) buttonActive=false;
		else if (x.equalsIgnoreCase("true")) buttonActive=true;
		else buttonActive=false;
	}
	
	public OrderedMap getActionXMLOptions() {
		return actionXMLoptions;
	}

	
	public boolean isSlotNormalized(){
		return normalizeSlot;
	}
	/**
	 * sets whether slot input is normalized
	 * @param v
	 */
	public void setSlotNormalize(boolean v){
		normalizeSlot=v;
	}
	/**
	 * sets whether slot input is normalized; only "TRUE" or "FALSE" change the value
	 * @param s
	 */
	public void setSlotNormalize(String s){
		// Null and any text other than TRUE/FALSE, in any case, leave the current setting
		// unchanged.
		if (s==null) return;
		if (s.toUpperCase().equals("TRUE")) setSlotNormalize(true);
		if (s.toUpperCase().equals("FALSE")) setSlotNormalize(false);		
	}    
	
    /**
     * stores the control attributes, replacing each [name] with the key slot
     * of the entity of that name
     */
    public void setControlAttributes(String ctrl)
        throws cciException {
        int start = 0;
        int end = 0;

        try {
            // Each pass replaces the first "[" and the first "]" after the start of the string.
            // For "A[qty]B", start is 1 and end is 6, so "qty" is looked up and the result is "A"
            // + its key slot + "B". If no "]" follows the "[", the text is cut off at the "[",
            // which ends the loop. A null ctrl throws inside the try and is rethrown as
            // cciException.
            while (ctrl.indexOf("[") > -1) {
                start = ctrl.indexOf("[");
                end = ctrl.indexOf("]") + 1;

                if (end > (start + 1)) {
                    ctrl = (ctrl.substring(0, start) +
                    getEntityValue(ctrl.substring(start + 1, end - 1), getCache()) +
                    ctrl.substring(end));
                } else {
                    ctrl = ctrl.substring(0, start);
                }
            }
        } catch (Exception ex) {
            throw new cciException(ex);
        }

        controlAttributes = ctrl;
    } 
    
    public String getControlAttributes() {
        return controlAttributes;
    }
    
    /**
     * get the default html attribute string for the given type of control
     */
    public String getDefaultAttributes(String controlType) {
        String attrs = "";
        // The same SIZE attribute is returned for every control type.
        attrs = " SIZE=25 ";
        return attrs;
    }
    public String get_action_value() {
    	return entity_value;
    }
	
	/**
	 * set if true to send question as soon as someone changes its value
	 * @param s
	 */
	public void set_autosubmit(String s) {
		if (s == null)
			autosubmit = false;
		else if (s.equalsIgnoreCase("TRUE"))
			autosubmit = true;
		else
			autosubmit = false;
	}
      public void set_autosubmit(boolean s) {
          autosubmit = s;
    }
      public boolean get_autosubmit() {
          return autosubmit;
    }
	
  
	  public String get_help(){
		return help; 
	  }
	  public void set_help(String s ){
	  	help = s;
	  }
	
	  //////////////////////////////////////////////////////////////////////////////////////////////////
	 // HTML RELATED METHOD CALLS
	 /////////////////////////////////////////////////////////////////////////////////////////////////
	 
	 
	 /**
	  * returns the text label for the widget
	  * @return
	  */
	 public String getLabel() {
	 	return label;
	 }
	
	 /**
	  * @param s
	  */
	 public void set_label(String s) {
	 	label = s;
	 }
	

	 private String get_controlId() {
	 	// The HTML control id is "eE" followed by the entity id, so id 17 gives "eE17".
	 	return "eE"+getId();
	 }
   
    public void processAction (HashMap params, int activations, cciCache cache)
        throws cciException
    {
        // Outside an instance cache, actions are ignored completely, and the superclass handling
        // is skipped too.
        if (!cache.isInstance())
        {
        	return;
        }
        if (!cache.isPresent(getId()))
        {
	    	try {
		        ((cciActionButton)addClone(cache)).processAction(params, activations, cache);
		        return;
	    	} catch (Exception e) {
	    		throw new cciException(e);
	    	}
        }
        super.processAction(params, activations, cache);

        StringTokenizer sb = null;
        String action = (String) params.get("ACTION");
        System.out.println("Processing action "+action+":"+activations);
        if (action != null)
        {
        	if (action.equals("Eliminate")) {
	            try
	            {
	            	// A missing OPTIONS value makes the StringTokenizer constructor throw, and the
	            	// exception is wrapped in a cciException.
	            	sb = new StringTokenizer((String) params.get("OPTIONS"), "+");
                }
                catch (Exception e)
                {
                    throw new cciException(e);
                }
        	} else if (action.equals("Act")) {
                try
                {
                	String option = (String) params.get("OPTIONS");
                	sb = new StringTokenizer(option, " ");
                	// OPTIONS is space-separated: an action word and then its argument, e.g.
                	// "setActive true". A missing token makes nextToken throw, and that is wrapped
                	// as well.
                	String specificAction = sb.nextToken();
                	if (specificAction!=null) {
                		if (specificAction.equals("setActive")) {
                			String truefalse = sb.nextToken();
                			// With a positive activation count the given value is applied.
                			// Otherwise its opposite is applied: "setActive true" with 0
                			// activations sets "false", and "setActive false" sets "true".
                			setButtonActive(activations > 0 ? truefalse : String.valueOf(!truefalse.equalsIgnoreCase("true")));                			
                		}
                	}
                }
                catch (Exception ex)
                {
                    throw new cciException(ex);
                }
        	}
        }
        
    }
	 	 

	/**
	 * Retrieves a slot 
	 *
	 * @param key 
	 * @return value of key
	 */
	public String getSlot(String key, cciCache cache) throws cciException {
		if (cache.isInstance())
		{
			try {
			// If the clone cannot be created or queried, any exception gives an empty string
			// instead of an error.
			if (!cache.isPresent(getId()))
			{
		        return ((cciActionButton)addClone(cache)).getSlot(key, cache);
		    }
			} catch (Exception e){
				return "";
			}
		}
		String ret = super.getSlot(key,cache);
		// Slots known to the superclass take precedence. Only the names below are answered here,
		// and any other name gives "".
		if (ret != null) return ret;
		ret = "";
	    if (key.equals("key"))  {
	            return ret;
	        }	        
        if (key.equalsIgnoreCase("BUTTONACTIVE")) {
            // BUTTONACTIVE matches in any case and yields "TRUE" or "FALSE". PRIORITY and
            // SORTPRIORITY must match exactly.
            return String.valueOf(buttonActive).toUpperCase();
        }        
        if (key.equals("PRIORITY") || key.equals("SORTPRIORITY")) {
            return String.valueOf(sortPriority);
        }        
        return "";
	}

 
    /**
     * - returns well formed XML
     */
    public String toXML(cciCache cache)
    throws cciException {
        try {
            String ret = "";
            ret += "<ACTIONBUTTON ";
            ret += super.getXMLProperties();
            ret += ElementNode.attr("ATTRS",controlAttributes);
            ret += ElementNode.attr("PRIORITY",String.valueOf(sortPriority));
            ret += ElementNode.attr("LABEL",getLabel());
            ret += ElementNode.attr("HELP",get_help());
            ret += ElementNode.attr("AUTOSUBMIT",String.valueOf(get_autosubmit()));
            ret += ElementNode.attr("CLONEONLOAD",String.valueOf(cloneOnLoad()));
            ret += ">\n";
            // Every option becomes an empty OPTION element with KEY and DESCRIPTION attributes.
            // load reads these attributes back.
            Iterator i = actionXMLoptions.iterator(OrderedMap.ENTERED_ORDER);
            while (i.hasNext()) {
            	String key = (String) i.next();
            	String desc = actionXMLoptions.get(key);
            	ret += "<OPTION ";
            	ret += ElementNode.attr("KEY", key);
            	ret += ElementNode.attr("DESCRIPTION", desc);
	            ret += ">\n";
	            ret += "</OPTION>\n";
            }
            ret += "</ACTIONBUTTON>\n";
            return ret;
        }
        catch (Exception e) {
            throw new cciException("Unable to generate XML for " 
            + this.getName() + ":" + this.getType(), e);
        }
    }

	public void load(ElementNode node, cciEntityGroup parent,  cciCache cache)
		throws cciException {
		try {
			super.load(node, parent, cache);

			List elements = node.getChildren();

			// The attribute names match those written by toXML, so its output can be loaded again.
			// The label is assigned directly, without going through set_label.
			label = node.getAttribute("LABEL");
			setControlAttributes(node.getAttribute("ATTRS"));
			setPriority(node.getAttribute("PRIORITY"));
			set_help(node.getAttribute("HELP"));
			set_autosubmit(node.getAttribute("AUTOSUBMIT"));
			setCloneOnLoad(node.getAttribute("CLONEONLOAD"));
			
			
			// Only OPTION children are read, and each one is added to the existing options map.
			// Other child types are skipped.
			for (ListIterator i = elements.listIterator(); i.hasNext();) {
				ElementNode child = (ElementNode) i.next();

				if (child.getType().equals("OPTION")) {
					actionXMLoptions.put(child.getAttribute("KEY"), child.getAttribute("DESCRIPTION"));
				}
			}
		} catch (Exception e) {
			throw new cciException(
				"XML Format Error for Question " + this.getName(),
				e);
		}
	}
    
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// INSTANCE METHOD CALLS
	/////////////////////////////////////////////////////////////////////////////////////////////////
   
	
	/**
     * - returns well formed instance XML (it is entity type specific and should be overloaded)
     */
    public String toInstanceXML(cciCache cache)
    throws cciException {
        try {
            String ret = "";
            ret += "<ENTITY ";
            ret += super.getXMLInstanceProperties();
            ret += ">";           
            ret += super.getRuleActionsXML();
            // The active state is the only per-instance value this class adds; loadInstanceXML
            // reads it back from the ACTIVE attribute.
            ret += "<SELECTION "+ElementNode.attr("ACTIVE",String.valueOf(isButtonActive()))+" />";
             ret += "</ENTITY>";
            return ret;
        }
        catch (Exception e) {
            throw new cciException("Unable to generate Instance XML for " 
            + this.getName() + ":" + this.getType(), e);
        }
    }
	
	/**
	 * - loads values coming from Instance XML (it is entity type specific and should be overloaded)
	 */
	public void loadInstanceXML(ElementNode node,cciCache cache) throws cciException{
		try {
		    super.loadInstanceXML(node,cache);
	
	        // The rule action list is replaced with an empty one before loading, so the actions
	        // from the XML are the only ones held afterwards.
	        setRuleActions(new ArrayList());
	        super.loadRuleActionsXML(node,cache);
	        for (ListIterator i=node.getChildren().listIterator();i.hasNext();){
	        	
	        	// The ACTIVE attribute of every child is applied in turn, so the last child
	        	// decides the state. Through setButtonActive, a null value switches the button
	        	// off.
	        	ElementNode child = (ElementNode) i.next();  
	        	String isactive = child.getAttribute("ACTIVE");
	        	setButtonActive(isactive);
            }
	        
			
		} catch (Exception e) {
			
			throw new cciException("Unable to load instance XML for " 
					+ this.getName() + ":" + this.getType(), e);
		} 
	}
	
	
	private String getEntityValue(String s, cciCache cache) throws cciException
	{
	    String ret = "";
	    // The entity is looked up by name. An unknown name gives an empty string, so its
	    // placeholder disappears from the control attributes.
	    cciEntity entity = cache.getEntity("name", s);
	
	    if (entity == null)
	        ret = "";
	    else
	        ret = entity.getSlot("key", cache);
	
	    return ret;
	}
 
    //////////////////////////////////////////////////////////////////////////////////////////////////
	// HTML RELATED METHOD CALLS
	/////////////////////////////////////////////////////////////////////////////////////////////////
	public Object generateHtml(cciCache cache, HashMap params) throws cciException{
	
		try
        {

        if (cache.isPresent(getId()))
        {
        	StringBuffer ret_val = new StringBuffer(1000);
        	// An inactive button is rendered with the disabled flag and followed by a line break.
        	// The active version has no break.
        	if (buttonActive) {
	        	ret_val.append("<INPUT TYPE=BUTTON VALUE=\""+getLabel()+"\" NAME=\"Accept\" "+getControlAttributes()+">");
        	} else {
	        	ret_val.append("<INPUT disabled TYPE=BUTTON  VALUE=\""+getLabel()+"\" NAME=\"Accept\" "+getControlAttributes()+"><BR>");	        		
        	}

            // The caller gets a map with "Id", the control id, and "Text", the HTML markup, rather
            // than a plain string.
            HashMap ret = new HashMap();

            ret.put("Id", get_controlId());
            ret.put("Text", ret_val.toString());
            
            return ret;
        } else {
	        try
	        {
	        	// The clone is present in the cache after addClone, so the nested call takes the
	        	// rendering branch. Its errors are wrapped twice, the outer message naming this
	        	// entity.
	        	return ((cciActionButton)addClone(cache)).generateHtml(cache, params);
	        } catch (Exception e) {
	        	throw new cciException(e);
	        }
        }

        }
        catch (Exception e)
        {
            throw new cciException("Unable to generate HTML for "
                + this.getName() + ":" + this.getType(), e);
        }
	}

	void initializeClone(cciActionButton q) throws cciException
	{
	}

	
	public cciLoadable clonethis() throws cciException
	{
		try
		{
			cciActionButton q = (cciActionButton) super.clonethis();
			
			// The new copy is passed the original, so per-type setup can copy state from it. The
			// button itself adds no fields to copy.
			q.initializeClone(this);
			
			return q;
		} catch (Exception e) {
			throw new cciException("Unable to clone", e);
		}
	}

	 /**
	 * 
	 * @param cache
	 * @return true if the current proposal (including instance cache) is locked
	 * @throws cciException
	 */
	private boolean isProposalLocked(cciCache cache) throws cciException
	 {
	 	boolean locked=false;
	 	// The cache must be a cciInstance, or the cast throws. With no status manager the proposal
	 	// counts as unlocked.
	 	cciInstance instance = (cciInstance) cache;
	 	cciStatusManager statusManager = instance.getStatusManager();
	 	if (statusManager != null) {
	 		locked = statusManager.isLocked(cache);
	 	}
	 	return locked;
	 }

	 /**
	  * returns "disabled" if the proposal is locked and the entity is not always active
	  * @param cache
	  * @return
	  */
	 private String disabled(cciCache cache) throws cciException {
	 	String disabled="";
	 	// Only a locked proposal disables the button, and an always-active entity stays enabled
	 	// even then. The method returns either "disabled" or "".
	 	if (isProposalLocked(cache)) {
	 		if (!isAlwaysActive()) {
	 			disabled = "disabled";
	 		}
	 	}
	 	return disabled;
	 }

	 
}
