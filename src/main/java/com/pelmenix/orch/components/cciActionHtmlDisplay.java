/*
 * Builds and applies an HTML edit form for a cciAction held in a cciCache. present renders the
 * action's fields, a Done link and a table of XML attachment key/value pairs with up, down, delete
 * and add controls; every form field is named as the entity id, an underscore and a field suffix.
 * process reads those same names back from the request, updates each field that was submitted,
 * then carries out whichever XML option operation the ACTION parameter names. The overloads taking
 * a cciHttpDisplay only take the id and cache from it.
 */
package com.pelmenix.orch.components;

import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.controller.cciHtmlDisplayFunction;
import com.pelmenix.orch.controller.cciHttpDisplay;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.utils.OrderedMap;

import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds no fields, so one instance can serve any number of entities and requests.
 */
public class cciActionHtmlDisplay implements cciHtmlDisplayFunction {
    public cciActionHtmlDisplay() {
    }
    /**
     * The display id is used as both entityId and prefix, so the act() names in the links share
     * the same leading part as the field names.
     */
    public String present(HashMap params, cciHttpDisplay display) throws cciException {
        return this.present(params, display.getId(), display.getId(), display.getCache());

    }

    public void process(HttpServletRequest request, cciHttpDisplay display) throws cciException {
        this.process(request, display.getId(), display.getCache());
    }

