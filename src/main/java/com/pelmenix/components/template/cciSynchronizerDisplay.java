/*
 * Renders an HTML edit form for a cciSynchronizer stored in the cache under an id, and applies
 * that form's posted values back to it. The two-argument present and process adapt a
 * cciHttpDisplay to the id-based versions. Form fields are named with the id as prefix, and each
 * link calls act with callbackFunction plus an action suffix and a row index. process reads these
 * back from the ACTION and PAGEPARAMS request parameters. Both methods do nothing when the cached
 * entity is not a cciSynchronizer.
 */
package com.pelmenix.components.template;

import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.controller.cciHtmlDisplayFunction;
import com.pelmenix.orch.controller.cciHttpDisplay;
import com.pelmenix.utils.exceptions.cciException;

import java.util.HashMap;
import java.util.ListIterator;

import javax.servlet.http.HttpServletRequest;

public class cciSynchronizerDisplay implements cciHtmlDisplayFunction
{

  /**
   * Construct the cciSynchronizerDisplay object.
   */
  public cciSynchronizerDisplay() {
  }

  /**
   * Outputs no html for the cciHttpDisplay.
   */
  public String present(HashMap externalData, cciHttpDisplay cciHtml) throws cciException {
    // The display id serves as both the field-name prefix and the callback prefix, so the ACTION
    // values produced by the links begin with the same id that names the form fields.
    return present(externalData, cciHtml.getId(), cciHtml.getId(), cciHtml.getCache());
  }

  /**
   * Processes the request properly.
   */
  public void process(javax.servlet.http.HttpServletRequest request, cciHttpDisplay cciHtml) throws cciException {
    process(request, cciHtml.getId(), cciHtml.getCache());
  }

  // Holds the parameters for this construct
  private HashMap params = new HashMap();

  /**
   * Convience function to retrieve String parameters.
   */
  public String getStringParam(String key) {
    // Returns null for a missing key, and the cast throws ClassCastException if setParam stored a
    // non-String under that key.
    return (String)params.get(key);
  }

  /**
  * Convience function to add parameters to this process.
  */
  public void setParam(String key, Object data) {
    params.put(key, data);
  }

