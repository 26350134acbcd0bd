/*
 * Turns a received XML document into the matching XmlResponse subclass, chosen by root element
 * name. Only DbTableResponse is recognised, and any other name returns null. Parsing errors are
 * wrapped in cciException along with the original message.
 */
package com.pelmenix.utils.sync;

import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.xmlapi.XmlResponse;

import org.jdom.Document;

class XmlResponseFactory {

    public XmlResponseFactory() {}

    public static XmlResponse determineResponse(Document xresponse) throws cciException {
        // return concrete subclass
        XmlResponse resp = null;
        try {
            String responseName = xresponse.getRootElement().getName();

            if (responseName.equals(DbTableResponse.NAME)) {
                resp = new DbTableResponse(xresponse.getRootElement().detach());
            }

            return resp;
        }
        catch (Exception e) {
            throw new cciException("Error parsing XML response: " + e.toString(), e);
        }
    }

}
