/*
 * Serves the bytes of a download for a request that carries ID and KEY parameters, with GET
 * handled the same as POST. It takes the session's shell from SES_SHELL, gets its main cache and
 * looks up the entity named by ID. If that entity is a download entity with a class name longer
 * than five characters, it creates that class reflectively and writes what getDownload returns for
 * KEY, using the class's MIME type. Any gap on that path (no session, an unknown id, a short class
 * name such as "a.b.C", a null result or an exception) leaves the error flag set, and a fixed HTML
 * error page is written instead.
 */
package com.pelmenix.components.download;

import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntity;
import com.pelmenix.orch.controller.cciMvcShell;
import com.pelmenix.utils.exceptions.cciException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class cciDownloadServlet extends HttpServlet {

  public void doGet(HttpServletRequest req, HttpServletResponse res)
         throws ServletException, IOException {
      doPost(req, res);
  }

  public void doPost(HttpServletRequest req, HttpServletResponse res)
         throws ServletException, IOException {

      HttpSession session = req.getSession(false);

      // Get the shell from the session
      cciMvcShell shell = (session==null) ? null : (cciMvcShell)session.getAttribute("SES_SHELL");
      
      // Get the cache 
      cciCache cache = (shell==null) ? null : shell.getCache("main");

      // Parse the input values from query string
      String entityId = req.getParameter("ID");
      String key = req.getParameter("KEY");

      // Init the mimeType
      String mimeType = "text/html";
      
      // Init boolean for error-condition
      boolean errorCondition=true;
      
      // Init the download Entity
      cciEntity entityDownload = null;

      try {

        // Search in the cache for the entity in concern
        entityDownload = (cache==null) ? null : cache.getEntity(entityId);

        // Cast entity
        if ((entityDownload != null) && (entityDownload instanceof cciDownloadEntity) ) {
          
          cciDownloadEntity downloadManager = (cciDownloadEntity)entityDownload;

          try {
            // Determine the downloadClass
            if ((downloadManager.getDownloadClass()!=null) && (downloadManager.getDownloadClass().length()>5)) {
                        
              // Instantiate the download object
              cciDownload downloadControl = (cciDownload)Class.forName(getClassName(downloadManager.getDownloadClass())).newInstance();
                        
              if (downloadControl!=null) {
                mimeType = downloadControl.getMimeType();

                // Only KEY reaches the download object. The entity id serves only to choose which
                // class gets created.
                byte[] data = downloadControl.getDownload(key, cache);

                if (data!=null) {
                  errorCondition=false;
                  res.setContentType(mimeType);

                  OutputStream out = res.getOutputStream();

                  // The content length comes from the array, so a 2048-byte result is announced as
                  // 2048 bytes before the body is written.
                  res.setContentLength(data.length);
                  out.write(data);
                  out.close();
                }
              }
            }
          } catch(Exception e) {
            errorCondition=true;
            e.printStackTrace();
          }
        }
      } catch (cciException e) {
          errorCondition=true;
          (new cciException(e)).printStackTrace();
      }
      
      // The flag starts true and is cleared only once data has been obtained, so every path that
      // did not reach the write ends up here.
      if (errorCondition) {
        PrintWriter out = res.getWriter();
        
        res.setContentType( "text/html" );

        out.println("<HTML>");
        out.println("<HEAD>");
          out.println("<TITLE>Could not download data!</TITLE>");
        out.println("</HEAD>");

        out.println("<BODY>");
          out.println("<CENTER> <br><br><h2>Could not download data! Error in input parameters.</h2></CENTER>");
        out.println("</BODY>");

        out.println("</HTML>");
        out.close();        
      }
  }
  
   /**
    * Returns the name unchanged unless it begins with the fixed prefix at position 0. In that case
    * the prefix is swapped for the longer package path. A name that contains the prefix further in
    * is left as it is.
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
