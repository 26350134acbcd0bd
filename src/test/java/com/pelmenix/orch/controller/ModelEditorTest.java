/*
 * Drives the modeler web page through WebApp posts, the way a user would: log in, open modelling
 * mode, create a model, then add and edit entities through the tree menu. Every action is posted
 * as "<id>_<ACTION>", where the id is scraped with a regex from act(...) or showmenu(...) calls in
 * the last returned page. Each step therefore needs the page from the step before it. Editor keeps
 * one browser session and the latest page. Some tests save the model and read it back from
 * orchestra_models, one opens it in the wizard, and one loads model XML directly.
 */
package com.pelmenix.orch.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelmenix.orch.auxilliary.cciOrchestra;
import com.pelmenix.orch.cciModel;
import com.pelmenix.orch.components.cciAction;
import com.pelmenix.orch.components.cciActionButton;
import com.pelmenix.utils.db.Rset;
import com.pelmenix.utils.parser.ElementNode;
import com.pelmenix.utils.parser.XMLParser;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The model editor as its user runs it: tree menu actions, entity editors, save and reopen. */
public class ModelEditorTest {

  /** one modeler session with a new model open, its tree view's id and the last page */
  static class Editor {
    /**
     * One browser session; its cookies carry the login across posts.
     */
    WebApp browser = new WebApp();
    /**
     * view is the tree view's id, page is the HTML of the last response, and module is the id of
     * the module added last.
     */
    String view, page, module;

    /**
     * Logs in, then takes MODEMODEL's id from the login response and MODEL_CREATE's id from the
     * next page. The SAVEMODEL id on the created model's page is the tree view's id. The order is
     * fixed because each id appears only on the previous page.
     */
    Editor() throws Exception {
      post("USERID", "admin", "PASSWORD", "admin");
      post("ACTION", find(page, "act\\('(\\d+)_MODEMODEL'") + "_MODEMODEL");
      view = find(post("ACTION", find(page, "act\\('(\\d+)_MODEL_CREATE'") + "_MODEL_CREATE"), "act\\('(\\d+)_SAVEMODEL'");
    }

    /** posts the fields (name, value, ...) and keeps the page */
    String post(String... fields) throws Exception {
      // Fields alternate name, value and must come in pairs. Only the values are URL-encoded, so
      // post("A", "x y", "B", "1") sends "A=x+y&B=1".
      StringBuffer form = new StringBuffer();
      for (int i = 0; i < fields.length; i += 2)
        form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
      return page = browser.post("modeler", form.toString());
    }

    /** the tree menu's entry: <view>_<action> on a node, with a name */
    String menu(String action, String node, String name) throws Exception {
      // TREELEAF names the node to act on, PROMPT the new entity's name, and PARAMS is sent empty.
      return post("ACTION", view + "_" + action, "TREELEAF", node, "PROMPT", name, "PARAMS", "");
    }

    /** adds a module, whose editor opens: returns its id */
    String module() throws Exception {
      // Adds the module at the root (empty node); the DONEENTITY id on its editor page is the
      // module's id, kept in module.
      return module = find(menu("ADD_MODULE", "", "Mod"), "act\\('(\\d+)_DONEENTITY'");
    }

    /** Save Model in the tree menu, then Save in its form */
    String save(String name, String version) throws Exception {
      // SAVEMODEL from the tree menu opens a form with its own id, found by its act(...,'0') call.
      // The name and version fields are sent under that id.
      String save = find(post("ACTION", view + "_SAVEMODEL"), "act\\('(\\d+)_SAVEMODEL','0'");
      return post("ACTION", save + "_SAVEMODEL", save + "_name", name, save + "_version", version);
    }

    /** adds an entity of the template to the module; its editor opens: returns the entity's id */
    String add(String template, String name) throws Exception {
      // Editors end with either a DONE or a SAVE button, and the regex accepts both.
      return find(menu("ADD_" + template, module, name), "act\\('(\\d+)_(?:DONE|SAVE)ENTITY'");
    }
  }

  /**
   * Returns group 1 of the first match; if nothing matches, the assertion fails with the regex as
   * its message.
   */
  static String find(String page, String regex) {
    Matcher m = Pattern.compile(regex).matcher(page);
    assertTrue(regex, m.find());
    return m.group(1);
  }

