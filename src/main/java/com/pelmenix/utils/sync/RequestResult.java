package com.pelmenix.utils.sync;

/**
 * The answer to an XML-API request: its bytes and their mime type
 */
public class RequestResult {
  private String mimeType;
  private byte[] bytes;

  public RequestResult(String mimeType, byte[] bytes) {
    this.mimeType = mimeType;
    this.bytes = bytes;
  }

  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  public String getMimeType() {
    return mimeType;
  }

  public byte[] getBytes() {
    return bytes;
  }
}
