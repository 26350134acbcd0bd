/*
 * Debug helper: active always answers true; log prints each message to standard output.
 */
package com.pelmenix.utils.logger;

public class cciDebugLogger extends Exception {
 public static boolean active() {
  return true;
 }

 public static void log(String s) {
  System.out.println(s);
 }
}