  @Test
  public void addingAModuleOrAnEntityOpensItsEditor() throws Exception {
    Editor e = new Editor();
    e.module();
    assertTrue(e.page.contains("Edit Module: Mod"));
    // Adding from the tree menu answers with the new entity's editor page.
    assertTrue(e.menu("ADD_SIMPLEQUESTION", e.module, "Size").contains("Edit Question: Size"));
  }

  @Test
  public void namesWithMarkupShowAsTextAndModuleColumnsKeepTheirOrder() throws Exception {
    // The timestamp makes the name unique among saved models. shown escapes & first, so the & of
    // the other entities is not escaped again.
    String name = "Tom & \"Jerry\" <b>" + System.currentTimeMillis(), shown = name.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    Editor e = new Editor();
    String group = find(e.menu("ADD_MODULE", "", name), "act\\('(\\d+)_DONEENTITY'"), m2 = "", m10 = "";
    e.menu("ADD_SIMPLEQUESTION", group, name);
    for (int i = 1; i <= 10; i++) {
      // Ten modules, so M10 exists; as text "M10" sorts before "M2", which the order check below
      // relies on.
      String id = find(e.menu("ADD_MODULE", "", "M" + i), "act\\('(\\d+)_DONEENTITY'");
      if (i == 2) m2 = id;
      if (i == 10) m10 = id;
    }
    e.post("ACTION", e.view + "_SHOWWINDOW", "PARAMS", m10);
    e.post("ACTION", e.view + "_SHOWWINDOW", "PARAMS", m2);
    e.post("ACTION", e.view + "_SHOWWINDOW", "PARAMS", group);
    // M2 must come before M10, in the order they were created rather than in text order.
    assertTrue(e.page.indexOf("<B>M2</B>") > 0 && e.page.indexOf("<B>M2</B>") < e.page.indexOf("<B>M10</B>"));
    assertTrue(e.page.contains("<FONT color=white>" + shown + "</font>") && e.page.contains("<B>" + shown + "</B>"));
    // Inside the JavaScript copy('...') literal, the markup characters are written as \x hex
    // escapes: & as \x26, " as \x22, < as \x3C and > as \x3E.
    assertTrue(e.page.contains("copy('" + name.replace("&", "\\x26").replace("\"", "\\x22").replace("<", "\\x3C").replace(">", "\\x3E") + "','"));
    // The version contains a double quote, checked later as &quot; in the reopened form.
    e.save(name, "1\"2");
    Rset rs = cciOrchestra.global_env().db("orchestra_model_db").execute_query("select model_id from orchestra_models where model_name = '" + name + "'");
    assertTrue(rs.next());
    // Opens model management, then the saved model by its id, then its save form, whose fields
    // should hold the escaped name and version.
    e.post("ACTION", find(e.page, "act\\('(\\d+)_MODEL_MANAGE'") + "_MODEL_MANAGE");
    e.post("ACTION", find(e.page, "act\\('(\\d+)_EDITMODEL','" + rs.getString(1) + "'") + "_EDITMODEL", "PARAMS", rs.getString(1));
    e.post("ACTION", find(e.page, "act\\('(\\d+)_SAVEMODEL'") + "_SAVEMODEL");
    assertTrue(e.page.contains("VALUE=\"" + shown + "\">") && e.page.contains("VALUE=\"1&quot;2\">"));
  }

  @Test
  public void deletingAModuleDeletesItsGroupsAndEntities() throws Exception {
    Editor e = new Editor();
    e.module();
    e.menu("ADD_GROUP", e.module, "Sub");
    e.add("SIMPLEQUESTION", "Size");
    // Deleting the module, which holds a group and a question, must not report that a group could
    // not be deleted.
    assertFalse(e.page, e.menu("DELETEMODULE", e.module, "").contains("Unable to delete group"));
  }

