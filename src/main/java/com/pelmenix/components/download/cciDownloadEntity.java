package com.pelmenix.components.download;

import com.pelmenix.orch.auxilliary.cciId;
import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntity;
import com.pelmenix.orch.cciEntityGroup;
import com.pelmenix.orch.cciLoadable;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.parser.ElementNode;

import java.util.HashMap;

/** This is a DOWNLOAD entity. A download entity is responsible for
 *  establishing the policy for downloading all/any chunk of data.
 *  The download entity has a param, which is passed as the key of the
 *  download link, and a downloadClass,
 *  which specifies a class that actually is responsible for implementing
 *  the download process in the current domain by collecting and assembling
 *  the data. The download process takes an id and a key string as a means
 *  of specifying the data that is being downloaded.
 */
public class cciDownloadEntity extends cciEntity {
   private String downloadClass="";
   /**
    * Sent as the KEY parameter of the link built in generateHtml. Neither load nor toXML touches
    * it, so it keeps this default unless setDownloadParam is called.
    */
   private String param="say hello";
   
   public cciDownloadEntity() {}
   
   public String getDownloadParam() {
      return param;
   }

   public void setDownloadParam(String s) {
      param=s;
   }
   
   public String getDownloadClass() {
      return downloadClass;
   }

   public void setDownloadClass(String s) {
      downloadClass=s;
   }
   
   /**
    * This entity exposes no slot values, so every name yields an empty string.
    */
   public String getSlot(String name, cciCache cache) {
     return "";
   }
   
   public String  toXML(cciCache cache) throws cciException {
     try {
       StringBuffer ret = new StringBuffer();
       ret.append("<DOWNLOADENTITY ");
       ret.append(ElementNode.attr("ID",getId())+" ");
       ret.append(ElementNode.attr("NAME",getName()));
       ret.append(ElementNode.attr("DOWNLOADCLASS",getDownloadClass()));
       ret.append("/>\n");
       return ret.toString();
     } catch (Exception e) {
       throw new cciException(e);
     }
   }

   public void load(ElementNode node, cciEntityGroup parent, cciCache cache) throws cciException {
     try {
       super.load(node, parent, cache);
       // DOWNLOADCLASS is the only attribute read here. It is read after super.load has filled the
       // base fields.
       this.setDownloadClass(node.getAttribute("DOWNLOADCLASS"));
     } catch (Exception e) {
       throw new cciException(e);
     }
   }
   
   void initializeClone(cciDownloadEntity as) throws cciException {}
   
   public cciLoadable clonethis() throws cciException {
      try {
       cciDownloadEntity p = (cciDownloadEntity)super.clonethis();
       // initializeClone is empty, so the clone holds whatever super.clonethis copied.
       p.initializeClone(this);
       return p;
      } catch (Exception e) {
        throw new cciException(e);
      }
   }
   
   public void process(String[] selections, cciId subid, cciCache cache, HashMap params) throws cciException {
   }  
   
   public Object generateHtml(cciCache cache,HashMap params) throws cciException {
     HashMap ret =new HashMap();
     String htm = "Download undefined!";
        
     try {
       // A null class name, or one of five characters or fewer (including the empty default),
       // counts as undefined and leaves the placeholder text. The class is instantiated only to
       // ask for its link title. Lookup or cast failures surface as cciException.
       if (getDownloadClass()!=null && getDownloadClass().length()>5) {
         // Dynamically instantiate the download object
         cciDownload downloadControl = (cciDownload)Class.forName(getClassName(getDownloadClass())).newInstance();
         
         if (downloadControl!=null) {   
          // ID and KEY are the request parameters that cciDownloadServlet reads.
          htm="<A class=\"cciLink\" HREF=\"downloadData?ID="+getId()+"&KEY="+getDownloadParam()+"\" target=new>"+downloadControl.getLinkTitle()+"</A>";
         }
       }
     } catch (Exception e) {
       throw new cciException(e);
     }

     // Callers get a map with an empty "Id" and the markup under "Text".
     ret.put("Id","");
     ret.put("Text",htm);
     return ret;
   }
   
   /**
    * Rewrites a name that starts with the first prefix so that it sits under the second package
    * and keeps the rest. Any other name is returned unchanged. cciDownloadServlet has the same
    * mapping, and the two must stay in step.
    */
   private static String getClassName(String cls) {
     String className = cls;
     int pos = -1;
     
     String prefix = "com.gepower.pat.";
     
     if ((pos=className.indexOf(prefix)) == 0) {
       className="com.gepower.gees.pat."+className.substring(prefix.length());
     }
     return className;
   }
}
