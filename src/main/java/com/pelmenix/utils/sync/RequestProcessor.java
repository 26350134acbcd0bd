/*
 * Base for request handlers: process routes a request by its action to the GetData or PutData
 * handler that a subclass supplies, and responseToString serializes a response as indented XML.
 */
package com.pelmenix.utils.sync;

import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.xmlapi.XmlRequest;
import com.pelmenix.utils.xmlapi.XmlResponse;

import org.jdom.output.XMLOutputter;

public abstract class RequestProcessor {
  public RequestResult process(XmlRequest request) throws cciException {
    String action = request.getAction();
    // The action must equal "GetData" or "PutData" exactly, case included; anything else throws
    // cciException.
    if (action.equals("GetData")) {
      return processGetDataRequest(request);
    }
    else if (action.equals("PutData")) {
      return processPutDataRequest(request);
    }
    else {
      throw new cciException("Cannot process. Unknown action: ");
    }
  }

  abstract public RequestResult processGetDataRequest(XmlRequest request) throws cciException;
  abstract public RequestResult processPutDataRequest(XmlRequest request) throws cciException;

  public String responseToString(XmlResponse response) {
    // Uses a two-space indent with newlines enabled, so the output is readable.
    XMLOutputter outputter = new XMLOutputter("  ", true);
    return outputter.outputString(response);
  }


}