  @Test
  public void entityEditorShowsAndAppliesTheEntityOfItsNode() throws Exception {
    Editor e = new Editor();
    e.module();
    String q = e.add("SIMPLEQUESTION", "Size");
    e.menu("MODIFYENTITY", q, "");
    // MODIFYENTITY reopens the question's editor with its name filled in.
    assertTrue(e.page.contains("NAME=\"" + q + "_name\" VALUE=\"Size\""));
    e.post("ACTION", q + "_DONEENTITY", q + "_label", "Pick a size");
    assertTrue(e.page.contains("Pick a size</TEXTAREA>"));
  }

  @Test
  public void ruleEditorAppliesPatternEdits() throws Exception {
    Editor e = new Editor();
    e.module();
    String q = e.add("SIMPLEQUESTION", "Size");
    String r = e.add("SIMPLERULE", "R");
    // Takes the id of the rule tree's ROOT node from the showmenu call for rule r.
    String root = find(e.page, "showmenu\\('main.SimpleRule','(\\d+)','" + r + "','ROOT'");
    assertTrue(e.post("ACTION", r + "_ADDPATTERN", "TREELEAF", root).contains("Edit Pattern Node of R"));
    // PAGEPARAMS names the question to test; the pattern is shown as "Size.selection = L".
    e.post("ACTION", r + "_SAVENODE", "PAGEPARAMS", q, r + "_operator", "equals", r + "_value", "L", r + "_property", "selection");
    assertTrue(e.page.contains("Size.selection = L"));
    e.post("ACTION", r + "_ADDANDCLAUSE", "TREELEAF", root);
    String and = find(e.page, "showmenu\\('main.SimpleRule','(\\d+)','" + r + "','AND'");
    // Moves the AND clause under itself; the test expects it to stay in the tree as an AND node of
    // r.
    e.post("ACTION", r + "_MOVECLAUSE", "TREELEAF", and, "PAGEPARAMS", and);
    assertTrue("a clause moved under itself stays", e.page.contains("'" + and + "','" + r + "','AND'"));
  }

  @Test
  public void compositeNavigatorSynchronizerAndExporterEditorsShow() throws Exception {
    Editor e = new Editor();
    e.module();
    // Each pair is a template and the suffix of a field that template's editor must render, named
    // "<id><suffix>".
    String[][] editors = {{"COMPOSITE", "_compositename"}, {"NAVIGATOR", "_synchronizer"}, {"SYNCHRONIZER", "_manager"}, {"EXPORTER", "_class"}};
    for (int i = 0; i < editors.length; i++) {
      String id = e.add(editors[i][0], "E" + i);
      assertTrue(editors[i][0], e.page.contains("NAME=\"" + id + editors[i][1] + "\""));
    }
  }

  /**
   * SHOWN is NAME with &, ", < and > written as HTML entities.
   */
  static final String NAME = "Tom & \"Jerry\" <b>", SHOWN = "Tom &amp; &quot;Jerry&quot; &lt;b&gt;";

  @Test
  public void editorsShowTypedNamesAsText() throws Exception {
    Editor e = new Editor();
    assertTrue(e.menu("ADD_MODULE", "", NAME).contains("Edit Module: " + SHOWN + "</b>"));
    // module is set by hand because module() always names the module "Mod".
    e.module = find(e.page, "act\\('(\\d+)_DONEENTITY'");
    String[] types = {"COMPOSITE", "NAVIGATOR", "HTMLWIZARDPAGE", "SIMPLERULE", "EXPORTER"};
    for (int i = 0; i < types.length; i++) {
      // The index is appended so each entity's name is distinct.
      String id = e.add(types[i], NAME + i);
      assertTrue(types[i], e.page.contains(": " + SHOWN + i + "</b>") && e.page.contains(id + "_name\" VALUE=\"" + SHOWN + i + "\""));
    }
  }

