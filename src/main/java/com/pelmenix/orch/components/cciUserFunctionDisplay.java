/*
 * Renders an HTML edit form for a user function stored in the cache and applies the submitted form
 * back to it. Every input is named with the entity id plus a suffix such as _name or _source, and
 * process reads the same names, so the two must change together. Both entry points look up the
 * entity by id and do nothing if it is not a cciUserFunction.
 */
package com.pelmenix.orch.components;

import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.controller.cciHtmlDisplayFunction;
import com.pelmenix.orch.controller.cciHttpDisplay;
import com.pelmenix.utils.exceptions.cciException;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class cciUserFunctionDisplay implements cciHtmlDisplayFunction {
  public cciUserFunctionDisplay() {
  }
  
  /**
   * The display's id serves as both the entity id and the prefix of the Done action.
   */
  public String present(HashMap params, cciHttpDisplay display) throws cciException {
    return present(params,display.getId(),display.getId(),display.getCache());
  }
  
  
  public void process(HttpServletRequest r, cciHttpDisplay display) throws cciException {
    process(r,display.getId(),display.getCache());
  }
  
  // Escapes user-edited text for HTML content and quoted attribute values
  private static String escape(String s) {
    // A null value shows as the text null, matching plain string concatenation.
    if ( s == null )
      return "null";
    return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
  }
  
  /**
   * Arguments are shown in their semicolon-joined form, e.g. "int a;int b;", so edits must keep
   * that separator for process to split them.
   */
  public String present(HashMap params, String entityId, String prefix, cciCache cache) throws cciException {
    Object o = cache.getEntity ( entityId );
    if ( !(o instanceof cciUserFunction) )
      return "";
    cciUserFunction uf = (cciUserFunction)o;
    
    String ret = "";
    ret += "<TABLE cellpadding=0 cellspacing=0>";
    ret += "<TR><TD bgcolor=black colspan=2><font color=white><b>";
    ret += "Edit User Function: " + escape(uf.getName());
    ret += "</b></font></TD></TR>";
    ret += "<TR><TD bgcolor=gray>";
    ret += "Name";
    ret += "</TD><TD bgcolor=gray>";
    ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityId + "_" + "name\" VALUE=\"" + escape(uf.getName()) + "\">";
    ret += "</TD gray></TR>";
    
    ret += "<TR><TD bgcolor=gray>";
    ret += "Return Type";
    ret += "</TD><TD bgcolor=gray>";
    ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityId + "_" + "return\" VALUE=\"" + escape(uf.getReturn()) + "\">";
    ret += "</TD gray></TR>";
    
    ret += "<TR><TD bgcolor=gray>";
    ret += "Arguments";
    ret += "</TD><TD bgcolor=gray>";
    ret += "<TEXTAREA ROWS=5 COLS=30 NAME=\"" + entityId + "_" + "args\" >";
    ret += escape(uf.getArguments());
    ret += "</TEXTAREA>";
    ret += "</TD gray></TR>";
    
    ret += "<TR><TD bgcolor=gray>";
    ret += "Source";
    ret += "</TD><TD bgcolor=gray>";
    ret += "<TEXTAREA ROWS=5 COLS=30 NAME=\"" + entityId + "_" + "source\" >";
    ret += escape(uf.getSource());
    ret += "</TEXTAREA>";
    ret += "</TD gray></TR>";
    
    ret += "<TR><TD colspan=2 bgcolor=gray align=right>";
    ret += "<TABLE bgcolor=gray cellpadding=0 cellspacing=1>" +
      "<TR>" +
      "<TD width=70 align=center bgcolor=black>";
    // The Done link sends the action prefix_DONEENTITY through the page's act function.
    ret += "<A HREF=\"javascript:act('" +
      prefix + "_DONEENTITY','','0')\"><font color=white>Done</font></A>";
    ret += "</TD>" +
      "</TR>" +
      "</TABLE>";
    ret += "</TD></TR>";
    
    ret += "<TABLE>";
    ret += "</TABLE>";
    
    return ret;
  }
  
  
  public void process(HttpServletRequest r, String entityId, cciCache cache) throws cciException {
    Object o = cache.getEntity ( entityId );
    if ( !(o instanceof cciUserFunction) )
      return;
    cciUserFunction uf = (cciUserFunction)o;
    
    int lth = entityId.length() + 1;
    
    String action = r.getParameter ( "ACTION" );
    // ACTION must be present and at least one character longer than the entity id, otherwise this
    // throws.
    action = action.substring(entityId.length()+1);
    
    String val = "";
    // Each property changes only when its parameter is present. _type and _description are applied
    // when sent, though the form above does not emit them. Renaming goes through the cache.
    if ( (val = r.getParameter(entityId + "_name" )) != null )
      uf.setName(val,cache);
    if ( (val = r.getParameter(entityId + "_type" )) != null )
      uf.setType(val);
    if ( (val = r.getParameter(entityId + "_description" )) != null )
      uf.setDescription(val);
    if ( (val = r.getParameter(entityId + "_args")) != null )
      uf.setArguments(val);
    if ( (val = r.getParameter(entityId + "_source")) != null )
      uf.setSource(val);
    if ( (val = r.getParameter(entityId + "_return")) != null )
      uf.setReturn(val);
    
  }
}
