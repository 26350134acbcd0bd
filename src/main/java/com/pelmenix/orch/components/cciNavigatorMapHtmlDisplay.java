/*
 * Renders the HTML editor for a cciNavigatorMap entity taken from the cache and applies the edits
 * posted back from it. present lists each pair with delete and edit links, offers role and
 * navigator inputs, and emits action names built from the prefix; process looks for those names
 * inside the ACTION request parameter. The currentRole and currentNavigator fields carry a mapping
 * picked for editing from one process call into the next present call, so an instance keeps that
 * state between requests.
 */
package com.pelmenix.orch.components;

import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.controller.cciHtmlDisplayFunction;
import com.pelmenix.orch.controller.cciHttpDisplay;
import com.pelmenix.utils.exceptions.cciException;

import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

public class cciNavigatorMapHtmlDisplay implements cciHtmlDisplayFunction {

    public cciNavigatorMapHtmlDisplay() { }
    /**
     * Prefill values for the role and navigator inputs; set by EDITMAPPING and cleared after
     * ADDMAPPING or UPDATEMAPPING.
     */
    private String currentRole = "";
    private String currentNavigator = "";

    public String present(HashMap params,cciHttpDisplay display) throws cciException {
        // The display id serves as both entity id and action prefix, so action names take the form
        // id_ACTION.
        return present(params,display.getId(),display.getId(),display.getCache());
  	}

    public void process(HttpServletRequest request,cciHttpDisplay display) throws cciException {
        process(request,display.getId(),display.getCache());
    }

    public String present(HashMap params,String entityId,String prefix,cciCache cache) throws cciException {
        Object entity = cache.getEntity(entityId);
        // An id that does not name a cciNavigatorMap yields an empty page; process likewise does
        // nothing.
        if (!(entity instanceof cciNavigatorMap)) 
            return "";

        cciNavigatorMap nmap = (cciNavigatorMap) entity;
        String ret = "";

        // Title
        ret += "<TABLE cellpadding=0 cellspacing=0>";
        ret += "<TR><TD bgcolor=black colspan=3><font color=white><b>";
        ret += "Edit System: ";
       	ret += escapeHtml(nmap.getName());
        ret += "</b></font></TD></TR>";

        // Name
        ret += "<TR><TD bgcolor=gray>";
        ret += "Name";
        ret += "</TD><TD bgcolor=gray colspan=2>";
        // Unlike the role and navigator inputs below, this field has no leading x; process reads
        // it back as entityId_name.
        ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityId + "_" + "name" + "\" VALUE=\"" + escapeHtml(nmap.getName()) + "\">";
        ret += "</TD></TR>";

        ret += "<TR><TD bgcolor=gray colspan=3 width=300 nowrap>";
        if (nmap.getNavigatorMaping() != null) {
            Iterator i = nmap.getNavigatorMaping().keySet().iterator();
            while (i.hasNext()) {
                String role = (String) i.next();
                String navigator = (String) nmap.getNavigatorMaping().get(role);
        		// The role goes into a JavaScript string argument, so it is escaped for JS rather
        		// than HTML; model_image_path supplies the icon folder.
        		ret +=  "<a href=\"javascript:act('" +  prefix +  "_DELETEMAPPING','','" + escapeJsString(role) +  "')\"><IMG SRC=\"" +  (String) params.get("model_image_path") +  "minus.gif\" border=0></a>";
        		ret +=  "<a href=\"javascript:act('" +  prefix +  "_EDITMAPPING','','" + escapeJsString(role) +  "')\"><IMG SRC=\"" +  (String) params.get("model_image_path") +  "edit.gif\" border=0></a>";
                ret += "<B>" + escapeHtml(role) + "<font color=white> -> </font>" + escapeHtml(navigator) + "</B><BR>";
            }
        }
        ret += "</TD></TR>";

        ret += "<TR><TD bgcolor=gray>";
        ret += "Role";
        ret += "</TD><TD bgcolor=gray colspan=2>";
        // Named x plus the entity id, matching the names process reads for ADDMAPPING and
        // UPDATEMAPPING.
        ret += "<INPUT TYPE=TEXTBOX NAME=\"" + "x" + entityId + "_" + "role" + "\" VALUE=\"" + escapeHtml(currentRole) + "\">";
        ret += "</TD></TR>";

        ret += "<TR><TD bgcolor=gray>";
        ret += "Navigator";
        ret += "</TD><TD bgcolor=gray colspan=2>";
        ret += "<INPUT TYPE=TEXTBOX NAME=\"" + "x" + entityId + "_" + "navigator" + "\" VALUE=\"" + escapeHtml(currentNavigator) + "\">";
        ret += "</TD></TR>";

       	ret +=  "<TR><TD bgcolor=gray align=left colspan=3>";
        ret +=  "<a href=\"javascript:act('" +  prefix +  "_ADDMAPPING','',''" + ")\"><IMG SRC=\"" +  (String) params.get("model_image_path") +  "plus.gif\" border=0></a> " + "Add Mapping" ;
        ret +=  "</TD></TR>";

       	ret +=  "<TR><TD bgcolor=gray align=left colspan=3>";
        // Clicking copies the hidden COPYNAME value into the navigator input, found by its
        // x-prefixed name.
        ret +=  "<IMG SRC=\"" + (String) params.get("model_image_path") + "plus.gif\" border=0 onClick=\"" + "document.all.x" + entityId + "_navigator.value=document.all.COPYNAME.value;" + "\"> Set Navigator<BR>";
        ret += "<INPUT TYPE=HIDDEN NAME=COPYNAME VALUE=\"\">";
        ret += "<DIV ID=\"copyDiv\" bgcolor=\"silver\"></DIV>";
        ret +=  "</TD></TR>";

       	ret +=  "<TR><TD colspan=3 bgcolor=gray align=right>";
       	ret +=  "<TABLE bgcolor=gray cellpadding=0 cellspacing=1>";
       	ret +=  "<TR><TD width=70 align=center bgcolor=black>";
       	ret +=  "<A HREF=\"javascript:act('" +  prefix +  "_DONEENTITY'" +  ",'','0" +  "')\"><font color=white>" +  "Done" +  "</font></A>";
       	ret +=  "</TD></TR>";
       	ret +=  "</TABLE>";
       	ret +=  "</TD></TR>";
       	ret +=  "</TABLE>";

        return ret;
    }