  @Test
  public void editorsShowTypedContentsAndValuesAsText() throws Exception {
    Editor e = new Editor();
    e.module();
    String q = e.add("SIMPLEQUESTION", "Size");
    String p = e.add("HTMLWIZARDPAGE", "Page1");
    e.post("ACTION", p + "_ADDCOLUMN", "PAGEPARAMS", "0");
    e.post("ACTION", p + "_ADDROW", "PAGEPARAMS", "0");
    e.post("ACTION", p + "_EDIT", "PAGEPARAMS", "0:0");
    // The second EDIT on the same cell posts its contents; the cell and its textarea must both
    // show the text escaped.
    e.post("ACTION", p + "_EDIT", "PAGEPARAMS", "0:0", p + "_contents", NAME, p + "_celltype", "0", p + "_colspan", "1");
    assertTrue(e.page.contains("<BR>" + SHOWN + "</TD>") && e.page.contains("ROWS=5>" + SHOWN + "</TEXTAREA>"));
    String r = e.add("SIMPLERULE", "R");
    e.post("ACTION", r + "_ADDPATTERN", "TREELEAF", find(e.page, "showmenu\\('main.SimpleRule','(\\d+)','" + r + "','ROOT'"));
    e.post("ACTION", r + "_SAVENODE", "PAGEPARAMS", q, r + "_operator", "equals", r + "_value", NAME, r + "_property", "selection");
    // ADDACTION on node "0" opens the action form; SAVEACTION then sets action Act on question q
    // with value NAME.
    e.post("ACTION", r + "_ADDACTION", "TREELEAF", "0");
    e.post("ACTION", r + "_SAVEACTION", "PAGEPARAMS", q, r + "_operator", "Act", r + "_value", NAME);
    assertTrue(e.page.contains("Size.selection = " + SHOWN + "<A") && e.page.contains("Act Size " + SHOWN + "<A"));
    // Reopens the action, whose textarea must show the value escaped; CANCELACTION then closes
    // that form before the navigator is added.
    e.post("ACTION", r + "_MODIFYACTION", "TREELEAF", find(e.page, "showmenu\\('main.SimpleRule','(\\d+)','" + r + "','ACTION'"));
    assertTrue(e.page.contains(r + "_value\">" + SHOWN + "</TEXTAREA>"));
    e.post("ACTION", r + "_CANCELACTION");
    String n = e.add("NAVIGATOR", "Nav");
    e.post("ACTION", n + "_ADDPAGE");
    e.post("ACTION", n + "_EDITPAGE", "PAGEPARAMS", "0");
    // Posting to the already open page 0 sets its description and source, and both must be shown
    // escaped.
    e.post("ACTION", n + "_EDITPAGE", "PAGEPARAMS", "0", n + "_mdescription", NAME, n + "_msource", NAME);
    assertTrue(e.page.contains("<B>" + SHOWN + "</B>") && e.page.contains(n + "_msource\" VALUE=\"" + SHOWN + "\""));
  }

  @Test
  public void actionOptionsAreWrittenInsideTheirElement() throws Exception {
    // Loads env.xml from a file, so models can be built without the web app.
    cciOrchestra.preload("env.xml", "file");
    cciModel model = new cciModel();
    model.load(new XMLParser("<ORCHMODEL ID=\"1\"><ACTIONBUTTON ID=\"2\" NAME=\"B\"><OPTION KEY=\"k\" DESCRIPTION=\"f.xml\"/>"
        + "</ACTIONBUTTON></ORCHMODEL>", true, "string").getRoot());
    cciModel reloaded = new cciModel();
    // Round trip: the model is written with toXML and parsed again, and option k must survive.
    reloaded.load(new XMLParser(model.toXML(), true, "string").getRoot());
    assertEquals("f.xml", ((cciActionButton) reloaded.getEntity("2")).getActionXMLOptions().get("k"));
    cciAction action = new cciAction();
    action.getActionXMLOptions().put("k", "f.xml");
    // A new action's only option must be the first child element of its XML root.
    ElementNode node = new XMLParser(action.toXML(model), true, "string").getRoot();
    assertEquals("OPTION", ((ElementNode) node.getChildren().get(0)).getType());
  }

