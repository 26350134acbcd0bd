/*
 * Renders and processes an HTML editing form for an entity group fetched from the cache. present
 * writes a name field. For top-level groups, whose parent is "0", it also writes one checkbox per
 * entity type code. process reads the submitted form back into the group. Type codes are stored as
 * one string with each code wrapped in pipes, so a code's presence is tested by searching for
 * "|code|". Both methods name form fields as entity id, underscore, field name.
 */
package com.pelmenix.orch.components;

import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntityGroup;
import com.pelmenix.orch.controller.cciHtmlDisplayFunction;
import com.pelmenix.orch.controller.cciHttpDisplay;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.formatter.formatter;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class cciGroupHtmlDisplay implements cciHtmlDisplayFunction {
	
	/**
	 * The display's id is passed both as the entity id and as the display id.
	 */
	public String present(HashMap params,cciHttpDisplay display) throws cciException{
		return this.present(params,display.getId(),display.getId(),display.getCache());
	}
	public void process(HttpServletRequest request,cciHttpDisplay d) throws cciException {
		this.process(request,d.getId(),d.getCache());
	}

	/**
	 * Returns "" when the cache holds no group under this id or holds an object of another type;
	 * the printed messages do not stop that return.
	 */
	public String present(HashMap params,String entityId ,String displayId,cciCache cache) throws cciException{
		Object obj=cache.getGroup(entityId);
		if (obj==null) {
			System.out.println("Null entity " + entityId);
		}
		if (!(obj instanceof cciEntityGroup)) {
		System.out.println("Not a group!");
		} 
		if (!(obj instanceof cciEntityGroup)) {
			return "";
		}
		cciEntityGroup entity = (cciEntityGroup) obj;
		//generate_html
		String ret="";
		ret+="<TABLE cellpadding=0 cellspacing=0>";
		ret+="<TR><TD bgcolor=black colspan=2><font color=white><b>";
		ret+="Edit Module: " + formatter.escapeHtml(entity.getName());
		ret+="</b></font></TD></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="Name";
		ret+="</TD><TD bgcolor=gray>";
		// The field is named entityId + "_name". process recognises it by cutting off the entity
		// id and the underscore.
		ret+="<INPUT TYPE=TEXTBOX NAME=\""+entityId+"_"+ "name\" " + "VALUE=\"" + formatter.escapeHtml(entity.getName()) + "\">";
		ret+="</TD gray></TR>";
		
		// Type checkboxes appear only for groups whose parent is "0". process applies the same
		// test before reading them back.
		if (entity.getParent().equals("0")) {
			// Must be a Group and not a module
			ret += "<TR><TD bgcolor=gray>";
			ret += "Types of Entities";
			ret += "</TD><TD bgcolor=gray>";
			String type = entity.getType();
			String checked = "";
			// Each checkbox is checked when its code, wrapped in pipes, occurs in the stored type.
			// For example, type "|sq||co|" checks Simple Question and Composite only. checked is
			// set in both branches of every test, so no state carries over between boxes.
			if (type.indexOf("|sq|") >= 0) {
				checked = "CHECKED";
			} else {
				checked = "";
			}
			ret += "<INPUT TYPE=CHECKBOX NAME=\"" + entityId + "_" + "type\" VALUE=\"sq\" " + checked + ">Simple Question<BR>";
			if (type.indexOf("|bu|") >= 0) {
				checked = "CHECKED";
			} else {
				checked = "";
			}
			ret += "<INPUT TYPE=CHECKBOX NAME=\"" + entityId + "_"+ "type\" VALUE=\"bu\" " + checked + ">Action Button<BR>";
			if (type.indexOf("|b|") >= 0) {
				checked = "CHECKED";
			} else {
				checked = "";
			}
			ret += "<INPUT TYPE=CHECKBOX NAME=\"" + entityId + "_"+ "type\" VALUE=\"b\" " + checked + ">Action<BR>";
			if (type.indexOf("|wp|") >= 0) {
				checked = "CHECKED";
			} else {
				checked = "";
			}
			ret += "<INPUT TYPE=CHECKBOX NAME=\"" + entityId + "_"+ "type\" VALUE=\"wp\" " + checked + ">Wizard Page<BR>";
			if (type.indexOf("|r|") >= 0) {
				checked = "CHECKED";
			} else {
				checked = "";
			}
			ret += "<INPUT TYPE=CHECKBOX NAME=\"" + entityId + "_"+ "type\" VALUE=\"r\" " + checked + ">Recommendation<BR>";
			if (type.indexOf("|rg|") >= 0) {
				checked = "CHECKED";
			} else {
				checked = "";
			}
			ret += "<INPUT TYPE=CHECKBOX NAME=\"" + entityId + "_"+ "type\" VALUE=\"rg\" " + checked + ">Reco Group<BR>";
			if (type.indexOf("|sru|") >= 0) {
				checked = "CHECKED";
			} else {
				checked = "";
			}
			ret += "<INPUT TYPE=CHECKBOX NAME=\"" + entityId + "_"+ "type\" VALUE=\"sru\" " + checked + ">Simple Rule<BR>";
			if (type.indexOf("|cr|") >= 0) {
				checked = "CHECKED";
			} else {
				checked = "";
			}
			ret += "<INPUT TYPE=CHECKBOX NAME=\"" + entityId + "_"+ "type\" VALUE=\"cr\" " + checked + ">Compatibility Rule<BR>";
			if (type.indexOf("|uf|") >= 0) {
				checked = "CHECKED";
			} else {
				checked = "";
			}
			ret += "<INPUT TYPE=CHECKBOX NAME=\"" + entityId + "_"+ "type\" VALUE=\"uf\" " + checked + ">User Function<BR>";
			if (type.indexOf("|nv|") >= 0) {
				checked = "CHECKED";
			} else {
				checked = "";
			}
			ret += "<INPUT TYPE=CHECKBOX NAME=\"" + entityId + "_"+ "type\" VALUE=\"nv\" " + checked + ">Navigator<BR>";
			if (type.indexOf("|gc|") >= 0) {
				checked = "CHECKED";
			} else {
				checked = "";
			}
			ret += "<INPUT TYPE=CHECKBOX NAME=\"" + entityId + "_"+ "type\" VALUE=\"gc\" " + checked + ">Proposal Component<BR>";
			if (type.indexOf("|gd|") >= 0) {
				checked = "CHECKED";
			} else {
				checked = "";
			}
			ret += "<INPUT TYPE=CHECKBOX NAME=\"" + entityId + "_"+ "type\" VALUE=\"gd\" " + checked + ">Proposal Document<BR>";
			if (type.indexOf("|co|") >= 0) {
				checked = "CHECKED";
			} else {
				checked = "";
			}
			ret += "<INPUT TYPE=CHECKBOX NAME=\"" + entityId + "_"+ "type\" VALUE=\"co\" " + checked + ">Composite<BR>";
			if (type.indexOf("|rss|") >= 0) {
				checked = "CHECKED";
			} else {
				checked = "";
			}
			ret += "<INPUT TYPE=CHECKBOX NAME=\"" + entityId + "_"+ "type\" VALUE=\"rss\" " + checked + ">Spreadsheet<BR>";
			if (type.indexOf("|rd|") >= 0) {
				checked = "CHECKED";
			} else {
				checked = "";
			}
			ret += "<INPUT TYPE=CHECKBOX NAME=\"" + entityId + "_"+ "type\" VALUE=\"rd\" " + checked + ">Document<BR>";
			if (type.indexOf("|ro|") >= 0) {
				checked = "CHECKED";
			} else {
				checked = "";
			}
			ret += "<INPUT TYPE=CHECKBOX NAME=\"" + entityId + "_"+ "type\" VALUE=\"ro\" " + checked + ">Overview<BR>";
			if (type.indexOf("|rv|") >= 0) {
				checked = "CHECKED";
			} else {
				checked = "";
			}
			ret += "<INPUT TYPE=CHECKBOX NAME=\"" + entityId + "_"+ "type\" VALUE=\"rv\" " + checked + ">Validator<BR>";
			if (type.indexOf("|geww|") >= 0) {
				checked = "CHECKED";
			} else {
				checked = "";
			}
			ret += "<INPUT TYPE=CHECKBOX NAME=\"" + entityId + "_"+ "type\" VALUE=\"geww\" " + checked + ">WorkWeek Setup<BR>";
			if (type.indexOf("|sy|") >= 0) {
				checked = "CHECKED";
			} else {
				checked = "";
			}
			ret += "<INPUT TYPE=CHECKBOX NAME=\"" + entityId + "_"+ "type\" VALUE=\"sy\" " + checked + ">Synchronizer<BR>";
			if (type.indexOf("|nmp|") >= 0) {
				checked = "CHECKED";
			} else {
				checked = "";
			}
			ret += "<INPUT TYPE=CHECKBOX NAME=\"" + entityId + "_"+ "type\" VALUE=\"nmp\" " + checked + ">NavigatorMapper<BR>";
			if (type.indexOf("|dnld|") >= 0) {
				checked = "CHECKED";
			} else {
				checked = "";
			}
			ret += "<INPUT TYPE=CHECKBOX NAME=\"" + entityId + "_"+ "type\" VALUE=\"dnld\" " + checked + ">DownloadEntity<BR>";
			if (type.indexOf("|rprt|") >= 0) {
				checked = "CHECKED";
			} else {
				checked = "";
			}
			ret += "<INPUT TYPE=CHECKBOX NAME=\"" + entityId + "_"+ "type\" VALUE=\"rprt\" " + checked + ">Reporter<BR>";
			if (type.indexOf("|xprtr|") >= 0) {
				checked = "CHECKED";
			} else {
				checked = "";
			}
			ret += "<INPUT TYPE=CHECKBOX NAME=\"" + entityId +  "_"+ "type\" VALUE=\"xprtr\" " + checked + ">XML Exporter<BR>";
			if (type.indexOf("|cctrl|") >= 0) {
				checked = "CHECKED";
			} else {
				checked = "";
			}
			ret += "<INPUT TYPE=CHECKBOX NAME=\"" + entityId +  "_"+ "type\" VALUE=\"cctrl\" " + checked + ">Custom Control<BR>";
			
			
			
			
			ret += "</TD gray></TR>";
		} 

		
		
		
		
		ret+="<TR><TD colspan=2 bgcolor=gray align=right>";
		ret+="<TABLE bgcolor=gray cellpadding=0 cellspacing=1>";
		ret+="<TR><TD bgcolor=black width=70 align=center>";
	  	// The Done link calls the page's act function with the display id followed by _DONEENTITY.
	  	ret+="<A HREF=\"javascript:act('"+displayId+"_DONEENTITY','','0')\"><font color=white>Done</font></A>";
	  	ret+="</TD></TR>";
	  	ret+="</TABLE>";
		return ret;
	} 
	
	/**
	 * Returns without changes when the id does not name a group in the cache.
	 */
	public void process(HttpServletRequest request,String entityId ,cciCache cache) throws cciException {
		Object obj=cache.getGroup(entityId);
		System.out.println("Processing  "+entityId);
		if (!(obj instanceof cciEntityGroup)) {
			return;
		}
		cciEntityGroup group = (cciEntityGroup) obj;
		//We have the entity
		Enumeration paramNames=request.getParameterNames();
		// Length of the entity id plus the underscore, used to cut the field name off each
		// parameter key.
		int entLength = entityId.length() + 1;
		while (paramNames.hasMoreElements())
		{
			String key=(String)paramNames.nextElement();
			// Any key containing the id matches. The field name is taken after the first entLength
			// characters, so "g1_name" for id "g1" gives "name". Only the name field is applied in
			// this loop.
			if (key.indexOf(entityId) >= 0) { //Key appropriate for this entity.
				String param = key.substring(entLength);
				String val = request.getParameter(key);
				if (param.equals("name")) {
					group.setName(val,cache);
				}
			}
		}
		if (group.getParent().equals("0")) {
			// Must be a Group and not a module
			String[] selection =  request.getParameterValues(entityId + "_" + "type");
			String val = "";
			java.util.List selections = new ArrayList();
			if (selection != null) {
				for (int i = 0; i < selection.length; i++) {
					val += "|" + selection[i] + "|";
				}
			}
			 group.setType(val,cache);
		} 

	}
	
}
