package com.pelmenix.components.template;

import com.pelmenix.utils.exceptions.cciException;

import java.util.HashMap;

/**
 * Constructs that wish to have customized functionality should implement
 * this interface in order to be called.
 */
public interface cciTemplateDisplay {

  /**
   * Generates HTML to be display
   */
  public Object generateHtml(cciConstruct construct, HashMap params) throws cciException;
}