  @Test
  public void actionOptionsAreMovedAndDeletedInTheSavedModel() throws Exception {
    Editor e = new Editor();
    e.module();
    String b = e.add("ACTIONBUTTON", "Go");
    String[] keys = {"k1", "k3", "k2"};
    // Options are added as k1, k3, k2. Moving k3 up gives k3 k1 k2, moving k1 down gives k3 k2 k1,
    // and deleting k2 leaves k3 then k1, which the saved XML must show.
    for (int i = 0; i < keys.length; i++)
      e.post("ACTION", b + "_ADDXMLOPTION", b + "_optionkey_add", keys[i], b + "_optionval_add", keys[i] + ".xml");
    e.post("ACTION", b + "_UPXMLOPTION", "PAGEPARAMS", "k3");
    e.post("ACTION", b + "_DOWNXMLOPTION", "PAGEPARAMS", "k1");
    e.post("ACTION", b + "_DELETEXMLOPTION", "PAGEPARAMS", "k2");
    String name = "Options" + System.currentTimeMillis();
    e.save(name, "1");
    Rset rs = cciOrchestra.global_env().db("orchestra_model_db").execute_query("select model_xml from orchestra_models where model_name = '" + name + "'");
    assertTrue(rs.next());
    String xml = rs.getString(1);
    assertTrue(xml, xml.indexOf("KEY=\"k3\"") < xml.indexOf("KEY=\"k1\"") && xml.indexOf("KEY=\"k1\"") > 0);
    assertFalse(xml.contains("k2"));
  }

  @Test
  public void setDefaultActionOfARuleBuiltInTheEditorSetsTheAnswerInTheWizard() throws Exception {
    Editor e = new Editor();
    e.module();
    String k = e.add("SIMPLEQUESTION", "Kind");
    // The first option post also sets the type to SingleSelect; Kind gets n/Normal and x/Special,
    // and Gift below gets y/Yes.
    e.post("ACTION", k + "_ADDQUESTIONOPTION", k + "_type", "SingleSelect", k + "_optionkey_add", "n", k + "_optionval_add", "Normal");
    e.post("ACTION", k + "_ADDQUESTIONOPTION", k + "_optionkey_add", "x", k + "_optionval_add", "Special");
    String g = e.add("SIMPLEQUESTION", "Gift");
    e.post("ACTION", g + "_ADDQUESTIONOPTION", g + "_type", "SingleSelect", g + "_optionkey_add", "y", g + "_optionval_add", "Yes");
    String r = e.add("SIMPLERULE", "R");
    e.post("ACTION", r + "_ADDPATTERN", "TREELEAF", find(e.page, "showmenu\\('main.SimpleRule','(\\d+)','" + r + "','ROOT'"));
    // The rule fires when Kind's selection equals Special, and its action sets a default on Gift.
    e.post("ACTION", r + "_SAVENODE", "PAGEPARAMS", k, r + "_operator", "equals", r + "_value", "Special", r + "_property", "selection");
    e.post("ACTION", r + "_ADDACTION", "TREELEAF", "0");
    e.post("ACTION", r + "_SHOWACTIONDROPDOWN", "PAGEPARAMS", g, r + "_operator", "SetDefault");
    // SHOWACTIONDROPDOWN renders Gift's options as radio buttons; the first one's value becomes
    // the default.
    String value = find(e.page, "<INPUT TYPE=Radio NAME=\"" + r + "_value\" VALUE=\"(\\w+)\"");
    e.post("ACTION", r + "_SAVEACTION", "PAGEPARAMS", g, r + "_operator", "SetDefault", r + "_value", value);
    String name = "Gifts" + System.currentTimeMillis();
    e.save(name, "1");

    WebApp wizard = new WebApp();
    // A fresh session opens the saved model at Gift; before any answer, Yes is not selected.
    assertFalse(wizard.post("orchestra?MODEL=" + name + "&ENTITY=Gift", null).contains("selected >Yes"));
    // With Kind answered x, the rule's default selects Yes.
    assertTrue(wizard.post("orchestra", "CONTROLLER=NORMAL&eE" + k + "=x&eE" + g + "=_selector").contains("selected >Yes"));
    // The test expects the y sent with this post to count as the default coming back, so Yes is
    // not shown selected after Kind changes to n.
    assertFalse("the page posts the default back", wizard.post("orchestra", "CONTROLLER=NORMAL&eE" + k + "=n&eE" + g + "=y").contains("selected >Yes"));
    // The same post again counts as the user's own answer, so Yes is selected.
    assertTrue("then an answer of its own", wizard.post("orchestra", "CONTROLLER=NORMAL&eE" + k + "=n&eE" + g + "=y").contains("selected >Yes"));
  }

