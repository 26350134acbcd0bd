/*
 * Drives the modeler servlet through one browser session: the login form, a rejected password, the
 * administrator's menu and logout. It then reads the stored row to check that the password is kept
 * as cciUser.hashPassword of the id and password.
 */
package com.pelmenix.orch.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmenix.orch.auxilliary.cciOrchestra;
import com.pelmenix.orch.cciUser;
import com.pelmenix.utils.db.Rset;

import org.junit.Test;

public class ModelerServletTest {

  @Test
  public void administratorLogsInSeesTheMenuAndLogsOut() throws Exception {
    WebApp browser = new WebApp();
    // With no session and no form, the reply is the login page, recognised by its password field.
    assertTrue(browser.post("modeler", null).contains("NAME=PASSWORD"));
    assertTrue(browser.post("modeler", "USERID=admin&PASSWORD=wrong").contains("Wrong user id or password"));
    String menu = browser.post("modeler", "USERID=admin&PASSWORD=admin");
    assertTrue(menu.contains("Logged in as Administrator"));
    // Each of the four menu entries is recognised by its action suffix.
    assertTrue(menu.contains("_MODEUSERS") && menu.contains("_MODECONFIG") && menu.contains("_MODEMODEL") && menu.contains("_MODELOGS"));
    assertTrue(browser.post("modeler", "ACTION=LOGOUT&PARAMS=0").contains("NAME=PASSWORD"));
    Rset rs = cciOrchestra.global_env().db("orchestra_model_db").execute_query("select user_password from orchestra_users where userId='admin'");
    assertTrue(rs.next());
    assertEquals("the password is stored hashed", cciUser.hashPassword("admin", "admin"), rs.getString(1));
  }
}
