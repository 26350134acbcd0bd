/*
 * Checks the XML conversion tools in two ways. The first launches the command-line converter as a
 * child JVM on resource files copied into a temporary folder, then reads the files it writes. The
 * second calls the HTML and PDF converter methods directly on strings. PDF output is checked by
 * inflating its compressed streams and searching for literal text operands such as "(Borscht)".
 * RTF and HTML output are read as UTF-8 text.
 */
package com.pelmenix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmenix.utils.convert.XmlToHtmlConverter;
import com.pelmenix.utils.convert.XmlToPdfConverter;
import com.pelmenix.utils.docprocessor.CmdLineConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.InflaterInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocumentConversionTest {

  /**
   * These are the resources the command-line test copies from the /docprocessor/ classpath folder
   * into the temp dir, where the child process resolves the relative names it is given.
   */
  private static final String[] FILES = {"order.xml", "bad.xml", "order.xsd", "to-html.xsl", "to-fo.xsl", "fo.xml"};

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static String resource(String name) throws Exception {
    // The content is decoded as UTF-8, the same charset the test uses when it writes the copies
    // back out.
    return new String(Files.readAllBytes(Paths.get(DocumentConversionTest.class.getResource("/docprocessor/" + name).toURI())), "UTF-8");
  }

  // text of the page streams FOP deflates
  private static String pdfText(byte[] pdf) throws Exception {
    assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));
    // ISO-8859-1 maps each byte to exactly one char, so char indexes in raw equal byte offsets
    // into pdf, which the inflater start offset below relies on.
    String raw = new String(pdf, "ISO-8859-1");
    StringBuffer text = new StringBuffer();
    // Each stream's data starts 7 chars after the "stream\n" keyword; the search resumes one past
    // the last match so each occurrence is visited once.
    for (int i = raw.indexOf("stream\n"); i >= 0; i = raw.indexOf("stream\n", i + 1)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
        // The inflater runs from the stream start to the end of the file and stops at the end of
        // the deflate data. Data that is not deflated throws an IOException, which is swallowed so
        // the loop moves on to the next stream.
        InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(pdf, i + 7, pdf.length - i - 7));
        for (int c; (c = in.read()) >= 0; ) out.write(c);
      } catch (IOException notDeflated) {
      }
      // Text from all streams is joined with no separators, so callers search for a whole operand
      // like "(Pelmeni)".
      text.append(out.toString("ISO-8859-1"));
    }
    return text.toString();
  }

  // runs the program in its own JVM (it ends with System.exit) inside the temp dir
  private String run(String... args) throws Exception {
    // This starts the same java binary with the test's own classpath, so the child sees the
    // converter classes.
    List cmd = new ArrayList(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), CmdLineConverter.class.getName()));
    cmd.addAll(Arrays.asList(args));
    File log = new File(tmp.getRoot(), "out.txt");
    // The temp folder is the working directory, so the input and output names resolve there.
    // Stdout and stderr are merged into out.txt, which is overwritten on each run.
    Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(log).start();
    int rc = p.waitFor();
    String out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
    // A nonzero exit code fails the test, with the captured output as the message.
    assertEquals(out, 0, rc);
    return out;
  }

  private byte[] read(String name) throws Exception {
    return Files.readAllBytes(new File(tmp.getRoot(), name).toPath());
  }

  @Test
  public void cmdLineConverterValidatesAndConverts() throws Exception {
    for (String f : FILES) Files.write(tmp.getRoot().toPath().resolve(f), resource(f).getBytes("UTF-8"));

    // With "-v" the program validates the file; the report for bad.xml must quote 'dish'.
    assertTrue(run("-v", "order.xml").contains("xml is valid"));
    String bad = run("-v", "bad.xml");
    assertTrue(bad, bad.contains("xml is not valid") && bad.contains("'dish'"));

    // With "-t" the program applies the stylesheet and writes order.<extension> beside the input.
    run("-t", "order.xml", "to-html.xsl", "htm");
    assertTrue(new String(read("order.htm"), "UTF-8").contains("<p>Pelmeni</p>"));
    run("-t", "order.xml", "to-fo.xsl", "pdf");
    assertTrue(pdfText(read("order.pdf")).contains("(Borscht)"));
    // The same FO stylesheet serves both PDF and RTF; the RTF is checked for an exact paragraph
    // sequence.
    run("-t", "order.xml", "to-fo.xsl", "rtf");
    assertTrue(new String(read("order.rtf"), "UTF-8").contains("\\pard\\plain\\f0\\fs24 Borscht\\par"));

    // With "-f" the program takes an XSL-FO document directly, with no stylesheet.
    run("-f", "fo.xml", "pdf");
    assertTrue(pdfText(read("fo.pdf")).contains("(Pelmeni)"));
    run("-f", "fo.xml", "rtf");
    String rtf = new String(read("fo.rtf"), "UTF-8");
    // The check for "\\{with\\}" shows that literal braces in the text are escaped in the RTF.
    assertTrue(rtf, rtf.startsWith("{\\rtf1") && rtf.contains("Menu of the day\\par") && rtf.contains("\\{with\\}"));
  }

  @Test
  public void convertersGiveHtmlAndPdf() throws Exception {
    String xml = resource("order.xml");
    assertTrue(XmlToHtmlConverter.xmlTransform(xml, resource("to-html.xsl")).contains("<p>Borscht</p>"));
    // The stylesheet declares ISO-8859-1 output, yet the returned String must still hold the
    // accented characters. endsWith allows for the XML declaration that the xml output method
    // writes before the element.
    String latin = XmlToHtmlConverter.xmlTransform("<o>Crème brûlée</o>",
        "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output encoding=\"ISO-8859-1\"/>"
        + "<xsl:template match=\"/\"><p><xsl:value-of select=\"o\"/></p></xsl:template></xsl:stylesheet>");
    assertTrue(latin, latin.endsWith("<p>Crème brûlée</p>"));
    // pdfTransform and xmlToPdf take the same XML and stylesheet; xfoToPdf takes an FO document
    // directly.
    assertTrue(pdfText(XmlToPdfConverter.pdfTransform(xml, resource("to-fo.xsl"))).contains("(Pelmeni)"));
    assertTrue(pdfText(XmlToPdfConverter.xmlToPdf(xml, resource("to-fo.xsl"))).contains("(Borscht)"));
    assertTrue(pdfText(XmlToPdfConverter.xfoToPdf(resource("fo.xml"))).contains("(Pelmeni)"));
  }
}