  @Test
  public void saveStoresXmlClassAndAuthorOrShowsTheCompileError() throws Exception {
    Editor e = new Editor();
    e.module();
    String f = e.add("USERFUNCTION", "half");
    // The source "return x/;" does not compile, so the save must show the compile error in red.
    e.post("ACTION", f + "_DONEENTITY", f + "_return", "double", f + "_args", "double x", f + "_source", "return x/;");
    String name = "Halves" + System.currentTimeMillis();
    e.save(name, "2");
    assertTrue(e.page.contains("<FONT COLOR=red><PRE>") && e.page.contains("Unable to compile the model functions"));
    e.menu("MODIFYENTITY", f, "");
    e.post("ACTION", f + "_DONEENTITY", f + "_source", "return x/2;");
    // After the source is fixed, saving the same name and version again succeeds.
    e.save(name, "2");
    Rset rs = cciOrchestra.global_env().db("orchestra_model_db").execute_query(
        "select model_id, model_version, model_author, model_xml from orchestra_models where model_name = '" + name + "'");
    assertTrue(rs.next());
    assertEquals("2", rs.getString(2));
    assertEquals("admin", rs.getString(3));
    assertTrue(rs.getString(4).contains("return x/2;"));
    // The saved model's compiled function class must have half(double).
    assertNotNull(cciOrchestra.findModelById("global", rs.getString(1)).getCompiledFunctionClass().getMethod("half", double.class));
  }

