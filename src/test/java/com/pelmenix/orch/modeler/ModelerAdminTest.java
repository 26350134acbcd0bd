/*
 * Drives the modeler's admin screens as a browser does: every action is posted with the display id
 * scraped from the current page, so each step needs the page the previous step returned. Tests
 * add, edit and delete users and groups and check privilege limits. They also check HTML and
 * JavaScript escaping of names, write and remove properties, templates and data sources in
 * env.xml, and deploy, undeploy and delete models. Names and model ids carry a time stamp so each
 * run uses fresh entries.
 */
package com.pelmenix.orch.modeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmenix.orch.auxilliary.cciEnv;
import com.pelmenix.orch.auxilliary.cciOrchestra;
import com.pelmenix.orch.cciUser;
import com.pelmenix.orch.controller.WebApp;
import com.pelmenix.utils.db.Rset;
import com.pelmenix.utils.db.DBAccess;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The modeler's main menu, user and group admin, configuration admin and model list, run as a browser runs them. */
public class ModelerAdminTest {

  /** the id of the display on the page, which prefixes its actions and fields */
  private static String id(String page) {
    // Takes the digits of the first match such as '123_MODEUSERS' as the display id; the test
    // fails if the page has none.
    Matcher m = Pattern.compile("'(\\d+)_[A-Z]").matcher(page);
    assertTrue(m.find());
    return m.group(1);
  }

  /** posts the display's action with its parameter, prompt answer and fields (name, value, ...) */
  private static String act(WebApp browser, String page, String action, String params, String prompt, String... fields) throws Exception {
    // The id must come from the page being acted on, which is why every call takes the previous
    // page.
    String d = id(page);
    // PARAMS and PROMPT are not encoded here, so callers URL-encode any that hold special
    // characters.
    String form = "ACTION=" + d + "_" + action + "&PARAMS=" + params + "&PROMPT=" + prompt;
    for (int i = 0; i < fields.length; i += 2)
      form += "&" + d + fields[i] + "=" + URLEncoder.encode(fields[i + 1], "UTF-8");
    return browser.post("modeler", form);
  }

  /** the line of env.xml (in the working directory) naming the entry */
  private static String envLine(String name) throws Exception {
    // A line matches if it holds the name in double quotes. When none does, the empty string
    // returned lets deleted entries be checked against "".
    for (String line : new String(Files.readAllBytes(Paths.get("env.xml")), "ISO-8859-1").split("\n"))
      if (line.contains("\"" + name + "\"")) return line;
    return "";
  }

