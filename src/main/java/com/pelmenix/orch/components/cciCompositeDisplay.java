/*
 * Editor for a cciComposite's definition: present renders an HTML form of its fields and
 * member-name list, and process applies a submitted form back to the same entity. Form fields are
 * named entityId followed by an underscore and a suffix. Links call a page script act with the
 * prefix plus ADDENTITY, DELETEENTITY or DONEENTITY. process reads the chosen action from the
 * ACTION parameter and its argument from PAGEPARAMS. Both entry points do nothing unless the id
 * resolves to a cciComposite.
 */
package com.pelmenix.orch.components;

import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntity;
import com.pelmenix.orch.controller.cciHtmlDisplayFunction;
import com.pelmenix.orch.controller.cciHttpDisplay;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.formatter.formatter;

import java.util.HashMap;
import java.util.ListIterator;

import javax.servlet.http.HttpServletRequest;

public class cciCompositeDisplay implements cciHtmlDisplayFunction {
	public String present(HashMap params, cciHttpDisplay display) throws cciException {
		String ret = "";
		
		// The display's id serves both as the entity id and as the action prefix.
		return present(params, display.getId(), display.getId(), display.getCache());
	}
	
	public void process(HttpServletRequest request, cciHttpDisplay display) throws cciException {
		process(request, display.getId(), display.getCache());
	}
	
	
	private HashMap params = new HashMap();
	public String getStringParam(String name) {
		return (String)params.get(name);
	}
	public void setParam(String name, Object value) {
		params.put(name, value);
	}
	
	/**
	 * Returns an empty string unless the id resolves to a cciComposite. Text values are
	 * HTML-escaped, and the default count is written as a plain number.
	 */
	public String present(HashMap params, String entityId, String prefix, cciCache cache) throws cciException {
		Object found = cache.getEntity(entityId);
		if (!(found instanceof cciComposite )) return "";
		cciComposite composite = (cciComposite)found;

		String ret = "";
	
		ret += "<TABLE cellpadding=0 cellspacing=0>";
		ret += "<TR><TD bgcolor=black colspan=2><font color=white><b>"; 
		ret += "Edit System: " + formatter.escapeHtml(composite.getName());
		ret += "</b></font></TD></TR>";
	
		ret += "<TR><TD bgcolor=gray>";
		ret += "Name";
		ret += "</TD><TD bgcolor=gray>";
		ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityId + "_name\" VALUE=\"" + formatter.escapeHtml(composite.getName()) + "\">";
		ret += "</TD></TR>";
		ret += "<TR><TD bgcolor=gray>";
		ret += "Composite Name";
		ret += "</TD><TD bgcolor=gray>";
		ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityId + "_compositename\" VALUE=\"" + formatter.escapeHtml(composite.getCompositeName()) + "\">";
		ret += "</TD></TR>";

		ret += "<TR><TD bgcolor=gray>";
		ret += "Composite Entity";
		ret += "</TD><TD bgcolor=gray>";
		ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityId + "_compositeentity\" VALUE=\"" + formatter.escapeHtml(composite.getCompositeEntity()) + "\">";
		ret += "</TD></TR>";

		ret += "<TR><TD bgcolor=gray>";
		ret += "Default Composites";
		ret += "</TD><TD bgcolor=gray>";
		ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityId + "_compositedefault\" VALUE=\"" + composite.getDefaultComposites() + "\">";
		ret += "</TD></TR>";
			
		ret += "<TR><TD bgcolor=gray>";
		ret += "Presentation Class";
		ret += "</TD><TD bgcolor=gray>";
		ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityId + "_presentation\" VALUE=\"" + formatter.escapeHtml(composite.getPresentationClass()) + "\">";
		ret += "</TD></TR>";
	
		ret += "</TABLE>";
		
		ret += "<TABLE cellpadding=0 cellspacing=0>";
		
		ret += "<TR><TD bgcolor=gray colspan=2 width=300 nowrap>";
		// j is each name's position in the list and is sent with DELETEENTITY so process can
		// remove by index; the third name sends 2.
		int j = 0;
		ListIterator i = composite.getEntities().listIterator();
		while (i.hasNext()) {
			ret += "<a href=\"javascript:act('" + prefix + "_DELETEENTITY','','" + j + "')\">" + "<IMG SRC=\"" + (String)params.get("model_image_path") + "minus.gif\" border=0></a>";
			++j;
			ret += "<B>" + formatter.escapeHtml(i.next()) + "</B><BR>";
		}
		ret += "</TD></TR>";


		ret += "<TR><TD bgcolor=gray align=left colspan=3>";
		// The add link passes the value of the page element COPYENTITY as the action argument.
		ret += "<a href=\"javascript:act('" + prefix + "_ADDENTITY','',document.all.COPYENTITY.value)\">" + "<IMG SRC=\"" + (String)params.get("model_image_path") + "plus.gif\" border=0></a>" + " Add Entity";
		
		ret += "<DIV ID=\"copyDiv\" bgcolor=\"silver\"></DIV>";
	
		ret += "</TD></TR>";

		ret += "<TR><TD colspan=2 bgcolor=gray align=right>";
			
			ret += "<TABLE bgcolor=gray cellpadding=0 cellspacing=1><TR><TD width=70 align=center bgcolor=black>";
			ret += "<A HREF=\"javascript:act('" + prefix + "_DONEENTITY','','0')\"><font color=white>Done</font></A>";
		    ret += "</TD></TR>";
		    ret += "</TABLE>";

		ret += "</TD></TR>";
		ret += "</TABLE>";
		
		return ret;
	}