  @Test
  public void modelWithEveryEntityTypeSavesAndReopensAsBuilt() throws Exception {
    // Builds one entity of each template with some content, saves and reopens the model, then
    // checks each editor shows what was entered.
    Editor e = new Editor();
    e.module();
    String q = e.add("SIMPLEQUESTION", "Color");
    e.post("ACTION", q + "_ADDQUESTIONOPTION", q + "_label", "Pick", q + "_optionkey_add", "red", q + "_optionval_add", "Red");
    String b = e.add("ACTIONBUTTON", "Go");
    e.post("ACTION", b + "_ADDXMLOPTION", b + "_optionkey_add", "opt1", b + "_optionval_add", "f1.xml");
    String r = e.add("SIMPLERULE", "R");
    e.post("ACTION", r + "_ADDPATTERN", "TREELEAF", find(e.page, "showmenu\\('main.SimpleRule','(\\d+)','" + r + "','ROOT'"));
    e.post("ACTION", r + "_SAVENODE", "PAGEPARAMS", q, r + "_operator", "equals", r + "_value", "red", r + "_property", "selection");
    e.post("ACTION", r + "_ADDACTION", "TREELEAF", "0");
    e.post("ACTION", r + "_SAVEACTION", "PAGEPARAMS", b, r + "_operator", "Act", r + "_value", "setActive true");
    String c = e.add("COMPOSITE", "Comp");
    e.post("ACTION", c + "_ADDENTITY", "PAGEPARAMS", q, c + "_compositename", "Rooms");
    String p = e.add("HTMLWIZARDPAGE", "Page1");
    e.post("ACTION", p + "_ADDCOLUMN", "PAGEPARAMS", "0");
    e.post("ACTION", p + "_ADDROW", "PAGEPARAMS", "0");
    e.post("ACTION", p + "_EDIT", "PAGEPARAMS", "0:0");
    e.post("ACTION", p + "_SETCONTENTS", "PAGEPARAMS", q, p + "_celltype", "1", p + "_contents", "", p + "_colspan", "1");
    String n = e.add("NAVIGATOR", "Nav");
    e.post("ACTION", n + "_ADDPAGE");
    e.post("ACTION", n + "_EDITPAGE", "PAGEPARAMS", "0");
    e.post("ACTION", n + "_SETPAGE", "PAGEPARAMS", p, n + "_mdescription", "First", n + "_mtype", "WIZARDPAGE");
    String m = e.add("NAVIGATORMAP", "NMap");
    // Some editors name their fields with an "x" before the id, as sent here.
    e.post("ACTION", m + "_ADDMAPPING", "x" + m + "_role", "admin", "x" + m + "_navigator", "Nav");
    String u = e.add("USERFUNCTION", "twice");
    e.post("ACTION", u + "_DONEENTITY", u + "_return", "double", u + "_args", "double x", u + "_source", "return x*2;");
    String s = e.add("SPREADSHEET", "Sheet");
    e.post("ACTION", s + "_ADDCOLUMN", "PAGEPARAMS", "0");
    e.post("ACTION", s + "_ADDCOLUMN", "PAGEPARAMS", "0");
    e.post("ACTION", s + "_ADDROW", "PAGEPARAMS", "0");
    // Name, value pairs for one spreadsheet cell, reused below; index 1 is the cell type and index
    // 3 the contents.
    String[] cell = {s + "_celltype", "1", s + "_contents", "21", s + "_cellname", "", s + "_cellsize", "", s + "_format", "2", s + "_decimals", "0"};
    e.post("ACTION", s + "_EDIT", "PAGEPARAMS", "0:0");
    // As the checks at the end expect, these fields fill the open cell 0:0 with 21 while 0:1 is
    // opened.
    e.post(concat(new String[] {"ACTION", s + "_EDIT", "PAGEPARAMS", "0:1"}, cell));
    cell[1] = "4";
    cell[3] = "twice(A1)+1";
    // Fills cell 0:1 with a formula that uses the user function twice, then closes the editor.
    e.post(concat(new String[] {"ACTION", s + "_DONEENTITY"}, cell));
    String d = e.add("DOWNLOADENTITY", "Dl");
    e.post("ACTION", d + "_DONEENTITY", d + "_dclass", "com.example.Prices");
    String k = e.add("COMPONENT", "Cmp");
    e.post("ACTION", k + "_ADDPARAMETER", k + "_templatetype", "4", k + "_param", "color", "x" + k + "_value", "Color");
    String y = e.add("SYNCHRONIZER", "Sync");
    e.post("ACTION", y + "_ADDELEMENT", y + "_manager", "Nav", "x" + y + "_entity", "Cmp", "x" + y + "_composite", "Comp");
    String x = e.add("EXPORTER", "Exp");
    e.post("ACTION", x + "_DONEENTITY", x + "_class", "com.example.Exporter");
    String name = "Shop" + System.currentTimeMillis();
    e.save(name, "1");
    Rset rs = cciOrchestra.global_env().db("orchestra_model_db").execute_query("select model_id from orchestra_models where model_name = '" + name + "'");
    assertTrue(rs.next());
    e.post("ACTION", find(e.page, "act\\('(\\d+)_MODEL_MANAGE'") + "_MODEL_MANAGE");
    e.post("ACTION", find(e.page, "act\\('(\\d+)_EDITMODEL','" + rs.getString(1) + "'") + "_EDITMODEL", "PARAMS", rs.getString(1));
    // The reopened model has a new tree view, so view is read again before MODIFYENTITY is used.
    e.view = find(e.page, "act\\('(\\d+)_SAVEMODEL'");
    // Each row is an entity id followed by text its reopened editor must contain.
    String[][] shown = {{q, "Pick</TEXTAREA>", "<b>red</b>"}, {b, "<b>opt1</b>", "<b>f1.xml</b>"}, {r, "Color.selection = red", "Act Go setActive true"},
        {c, "VALUE=\"Rooms\"", "<B>Color</B>"}, {p, "<BR>Color</TD>"}, {n, "<B>First</B>", "VALUE=\"Page1\""}, {m, "admin<font color=white> -> </font>Nav"},
        {u, "return x*2;</TEXTAREA>", "VALUE=\"double\""}, {s, "<BR>21</TD>", "<BR>twice(A1)+1</TD>"}, {d, "VALUE=\"com.example.Prices\""},
        {k, "selected> Proposal Section", ">color</font>", ">Color</font>"}, {y, "<B>Cmp[Comp]</B>", "VALUE=\"Nav\""}, {x, "VALUE=\"com.example.Exporter\""}};
    // Opens each entity's editor in turn and checks every expected string on that page.
    for (int i = 0; i < shown.length; i++) {
      e.menu("MODIFYENTITY", shown[i][0], "");
      for (int j = 1; j < shown[i].length; j++)
        assertTrue(shown[i][j], e.page.contains(shown[i][j]));
    }
  }

