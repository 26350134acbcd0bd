/*
 * Renders an HTML form for editing a component entity held in the cache, and applies a submitted
 * form back to that entity. present looks the entity up by id and emits inputs named with the
 * entity id plus a suffix. Its action links call act(...) with names such as ADDPARAMETER and
 * DELETESEARCHCRITERION. process reads the same parameter names, copies any present field into the
 * component, derives the template type label from its code, then adds or removes map entries when
 * the ACTION parameter contains a matching action name. Both methods do nothing when the cache
 * entry is not a cciComponent, and the field names used by the two methods must stay in step.
 */
package com.pelmenix.components.template;

import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.controller.cciHtmlDisplayFunction;
import com.pelmenix.orch.controller.cciHttpDisplay;
import com.pelmenix.utils.exceptions.cciException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class cciComponentDisplay implements cciHtmlDisplayFunction
{
    /**
     * Passes the display's id as both entityId and prefix, so field names and action names share
     * one prefix on this path.
     */
    public String present(HashMap params, cciHttpDisplay display) throws cciException
    {
        return present(params, display.getId(), display.getId(), display.getCache());
    }
    
    public void process(HttpServletRequest request, cciHttpDisplay display) throws cciException
    {
        process(request, display.getId(), display.getCache());
    }
    
    public String present(HashMap params, String entityId, String prefix, cciCache cache) throws cciException
    {
       // instanceof is false for null, so a missing cache entry also yields an empty string rather
       // than an exception.
       Object entity = cache.getEntity(entityId);
       if(!(entity instanceof cciComponent))
       {
          return("");
       }
       cciComponent component = (cciComponent) entity;
       // Either map may be null; the guarded loops below then emit only the section headers.
       Map searchCriteria = component.getSearchCriteria();
       Map componentParameters = component.getComponentParameters();
       String ret = "";
       ret += "<TABLE cellpadding=0 cellspacing=0>";
       ret += "<TR><TD bgcolor=black colspan=2><font color=white><b>";
       ret += "Edit Component: " + escapeHtml(component.getName());
       ret += "</b></font></TD></TR>";
       ret += "<TR><TD bgcolor=gray>"; 
       ret += "Name";
       ret += "</TD><TD bgcolor=gray>";
       // Field names are entityId plus a suffix, and process reads exactly these names back, so
       // renaming one side alone makes the edit silently ignored.
       ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityId + "_" + "name\" VALUE=\"" + escapeHtml(component.getName()) + "\">";
       ret += "</TD gray></TR>"; 
       ret += "<TR><TD bgcolor=gray>"; 
       ret += "Template Type";
       ret += "</TD><TD bgcolor=gray>";
       ret += "<SELECT NAME=\"" + entityId + "_" + "templatetype\">";
       // An option is marked selected when getTemplateType equals its code as a string, so
       // getTemplateType must not return null. Codes 1 to 12 mirror the label assignments in
       // process, so adding a type means editing both lists.
       ret += "<OPTION VALUE=\"1\"" + (component.getTemplateType().equals("1") ? "selected" : "") + "> Responsibility Matrix</OPTION>";
       ret += "<OPTION VALUE=\"2\"" + (component.getTemplateType().equals("2") ? "selected" : "") + "> Workscope</OPTION>";
       ret += "<OPTION VALUE=\"3\"" + (component.getTemplateType().equals("3") ? "selected" : "") + "> Assumptions</OPTION>";
       ret += "<OPTION VALUE=\"4\"" + (component.getTemplateType().equals("4") ? "selected" : "") + "> Proposal Section</OPTION>";
       ret += "<OPTION VALUE=\"5\"" + (component.getTemplateType().equals("5") ? "selected" : "") + "> Schedule</OPTION>";
       ret += "<OPTION VALUE=\"6\"" + (component.getTemplateType().equals("6") ? "selected" : "") + "> Special Clauses</OPTION>";
       ret += "<OPTION VALUE=\"7\"" + (component.getTemplateType().equals("7") ? "selected" : "") + "> JCE</OPTION>";
       ret += "<OPTION VALUE=\"8\"" + (component.getTemplateType().equals("8") ? "selected" : "") + "> Install Schedule</OPTION>";
       ret += "<OPTION VALUE=\"9\"" + (component.getTemplateType().equals("9") ? "selected" : "") + "> Install JCE</OPTION>";
       ret += "<OPTION VALUE=\"10\"" + (component.getTemplateType().equals("10") ? "selected" : "") + "> Bently JCE</OPTION>";
       ret += "<OPTION VALUE=\"11\"" + (component.getTemplateType().equals("11") ? "selected" : "") + "> SAS JCE</OPTION>";
       ret += "<OPTION VALUE=\"12\"" + (component.getTemplateType().equals("12") ? "selected" : "") + "> SAS Schedule</OPTION>";
       ret += "</SELECT>";
       ret += "</TD></TR>"; 
       ret += "<TR><TD bgcolor=gray>"; 
       ret += "External Key";
       ret += "</TD><TD bgcolor=gray>";
       ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityId + "_external\" VALUE=\"" + escapeHtml(component.getExternal()) + "\">";
       ret += "</TD></TR>"; 
       ret += "<TR><TD bgcolor=gray>"; 
       ret += "Clone&nbsp;onLoad";
       ret += "</TD><TD bgcolor=gray>";
       // Exactly one radio button is checked: the true button when cloneOnLoad() is true,
       // otherwise the false button. The submitted string true or false goes to setCloneOnLoad.
       ret += "<INPUT TYPE=RADIO NAME=\"" + entityId + "_clone\" VALUE=true " + (component.cloneOnLoad() ? "checked" : "") + ">True";
       ret += "<INPUT TYPE=RADIO NAME=\"" + entityId + "_clone\" VALUE=false " + (component.cloneOnLoad() ? "" : "checked") + ">False";
       ret += "</TD></TR>"; 
       ret += "<TR><TD bgcolor=gray>";
       ret += "Load&nbsp;on&nbsp;Demand";
       ret += "</TD><TD bgcolor=gray>";
       ret += "<INPUT TYPE=RADIO NAME=\"" + entityId + "_dload\" VALUE=true " + (component.loadOnDemand() ? "checked" : "") + ">True";
       ret += "<INPUT TYPE=RADIO NAME=\"" + entityId + "_dload\" VALUE=false " + (component.loadOnDemand() ? "" : "checked") + ">False";
       ret += "</TD></TR>";
       ret += "<TR><TD colspan=2 bgcolor=gray align=right>";
       ret += "<TABLE bgcolor=gray cellpadding=0 cellspacing=1><TR><TD width=70 align=center bgcolor=black>";
       // The Done link is built from prefix rather than entityId, unlike the input names.
       ret += "<A HREF=\"javascript:act('" + prefix + "_DONEENTITY','','0')\"><font color=white>Done</font></A>";
       ret += "</TD></TR>";
       ret += "</TABLE>";
       // parameters
       ret += "<TABLE>";
       ret += "<TR>";
       ret += "<TD bgcolor=gray colspan=3>";
       ret += "<font color=black><b>SEARCH CRITERIA</b></font>";
       ret += "</TD>";
       ret += "</TR>";
       ret += "<TR>";
       ret += "<TD bgcolor=gray>";
       ret += "<font color=black><b></b></font>";
       ret += "</TD>";
       ret += "<TD bgcolor=gray>";
       ret += "<font color=black><b>Key</b></font>";
       ret += "</TD>";
       ret += "<TD bgcolor=gray>";
       ret += "<font color=black><b>Source</b></font>";
       ret += "</TD>";
       ret += "</TR>";
       if(searchCriteria != null)
       {
          // Rows follow the map's key iteration order. Keys and values are cast to String, so a
          // non-String entry throws ClassCastException.
          Iterator i = searchCriteria.keySet().iterator();
          while(i.hasNext())
          {
             String key = (String) i.next();
             String value = (String) searchCriteria.get(key);
             ret += "<TR><TD bgcolor=gray align=center>";  
             ret += "<a href=\"javascript:act('" + prefix + "_DELETESEARCHCRITERION','','" + escapeJs(key) + "')\"><IMG SRC=\"" + (String) params.get("model_image_path") + "minus.gif\" border=0></a>";
             ret += "</TD><TD bgcolor=gray>";  
             ret += "<font color=black>" + escapeHtml(key) + "</font>";
             ret += "</TD><TD bgcolor=gray>";  
             ret += "<font color=black>" + escapeHtml(value) + "</font>";
             ret += "</TD></TR>";
          }
       }
       ret += "<TR>";
       ret += "<TD bgcolor=gray colspan=3>";
       ret += "<font color=black><b>COMPONENT PARAMETERS</b></font>";
       ret += "</TD>";
       ret += "</TR>";
       ret += "<TR>";
       ret += "<TD bgcolor=gray>";
       ret += "<font color=black><b></b></font>";
       ret += "</TD>";
       ret += "<TD bgcolor=gray>";
       ret += "<font color=black><b>Key</b></font>";
       ret += "</TD>";
       ret += "<TD bgcolor=gray>";
       ret += "<font color=black><b>Source</b></font>";
       ret += "</TD>";
       ret += "</TR>";
       if(componentParameters != null)
       {
          // Uses the same row layout as the search criteria, but the delete link carries
          // DELETEPARAMETER, so process removes the key from the parameter map instead.
          Iterator i = componentParameters.keySet().iterator();
          while(i.hasNext())
          {
             String key = (String) i.next();
             String value = (String) componentParameters.get(key);
             ret += "<TR><TD bgcolor=gray align=center>";  
             ret += "<a href=\"javascript:act('" + prefix + "_DELETEPARAMETER','','" + escapeJs(key) + "')\"><IMG SRC=\"" + (String) params.get("model_image_path") + "minus.gif\" border=0></a>";
             ret += "</TD><TD bgcolor=gray>";  
             ret += "<font color=black>" + escapeHtml(key) + "</font>";
             ret += "</TD><TD bgcolor=gray>";  
             ret += "<font color=black>" + escapeHtml(value) + "</font>";
             ret += "</TD></TR>";
          }
       }
       ret += "<TR><TD bgcolor=silver align=left colspan=3>";
       ret += "<B>Add Search Criterion/Parameter</B>";
       ret += "</TD></TR>";
       ret += "<TR><TD bgcolor=gray align=left colspan=3>";
       // Both add links share the single Key and Value inputs below; only the action name decides
       // which map process writes to.
       ret += "<a href=\"javascript:act('" + prefix + "_ADDSEARCHCRITERION','','')\"><IMG SRC=\"" + (String) params.get("model_image_path") + "plus.gif\" border=0></a> Add Search Criterion<BR>";
       ret += "<a href=\"javascript:act('" + prefix + "_ADDPARAMETER','','')\"><IMG SRC=\"" + (String) params.get("model_image_path") + "plus.gif\" border=0></a> Add Parameter";
       ret += "</TD></TR>";
       ret += "<TR><TD bgcolor=gray colspan=2>";
       ret += "Key";
       ret += "</TD><TD bgcolor=gray>";
       ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityId + "_param\" VALUE=\"\">";
       ret += "</TD></TR>"; 
       ret += "<TR><TD bgcolor=gray colspan=2>";
       ret += "Value";
       ret += "</TD><TD bgcolor=gray>";
       // The value field name carries an extra leading x, and process and the onClick below use
       // the same x-prefixed name.
       ret += "<INPUT TYPE=TEXTBOX NAME=\"x" + entityId + "_value\" VALUE=\"\">";
       ret += "</TD></TR>"; 
       ret += "<TR><TD bgcolor=gray colspan=2>";
       ret += "Entity";
       ret += "</TD><TD bgcolor=gray>";
       // A click copies the hidden COPYNAME field's current value into the value textbox, finding
       // both by name through document.all.
       ret += "<IMG SRC=\"" + (String) params.get("model_image_path") + "plus.gif\" border=0 onClick=\"document.all.x" + entityId + "_value.value=document.all.COPYNAME.value;\"> Set Value"; 
       ret += "<INPUT TYPE=HIDDEN NAME=COPYNAME VALUE=\"\">"; 
       ret += "<DIV ID=\"copyDiv\" bgcolor=\"silver\"></DIV>";
       ret += "</TD></TR>"; 
       ret += "</TABLE>";
       return(ret);
    }
    
    /**
     * Replaces the five HTML-special characters with entities and copies every other character
     * unchanged, e.g. a<"b" becomes a&lt;&quot;b&quot;. String.valueOf turns a null argument into
     * the text null.
     */
    private static String escapeHtml(Object o)
    {
       String s = String.valueOf(o);
       StringBuffer sb = new StringBuffer(s.length());
       for(int i = 0; i < s.length(); i++)
       {
          char c = s.charAt(i);
          switch(c)
          {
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
    
    private static String escapeJs(Object o)
    {
       String s = String.valueOf(o);
       StringBuffer sb = new StringBuffer(s.length());
       for(int i = 0; i < s.length(); i++)
       {
          char c = s.charAt(i);
          if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
          {
             sb.append(c);
          }
          else
          {
             String hex = Integer.toHexString(c);
             sb.append("\\u");
             for(int j = hex.length(); j < 4; j++)
             {
                sb.append('0');
             }
             sb.append(hex);
          }
       }
       return sb.toString();
    }
    
    public void process(HttpServletRequest request, String entityId, cciCache cache) throws cciException
    {
       Object entity = cache.getEntity(entityId);
       // As in present, a null or non-component entry returns without touching the request.
       if(!(entity instanceof cciComponent))
       {
          return;
       }
       cciComponent component = (cciComponent) entity;
       int lth = entityId.length() + 1;
       String actionString = request.getParameter("ACTION");
       // ACTION must be present and start with entityId plus one separator character, e.g.
       // entityId C7 and ACTION C7_ADDPARAMETER give ADDPARAMETER. A missing ACTION, or one
       // shorter than that, throws before any field is updated.
       String action = actionString.substring(entityId.length() + 1);
       // PAGEPARAMS carries the key to remove for the two delete actions.
       String action_param = request.getParameter("PAGEPARAMS");
       String val = "";
       // Each field is applied only when its parameter is present, so a request that omits a field
       // leaves that property unchanged; an empty string still counts as present.
       if((val = request.getParameter(entityId + "_name")) != null) 
       {
          component.setName(val, cache);
       }
       if((val = request.getParameter(entityId + "_templatetype")) != null) 
       {
           component.setTemplateType(val);
       }
       if((val = request.getParameter(entityId + "_clone")) != null) 
       {
           component.setCloneOnLoad(val);
       }
       if((val = request.getParameter(entityId + "_dload")) != null) 
       {
           component.setLoadOnDemand(val);
       }
       if((val = request.getParameter(entityId + "_external")) != null) 
       {
           component.setExternal(val);
       }
       // Runs after the field updates so the label matches the newly submitted code. A code
       // outside 1 to 12 leaves the previous label in place.
       if(component.getTemplateType().equals("1"))
       {
          component.setTemplateTypeName("Responsibility Matrix");
       }
       if(component.getTemplateType().equals("2"))
       {
           component.setTemplateTypeName("Workscope");
       }
       if(component.getTemplateType().equals("3"))
       {
           component.setTemplateTypeName("Assumptions");
       }
       if(component.getTemplateType().equals("4"))
       {
           component.setTemplateTypeName("Proposal Section");
       }
       if(component.getTemplateType().equals("5"))
       {
           component.setTemplateTypeName("Schedule");
       }
       if(component.getTemplateType().equals("6"))
       {
           component.setTemplateTypeName("Special Clauses");
       }
       if(component.getTemplateType().equals("7"))
       {
           component.setTemplateTypeName("JCE");
       }
       if(component.getTemplateType().equals("8"))
       {
           component.setTemplateTypeName("Install Schedule");
       }
       if(component.getTemplateType().equals("9"))
       {
           component.setTemplateTypeName("Install JCE");
       }
       if(component.getTemplateType().equals("10"))
       {
           component.setTemplateTypeName("Bently JCE");
       }
       if(component.getTemplateType().equals("11"))
       {
           component.setTemplateTypeName("SAS JCE");
       }
       if(component.getTemplateType().equals("12"))
       {
           component.setTemplateTypeName("SAS Schedule");
       }
       // Matching is by substring of the whole ACTION value, and the four checks are independent
       // rather than else-if. No action name contains another (DELETESEARCHCRITERION does not
       // contain ADDSEARCHCRITERION), so each name triggers only its own branch.
       if(actionString.indexOf("ADDSEARCHCRITERION") >= 0)
       {
          String add_key = request.getParameter(entityId + "_param");
          String add_value = request.getParameter("x" + entityId + "_value");
          // Adds only with a non-empty key. The value is null if x<entityId>_value was not sent,
          // and an existing key is overwritten.
          if((add_key != null) && !(add_key.equals("")))
          {
              component.getSearchCriteria().put(add_key, add_value);
          }
       }
       if(actionString.indexOf("DELETESEARCHCRITERION") >= 0)
       {
          if(action_param != null)
          {
             // Removing a key that is not in the map changes nothing.
             component.getSearchCriteria().remove(action_param);
          }
       }
       if(actionString.indexOf("ADDPARAMETER") >= 0)
       {
          String add_key = request.getParameter(entityId + "_param");
          String add_value = request.getParameter("x" + entityId + "_value");
          if((add_key != null) && !(add_key.equals("")))
          {
              component.getComponentParameters().put(add_key, add_value);
          }
       }
       if(actionString.indexOf("DELETEPARAMETER") >= 0)
       {
          if(action_param != null)
          {
             component.getComponentParameters().remove(action_param);
          }
       }
    }
}
