package com.pelmenix.orch.controller;

import com.pelmenix.components.download.cciDownload;
import com.pelmenix.orch.cciCache;

/**
 * The download class of the wizard test model: a text naming the key
 */
public class cciSampleDownload implements cciDownload
{
 public byte[] getDownload(String key, cciCache cache)
 {
  // getBytes() uses the platform default charset, so only a key outside ASCII can give different
  // bytes.
  return ("Report for " + key).getBytes();
 }

 public String getLinkTitle()
 {
  return "Report";
 }

 public String getMimeType()
 {
  return "text/plain";
 }

 public String getId(cciCache cache)
 {
  return "report";
 }

 public String getKey(cciCache cache)
 {
  return "";
 }
}