  @Test
  public void spreadsheetEditorShowsTheTextAsTypedAndBatchCommitKeepsCellSizes() throws Exception {
    Editor e = new Editor();
    e.module();
    // shown is t with &, ", < and > written as HTML entities.
    String t = "Tom & \"Jerry\" <b>", shown = "Tom &amp; &quot;Jerry&quot; &lt;b&gt;";
    String s = e.add("SPREADSHEET", "Sheet");
    e.post("ACTION", s + "_ADDCOLUMN", "PAGEPARAMS", "0");
    e.post("ACTION", s + "_ADDROW", "PAGEPARAMS", "0");
    e.post("ACTION", s + "_EDIT", "PAGEPARAMS", "R:0");
    e.post("ACTION", s + "_EDIT", "PAGEPARAMS", "0:0", s + "_name", t, s + "_contents", t);
    // The contents end with </TEXTAREA> to check that the tag is escaped inside the textarea and
    // the cell.
    String[] cell = {s + "_celltype", "2", s + "_contents", t + "</TEXTAREA>", s + "_cellname", t, s + "_cellsize", "80,20", s + "_format", "2", s + "_decimals", "0"};
    e.post(concat(new String[] {"ACTION", s + "_EDIT", "PAGEPARAMS", "R:0"}, cell));
    String[] expected = {"Edit Wizard Page: " + shown + "</b>", "_name\" VALUE=\"" + shown + "\"", "_contents\" VALUE=\"" + shown + "\"", "<BR>" + shown + "</TD>", "<BR>" + shown + "&lt;/TEXTAREA&gt;</TD>"};
    for (int i = 0; i < expected.length; i++)
      assertTrue(expected[i], e.page.contains(expected[i]));
    e.post("ACTION", s + "_EDIT", "PAGEPARAMS", "0:0", s + "_contents", t);
    assertTrue(e.page.contains("ROWS=5>" + shown + "&lt;/TEXTAREA&gt;</TEXTAREA>") && e.page.contains("_cellname\" VALUE=\"" + shown + "\""));
    // Batch mode renders one field per cell, suffixed with row and column, here _0_0.
    e.post(concat(new String[] {"ACTION", s + "_BATCHMODE"}, cell));
    assertTrue(e.page.contains("ROWS=5>" + shown + "&lt;/TEXTAREA&gt;</TEXTAREA>") && e.page.contains("_cellname_0_0\" VALUE=\"" + shown + "\""));
    // The commit posts no cell size, and returning to sheet mode must still show the earlier
    // 80,20.
    e.post("ACTION", s + "_COMMITBATCH", s + "_celltype_0_0", "2", s + "_contents_0_0", "7", s + "_cellname_0_0", "A", s + "_format_0_0", "2", s + "_decimals_0_0", "0");
    assertTrue(e.post("ACTION", s + "_SHEETMODE").contains("_cellsize\" VALUE=\"80,20\""));
  }

  @Test
  public void downloadEditorShowsItsFieldsAsTyped() throws Exception {
    Editor e = new Editor();
    e.module();
    String d = e.add("DOWNLOADENTITY", "Dl");
    // Both the name and the class field get the markup string and must show it escaped.
    e.post("ACTION", d + "_DONEENTITY", d + "_name", "Tom & \"Jerry\" <b>", d + "_dclass", "Tom & \"Jerry\" <b>");
    String shown = "Tom &amp; &quot;Jerry&quot; &lt;b&gt;";
    assertTrue(e.page.contains("Edit Entity: " + shown + "</b>") && e.page.contains("_name\" VALUE=\"" + shown + "\""));
    assertTrue(e.page.contains("_dclass\" VALUE=\"" + shown + "\""));
  }

  /**
   * Returns a new array holding a followed by b; the tests use it to put the action fields before
   * a reused cell field list.
   */
  static String[] concat(String[] a, String[] b) {
    String[] ab = new String[a.length + b.length];
    System.arraycopy(a, 0, ab, 0, a.length);
    System.arraycopy(b, 0, ab, a.length, b.length);
    return ab;
  }
}
