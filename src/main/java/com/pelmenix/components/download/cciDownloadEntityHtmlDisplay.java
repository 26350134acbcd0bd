/*
 * Builds the HTML edit form for a download entity and writes the posted form back into it. The
 * form has two text inputs named from the entity id with the suffixes _name and _dclass, plus a
 * Done link that calls act with the action prefix_DONEENTITY. process reads the same two parameter
 * names, so the suffixes must stay the same in both methods. The display-based overloads pass the
 * display id as both the entity id and the prefix.
 */
package com.pelmenix.components.download;

import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.controller.cciHtmlDisplayFunction;
import com.pelmenix.orch.controller.cciHttpDisplay;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.formatter.formatter;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class cciDownloadEntityHtmlDisplay implements cciHtmlDisplayFunction {
   private String currentRole = "";
   private String currentNavigator = "";

   public String present(HashMap params, cciHttpDisplay display) throws cciException {
     return present(params,display.getId(),display.getId(),display.getCache());     
   }
   
   public void process(HttpServletRequest r, cciHttpDisplay display) throws cciException {
     process(r,display.getId(),display.getCache());
   }      

   public String present(HashMap params, String entityId, String prefix, cciCache cache) throws cciException {
     
     Object o = cache.getEntity(entityId);
     // An entity that is not a download entity, including a missing one, yields an empty string,
     // so nothing is drawn for it.
     if (!(o instanceof cciDownloadEntity)) return "";
     
     cciDownloadEntity d = (cciDownloadEntity)o;
     
     String ret = "";
     
     ret+="<TABLE cellpadding=0 cellspacing=0>";
     
     ret+="<TR><TD bgcolor=black colspan=3><font color=white><b>";
     ret+="Edit Entity: "+formatter.escapeHtml(d.getName());
     ret+="</b></font></TD></TR>";
     
     ret+="<TR><TD bgcolor=gray>";
     ret+="Name";
     ret+="</TD><TD bgcolor=gray colspan=2>";
     ret+="<INPUT TYPE=TEXTBOX NAME=\""+entityId+"_name\" VALUE=\""+formatter.escapeHtml(d.getName())+"\">";
     ret+="</TD></TR>";

     ret+="<TR><TD bgcolor=gray>";
     ret+="Download Class";
     ret+="</TD><TD bgcolor=gray colspan=2>";
     // Escaping the stored class name keeps a quote inside it from closing the VALUE attribute
     // early.
     ret+="<INPUT TYPE=TEXTBOX NAME=\""+entityId+"_dclass\" VALUE=\""+formatter.escapeHtml(d.getDownloadClass())+"\">";
     ret+="</TD></TR>";



     ret+="<TR><TD colspan=3 bgcolor=gray align=right>";
     ret+="<TABLE bgcolor=gray cellpadding=0 cellspacing=1><TR><TD width=70 align=center bgcolor=black>";
     ret+="<A HREF=\"javascript:act('"+prefix+"_DONEENTITY','','0')\"><font color=white>Done</font></A>";
     ret+="</TD></TR>";
     ret+="</TABLE>";
     ret+="</TD></TR>"; 

     ret+="</TABLE>";
          
     return ret;
   }

   public void process(HttpServletRequest r, String entityId, cciCache cache) throws cciException {
     
     Object o = cache.getEntity(entityId);
     if (!(o instanceof cciDownloadEntity)) return;
     
     cciDownloadEntity d = (cciDownloadEntity)o;

     int lth = entityId.length()+1;
     
     String actionString = r.getParameter("ACTION");
     actionString.substring(entityId.length()+1);
     actionString = r.getParameter("PAGEPARAMS");

     String val = "";

     // Only parameters present in the request are applied. An absent field leaves the value
     // unchanged, while an empty one clears it.
     if ((val=r.getParameter(entityId+"_name"))!=null) {
       d.setName(val,cache);
     }

     if ((val=r.getParameter(entityId+"_dclass"))!=null) {
       d.setDownloadClass(val);
     }

   }           
}
