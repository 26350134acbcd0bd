/*
 * Collects a request's parameters into one map: multipart bodies are parsed with Commons
 * FileUpload, and plain requests are read through the servlet parameter map.
 */
package com.pelmenix.utils.upload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Reads the parameters of a request, multipart or plain.
 */
public class ServletUtils {

        /**
        * @return the form fields as Strings (first value of each) and the uploaded files as FileItems
        */
        public static HashMap getMultiPartParams(HttpServletRequest request) throws Exception {
          HashMap params = new HashMap();
          if (ServletFileUpload.isMultipartContent(request)) {
            // DiskFileItemFactory keeps small items in memory and writes larger ones to temporary
            // files.
            List items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
            Iterator i = items.iterator();
            while (i.hasNext()) {
              FileItem item = (FileItem) i.next();
              if (item.isFormField()) {
                // Only the first value of a repeated form field is kept, as in the plain branch.
                if (!params.containsKey(item.getFieldName())) params.put(item.getFieldName(), item.getString());
              } else {
                // A file field is stored as its FileItem, and it replaces any earlier item of the
                // same name, even a form field.
                params.put(item.getFieldName(), item);
              }
            }
          } else {
            Iterator i = request.getParameterMap().entrySet().iterator();
            while (i.hasNext()) {
              Map.Entry e = (Map.Entry) i.next();
              // Only the first value of each plain parameter is kept.
              params.put(e.getKey(), ((String[]) e.getValue())[0]);
            }
          }
          return params;
        }
}