    /**
     * Replaces the five HTML-special characters with entities, so a<b becomes a&lt;b; a null input
     * renders as the text null because of String.valueOf.
     */
    private static String escapeHtml(String s) {
        String v = String.valueOf(s);
        StringBuffer out = new StringBuffer(v.length());
        for (int k = 0; k < v.length(); k++) {
            char c = v.charAt(k);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static String escapeJsString(String s) {
        String v = String.valueOf(s);
        StringBuffer out = new StringBuffer(v.length());
        for (int k = 0; k < v.length(); k++) {
            char c = v.charAt(k);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                out.append(c);
            } else {
                String hex = Integer.toHexString(c);
                out.append("\\u");
                for (int p = hex.length(); p < 4; p++)
                    out.append('0');
                out.append(hex);
            }
        }
        return out.toString();
    }

    public void process(HttpServletRequest request,String entityId,cciCache cache) throws cciException {
        Object entity = cache.getEntity(entityId);
        if (!(entity instanceof cciNavigatorMap)) 
            return;
        cciNavigatorMap nmap = (cciNavigatorMap) entity;

        int lth = entityId.length()+1;
        // Check action parameters 
        String actionString = request.getParameter("ACTION");
        String reltag = actionString.substring(entityId.length()+1);
        String varaddress = request.getParameter("PAGEPARAMS");

        String val = "";
        if ((val = request.getParameter(entityId + "_name")) != null)
            nmap.setName(val,cache);

        // Actions are matched as substrings in this order, so an ACTION containing several names
        // runs only the first matching branch.
        if (actionString.indexOf("DELETEMAPPING") >= 0) {
            // PAGEPARAMS is taken as the role to remove; removing an absent role changes nothing.
            if (nmap.getNavigatorMaping() != null && request.getParameter("PAGEPARAMS") != null)
                nmap.getNavigatorMaping().remove(request.getParameter("PAGEPARAMS")); 
       	} else if (actionString.indexOf("ADDMAPPING") >= 0) {
           	// A missing role or navigator parameter makes addMaping skip the put, yet the edit
           	// fields are still cleared.
           	nmap.addMaping(request.getParameter("x" + entityId + "_role"),request.getParameter("x" + entityId + "_navigator")); 
            currentRole = "";
            currentNavigator = "";
       	} else if (actionString.indexOf("EDITMAPPING") >= 0) {
                if (nmap.getNavigatorMaping() != null && request.getParameter("PAGEPARAMS") != null) {
                        currentRole = request.getParameter("PAGEPARAMS"); 
                        // Loads the pair into the fields so the next present shows it for editing;
                        // an unknown role gives a null navigator, shown as the text null.
                        currentNavigator = (String) nmap.getNavigatorMaping().get(currentRole);
                }
       	} else if (actionString.indexOf("UPDATEMAPPING") >= 0) {
           	// Puts the posted role again, replacing its navigator; if the role text was changed,
           	// the old entry stays in the table.
           	nmap.addMaping(request.getParameter("x" + entityId + "_role"),request.getParameter("x" + entityId + "_navigator")); 
            currentRole = "";
            currentNavigator = "";
       	}

    }
}
