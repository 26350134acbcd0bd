/*
 * Renders and applies an HTML editor for a navigator entity held in a cciCache, as one step of a
 * display round trip. present looks the entity up by id and builds a form for its name,
 * synchronizer, mode and alt validator, plus reorderable lists of pages and headers. If a page is
 * selected, it also builds a page editor with a table of save parameters. process reads the posted
 * form back into the same entity and then carries out whichever list or parameter action the
 * ACTION string names. Both methods read the selected page index from the per-instance "current"
 * entry, which only process sets, so it carries from one request to the next.
 */
package com.pelmenix.orch.components;

import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntity;
import com.pelmenix.orch.controller.cciHtmlDisplayFunction;
import com.pelmenix.orch.controller.cciHttpDisplay;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.formatter.formatter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;

import javax.servlet.http.HttpServletRequest;

/**
 * Form field names are built as entityId + "_" + suffix in present, and process reads those same
 * names back, so a suffix changed in one method must be changed in the other.
 */
public class cciNavigatorDisplay implements cciHtmlDisplayFunction {
	/**
	 * Per-instance state that survives between calls; it holds "current", the selected page index
	 * as a string, written by EDITPAGE in process and read by both present and process.
	 */
	private HashMap params = new HashMap();
	
	public String present(HashMap params, cciHttpDisplay display) throws cciException {
		String ret = "";
		
		// The display id is passed as both the entity id and the action prefix, so every act()
		// link produced here carries an ACTION of the form entityId + "_" + verb.
		return present(params, display.getId(), display.getId(), display.getCache());
	}
	
	public void process(HttpServletRequest request, cciHttpDisplay display)  throws cciException {
		process(request, display.getId(), display.getCache());
	}
	
	public String getStringParam(String key) {
		return (String)params.get(key);
	}
	
	public void setParam(String key, Object o) {
		params.put(key, o);
	}	