  /**
  * Creates the HTML for this object
  */
  public String present(HashMap externalData, String id, String callbackFunction, cciCache cache) throws cciException {

    Object ent = cache.getEntity(id);
    // A missing entity or one of another type yields an empty string rather than an exception.
    if (!(ent instanceof cciSynchronizer)) return "";
    cciSynchronizer synchronizer = (cciSynchronizer)ent;
    String ret = "";

    ret += "<TABLE cellpadding=0 cellspacing=0>";
    ret += "<TR><TD bgcolor=black colspan=3><font color=white><b>";
    ret += "Edit System: "+escapeHtml(synchronizer.getName());
    ret += "</b></font></TD></TR>";
    ret += "<TR><TD bgcolor=gray>";
    ret += "Name";
    ret += "</TD><TD bgcolor=gray colspan=2>";
    ret += "<INPUT TYPE=TEXTBOX NAME=\""+id+"_"+"name\" VALUE=\""+escapeHtml(synchronizer.getName())+"\">";
    ret += "</TD></TR>";
    ret += "<TR><TD bgcolor=gray>";
    ret += "Navigation Manager";
    ret += "</TD><TD bgcolor=gray>";
    ret += "<INPUT TYPE=TEXTBOX NAME=\""+id+"_"+"manager\" VALUE=\""+escapeHtml(synchronizer.getManager())+"\">";
    ret += "</TD></TR>";

    ret += "<TR><TD bgcolor=gray colspan=3 width=300 nowrap>";
    int j = 0;
    ListIterator i = synchronizer.getEntities().listIterator();
    while (i.hasNext()) {
      // j is read before it is incremented, so the first row's links carry 0, matching the list
      // index that process uses. If model_image_path is absent, the concatenation inserts the text
      // "null" into the image URL.
      ret += "<a href=\"javascript:act('"+callbackFunction+"_UPELEMENT','','"+j+"')\"><IMG SRC=\""+(String)externalData.get("model_image_path")+"up.gif\" border=0></a>";
      ret += "<a href=\"javascript:act('"+callbackFunction+"_DOWNELEMENT','','"+j+"')\"><IMG SRC=\""+(String)externalData.get("model_image_path")+"down.gif\" border=0></a>";
      ret += "<a href=\"javascript:act('"+callbackFunction+"_DELETEELEMENT','','"+j+"')\"><IMG SRC=\""+(String)externalData.get("model_image_path")+"minus.gif\" border=0></a>";
      j++;
      cciSynchronizerElement temp = (cciSynchronizerElement)i.next();
      // An empty composite shows only the entity. Otherwise the composite is bracketed, so entity
      // "A" with composite "B" renders as A[B].
      if (temp.getComposite().equals("")) {
        ret += "<B>"+escapeHtml(temp.getEntity())+"</B><BR>";
      }
      else {
        ret += "<B>"+escapeHtml(temp.getEntity())+"["+escapeHtml(temp.getComposite())+"]"+"</B><BR>";
      }
    }
    ret += "</TD></TR>";


    ret += "<TR><TD bgcolor=gray align=left colspan=3>";
    // Both Add Section links send ADDELEMENT with an empty PAGEPARAMS. process then builds the new
    // element from the x-prefixed fields below.
    ret += "<a href=\"javascript:act('"+callbackFunction+"_ADDELEMENT','','')\"><IMG SRC=\""+(String)externalData.get("model_image_path")+"plus.gif\" border=0></a> Add Section";
    ret += "</TD></TR>";

    // Input fields for a new element
    ret += "<TR><TD bgcolor=gray>";
    ret += "Entity";
    ret += "</TD><TD bgcolor=gray colspan=2>";
    // The extra "x" prefix keeps the new-element fields apart from the id_name and id_manager
    // fields that edit the synchronizer itself.
    ret += "<INPUT TYPE=TEXTBOX NAME=\"x"+id+"_"+"entity\" VALUE=\"\">";
    ret += "</TD></TR>";
    ret += "<TR><TD bgcolor=gray>";
    ret += "Composite";
    ret += "</TD><TD bgcolor=gray colspan=2>";
    ret += "<INPUT TYPE=TEXTBOX NAME=\"x"+id+"_"+"composite\" VALUE=\"\">";
    ret += "</TD></TR>";
    ret += "<TR><TD bgcolor=gray>";
    ret += "Group";
    ret += "</TD><TD bgcolor=gray colspan=2>";
    ret += "<INPUT TYPE=TEXTBOX NAME=\"x"+id+"_"+"group\" VALUE=\"\">";
    ret += "</TD></TR>";
    ret += "<TR><TD bgcolor=gray align=left colspan=3>";
    ret += "<a href=\"javascript:act('"+callbackFunction+"_ADDELEMENT','','')\"><IMG SRC=\""+(String)externalData.get("model_image_path")+"plus.gif\" border=0></a> Add Section";
    ret += "</TD></TR>";

    ret += "<TR><TD bgcolor=gray align=left colspan=3>";
    // The onClick handlers copy the hidden COPYNAME value into the new-element entity or composite
    // input.
    ret += "<IMG SRC=\""+(String)externalData.get("model_image_path")+"plus.gif\" border=0 onClick=\"document.all.x"+id+"_entity.value=document.all.COPYNAME.value;\"> Set Entity<BR>";
    ret += "<IMG SRC=\""+(String)externalData.get("model_image_path")+"plus.gif\" border=0 onClick=\"document.all.x"+id+"_composite.value=document.all.COPYNAME.value;\"> Set Composite";
    ret += "<INPUT TYPE=HIDDEN NAME=COPYNAME VALUE=\"\">";
    ret += "<DIV ID=\"copyDiv\" bgcolor=\"silver\"></DIV>";
    ret += "</TD></TR>";

    ret += "<TR><TD colspan=3 bgcolor=gray align=right>";
    ret += "<TABLE bgcolor=gray cellpadding=0 cellspacing=1><TR><TD width=70 align=center bgcolor=black>";
    // The DONEENTITY suffix matches none of the action branches in process, so this link only
    // applies the name and manager fields.
    ret += "<A HREF=\"javascript:act('"+callbackFunction+"_DONEENTITY','','0')\"><font color=white>Done</font></A>";
    ret += "</TD></TR>";
    ret += "</TABLE>";
    ret += "</TD></TR>";

    ret += "</TABLE>";

    return ret;
  }

