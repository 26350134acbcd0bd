/*
 * Runs the configuration wizard over HTTP on the model stored as "wizard", one WebApp session per
 * test so the cookie keeps each user's configuration between posts. A class-level setup saves the
 * model to the database once. Helpers then open a configuration, answer the required Name and move
 * to a page. Each test posts answers and actions, then checks the returned HTML for fields,
 * selections, escaping and error text. The helpers fields and count pull field names and
 * occurrence counts out of a page for the composite tests.
 */
package com.pelmenix.orch.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelmenix.orch.auxilliary.cciSave;
import com.pelmenix.orch.cciInstance;
import com.pelmenix.orch.cciModel;
import com.pelmenix.utils.parser.XMLParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The wizard at /orchestra on the model of wizard/model.xml, stored as "wizard": each test is one
 * user's session posting the form as the page's scripts post it (the controller NORMAL, the fields
 * eE<entityId>[_sub], a link as ACTION eE<entityId> with PARAMS its selection)
 */
public class WizardTest {

  @BeforeClass
  public static void storeModel() throws Exception {
    // Starts the server, which first loads env.xml and runs the shipped schema, so the tables
    // exist before the model is saved into them.
    WebApp.url("");
    cciModel model = new cciModel();
    model.load(new XMLParser("wizard/model.xml", true, "file").getRoot());
    cciSave.saveModelToDB("global", model, "wizard", "1", "admin");
  }

  /**
   * Every wizard form carries CONTROLLER=NORMAL; callers pass only the answers and the action.
   */
  private static String post(WebApp browser, String form) throws Exception {
    return browser.post("orchestra", "CONTROLLER=NORMAL&" + form);
  }

  /** a new configuration, moved to the page (the required Name answered) */
  private static WebApp openAt(String pageKey) throws Exception {
    // The first GET opens a new configuration in this session, and the next post must answer Name
    // because a page move is refused while it is empty.
    WebApp browser = new WebApp();
    browser.post("orchestra?MODEL=wizard", null);
    post(browser, "eE111=Ann&ACTION=eE101&PARAMS=" + pageKey);
    return browser;
  }

  @Test
  public void opensANewConfigurationWithHeaderMenuAndFirstPage() throws Exception {
    String page = new WebApp().post("orchestra?MODEL=wizard", null);
    assertTrue(page.contains("<FORM NAME=\"wizard\" METHOD=POST ACTION=\"orchestra\">"));
    assertTrue(page.contains("Name:</font>"));
    assertTrue(page.contains("submitProcForm('NORMAL','101','rules')\"><b><font color=\"maroon\"><font size=\"1\">Rules"));
    assertTrue(page.contains("NAME=\"eE111\"") && page.contains("NAME=\"eE116\""));
  }

  @Test
  public void openingAModelStartsFromWizardMainUnlessItNamesAnEntity() throws Exception {
    WebApp browser = new WebApp();
    // Naming an entity opens that entity instead of the wizard main, so the Name field is absent.
    assertFalse(browser.post("orchestra?MODEL=wizard&ENTITY=Sheet", null).contains("NAME=\"eE111\""));
    assertTrue(browser.post("orchestra?MODEL=wizard", null).contains("NAME=\"eE111\""));
    assertTrue("a Dynamic DB select opens on its default", browser.post("orchestra?MODEL=wizard&ENTITY=Status", null).contains("selected >Deployed"));
    String page = browser.post("orchestra?MODEL=NoSuchModel", null);
    assertTrue(page, page.contains("Unable to load Model"));
    page = browser.post("orchestra?MODEL=wizard&ENTITY=Nope", null);
    assertTrue(page, page.contains("<PRE>Cannot find entity: Nope</PRE>"));
  }

