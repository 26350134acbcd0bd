package com.pelmenix.utils.sync;

import com.pelmenix.utils.xmlapi.RequestSender;
import com.pelmenix.utils.xmlapi.XmlRequest;

public class ByteRequestSender extends RequestSender {
  public ByteRequestSender(XmlRequest request) {
    super(request);
  }
  public byte[] send() {
    return null;
  }
}