  @Test
  public void userAdminAddsEditsAndDeletesAndADeniedPrivilegeHidesItsMenuItemAndRefusesItsActions() throws Exception {
    // The time stamp gives this run its own user and group names.
    String user = "u" + System.currentTimeMillis() % 100000000, group = "g" + user;
    WebApp admin = new WebApp();
    String page = act(admin, admin.post("modeler", "USERID=admin&PASSWORD=admin"), "MODEUSERS", "0", "");
    page = act(admin, page, "ADDGROUP", "", group);
    // The new group's id is read from the SHOWGROUP link whose text is the group name.
    Matcher m = Pattern.compile("_SHOWGROUP','(\\d+)'\\)\">" + group + "<").matcher(page);
    assertTrue(m.find());
    String gid = m.group(1);
    page = act(admin, page, "EDITGROUP", gid, "");
    page = act(admin, page, "SAVEGROUP", "0", "", "_name", group, "_privilege_em", "1", "_privilege_vl", "1");
    page = act(admin, page, "SHOWGROUP", gid, "");
    page = act(admin, page, "ADDUSER", gid, user);
    assertTrue(page.contains("(" + user + ")New User"));
    page = act(admin, page, "EDITUSER", user, "");
    // The user is saved with the name John Doe, the new group and a set of privileges; the list
    // entry then shows the id and full name.
    page = act(admin, page, "SAVEUSER", "0", "", "_firstname", "John", "_lastname", "Doe", "_group", gid,
        "_privilege_em", "3", "_privilege_co", "2", "_privilege_mu", "1", "_privilege_vl", "1");
    assertTrue(page.contains("(" + user + ")John Doe"));

    DBAccess db = cciOrchestra.global_env().db("orchestra_model_db");
    // Gives the new user a known password, in the hashed form the login compares against.
    db.execute_update("update orchestra_users set user_password='" + cciUser.hashPassword(user, "pw") + "' where userId='" + user + "'");
    String menu = new WebApp().post("modeler", "USERID=" + user + "&PASSWORD=pw");
    assertTrue(menu.contains("Logged in as Doe") && menu.contains("_MODECONFIG") && menu.contains("_MODELOGS"));
    // These privileges show the configuration and log items, but not the model or user items.
    assertFalse(menu.contains("_MODEMODEL") || menu.contains("_MODEUSERS"));
    String model = "" + (800000000 + System.currentTimeMillis() % 100000000);
    cciOrchestra.global_env().db("orchestra_model_db").execute_update("insert into orchestra_models (model_id,model_name,model_author,model_status) values (" + model + ",'Kept','admin',0)");
    WebApp denied = new WebApp();
    // The denied session still posts deploy and delete directly; the status staying 0 shows both
    // are refused, and create shows no Save Model.
    String list = act(denied, denied.post("modeler", "USERID=" + user + "&PASSWORD=pw"), "MODEL_MANAGE", "0", "");
    act(denied, list, "DEPLOYMODEL", model, "");
    act(denied, list, "DELETEMODEL", model, "Y");
    assertFalse(act(denied, list, "MODEL_CREATE", "0", "").contains("Save Model"));
    Rset rs = cciOrchestra.global_env().db("orchestra_model_db").execute_query("select model_status from orchestra_models where model_id=" + model);
    assertTrue(rs.next());
    assertEquals("0", rs.getString(1));
    db.execute_update("update orchestra_users set user_lastname=null where userId='" + user + "'");
    // With the last name removed, the menu must not print the word null.
    assertFalse("a missing last name", new WebApp().post("modeler", "USERID=" + user + "&PASSWORD=pw").contains("Logged in as null"));

    // The admin session keeps acting on its last page, whose display id is still valid.
    page = act(admin, page, "DELETEUSER", user, "Y");
    assertFalse(page.contains("(" + user + ")"));
    page = act(admin, page, "DELETEGROUP", gid, "Y");
    assertFalse(page.contains(group));
  }

  @Test
  public void namesWithMarkupShowAsTextInUserAndConfigAdmin() throws Exception {
    // shown is the HTML-escaped form of name, and js is its JavaScript hex-escaped form used
    // inside link arguments.
    String stamp = "" + System.currentTimeMillis() % 100000000, name = "Tom & \"Jerry\" <b>" + stamp, shown = "Tom &amp; &quot;Jerry&quot; &lt;b&gt;" + stamp;
    String js = "Tom \\x26 \\x22Jerry\\x22 \\x3Cb\\x3E" + stamp, user = "u" + name;
    WebApp admin = new WebApp();
    String page = act(admin, admin.post("modeler", "USERID=admin&PASSWORD=admin"), "MODEUSERS", "0", "");
    // The prompt carries the raw name, so it is URL-encoded here because act does not encode
    // prompts.
    page = act(admin, page, "ADDGROUP", "", URLEncoder.encode(name, "UTF-8"));
    Matcher m = Pattern.compile("_SHOWGROUP','(\\d+)'\\)\">" + Pattern.quote(shown) + "<").matcher(page);
    assertTrue(m.find());
    String gid = m.group(1);
    page = act(admin, page, "SHOWGROUP", gid, "");
    page = act(admin, page, "ADDUSER", gid, URLEncoder.encode(user, "UTF-8"));
    page = act(admin, page, "EDITUSER", URLEncoder.encode(user, "UTF-8"), "");
    assertTrue(page.contains("<font color=white>u" + shown + "</font>"));
    page = act(admin, page, "SAVEUSER", "0", "", "_firstname", name, "_lastname", name, "_group", gid);
    // The id inside the EDITUSER call is JavaScript-escaped, while the visible id and names are
    // HTML-escaped.
    assertTrue(page.contains("_EDITUSER','u" + js + "')") && page.contains("(u" + shown + ")" + shown + " " + shown + "</font>"));
    page = act(admin, page, "EDITUSER", URLEncoder.encode(user, "UTF-8"), "");
    assertTrue(page.contains("firstname\" VALUE=\"" + shown + "\">") && page.contains("lastname\" VALUE=\"" + shown + "\">") && page.contains(">" + shown + "</OPTION>"));
    cciOrchestra.global_env().db("orchestra_model_db").execute_update("update orchestra_users set user_password='" + cciUser.hashPassword(user, "pw") + "' where userId='" + user + "'");
    // Logging in with the marked-up id shows the marked-up last name escaped in the menu.
    assertTrue(new WebApp().post("modeler", "USERID=" + URLEncoder.encode(user, "UTF-8") + "&PASSWORD=pw").contains("Logged in as " + shown + "</font>"));
    act(admin, page, "DELETEGROUP", gid, "Y");

    // The inner act opens the configuration menu, and the outer one opens its properties list from
    // the page that returned.
    page = act(admin, act(admin, page, "MODECONFIG", "0", ""), "CONFIG_PROPERTIES", "0", "");
    page = act(admin, page, "ADDPROPERTY", "", URLEncoder.encode(name, "UTF-8"));
    page = act(admin, page, "SAVEPROPERTY", "0", "", "_value", "a \"b\"");
    assertTrue(page.contains("<font color=white>" + shown + "</font>") && page.contains("_EDITPROPERTY','" + js + "')"));
    page = act(admin, page, "EDITPROPERTY", URLEncoder.encode(name, "UTF-8"), "");
    // The quoted value is shown HTML-escaped inside the edit field.
    assertTrue(page.contains("Edit Property " + shown + "</b>") && page.contains("VALUE=\"a &quot;b&quot;\">"));
    act(admin, page, "DELETEPROPERTY", URLEncoder.encode(name, "UTF-8"), "Y");
  }

