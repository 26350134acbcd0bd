/*
 * Checks assorted utilities. These are the XML parser reading a string or a file and writing a
 * node back out, whole-day counting and date formatting, loading the environment file,
 * OrderedMap's alphabetical order, and Base64 encoding of CLOB values.
 */
package com.pelmenix.utils;

import static org.junit.Assert.assertEquals;

import com.pelmenix.dba.DbColumn;
import com.pelmenix.utils.date.cciDate;
import com.pelmenix.utils.env.Env;
import com.pelmenix.utils.formatter.formatter;
import com.pelmenix.utils.parser.ElementNode;
import com.pelmenix.utils.parser.XMLParser;
import com.pelmenix.utils.utils.OrderedMap;
import com.pelmenix.utils.xmlapi.XmlDbColumn;

import java.io.File;
import java.io.FileWriter;
import java.util.Iterator;
import java.util.TimeZone;

import org.junit.Test;

public class UtilsTest {

  @Test
  public void parsesXmlFromStringAndFile() throws Exception {
    // The third argument says whether the first is XML text or a file path.
    ElementNode root = new XMLParser("<ROOT A=\"1\"><X>a<![CDATA[<b>]]>c</X><Y/></ROOT>", true, "string").getRoot();
    assertEquals("ROOT", root.getType());
    assertEquals("1", root.getAttribute("A"));
    assertEquals(2, root.getChildren().size());
    // The CDATA content is joined with the text around it, so X's text is "a<b>c".
    assertEquals("a<b>c", ((ElementNode) root.getChildren().get(0)).getTextContents());

    File f = File.createTempFile("params", ".xml");
    f.deleteOnExit();
    FileWriter w = new FileWriter(f);
    w.write("<PARAMS PROMPT=\"calc$\"/>");
    w.close();
    assertEquals("calc$", new XMLParser(f.getPath(), true, "file").getRoot().getAttribute("PROMPT"));
  }

  @Test
  public void elementWritesItsTextEscaped() throws Exception {
    ElementNode root = new XMLParser("<R A=\"1\">Tom &amp; \"Jerry\" &lt;b&gt;<X>a &lt; b</X></R>", true, "string").getRoot();
    String children = "Tom &amp; &quot;Jerry&quot; &lt;b&gt;<X>a &lt; b</X>";
    // Entities are decoded on parsing and re-escaped on output; double quotes come out as &quot;
    // even though they were literal in the input.
    assertEquals(children, root.childrenToXML());
    // nodeToXML writes a space before the ">" that closes the start tag.
    assertEquals("<R A=\"1\" >" + children + "</R>", root.nodeToXML());
  }

  @Test(timeout = 10000)
  public void datesCountWholeDaysAndFormat() throws Exception {
    TimeZone zone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    try {
      // New York clocks move forward between these dates, so the span is 19*24-1 hours. Getting 19
      // rather than 18 shows that calendar days are counted. The zone is restored in finally.
      assertEquals("a span over the spring clock change", 19, cciDate.dateDiff("3/1/2021", "3/20/2021"));
    } finally {
      TimeZone.setDefault(zone);
    }
    // The parts are split on "-" and read in YMD order, then written as MM/DD/YYYY; the trailing
    // "-1" part does not appear.
    assertEquals("03/05/2021", formatter.fDate("2021-03-05-1", "-", "YMD"));
  }

  @Test
  public void environmentLoadsDataSourcesAndProperties() throws Exception {
    Env env = new Env();
    env.load_env("env.xml");
    assertEquals("HSQL", env.db("orchestra_model_db").get_dbId());
    assertEquals("images/", env.get_property("model_image_path"));
  }

  @Test
  public void orderedMapSortsAlphabeticallyAndKeepsCaseVariants() {
    OrderedMap map = new OrderedMap();
    map.put("1", "beta");
    map.put("2", "Alpha");
    map.put("3", "alpha");
    Iterator i = map.iterator();
    StringBuffer order = new StringBuffer();
    while (i.hasNext()) order.append(i.next()).append(' ');
    assertEquals(3, map.size());
    // Iteration follows the values: "Alpha" and "alpha" come before "beta", and "Alpha" comes
    // before "alpha". Values that differ only in case are both kept, so the size is 3.
    assertEquals("2 3 1 ", order.toString());
  }

  @Test
  public void clobColumnIsSentAsBase64() {
    XmlDbColumn c = new XmlDbColumn(new DbColumn("NOTE", DbColumn.CLOB, "héllo", false));
    // The text is encoded as UTF-8 first: h, é as two bytes, then l, l, o make six bytes, giving
    // eight Base64 characters with no padding.
    assertEquals("aMOpbGxv", c.getValue());
  }
}
