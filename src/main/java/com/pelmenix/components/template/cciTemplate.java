package com.pelmenix.components.template;

import com.pelmenix.utils.exceptions.cciException;

/**
 * Java representation of a template.
 */
public interface cciTemplate {

  /**
   * Retrieves the Id of the Template
   */
  public String getId() throws cciException;

  /**
   * Retrieves the Xml representation of the Template
   */
  public String getXml() throws cciException;

  /**
   * Retrieves the Java Object Class name for this template
   */
  public String getObjectClassName() throws cciException;

  /**
   * Retrieves the Java User Interface Class name for this template
   */
  public String getUiClassName() throws cciException;
}
