/*
 * Checks that required questions from the previous page have values, and renders a collapsible
 * HTML list of the ones that do not. checkRequired appends the missing labels to the caller's list
 * in page order, and getCheckRequiredMsg turns that list into the message.
 */
package com.pelmenix.orch.components;

import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntity;
import com.pelmenix.utils.exceptions.cciException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class cciValidator implements cciIntValidator {
  
  /*
   * check for required entities
   */
  @Override
public  boolean checkRequired(cciCache cache, List prevPageIds, List rqEntities) throws cciException {
    
    boolean allProvided = true;
    
    cciEntity entity;
    
    
    // Ids that are absent from the cache or are not cciSimpleQuestion instances are skipped.
    Iterator idIt = prevPageIds.iterator();
    
    while ( idIt.hasNext() ) {
      String id = (String)idIt.next();
      
      entity = cache.getEntity(id);
      if (entity != null && entity instanceof cciSimpleQuestion) {
      cciSimpleQuestion sq = (cciSimpleQuestion)entity;
      if (sq.getRequired()) {
        // Free form fields have no key; their selection is checked instead
        String value = sq.getSlot("key",cache);
        // Radio single selects count only an empty key as missing. Other single selects, and multi
        // selects, also treat the _selector placeholder as no choice.
        if (sq.getType().equals("SingleSelect")) {
          if (sq.get_control_type().equals("Radio")) {
            if (value == null || value.length() == 0) {
              allProvided = false;
              rqEntities.add (sq.getLabel());
            }
          } else {
            if (value == null || value.length() == 0 || value.equals("_selector")){
              allProvided = false;
              rqEntities.add (sq.getLabel());
            }
          }
        } else if (sq.getType().equals("MultiSelect")) {
          if (value == null || value.length() == 0 || value.equals("_selector")) {
            allProvided = false;
            rqEntities.add (sq.getLabel());
          }
        } else if (sq.getType().equals("FreeForm")) {
          // Free form answers are read from the selection slot, and whitespace-only text counts as
          // missing.
          value = sq.getSlot("selection",cache);
          if (value == null || value.trim().length() == 0|| value.equals("_selector")) {
            allProvided = false;
            rqEntities.add (sq.getLabel());
          }
        }
      }
      }
    }
    
    // Required questions of any other type are never reported.
    return allProvided;
    
  }
  
  /**
   * Returns an empty string when the list is null or empty. Otherwise it returns a Missing
   * Parameters link that shows a hidden requiredDiv listing each label.
   */
  @Override
public String getCheckRequiredMsg(HashMap params,List rqEntities) {
    
    StringBuffer msg = new StringBuffer();
    
    if (rqEntities != null && rqEntities.size() > 0) {
      msg.append ("<TABLE WIDTH=100% CELLPADDING=0 CELLSPACING=0>"+
                           "<TR><TD valign=top colspan=2>" +
                  "<a href=\"javascript:showHide('requiredDiv','','show')\"><b><font color=black size=1>Missing Parameters</font></b></a></TD></TR>");
      msg.append("<TR><TD></TD><TD><DIV id=requiredDiv style=\"position:absolute; " +
                 "visibility:hidden; z-index:1000; left=0;\" >");
      
      //Table DIV
      msg.append("<TABLE WIDTH=200 cellspacing=0 cellpadding=0>");
      // The close icon path comes from the image_path entry of params.
      msg.append("<TR><TD bgcolor=gray><b>Required fields</b></TD><TD align=right bgcolor=gray><a " +
                 "href=\"javascript:showHide('requiredDiv','','hide')\"><img src=\"" +
                 ((String)params.get("image_path")) + "/close.gif\" border=\"0\"></a></TD></TR>");
      
      msg.append("<TR><TD bgcolor=silver colspan=2><UL>");
      
      Iterator it = rqEntities.iterator();
      while( it.hasNext() ) {
        msg.append ("<LI>").append("<b><font size=1>" + ((String)it.next()) + "</font></b>").append ("</LI>");
      }
      msg.append ("</UL></TD></TR></TABLE></DIV></TD></TR></TABLE>");
    }
    return msg.toString();
  }
  
  
  
}
