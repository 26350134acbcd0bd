package com.pelmenix.components.template;

public class cciSynchronizerElement
{
  // Basic required functionality
  private String entity = "";
  /**
   * An empty composite means none: the display then shows the entity alone, without brackets.
   */
  private String composite = "";
  private String group = "";

  /** retrieve the entity */
  public String getEntity() { return entity; }
  /** retrieve the composite */
  public String getComposite() { return composite; }
  /** retrieve the group */
  public String getGroup() { return group; }

  /** set the entity */
  public void setEntity(String data) { entity = data; }
  /** set the composite */
  public void setComposite(String data) { composite = data; }
  /** set the group */
  public void setGroup(String data) { group = data; }
}