  @Test
  public void configAdminAddsSavesAndDeletesAPropertyATemplateAndADataSourceInEnvXml() throws Exception {
    String stamp = "" + System.currentTimeMillis() % 100000000, property = "color" + stamp, template = "NOTE" + stamp, source = "reports" + stamp;
    WebApp browser = new WebApp();
    String page = act(browser, browser.post("modeler", "USERID=admin&PASSWORD=admin"), "MODECONFIG", "0", "");
    page = act(browser, page, "CONFIG_PROPERTIES", "0", "");
    page = act(browser, page, "ADDPROPERTY", "", property);
    page = act(browser, page, "SAVEPROPERTY", "0", "", "_value", "blue");
    // Saving writes the value into the property's line in env.xml.
    assertTrue(envLine(property).contains("VALUE=\"blue\""));
    page = act(browser, page, "CONFIG_TEMPLATES", "0", "");
    page = act(browser, page, "ADDTEMPLATE", "", template);
    page = act(browser, page, "SAVETEMPLATE", "0", "", "_class", "com.pelmenix.orch.components.cciSimpleQuestion",
        "_httpclass", "com.pelmenix.orch.components.cciSimpleQuestionHtmlDisplay", "Idename", "Note", "_gif", "question.gif");
    assertTrue(envLine(template).contains("CLASS=\"com.pelmenix.orch.components.cciSimpleQuestion\""));
    page = act(browser, page, "CONFIG_DATASOURCE", "0", "");
    page = act(browser, page, "ADDDATASOURCE", "", source);
    // Adding a data source alone already writes a DBSOURCE line.
    assertTrue(envLine(source).startsWith("<DBSOURCE"));
    page = act(browser, page, "SAVEDATASOURCE", "0", "", "_dbid", "HSQL", "_url", "jdbc:hsqldb:mem:reports",
        "_driver", "org.hsqldb.jdbc.JDBCDriver", "_userid", "SA", "_password", "", "_other", "DSN=rep\r\nDBPATH=data");
    String line = envLine(source);
    assertTrue(line.contains("DBID=\"HSQL\"") && line.contains("URL=\"jdbc:hsqldb:mem:reports\"") && line.contains("USERNAME=\"SA\"")
        && line.contains("DSN=\"rep\"") && line.contains("DBPATH=\"data\""));

    // a new session deletes them without editing them first, only on Y
    WebApp other = new WebApp();
    page = act(other, other.post("modeler", "USERID=admin&PASSWORD=admin"), "MODECONFIG", "0", "");
    page = act(other, page, "CONFIG_DATASOURCE", "0", "");
    // Deleting with the answer N keeps all three entries, in the page and in env.xml.
    page = act(other, page, "DELETEDATASOURCE", source, "N");
    page = act(other, page, "DELETETEMPLATE", template, "N");
    page = act(other, page, "DELETEPROPERTY", property, "N");
    assertTrue(page.contains(source));
    assertTrue(envLine(source).length() > 0 && envLine(template).length() > 0 && envLine(property).length() > 0);
    page = act(other, page, "DELETEDATASOURCE", source, "Y");
    page = act(other, page, "DELETETEMPLATE", template, "Y");
    page = act(other, page, "DELETEPROPERTY", property, "Y");
    assertFalse(page.contains(source));
    assertEquals("", envLine(source) + envLine(template) + envLine(property));
    // Deleting the new entries leaves the model database's own source untouched.
    assertTrue(envLine("orchestra_model_db").contains("DBID=\"HSQL\""));
  }

