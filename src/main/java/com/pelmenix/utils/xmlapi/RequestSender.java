package com.pelmenix.utils.xmlapi;

import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.network.RequestSubmitter;

import java.io.InputStream;

import org.jdom.output.XMLOutputter;

/**
 * <p>Title: utilities</p>
 * <p>Description: Sends an XmlRequest via http and returns the response</p>
 */

public class RequestSender {

    XmlRequest request;

    /**
     *
     * @param request    XmlRequest object contains the request to send.
     *
     *
     */
    public RequestSender(XmlRequest request) {
        this.request = request;
    }

    /**
     * Serializes the whole request document and posts it as the single XML_REQUEST parameter to
     * the request's URL. Any exception from serializing or submitting is wrapped in cciException.
     */
    protected InputStream sendRequest() throws cciException {
        try{
            // send request to the XML-API
            XMLOutputter outputter = new XMLOutputter("  ", true);
            String xmlReq = outputter.outputString(request);
            RequestSubmitter submitter = new RequestSubmitter(
                    request.getUrl());
            submitter.add("XML_REQUEST", xmlReq);
            return submitter.submit();
        }
        catch(Exception e) {
            throw new cciException(e);
        }
    }
}