	/**
	 * Builds the markup by plain string concatenation. The params argument shadows the field, so
	 * image paths come from the caller's map, while getStringParam still reads the instance field.
	 */
	public String present(HashMap params, String entityId, String prefix, cciCache cache)  throws cciException {
		Object o = cache.getEntity(entityId);	
		
		// instanceof is false for null, so a missing id and a non-navigator entity both yield an
		// empty string.
		if (o instanceof cciNavigator == false)
			return "";

		cciNavigator navigator = (cciNavigator)o;
		cciNavigatorPage m = null;
		String ret = "";
		
		ret += "<TABLE cellpadding=0 cellspacing=0>";
		ret += "<TR><TD bgcolor=black colspan=2><font color=white><b>";
		ret += "Edit System: " + formatter.escapeHtml(navigator.getName());
		ret += "</b></font></TD></TR>";
		ret += "<TR><TD bgcolor=gray>";				
		ret += "Name";
		ret += "</TD><TD bgcolor=gray>";			
		ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityId + "_" + "name\" VALUE=\"" + formatter.escapeHtml(navigator.getName()) + "\">";
		ret += "</TD></TR>";
		ret += "<TR><TD bgcolor=gray>";				
		ret += "Synchronizer";
		ret += "</TD><TD bgcolor=gray>";			
		ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityId + "_" + "synchronizer\" VALUE=\"" + formatter.escapeHtml(navigator.getSynchronizer()) + "\">";
		ret += "</TD></TR>";
		ret += "<TR><TD bgcolor=gray>";				
		ret += "Navigator Mode";
		ret += "</TD><TD bgcolor=gray>";			
		ret += "<SELECT NAME=\"" + entityId + "_" + "mode\">";
		ret += "<OPTION VALUE=\"MAIN\" " + (navigator.getMode().equals("MAIN") ? "SELECTED" : "") +">Main</OPTION>";
		ret += "<OPTION VALUE=\"SUBVERTICAL\" " + (navigator.getMode().equals("SUBVERTICAL") ? "SELECTED" : "") +">Sub - Vertical</OPTION>";
		ret += "<OPTION VALUE=\"SUBHORIZONTAL\" " + (navigator.getMode().equals("SUBHORIZONTAL") ? "SELECTED" : "") +">Sub - Horizontal</OPTION>";		
		ret += "</SELECT>";
		ret += "</TD></TR>";
		ret += "<TR><TD bgcolor=gray>";				
		ret += "Alt. Validator";
		ret += "</TD><TD bgcolor=gray>";			
		ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityId + "_" + "altValidator\" VALUE=\"" + formatter.escapeHtml(navigator.getAltValidator()) + "\">";
		ret += "</TD></TR>";
		ret += "<TR><TD bgcolor=gray colspan=2>";
		// Each icon src is model_image_path followed by a file name, so that path must end with
		// its own separator.
		ret += "<a href=\"javascript:act('" + prefix + "_ADDPAGE','','')\"><IMG SRC=\"" + (String)params.get("model_image_path") + "plus.gif\" border=0></a>Add a Page <BR>";
		ret += "</TD></TR>";
		ret += "<TR><TD bgcolor=gray colspan=2 width=300 nowrap>";
		// j is the zero-based list position written into each row's links; process parses
		// PAGEPARAMS as this same position for the UP, DOWN, DELETE and EDIT page actions.
		int j = 0;
		ListIterator pageIterator = navigator.getPages().listIterator();
		while (pageIterator.hasNext()) {
			// j is used before it is incremented, so with pages [A, B] the rows carry 0 and 1.
			ret += "<a href=\"javascript:act('" + prefix + "_UPPAGE','','" + j + "')\"><IMG SRC=\"" + (String)params.get("model_image_path") + "up.gif\" border=0></a>";
			ret += "<a href=\"javascript:act('" + prefix + "_DOWNPAGE','','" + j + "')\"><IMG SRC=\"" + (String)params.get("model_image_path") + "down.gif\" border=0></a>";
			ret += "<a href=\"javascript:act('" + prefix + "_DELETEPAGE','','" + j + "')\"><IMG SRC=\"" + (String)params.get("model_image_path") + "minus.gif\" border=0></a>";
			ret += "<a href=\"javascript:act('" + prefix + "_EDITPAGE','','" + j + "')\"><IMG SRC=\"" + (String)params.get("model_image_path") + "edit.gif\" border=0></a>";
			j++;	
			m = (cciNavigatorPage)pageIterator.next();
			ret += "<B>" + formatter.escapeHtml(m.getDescription()) + "</B><BR>"; 			
		}
		ret += "</TD></TR>";
		ret += "<TR><TD bgcolor=gray>";
		// Unlike the page links, the third argument here is the client-side COPYENTITY value
		// rather than an index; process looks it up as an entity id and adds that entity's name as
		// a header.
		ret += "<a href=\"javascript:act('" + prefix + "_ADDHEADER','',document.all.COPYENTITY.value)\"><IMG SRC=\"" + (String)params.get("model_image_path") + "plus.gif\" border=0></a>Add a Header <BR>";
		ret += "</TD></TR>";
		ret += "<TR><TD bgcolor=gray colspan=2 width=300 nowrap>";
		j = 0;
		ListIterator headerIterator = navigator.getHeaders().listIterator();
		while (headerIterator.hasNext()) {
			ret += "<a href=\"javascript:act('" + prefix + "_UPHEADER','','" + j + "')\"><IMG SRC=\"" + (String)params.get("model_image_path") + "up.gif\" border=0></a>";
			ret += "<a href=\"javascript:act('" + prefix + "_DOWNHEADER','','" + j + "')\"><IMG SRC=\"" + (String)params.get("model_image_path") + "down.gif\" border=0></a>";
			ret += "<a href=\"javascript:act('" + prefix + "_DELETEHEADER','','" + j + "')\"><IMG SRC=\"" + (String)params.get("model_image_path") + "minus.gif\" border=0></a>";			
			j++;	
			String s = (String)headerIterator.next();
			ret += "<B>" + formatter.escapeHtml(s) + "</B><BR>"; 			
		}
		ret += "<INPUT TYPE=HIDDEN NAME=COPYNAME VALUE=\"\">";		
		ret += "</TD></TR>";
		ret += "<TR><TD colspan=2 bgcolor=gray align=right>";
		ret += "<TABLE bgcolor=gray cellpadding=0 cellspacing=1><TR><TD width=70 align=center bgcolor=black>";
		ret += "<A HREF=\"javascript:act('" + prefix + "_DONEENTITY','','0')\"><font color=white>Done</font></A>";
		ret += "</TD></TR>";		
		ret += "</TABLE>";
		ret += "</TD></TR>";			
		ret += "</TABLE>";
		
		// m is reused here and reset, so the page editor below appears only for a valid selected
		// index and not for the last page listed above.
		m = null;
		if (getStringParam("current") != null && !getStringParam("current").equals("")) {
			// A non-numeric "current" would throw NumberFormatException out of present. A value at
			// or above the page count leaves m null, so only the navigator form is shown.
			int index = Integer.parseInt(getStringParam("current"));
			if (index < navigator.getPages().size())
				m = (cciNavigatorPage)navigator.getPages().get(index);
		}	
		
		if (m != null) {			
			ret += "<TABLE cellpadding=0 cellspacing=0>";
			ret += "<TR><TD bgcolor=black colspan=2><font color=white><b>";
			ret += "Edit Page Val: " + formatter.escapeHtml(m.getDescription());
			ret += "</b></font></TD></TR>";
			ret += "<TR><TD bgcolor=gray>";				
			ret += "Key";
			ret += "</TD><TD bgcolor=gray>";			
			ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityId + "_" + "mkey\" VALUE=\"" + formatter.escapeHtml(m.getKey()) + "\">";
			ret += "</TD></TR>";			
			ret += "<TR><TD bgcolor=gray>";				
			ret += "Description";
			ret += "</TD><TD bgcolor=gray>";			
			ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityId + "_" + "mdescription\" VALUE=\"" + formatter.escapeHtml(m.getDescription()) + "\">";
			ret += "</TD></TR>";
			ret += "<TR><TD bgcolor=gray>";				
			ret += "Required";
			ret += "</TD><TD bgcolor=gray>";
			// Both radios share the name entityId_rqd, so the browser posts one of TRUE or FALSE,
			// and process passes that string to setRequired.
			ret += "<INPUT TYPE=RADIO NAME=\"" + entityId + "_rqd\" VALUE=\"TRUE\" " + (m.getRequired() ? "CHECKED" : "") + " >True<BR>";
			ret += "<INPUT TYPE=RADIO NAME=\"" + entityId + "_rqd\" VALUE=\"FALSE\" " + (m.getRequired() ? "" : "CHECKED") + " >False<BR>";
			ret += "</TD></TR>";
			ret += "<TR><TD bgcolor=gray>";
			ret += "Type";
			ret += "</TD><TD bgcolor=gray>";
			ret += "<INPUT TYPE=RADIO NAME=\"" + entityId + "_" + "mtype\" VALUE=\"GROUP\" " + (m.getType().equals("GROUP") ? "CHECKED" : "") + " >Page Group<BR>";
			ret += "<INPUT TYPE=RADIO NAME=\"" + entityId + "_" + "mtype\" VALUE=\"WIZARDPAGE\" " + (m.getType().equals("WIZARDPAGE") ? "CHECKED" : "") + " >Wizard Page<BR>";
			ret += "</TD></TR>";
			ret += "<TR><TD bgcolor=gray>";
			ret += "Source";			
			ret += "</TD><TD bgcolor=gray>";
			ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityId + "_" + "msource\" VALUE=\"" + formatter.escapeHtml(m.getSource()) + "\">";
			ret += "</TD></TR>";			
			ret += "<TR><TD bgcolor=gray>";
			ret += "Group";			
			ret += "</TD><TD bgcolor=gray>";
			ret += "<SELECT NAME=\"" + entityId + "_" + "mgroup\">" ;
			ret += generateGroupOptions(navigator, m.getGroup());
			ret += "</SELECT>";
			ret += "</TD></TR>";
			ret += "<TR><TD bgcolor=gray>";
			ret += "Save Config";			
			ret += "</TD><TD bgcolor=gray>";
			ret += "<INPUT TYPE=RADIO NAME=\"" + entityId + "_" + "msaveconfig\" VALUE=\"TRUE\" " + (m.getSaveConfig() ? "CHECKED" : "") + " >True<BR>";
			ret += "<INPUT TYPE=RADIO NAME=\"" + entityId + "_" + "msaveconfig\" VALUE=\"FALSE\" " + (!m.getSaveConfig() ? "CHECKED" : "") + " >False<BR>";						
			ret += "</TD></TR>";											
			ret += "</TABLE>";

			ret += "<TABLE cellpadding=0 cellspacing=0>";
			ret += "<TR>";
			ret += "<TD bgcolor=silver colspan=3>";
			ret += "<font color=black><b>SAVE PARAMETERS</b></font>";
			ret += "</TD>";
			ret += "</TR>";
			ret += "<TR>";
			ret += "<TD bgcolor=gray>";
			ret += "</TD>";
			ret += "<TD bgcolor=gray>";
			ret += "<font color=black><b>Key</b></font>";
			ret += "</TD>";
			ret += "<TD bgcolor=gray>";
			ret += "<font color=black><b>Description</b></font>";
			ret += "</TD>";	
			ret += "</TR>";

			// A page with null save parameters gets only the header row and the add controls.
			if (m.getSaveParameters() != null)				
				for (Iterator i = m.getSaveParameters().keySet().iterator(); i.hasNext(); ) {
					String key = (String)i.next();
					String value = (String)m.getSaveParameters().get(key);
					
					// Each stored value is split at its first underscore into a key shown in the
					// Key column and a description shown in the Description column. For example,
					// "Order_total" shows Order and total. Values with no underscore are left out
					// of the table.
					int index = value.indexOf("_");
					if (index >= 0) {
						ret += "<TR><TD bgcolor=gray align=center>";
						// The map key is used as the delete argument, which process removes
						// directly from the save parameters.
						ret += "<a href=\"javascript:act('" + prefix + "_DELETEPARAMETER','','" + key + "')\"><IMG SRC=\"" + (String)params.get("model_image_path") + "minus.gif\" border=0></a>";
						ret += "</TD><TD bgcolor=gray>";
						ret += "<font color=black>" + formatter.escapeHtml(value.substring(0, index)) + "</font>";
						ret += "</TD><TD bgcolor=gray>";
						// For a value like "Order_", substring(index + 1) is empty, so the
						// Description cell is blank.
						if (index < value.length())
							ret += "<font color=black>" + formatter.escapeHtml(value.substring(index + 1)) + "</font>";
						ret += "</TD></TR>";
					}
				}
			ret += "<TR><TD bgcolor=gray align=left colspan=3>";
			// Both actions send the COPYENTITY value. SETPAGE copies that entity's name into the
			// page source, and ADDPARAMETER pairs it with the Value box below.
			ret += "<a href=\"javascript:act('" + prefix + "_SETPAGE','',document.all.COPYENTITY.value)\"><IMG SRC=\"" + (String)params.get("model_image_path") + "plus.gif\" border=0></a> Set Page<BR>";	
			ret += "<a href=\"javascript:act('" + prefix + "_ADDPARAMETER','',document.all.COPYENTITY.value)\"><IMG SRC=\"" + (String)params.get("model_image_path") + "plus.gif\" border=0></a> Add Save Parameter";
			ret += "</TD></TR>";
			ret += "<TR><TD bgcolor=gray colspan=2>";
			ret += "Entity";
			ret += "</TD><TD bgcolor=gray>";
			ret += "<DIV ID=\"copyDiv\" bgcolor=\"silver\"></DIV>";			
			ret += "</TD></TR>";
			ret += "<TR><TD bgcolor=gray colspan=2>";
			ret += "Value";
			ret += "</TD><TD bgcolor=gray>";
			// Left empty on each render; process reads it only when ADDPARAMETER runs, as the part
			// stored after the underscore.
			ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityId + "_param\" VALUE=\"\">"; 	
			ret += "</TD></TR>";										
			ret += "</TABLE>";
		}	
						
		return ret;
	}
	
