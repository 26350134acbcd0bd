/*
 * Dispatches an incoming XML document by its root element name. A DbTableRequest root is detached,
 * wrapped and handed to SyncDbTableRequestProcessor; any other name yields a null result.
 */
package com.pelmenix.utils.sync;

import com.pelmenix.utils.exceptions.cciException;

import org.jdom.Document;

public class RequestController {
    
    public static RequestResult processRequest(Document document) throws cciException {
        // Build request object
        String rootElementName = document.getRootElement().getName();
        RequestResult result = null;
        
        if (rootElementName.equals(DbTableRequest.NAME))  {
            // detach removes the root from the document so the request can own it.
            DbTableRequest request = new DbTableRequest(document.getRootElement().detach());
            // Process request
            RequestProcessor proc = new SyncDbTableRequestProcessor();
            result = proc.process(request);
        }
        return result;
    }
}
