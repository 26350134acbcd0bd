package com.pelmenix.orch.controller;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModelerServletTest {

  @Test
  public void administratorLogsInSeesTheMenuAndLogsOut() throws Exception {
    WebApp browser = new WebApp();
    assertTrue(browser.post("modeler", null).contains("NAME=PASSWORD"));
    assertTrue(browser.post("modeler", "USERID=admin&PASSWORD=wrong").contains("Wrong user id or password"));
    String menu = browser.post("modeler", "USERID=admin&PASSWORD=admin");
    assertTrue(menu.contains("Logged in as Administrator"));
    assertTrue(menu.contains("_MODEUSERS") && menu.contains("_MODECONFIG") && menu.contains("_MODEMODEL") && menu.contains("_MODELOGS"));
    assertTrue(browser.post("modeler", "ACTION=LOGOUT&PARAMS=0").contains("NAME=PASSWORD"));
  }
}