  @Test
  public void answersAreKeptAndARequiredAnswerStopsThePageMove() throws Exception {
    WebApp browser = new WebApp();
    browser.post("orchestra?MODEL=wizard", null);
    String page = post(browser, "ACTION=eE101&PARAMS=rules");
    // With Name unanswered the move is refused, Name is listed as missing, and the first page is
    // shown again.
    assertTrue(page.contains("Missing Parameters") && page.contains("<LI><b><font size=1>Name</font></b></LI>"));
    assertTrue(page.contains("NAME=\"eE111\""));
    // A repeated key such as eE113=w&eE113=l posts two choices of one multi-select; with Name
    // answered the move to rules succeeds.
    page = post(browser, "eE111=Ann&eE112=m&eE113=w&eE113=l&eE114=g&eE115=a&eE115=c&eE116=01/02/2025&ACTION=eE101&PARAMS=rules");
    assertTrue(page.contains("NAME=\"eE121\"") && page.contains("submitProcForm('NORMAL','101','answers')\"><font size=\"1\">Previous"));
    // Moving back to the answers page must redisplay every earlier answer as a value, a selected
    // option or a checked box.
    page = post(browser, "ACTION=eE101&PARAMS=answers");
    assertTrue(page.contains("<b>Ann</b>") && page.contains("VALUE=\"Ann\""));
    assertTrue(page.contains("<OPTION VALUE=\"m\" selected >Medium"));
    assertTrue(page.contains("<OPTION VALUE=\"w\" selected >Wheels") && page.contains("<OPTION VALUE=\"l\" selected >Lamp"));
    assertTrue(page.contains("VALUE=\"g\"  CHECKED"));
    assertTrue(page.contains("VALUE=\"a\"  CHECKED") && page.contains("VALUE=\"c\"  CHECKED"));
    assertTrue(page.contains("VALUE=\"01/02/2025\""));
  }

  @Test
  public void freeFormAnswersShowAsTheyWereTypedAndALiveListReadsThemAsValues() throws Exception {
    WebApp browser = new WebApp();
    browser.post("orchestra?MODEL=wizard", null);
    // The answer is URL-encoded so the ampersand, quotes and angle brackets reach the server as
    // part of the value; the page must show them HTML-escaped.
    String typed = URLEncoder.encode("Tom & \"Jerry\" <b>", "UTF-8");
    String page = post(browser, "eE111=" + typed + "&eE118=" + typed);
    assertTrue(page.contains("VALUE=\"Tom &amp; &quot;Jerry&quot; &lt;b&gt;\""));
    assertTrue(page.contains(">Tom &amp; &quot;Jerry&quot; &lt;b&gt;</TEXTAREA>"));
    // Answering Deployed makes the live list show an option with value 1 labelled Deployed.
    assertTrue(post(browser, "eE111=Deployed").contains("<OPTION VALUE=\"1\">Deployed</OPTION>"));
    page = post(browser, "eE111=Tom's");
    // An answer with a single quote makes the list show #N/A, and no exception text may appear in
    // the page.
    assertTrue(page, page.contains("#N/A") && !page.contains("Exception"));
  }

  @Test
  public void ruleActionsShowOnThePageAndAreUndoneWhenTheAnswerChangesBack() throws Exception {
    WebApp browser = openAt("rules");
    // Answer x hides the option with value 2 and the field eE123, and enables the Go button.
    String page = post(browser, "eE121=x");
    assertFalse(page.contains("VALUE=\"2\""));
    assertFalse(page.contains("NAME=\"eE123\""));
    assertTrue(page.contains("<INPUT TYPE=BUTTON VALUE=\"Go\""));
    // An empty Remark now blocks the move to sheet, so the rules page comes back with Remark
    // listed as missing.
    page = post(browser, "eE124=&ACTION=eE101&PARAMS=sheet");
    assertTrue(page.contains("<LI><b><font size=1>Remark</font></b></LI>") && page.contains("NAME=\"eE121\""));
    // Changing the answer to n undoes those actions: the option and field return and Go is
    // disabled.
    page = post(browser, "eE121=n");
    assertTrue(page.contains("VALUE=\"2\"") && page.contains("NAME=\"eE123\""));
    assertTrue(page.contains("<INPUT disabled TYPE=BUTTON  VALUE=\"Go\""));
    // With n answered an empty Remark no longer blocks the move, and the sheet's cell A1 is shown.
    assertTrue(post(browser, "eE124=&ACTION=eE101&PARAMS=sheet").contains("NAME=\"132_A1\""));
  }

  @Test
  public void spreadsheetComputesFromCellsAnAnswerAndAUserFunction() throws Exception {
    WebApp browser = openAt("sheet");
    // Spreadsheet cells are posted as <entityId>_<cell>, without the eE prefix, alongside the
    // answer eE131.
    String page = post(browser, "eE131=5&132_A1=4&132_B1=3");
    assertTrue(page.contains("<TD align=right>$12.40</font></TD><TD align=right>$15.00</font></TD>"));
    // Free text typed into a cell is echoed HTML-escaped in that cell's input.
    page = post(browser, "132_B1=" + URLEncoder.encode("Tom & \"Jerry\" <b>", "UTF-8"));
    assertTrue(page.contains("NAME=\"132_B1\" VALUE=\"Tom &amp; &quot;Jerry&quot; &lt;b&gt;\""));
  }