	/**
	 * Every form field present in the request is applied, even when its value is empty, before the
	 * action is handled; the name goes through setName with the cache.
	 */
	public void process(HttpServletRequest request, String entityId, cciCache cache) throws cciException {
		Object found = cache.getEntity(entityId);
		if (!(found instanceof cciComposite)) return;
		cciComposite composite = (cciComposite)found;
	
		int lth = entityId.length() + 1; // +1 for the underscore
		String actionString = request.getParameter("ACTION");
		actionString.substring(entityId.length()+1);
		String action_param = request.getParameter("PAGEPARAMS");
		
		String val = "";
		if ((val = request.getParameter(entityId + "_name")) != null) {
			composite.setName(val, cache);
		}

		if ((val = request.getParameter(entityId + "_compositename")) != null) {
			composite.setCompositeName(val);
		}

		if ((val = request.getParameter(entityId + "_compositeentity")) != null) {
			composite.setCompositeEntity(val);
		}

		if ((val = request.getParameter(entityId + "_presentation")) != null) {
			composite.setPresentationClass(val);
		}

		// A non-numeric default count is ignored and the old value kept.
		if ((val = request.getParameter(entityId + "_compositedefault")) != null) {
			try {
				composite.setDefaultComposites(Integer.parseInt(val));
			}
			catch (Exception ex) {}
		}

		// DELETEENTITY removes the name at index PAGEPARAMS, and a bad or out-of-range index does
		// nothing. ADDENTITY looks up PAGEPARAMS as an entity id and appends that entity's name,
		// so the same name can end up in the list twice.
		if (actionString.indexOf("DELETEENTITY") >= 0) {
			try {
				int k = Integer.parseInt(request.getParameter("PAGEPARAMS"));
				composite.getEntities().remove(k);
			}
			catch (Exception ex) {
			}
		}
		else 
		if (actionString.indexOf("ADDENTITY") >= 0) {
			cciEntity entity = cache.getEntity(action_param);
			if (entity != null) {
				composite.getEntities().add(entity.getName());
			}
		}

	}
	
	/**
	 * Returns "disabled" when the EDITMODE entry contains "false", and an empty string otherwise,
	 * including when params is null.
	 */
	private String disabled(HashMap params) {
		String disabled = "";
		if (params != null) {
			if (params.containsKey("EDITMODE") && ((String)params.get("EDITMODE")).indexOf("false") >= 0) disabled = "disabled";
		}
		return disabled;
	}

}