    /**
     * Returns the whole form as one string, or an empty string when the id does not resolve to a
     * cciAction.
     */
    public String present(HashMap params, String entityId, String prefix, cciCache cache) throws cciException {
        Object entity = cache.getEntity(entityId);
        // instanceof is false for null as well, so an id that yields nothing also ends here with
        // an empty string rather than an exception.
        if (!(entity instanceof cciAction)) return "";
        cciAction action = (cciAction)entity;
        OrderedMap actionxmloptions = action.getActionXMLOptions();

        String ret = "";
        ret += "<TABLE cellpadding=0 cellspacing=0>";
        ret += "<TR><TD bgcolor=black colspan=2><font color=white><b>";
        ret += "Edit Question: " + escapeHtml(action.getName());
        ret += "</b></font></TD></TR>";
        ret += "<TR><TD bgcolor=gray>";
        ret += "Name";
        ret += "</TD><TD bgcolor=gray>";
        // Field names follow entityId + "_" + suffix, for example id "a7" gives "a7_name", which
        // is exactly the name process looks up. Values go through escapeHtml so a quote in the
        // name cannot end the VALUE attribute.
        ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityId+"_"+"name" + "\" VALUE=\"" + escapeHtml(action.getName()) + "\">";
        ret += "</TD gray></TR>";
        ret += "<TR><TD bgcolor=gray>";
        ret += "Type";
        ret += "</TD><TD bgcolor=gray>";
        ret += "<SELECT NAME=\"" + entityId + "_" + "type\">";
        // Standard is the only option offered, and it is marked selected only when the current
        // type equals Standard.
        ret += "<OPTION VALUE=\"Standard\""+(action.getType().equals("Standard")?"selected":"")+"> Standard </OPTION>";
        ret += "</SELECT>";
        ret += "</TD gray></TR>";
        ret += "<TR><TD bgcolor=gray>";
        ret += "<TR><TD bgcolor=gray>";
        ret += "Control Attributes";
        ret += "</TD><TD bgcolor=gray>";
        ret += "<INPUT TYPE=TEXTBOX SIZE=10 NAME=\"" + entityId+"_"+"attrs" + "\" VALUE=\"" + escapeHtml(action.getControlAttributes()) + "\">";
        ret += "</TD></TR>";
        ret += "<TR><TD bgcolor=gray>";
        ret += "Sort Priority" ;
        ret += "</TD><TD bgcolor=gray>";
        ret += "<INPUT TYPE=TEXTBOX SIZE=10 NAME=\"" + entityId+"_"+"priority" + "\" VALUE=\"" + escapeHtml(action.getPriority()) + "\">";
        ret += "</TD></TR>";
        ret += "<TR><TD bgcolor=gray>";
        ret += "Clone onLoad";
        ret += "</TD><TD bgcolor=gray>";
        // Both radios share one name, so the browser submits a single value, the string true or
        // false, which process hands to setCloneOnLoad unchanged.
        ret += "<INPUT TYPE=RADIO NAME=\"" + entityId+"_"+"clone\" VALUE=true " +(action.cloneOnLoad()?"checked":"")+">True";
        ret += "<INPUT TYPE=RADIO NAME=\"" + entityId+"_"+"clone\" VALUE=false " +(action.cloneOnLoad()?"":"checked")+">False";
        ret += "</TD></TR>";
        ret += "<TR><TD bgcolor=gray>";
        ret += "AutoSubmit";
        ret += "</TD><TD bgcolor=gray>";
        ret += "<INPUT TYPE=RADIO NAME=\"" + entityId+"_"+"autosubmit\" VALUE=true " +(action.get_autosubmit()?"checked":"")+">True";
        ret += "<INPUT TYPE=RADIO NAME=\"" + entityId+"_"+"autosubmit\" VALUE=false " +(action.get_autosubmit()?"":"checked")+">False";
        ret += "</TD gray></TR>";
        ret += "<TR><TD bgcolor=gray>";
        ret += "Label";
        ret += "</TD><TD bgcolor=gray>";
        ret += "<TEXTAREA ROWS=5 COLS=30 NAME=\"" + entityId+"_"+"label\" >";
        ret += escapeHtml(action.getLabel());
        ret += "</TEXTAREA>";
        ret += "</TD gray></TR>";
        ret += "<TR><TD bgcolor=gray>";
        ret += "Help Text";
        ret += "</TD><TD bgcolor=gray>";
        ret += "<TEXTAREA ROWS=5 COLS=30 NAME=\"" + entityId+"_"+"help\" >";
        ret += escapeHtml(action.get_help());
        ret += "</TEXTAREA>";
        ret += "</TD gray></TR>";
        ret += "<TR><TD colspan=2 bgcolor=gray align=right>";
        ret += "<TABLE bgcolor=gray cellpadding=0 cellspacing=1><TR><TD width=70 align=center bgcolor=black>";
        // Uses prefix, not entityId, so the link target follows the display id passed in by the
        // caller.
        ret += "<A HREF=\"javascript:act('" + prefix + "_DONEENTITY','','0')\"><font color=white>Done</font></A>";
        ret += "</TD></TR>";
        ret += "</TABLE>";


            ret += "<TABLE>";

                ret += "<TR>";
                    ret += "<TD bgcolor=gray colspan=3>";
                        ret += "<font color=black><b>XML Attachments</b></font>";
                    ret += "</TD>";
                ret += "</TR>";
                ret += "<TR>";
                    ret += "<TD bgcolor=gray>";
                        ret += "<font color=black><b>Del</b></font>";
                    ret += "</TD>";
                    ret += "<TD bgcolor=gray>";
                        ret += "<font color=black><b>Key</b></font>";
                    ret += "</TD>";
                    ret += "<TD bgcolor=gray>";
                        ret += "<font color=black><b>File Name</b></font>";
                    ret += "</TD>";
                ret += "</TR>";
                // With no options map, only the header rows and the add row are rendered.
                if (actionxmloptions != null) {
                    // Rows are listed in entered order, which is the order the up and down links
                    // rearrange.
                    Iterator i = actionxmloptions.iterator(OrderedMap.ENTERED_ORDER);
                    while (i.hasNext()) {
                        String key = (String)i.next();
                        String value = actionxmloptions.get(key);
                        ret += "<TR><TD bgcolor=gray align=center>";
                        // The key sits inside a single-quoted JavaScript string that is itself
                        // inside an HTML attribute, so it is escaped for JavaScript rather than
                        // HTML.
                        ret += "<a href=\"javascript:act('"+prefix+"_UPXMLOPTION','','"+escapeJs(key)+"')\"><IMG SRC=\""+((String)params.get("model_image_path"))+"up.gif\" border=0></a>";
                        ret += "<a href=\"javascript:act('"+prefix+"_DOWNXMLOPTION','','"+escapeJs(key)+"')\"><IMG SRC=\""+((String)params.get("model_image_path"))+"down.gif\" border=0></a>";
                        ret += "<a href=\"javascript:act('"+prefix+"_DELETEXMLOPTION','','"+escapeJs(key)+"')\"><IMG SRC=\""+((String)params.get("model_image_path"))+"minus.gif\" border=0></a>";
                        ret += "</TD><TD bgcolor=gray>";
                        ret += "<font color=black><b>" + escapeHtml(key) + "</b></font>";
                        ret += "</TD><TD bgcolor=gray>";
                        ret += "<font color=black><b>" + escapeHtml(value) + "</b></font>";
                        ret += "</TD></TR>";
                    }
                }
                ret += "<TR><TD bgcolor=gray align=center>";
                ret += "<a href=\"javascript:act('"+prefix+"_ADDXMLOPTION','','')\"><IMG SRC=\""+((String)params.get("model_image_path"))+"plus.gif\" border=0></a>";
                ret += "</TD><TD bgcolor=gray>";
                // These names end in optionkey_add and optionval_add, matching key_prefix + "add"
                // and val_prefix + "add" in process.
                ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityId+"_"+"optionkey_add" + "\" VALUE=\"\">";
                ret += "</TD><TD bgcolor=gray>";
                ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityId+"_"+"optionval_add" + "\" VALUE=\"\">";
                ret += "</TD></TR>";

            ret += "</TABLE>";
        return ret;
    }

