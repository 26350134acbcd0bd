/*
 * Answers DbTableRequest messages by loading rows through a DbObject class named in the request.
 * processGetDataRequest instantiates that class, copies any search column values into it and picks
 * findAll, findBy or findByWithClobAndBlob. The rows are returned as a serialized DbTableResponse
 * or, for a CLOB column, as the raw text of the first match. PutData requests get an empty body.
 */
package com.pelmenix.utils.sync;

import com.pelmenix.dba.DbObject;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.xmlapi.XmlDbColumn;
import com.pelmenix.utils.xmlapi.XmlRequest;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class SyncDbTableRequestProcessor extends RequestProcessor {

    public RequestResult processGetDataRequest(XmlRequest xmlReq) throws cciException {
        // load a DbObject given its class name
        try{
          DbTableRequest request = (DbTableRequest)xmlReq;
          String dbObjectClassName = request.getDbTable().getDbObjectClassName();

          DbObject object = null;
          if (dbObjectClassName != null && dbObjectClassName.length() > 0) {
            // The class is loaded without running static initializers and is checked against
            // DbObject before it is instantiated through its no-argument constructor.
            Class dbObjectClass = Class.forName(dbObjectClassName, false, getClass().getClassLoader());
            if (!DbObject.class.isAssignableFrom(dbObjectClass)) {
              throw new cciException("Not a DbObject class: " + dbObjectClassName);
            }
            object = (DbObject)dbObjectClass.newInstance();
          }

          Collection result = null;
          Iterator xmlColumnIt = request.getSearchByColumns().iterator();

          if(xmlColumnIt.hasNext()){
              Vector columnNames = new Vector();
              while(xmlColumnIt.hasNext()){
                XmlDbColumn c = (XmlDbColumn)xmlColumnIt.next();
                object.getColumn(c.getColumnName()).setValueFromString(c.getValue());
                columnNames.add(c.getColumnName());
              }

              Iterator tableColumnIt = request.getDbTable().getColumns().iterator();
              if(tableColumnIt.hasNext()){
                  XmlDbColumn col = (XmlDbColumn)tableColumnIt.next();
                  result = object.findByWithClobAndBlob(columnNames);
                  // Only a CLOB column returns early; for other types the findByWithClobAndBlob
                  // result falls through to the normal XML response.
                  if(col.getType().equals("CLOB")){
                      Iterator it = result.iterator();
                      object = (DbObject)it.next();
                      String val = (String)object.get(col.getColumnName());
                      // The first matching row's CLOB text is returned as UTF-8 bytes, not wrapped
                      // in XML, although the MIME type stays text/xml.
                      return new RequestResult("text/xml",val.getBytes("UTF-8"));
                  }
              }
              else{
                  result = object.findBy(columnNames);
              }
          }else{
            result = object.findAll();
          }

          DbTableResponse resp = new DbTableResponse(object.getTableName(), result);

          return new RequestResult("text/xml", responseToString(resp).getBytes("UTF-8"));

        }catch(Exception e){
          // Every failure, including the "Not a DbObject class" cciException, is wrapped once
          // more.
          throw new cciException(e);
        }
    }

    public RequestResult processPutDataRequest(XmlRequest request) throws cciException {
        RequestResult result = new RequestResult(null, new byte[0]);
        result.setMimeType("text");
        return result;
    }

}
