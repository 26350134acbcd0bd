/*
 * Sends an XmlRequest through RequestSender and returns the whole response body as a byte array.
 */
package com.pelmenix.utils.sync;

import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.xmlapi.RequestSender;
import com.pelmenix.utils.xmlapi.XmlRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteRequestSender extends RequestSender {
  public ByteRequestSender(XmlRequest request) {
    super(request);
  }
  public byte[] send() throws cciException {
    try {
      InputStream in = sendRequest();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      // Copies the body in 4096-byte chunks until read returns -1, so a body of any length is
      // collected; an IOException is rethrown as cciException.
      while ((n = in.read(buffer)) != -1) {
        bytes.write(buffer, 0, n);
      }
      in.close();
      return bytes.toByteArray();
    }
    catch (IOException e) {
      throw new cciException(e);
    }
  }
}