    /**
     * String.valueOf turns null into the text "null", so a missing value shows as that word.
     * Example: a<b"c becomes a&lt;b&quot;c. The buffer size is only a starting capacity and grows
     * as entities lengthen the text.
     */
    private static String escapeHtml(Object o) {
        String s = String.valueOf(o);
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Null becomes an empty string. Quotes, angle brackets and ampersands become hex escapes, so
     * the result contains none of the characters that could end the HTML attribute or the quoted
     * string. The percent sign is escaped because javascript: URLs are percent-decoded before they
     * run. Example: O'Brien becomes O\x27Brien.
     */
    private static String escapeJs(String s) {
        if (s == null) return "";
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\x27"); break;
                case '"': sb.append("\\x22"); break;
                case '<': sb.append("\\x3c"); break;
                case '>': sb.append("\\x3e"); break;
                case '&': sb.append("\\x26"); break;
                case '%': sb.append("\\x25"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Applies one submitted form to the cached action. Does nothing when the id does not resolve
     * to a cciAction.
     */
    public void process(HttpServletRequest request, String entityId, cciCache cache) throws cciException {
        Object entity = cache.getEntity(entityId);
        if (!(entity instanceof cciAction)) return;
        cciAction action = (cciAction)entity;

        OrderedMap actionXMLoptions = action.getActionXMLOptions();
        String add_key = "";
        int lth = entityId.length()+1;
        String actionString = request.getParameter("ACTION");
        String key_prefix = entityId+"_"+"optionkey_";
        String val_prefix = entityId+"_"+"optionval_";
        // ACTION must be present and longer than entityId plus one character; otherwise
        // getParameter's null or substring throws. For "a7_ADDXMLOPTION" with id "a7" this yields
        // "ADDXMLOPTION".
        String actionid = actionString.substring(entityId.length()+1);
        String val = "";
        // Each field changes only when its parameter was submitted, so a request that leaves a
        // field out keeps its old value. An empty string counts as submitted and overwrites it.
        // setName also receives the cache.
        if ((val = request.getParameter(entityId+"_"+"name")) != null) {
            action.setName(val, cache);
        }
        if ((val = request.getParameter(entityId+"_"+"type")) != null) {
            action.setType(val);
        }
        if ((val = request.getParameter(entityId+"_"+"attrs")) != null) {
            action.setControlAttributes(val);
        }
        if ((val = request.getParameter(entityId+"_"+"priority")) != null) {
            action.setPriority(val);
        }
        if ((val = request.getParameter(entityId+"_"+"label")) != null) {
            action.set_label(val);
        }
        if ((val = request.getParameter(entityId+"_"+"help")) != null) {
            action.set_help(val);
        }
        // Both radio setters receive the raw string true or false, not a boolean.
        if ((val = request.getParameter(entityId+"_"+"autosubmit")) != null) {
            action.set_autosubmit(val);
        }
        if ((val = request.getParameter(entityId+"_"+"clone")) != null) {
            action.setCloneOnLoad(val);
        }
        // The checks look for the operation name anywhere in ACTION, after all plain fields have
        // been saved, so values typed into the form are kept when an option is changed. None of
        // the four operation names contains another, so at most one of them matches.
        if (actionString.indexOf("ADDXMLOPTION") >= 0) {
            // Spaces and backslashes in the key become underscores, so "my key" is stored as
            // "my_key". Backslashes in the value also become underscores, but spaces in it are
            // kept.
            add_key = request.getParameter(key_prefix+"add").replace(' ','_').replace('\\','_');
            String add_val = request.getParameter(val_prefix+"add").replace('\\','_');
            // A blank key adds nothing.
            if (add_key != null && ! add_key.equals("")) actionXMLoptions.put(add_key, add_val);
        }
        if (actionString.indexOf("DELETEXMLOPTION") >= 0) {
            // The key to remove comes from PAGEPARAMS. If that parameter is missing, the map is
            // left as it was.
            String action_params = request.getParameter("PAGEPARAMS");
            if (action_params != null) actionXMLoptions.removeByKey(action_params);
        }
        if (actionString.indexOf("UPXMLOPTION") >= 0) {
            String action_params = request.getParameter("PAGEPARAMS");
            // moveUp and moveDown change the entered order that present lists the rows in.
            if (action_params != null) actionXMLoptions.moveUp(action_params);
        }
        if (actionString.indexOf("DOWNXMLOPTION") >= 0) {
            String action_params = request.getParameter("PAGEPARAMS");
            if (action_params != null) actionXMLoptions.moveDown(action_params);
        }
    }
}