	/**
	 * Always starts with an empty-value "Main" option, which is selected when group is empty. Each
	 * GROUP-type page adds an option whose value is its key, and it is selected when that key
	 * equals group. A GROUP page being edited therefore also lists itself.
	 */
	public String generateGroupOptions(cciNavigator navigator, String group) {
		String ret = "";
				
		ret += "<OPTION VALUE=\"\"  " + (group.equals("") ? "SELECTED" : "") + ">Main</OPTION>";
		ListIterator i = navigator.getPages().listIterator();
		while (i.hasNext()) {
			cciNavigatorPage m = (cciNavigatorPage)i.next();
			String type = m.getType();
			if (type.equals("GROUP")) {
				ret += "<OPTION VALUE=\"" + formatter.escapeHtml(m.getKey()) + "\"  " + (group.equals(m.getKey()) ? "SELECTED" : "") + ">" + formatter.escapeHtml(m.getDescription()) + "</OPTION>";
			}	
		}
		
		return ret;
	}

		
	/**
	 * Posted field values are applied first and list actions after, so edits typed into the form
	 * are saved even when the same submit triggers an action.
	 */
	public void process(HttpServletRequest request, String entityId, cciCache cache)   throws cciException {
		Object o = cache.getEntity(entityId);	
		
		if (o instanceof cciNavigator == false)
			return;
				
		cciNavigator navigator = (cciNavigator)o;

// process the request 
		int lth = entityId.length() + 1;
		// ACTION is tested with indexOf against each verb, so each block runs when its verb
		// appears anywhere in the string.
		String actionString = request.getParameter("ACTION");
		actionString.substring(entityId.length() + 1);
		String action_param = request.getParameter("PAGEPARAMS");

		String val = "";
		cciNavigatorPage m = null;
		
		// m is resolved from the "current" index as it stood before this request; an EDITPAGE in
		// this request takes effect only on the next render or request.
		if (getStringParam("current") != null && !getStringParam("current").equals("")) {
			int ind = Integer.parseInt(getStringParam("current"));
			if (navigator.getPages().size() > ind)
				m = (cciNavigatorPage)navigator.getPages().get(ind);
		}
		
		// Each field is applied only when present in the request, so a form that omits the page
		// editor leaves page properties unchanged. Only setName receives the cache.
		if ((val = request.getParameter(entityId + "_name")) != null)
			navigator.setName(val, cache);			
		if ((val = request.getParameter(entityId + "_mode")) != null)
			navigator.setMode(val);			
		if ((val = request.getParameter(entityId + "_synchronizer")) != null)
			navigator.setSynchronizer(val);	
		if ((val = request.getParameter(entityId + "_altValidator")) != null)
			navigator.setAltValidator(val);				
		// Page fields are ignored when no page is selected.
		if ((val = request.getParameter(entityId + "_mkey")) != null && m !=null)
			m.setKey(val);							
		if ((val = request.getParameter(entityId + "_mdescription")) != null && m != null)
			m.setDescription(val);			
		if ((val = request.getParameter(entityId + "_rqd")) != null && m != null)
			m.setRequired(val);			
		if ((val = request.getParameter(entityId + "_mtype")) != null && m != null)
			m.setType(val);														
		if ((val = request.getParameter(entityId + "_msource")) != null && m != null)
			m.setSource(val);						
		if ((val = request.getParameter(entityId + "_mgroup")) != null && m != null)
			m.setGroup(val);							
		if ((val = request.getParameter(entityId + "_msaveconfig")) != null && m != null)
			m.setSaveConfig(val);						
				
		if (actionString.indexOf("SETPAGE") >= 0 && m != null) {
			cciEntity entity = cache.getEntity(request.getParameter("PAGEPARAMS"));
			if (entity != null) {
				m.setSource(entity.getName());
			}
		}
		
		// Both a non-numeric and an out-of-range PAGEPARAMS are swallowed here, leaving the list
		// unchanged. Removing a page does not clear "current", so the stored index may now point
		// at a different page.
		if (actionString.indexOf("DELETEPAGE") >= 0) {
			try {
				int k = Integer.parseInt(request.getParameter("PAGEPARAMS"));
				navigator.getPages().remove(k);
			} catch (Exception e) {
			}
		}

		if (actionString.indexOf("ADDPAGE") >= 0) {
			// m is reassigned to the new empty page, so any later block in this call that uses m
			// works on the new page.
			m = new cciNavigatorPage();
			navigator.getPages().add(m);		
		}		
		
		// The bound k < size - 1 keeps k + 1 valid. For example, [A, B, C] with k = 0 becomes [B,
		// A, C]. Unlike delete, a non-numeric PAGEPARAMS throws out of process.
		if (actionString.indexOf("DOWNPAGE") >= 0) {
			int k = Integer.parseInt(request.getParameter("PAGEPARAMS"));
			if (k < navigator.getPages().size() - 1) {
				cciNavigatorPage m1 = (cciNavigatorPage)navigator.getPages().get(k);
				cciNavigatorPage m2 = (cciNavigatorPage)navigator.getPages().get(k + 1);
				navigator.getPages().set(k, m2);
				navigator.getPages().set(k + 1, m1);
			}	
		}		

		if (actionString.indexOf("UPPAGE") >= 0) {
			int k = Integer.parseInt(request.getParameter("PAGEPARAMS"));
			// k > 0 keeps k - 1 valid; [A, B, C] with k = 2 becomes [A, C, B].
			if (k > 0) {
				cciNavigatorPage m1 = (cciNavigatorPage)navigator.getPages().get(k);
				cciNavigatorPage m2 = (cciNavigatorPage)navigator.getPages().get(k - 1);
				navigator.getPages().set(k, m2);
				navigator.getPages().set(k - 1, m1);
			}	
		}

		if (actionString.indexOf("EDITPAGE") >= 0) {
			// Stores the raw PAGEPARAMS string, which present and process later parse as the
			// selected page index.
			setParam("current", request.getParameter("PAGEPARAMS"));
		}		
	
		if (actionString.indexOf("DELETEHEADER") >= 0) {
			try {
				// The same silent handling as page deletion: an unparseable or out-of-range index
				// leaves the headers unchanged.
				int k = Integer.parseInt(request.getParameter("PAGEPARAMS"));
				navigator.getHeaders().remove(k);
			} catch (Exception e) {
			}
		}
	
		if (actionString.indexOf("ADDHEADER") >= 0) {
			// Headers are stored as entity names rather than ids, and nothing is added when the id
			// is not in the cache.
			cciEntity entity = cache.getEntity(request.getParameter("PAGEPARAMS"));
			if (entity != null) {
				navigator.getHeaders().add(entity.getName());
			}	
		}		
		
		if (actionString.indexOf("DOWNHEADER") >= 0) {
			int k = Integer.parseInt(request.getParameter("PAGEPARAMS"));
			// The same swap as for pages, but on the String header list.
			if (k < navigator.getHeaders().size() - 1) {
				String m1 = (String)navigator.getHeaders().get(k);
				String m2 = (String)navigator.getHeaders().get(k + 1);
				navigator.getHeaders().set(k, m2);
				navigator.getHeaders().set(k + 1, m1);
			}	
		}		

		if (actionString.indexOf("UPHEADER") >= 0) {
			int k = Integer.parseInt(request.getParameter("PAGEPARAMS"));
			if (k > 0) {
				String m1 = (String)navigator.getHeaders().get(k);
				String m2 = (String)navigator.getHeaders().get(k - 1);
				navigator.getHeaders().set(k, m2);
				navigator.getHeaders().set(k - 1, m1);
			}	
		}		
		
	
		if (actionString.indexOf("ADDPARAMETER") >= 0 && m != null) {
			cciEntity entity = cache
									.getEntity(action_param);
			// A random integer from 0 to 9,999,999 becomes the new map key. If it equals an
			// existing key, put replaces that entry.
			String xid = ((int) (Math.random() * 10000000)) + "";
			
			// The stored value is entityName_key, the form present later splits at the first
			// underscore.
			if (action_param != null
							&& entity != null) {
				String add_key = request.getParameter(entityId + "_param");
				if (add_key != null)
					m.getSaveParameters().put(xid, entity.getName() + "_" + add_key);
			}
		}
	
		if (actionString.indexOf("DELETEPARAMETER") >= 0 && m != null) {
			// PAGEPARAMS here is the map key that present wrote into the delete link.
			if (action_param != null)
				m.getSaveParameters().remove(action_param);
		}			
	}
		
}