  @Test
  public void compositeSectionsAreAddedCopiedAndDeletedEachWithItsAnswers() throws Exception {
    WebApp browser = openAt("parts");
    // An empty ACTION only redraws the page; the composite starts with one section of two fields.
    List f = fields(post(browser, "ACTION="));
    assertEquals(2, f.size());
    // fields keeps page order, so the first two names belong to section 0; copying it yields two
    // sections, each with Bolt and b.
    String page = post(browser, f.get(0) + "=Bolt&" + f.get(1) + "=b&ACTION=eE142&PARAMS=COPYCOMPOSITE_0");
    f = fields(page);
    assertEquals(4, f.size());
    assertEquals(2, count(page, "VALUE=\"Bolt\""));
    assertEquals(2, count(page, "<OPTION VALUE=\"b\" selected >Bolt"));
    // The copy's first field is changed to Nut and an empty section is added, giving six fields
    // with one Bolt and one Nut.
    page = post(browser, f.get(2) + "=Nut&ACTION=eE142&PARAMS=ADDCOMPOSITE");
    assertEquals(6, fields(page).size());
    assertEquals(1, count(page, "VALUE=\"Bolt\""));
    assertEquals(1, count(page, "VALUE=\"Nut\""));
    // Deleting section 0 removes its two fields and its Bolt answer; the Nut section stays.
    page = post(browser, "ACTION=eE142&PARAMS=DELETECOMPOSITE_0");
    assertEquals(4, fields(page).size());
    assertEquals(0, count(page, "VALUE=\"Bolt\""));
    assertEquals(1, count(page, "VALUE=\"Nut\""));
  }

  @Test
  public void aPageCanBeANavigatorOfItsOwn() throws Exception {
    WebApp browser = new WebApp();
    browser.post("orchestra?MODEL=wizard", null);
    // A page that is itself a navigator opens on its own first content, here the field eE131.
    assertTrue(post(browser, "eE111=Ann&ACTION=eE101&PARAMS=inner").contains("NAME=\"eE131\""));
  }

  @Test
  public void aFailingActionIsShownAlsoInARequestWithoutController() throws Exception {
    WebApp browser = openAt("parts");
    // The action arrives in the query string with no CONTROLLER; there is one section, so index 5
    // fails and the exception name is shown in the page.
    assertTrue(browser.post("orchestra?ACTION=eE142&PARAMS=DELETECOMPOSITE_5", null).contains("IndexOutOfBoundsException"));
  }

  @Test
  public void invalidatingAShellThatServedNoRequestReleasesItsCache() throws Exception {
    // The shell never served a request, and invalidating it must still drop the cache it was
    // given.
    cciMvcShell shell = new cciMvcShell();
    shell.addCache("main", new cciInstance());
    shell.invalidate("main");
    assertNull(shell.getCache("main"));
  }

  @Test
  public void downloadLinkGetsTheBytesOfTheDownloadClass() throws Exception {
    WebApp browser = openAt("sheet");
    // An empty action redraws the sheet page, which must carry the download link with ID 134 and
    // its KEY.
    assertTrue(post(browser, "ACTION=").contains("HREF=\"downloadData?ID=134&KEY=say hello\" target=new>Report</A>"));
    // The session that owns the configuration gets the bytes cciSampleDownload builds, "Report for
    // " plus the key.
    assertEquals("Report for say hello", new String(browser.request("downloadData?ID=134&KEY=say%20hello", null)));
    // A fresh session has no configuration, so the same request gets the error message.
    String page = new WebApp().post("downloadData?ID=134&KEY=say%20hello", null);
    assertTrue(page, page.contains("Could not download data!"));
  }

  /**
   * Collects every eE<digits> field name in order of appearance, duplicates included.
   */
  private static List fields(String page) {
    List ret = new ArrayList();
    Matcher m = Pattern.compile("NAME=\"(eE\\d+)\"").matcher(page);
    while (m.find()) ret.add(m.group(1));
    return ret;
  }

  private static int count(String page, String s) {
    // The limit of -1 keeps trailing empty pieces, so a match at the very end still counts. For
    // example, "aXbX" split on X gives three pieces, so the count is 2. Pattern.quote makes quotes
    // and angle brackets literal.
    return page.split(Pattern.quote(s), -1).length - 1;
  }
}