  @Test
  public void envXmlKeepsFtpSourcesAndControllers() throws Exception {
    cciEnv env = new cciEnv();
    // loadString parses an FTP source and a controller, and toXML must write both back.
    env.loadString("<CCIENVIRONMENT><FTPSOURCE NAME=\"files\" PWD=\"p\" SNAME=\"ftp.example.com\" UNAME=\"u\"/>"
        + "<CONTROLLER NAME=\"NORMAL\" HTTPCLASS=\"com.pelmenix.orch.controller.cciMvcController\"/></CCIENVIRONMENT>");
    assertEquals("ftp.example.com", env.getFtpSource("files").getSName());
    String xml = env.toXML();
    assertTrue(xml.contains("<FTPSOURCE NAME=\"files\"  PWD=\"p\"  SNAME=\"ftp.example.com\"  UNAME=\"u\" >"));
    assertTrue(xml.contains("<CONTROLLER NAME=\"NORMAL\"  HTTPCLASS=\"com.pelmenix.orch.controller.cciMvcController\" />"));
  }

  @Test
  public void modelListDeploysUndeploysAndDeletesOnlyOnY() throws Exception {
    WebApp browser = new WebApp();
    String page = act(browser, browser.post("modeler", "USERID=admin&PASSWORD=admin"), "MODEMODEL", "0", "");
    // The 900000000 base plus the stamp gives a model id that will not repeat.
    String model = "" + (900000000 + System.currentTimeMillis() % 100000000);
    cciOrchestra.global_env().db("orchestra_model_db").execute_update("insert into orchestra_models (model_id,model_name,model_version,model_author,model_status) values (" + model + ",'Bike','1.0','admin',0)");
    // The author column shows the administrator's full name, not the id admin.
    String row = model + "</font></TD><TD bgcolor=\"#B0B0E0\"><FONT color=\"black\">Bike</font></TD><TD bgcolor=\"#B0B0E0\"><FONT color=\"black\">1.0"
        + "</font></TD><TD bgcolor=\"#B0B0E0\"><FONT color=\"black\">Orchestra Administrator</font></TD><TD bgcolor=\"#B0B0E0\"><FONT color=\"black\">";
    page = act(browser, page, "MODEL_MANAGE", "0", "");
    assertTrue(page.contains(row + "Not deployed"));
    // Deploying moves the model off the manage list; the deploy list then shows it as Deployed.
    page = act(browser, page, "DEPLOYMODEL", model, "");
    assertFalse(page.contains(row));
    page = act(browser, page, "MODEL_DEPLOY", "0", "");
    assertTrue(page.contains(row + "Deployed"));
    // Undeploying with Y removes it from the deploy list.
    page = act(browser, page, "UNDEPLOYMODEL", model, "Y");
    assertFalse(page.contains(row));
    page = act(browser, page, "MODEL_MANAGE", "0", "");
    // N keeps the model listed as Not deployed; only Y deletes it.
    page = act(browser, page, "DELETEMODEL", model, "N");
    assertTrue(page.contains(row + "Not deployed"));
    page = act(browser, page, "DELETEMODEL", model, "Y");
    assertFalse(page.contains(row));
    assertTrue(act(browser, page, "MODEL_CREATE", "0", "").contains("Save Model"));
  }
}
