/*
 * Holds a sorted table from role names to navigator names, loaded from and written back to
 * NAVIGATORMAP XML with one MAP child per pair. getSlot looks a role up and falls back to a fixed
 * default when the role is absent or the table was never created. addMaping creates the table
 * lazily, so load, toXML and the editing display all treat a null table as empty.
 */
package com.pelmenix.orch.components;

import com.pelmenix.orch.auxilliary.cciId;
import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntity;
import com.pelmenix.orch.cciEntityGroup;
import com.pelmenix.orch.cciLoadable;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.parser.ElementNode;
import com.pelmenix.utils.utils.AlphabeticComparator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class cciNavigatorMap extends cciEntity  { 

	/**
	 * Keys are roles and values are navigator names; the AlphabeticComparator ordering is the
	 * order in which toXML and the display list roles.
	 */
	private TreeMap	navigatorMap = null;
	public TreeMap			getNavigatorMaping() 					{ return navigatorMap; }
	public void				addMaping(String role,String navigator)	{ 
        	if (navigatorMap == null)
        		navigatorMap = new TreeMap(new AlphabeticComparator());
        	// The table is created before this check, so even a rejected pair with a null role or
        	// navigator leaves an empty, non-null table.
        	if (role == null || navigator == null)
        		return;
        	navigatorMap.put(role,navigator); 
    }
	public void				removeMaping(String role)				{ 
        	if (navigatorMap != null && navigatorMap.containsKey(role))
        		navigatorMap.remove(role);
	}

	public String getSlot(String role,cciCache cache) {
		if (navigatorMap != null && navigatorMap.containsKey(role))
			return (String) navigatorMap.get(role);

		// Fallback slot for an unmapped role or a missing table.
		return "WizardMain";
	}

    public String toXML(cciCache cache) throws cciException {
        try {
            StringBuffer ret = new StringBuffer();
            ret.append("<NAVIGATORMAP ");
            ret.append(ElementNode.attr("ID",getId())).append(" ");
            ret.append(ElementNode.attr("NAME",getName())).append(">\n");
            
        	if (navigatorMap != null) {
        		Iterator i = navigatorMap.keySet().iterator();
        		while (i.hasNext()) {
        			String role = (String) i.next();
        			ret.append("<MAP ").append(ElementNode.attr("ROLE",role)).append(" ").append(ElementNode.attr("NAVIGATOR",(String) navigatorMap.get(role))).append(" />");
	    		}
    		}
            ret.append("</NAVIGATORMAP>\n");
            return ret.toString();
        } catch(Exception e) { e.printStackTrace(); }

        // Any exception while building is printed and null is returned instead of partial XML.
        return null; 
    }

    public void load(ElementNode node,cciEntityGroup parent,cciCache cache) throws cciException {
        try {
            super.load(node,parent,cache);

		    List elements = node.getChildren();
		    Iterator i = elements.listIterator();
		    while (i.hasNext()) {
		        ElementNode child = (ElementNode) i.next();
                // Each child element gives one pair; a child lacking ROLE or NAVIGATOR is skipped
                // by addMaping, and a repeated role keeps the later navigator.
                addMaping(child.getAttribute("ROLE"),child.getAttribute("NAVIGATOR")); 
		    }
        } catch(Exception e) { e.printStackTrace(); }

        return; 
    }

    void initializeClone(cciNavigatorMap as) throws cciException
    { 
    }

    public cciLoadable clonethis() throws cciException {
        try {
            cciNavigatorMap p = (cciNavigatorMap) super.clonethis();
            p.initializeClone(this);
            return p;
        } catch(Exception e) { e.printStackTrace(); }

        return null; 
    }

    public void process(String args[],cciId id,cciCache cache,HashMap parameters) throws cciException {
    }

	public Object generateHtml(cciCache cache,HashMap parameters) throws cciException {
		return "";
	}
}
