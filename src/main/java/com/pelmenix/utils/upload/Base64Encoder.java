package com.pelmenix.utils.upload;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * Encodes text as Base64.
 */
public class Base64Encoder {

        /**
        * @param s the text to encode (its UTF-8 bytes)
        * @return the Base64 form of the text
        */
        public static String encode(String s) {
          return Base64.getEncoder().encodeToString(s.getBytes(Charset.forName("UTF-8")));
        }
}