  /**
  * Encodes text for inclusion in HTML content and attribute values.
  */
  private static String escapeHtml(Object value) {
    // String.valueOf turns a null argument into the text "null" instead of failing.
    String s = String.valueOf(value);
    StringBuffer sb = new StringBuffer(s.length());
    for (int k = 0; k < s.length(); k++) {
      char c = s.charAt(k);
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
  * Processes the request properly.
  */
  public void process(javax.servlet.http.HttpServletRequest request, String id, cciCache cache) throws cciException {
    Object ent = cache.getEntity(id);
    if (!(ent instanceof cciSynchronizer)) return;

    cciSynchronizer synchronizer = (cciSynchronizer)ent;
    int lth = id.length()+1;

    String actionString = request.getParameter("ACTION");
    String action = actionString.substring(id.length()+1);
    String pageParams = request.getParameter("PAGEPARAMS");
    String val = "";

    // Name and manager are applied on every request that carries these fields, before and
    // independent of whichever action link was clicked.
    if ((val = request.getParameter(id+"_name")) != null) {synchronizer.setName(val, cache);}
    if ((val = request.getParameter(id+"_manager")) != null) synchronizer.setManager(val);

    // Actions are found by substring search over the whole ACTION value, tested in this order, and
    // only the first match runs.
    if (actionString.indexOf("DELETEELEMENT") >= 0) {
      try {
        // A non-numeric or out-of-range PAGEPARAMS is caught and ignored here, so the delete
        // silently does nothing.
        int loc = Integer.parseInt(request.getParameter("PAGEPARAMS"));
        synchronizer.getEntities().remove(loc);
      }
      catch (Exception e) {}
    }
    else if (actionString.indexOf("DOWNELEMENT") >= 0) {
      // Unlike the delete branch, a non-numeric PAGEPARAMS here throws NumberFormatException out
      // of process.
      int loc = Integer.parseInt(request.getParameter("PAGEPARAMS"));
      // The last element cannot move down. With size 3, loc 1 swaps elements 1 and 2, while loc 2
      // is ignored.
      if (loc < synchronizer.getEntities().size()-1) {
        cciSynchronizerElement m1 = (cciSynchronizerElement)synchronizer.getEntities().get(loc);
        cciSynchronizerElement m2 = (cciSynchronizerElement)synchronizer.getEntities().get(loc+1);
        synchronizer.getEntities().set(loc, m2);
        synchronizer.getEntities().set(loc+1, m1);
      }
    }
    else if (actionString.indexOf("UPELEMENT") >= 0) {
      int loc = Integer.parseInt(request.getParameter("PAGEPARAMS"));
      // The first element cannot move up. For example, loc 2 swaps elements 2 and 1.
      if (loc > 0) {
        cciSynchronizerElement m1 = (cciSynchronizerElement)synchronizer.getEntities().get(loc);
        cciSynchronizerElement m2 = (cciSynchronizerElement)synchronizer.getEntities().get(loc-1);
        synchronizer.getEntities().set(loc, m2);
        synchronizer.getEntities().set(loc-1, m1);
      }
    }
    else if (actionString.indexOf("ADDELEMENT") >= 0) {
      // The new element is appended at the end. A field absent from the request sets null in place
      // of the empty-string default.
      cciSynchronizerElement elem = new cciSynchronizerElement();
      elem.setEntity(request.getParameter("x"+id+"_entity"));
      elem.setComposite(request.getParameter("x"+id+"_composite"));
      elem.setGroup(request.getParameter("x"+id+"_group"));
      synchronizer.getEntities().add(elem);
    }
  }

}
