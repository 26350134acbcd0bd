package com.pelmenix.components.download;

import com.pelmenix.orch.cciCache;
import com.pelmenix.utils.exceptions.cciException;

 /** This interface is meant to be implemented by any client-specific object
 *  that
 *  supports the downloading of data.
 */
public interface cciDownload {

   
   /** Gets the actual data to download.
    */
   public byte[] getDownload(String key, cciCache cache) throws cciException;

   /** Returns a default title that specifies what file we are dealing with.
    */
   public String getLinkTitle();

   /** Returns the mime type of the data.
    */
   public String getMimeType();

   /** Gets a specific data id for the download.
    */
   public String getId(cciCache cache) throws cciException;

   /**
    * Implementations are created with Class.forName(...).newInstance(), so they need a public
    * no-argument constructor. cciDownloadServlet passes the KEY request parameter to getDownload
    * instead of calling this method.
    */
   public String getKey(cciCache cache) throws cciException;
}
