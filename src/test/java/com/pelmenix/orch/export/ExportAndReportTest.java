/*
 * Loads one shared model from lib/model.xml and builds instances with Size and Qty answered. It
 * checks how those answers come out through an exporter, through report entities with a plain or
 * custom resolver, and through XmlToHtmlConverter filling DYNATAG elements and keeping or dropping
 * DYNASECTION elements. The nested exporter and resolver classes are the application classes that
 * the model and the XML name by class name.
 */
package com.pelmenix.orch.export;

import static org.junit.Assert.assertEquals;

import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciInstance;
import com.pelmenix.orch.cciModel;
import com.pelmenix.orch.components.cciSimpleQuestion;
import com.pelmenix.orch.controller.WebApp;
import com.pelmenix.orch.report.cciReportEntity;
import com.pelmenix.orch.report.cciReportEntityResolver;
import com.pelmenix.utils.convert.XmlToHtmlConverter;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.parser.XMLParser;
import com.pelmenix.utils.xmlapi.DynamicTag;

import java.util.Arrays;

import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/** R-8 and L-1: values of an instance leave through an exporter, report entities and dynamic tags. */
public class ExportAndReportTest {

  /**
   * Loaded once for the class and shared by every test, so a test that changes it must restore it.
   */
  private static cciModel model;

  /** An application's exporter, named by the model's EXPORTER. */
  public static class SizeExporter extends cciExporter {
    /**
     * Wraps the Size selection in an EXPORT element named after the export; for export X1 with L
     * this gives <EXPORT NAME="X1">L</EXPORT>.
     */
    public StringBuffer generateExportXml(cciCache cache) throws cciException {
      return new StringBuffer("<EXPORT NAME=\"" + getExport().getName() + "\">"
          + cache.getEntity("name", "Size").getSlot("selection", cache) + "</EXPORT>");
    }
  }

  /** An application's report entity resolver: wraps the value in its RESOLVER_PARAM. */
  public static class WrappingResolver extends cciReportEntityResolver {
    public String resolve(cciCache cache, cciReportEntity entity) throws cciException {
      // Puts RESOLVER_PARAM before and after the value the base resolver returns; with * and L the
      // result is *L*.
      return entity.getResolverParam() + super.resolve(cache, entity) + entity.getResolverParam();
    }
  }

  @BeforeClass
  public static void loadModel() throws Exception {
    model = WebApp.model("lib/model.xml");
  }

  /**
   * Gives each test a fresh instance of the shared model, with each answer passed to process as a
   * one-element array.
   */
  private static cciInstance answered(String size, String qty) throws Exception {
    cciInstance instance = new cciInstance();
    instance.setModel(model);
    ((cciSimpleQuestion) instance.getEntity("name", "Size")).process(new String[] {size}, instance);
    ((cciSimpleQuestion) instance.getEntity("name", "Qty")).process(new String[] {qty}, instance);
    return instance;
  }

  @Test
  public void exporterNamedByTheModelProducesItsXml() throws Exception {
    cciInstance instance = answered("L", "3");
    cciExportManager exporter = (cciExportManager) instance.getEntity("name", "X1");
    assertEquals("<EXPORT NAME=\"X1\">L</EXPORT>", exporter.generateExportXml(instance));
    cciInstance unanswered = new cciInstance();
    unanswered.setModel(model);
    exporter = (cciExportManager) unanswered.getEntity("name", "X1");
    // With Size never answered, the select's slot is empty and so is the element body.
    assertEquals("an unanswered select exports an empty value", "<EXPORT NAME=\"X1\"></EXPORT>", exporter.generateExportXml(unanswered));
  }

  /** Another exporter, for the class edited after an export. */
  public static class QtyExporter extends cciExporter {
    public StringBuffer generateExportXml(cciCache cache) throws cciException {
      return new StringBuffer(cache.getEntity("name", "Qty").getSlot("selection", cache));
    }
  }

  @Test
  public void anEditedExporterClassMakesTheNextExport() throws Exception {
    cciInstance instance = answered("L", "3");
    cciExportManager exporter = (cciExportManager) instance.getEntity("name", "X1");
    // The first export runs with SizeExporter, so the next assertion shows that a class changed
    // after an export is still used.
    exporter.generateExportXml(instance);
    exporter.setXmlExporterClass(QtyExporter.class.getName());
    try {
      assertEquals("3", exporter.generateExportXml(instance));
    } finally {
      // Restores SizeExporter because the model, and with it this exporter setting, is shared with
      // the other tests.
      exporter.setXmlExporterClass(SizeExporter.class.getName());
    }
  }

  @Test
  public void reportEntityReturnsTheSlotOfTheEntityItNames() throws Exception {
    cciInstance instance = answered("L", "3");
    String plain = "<RENTITY NAME=\"r1\" ENTITY=\"Qty\" SLOT=\"selection\"/>";
    // Without RESOLVER the entity yields the named slot of the named entity, here the Qty answer
    // 3.
    assertEquals("3", new cciReportEntity(new XMLParser(plain, true, "string").getRoot()).resolve(instance));
    String custom = "<RENTITY NAME=\"r2\" ENTITY=\"Size\" RESOLVER=\"" + WrappingResolver.class.getName()
        + "\" RESOLVER_PARAM=\"*\"/>";
    assertEquals("*L*", new cciReportEntity(new XMLParser(custom, true, "string").getRoot()).resolve(instance));
  }

  @Test
  public void dynamicTagsAndSectionsAreFilledFromEntitySlots() throws Exception {
    cciInstance instance = answered("L", "3");
    String xml = "<DOC><P>Size <DYNATAG><ENTITY><NAME>Size</NAME></ENTITY><SLOT><NAME>selection</NAME></SLOT></DYNATAG>"
        + ", qty <DYNATAG><ENTITY><NAME>THIS</NAME></ENTITY><SLOT><NAME/></SLOT></DYNATAG></P>"
        + "<DYNASECTION NAME=\"shown\"><P>Kept</P></DYNASECTION><DYNASECTION NAME=\"other\"><P>Dropped</P></DYNASECTION></DOC>";
    // The DYNATAG naming THIS with an empty slot resolves to the entity passed last, Qty, giving
    // 3. Only the section named in the list is kept, unwrapped; the other section is dropped.
    String html = XmlToHtmlConverter.populateDynamicTags(instance, xml, "DYNATAG", Arrays.asList("shown"),
        instance.getEntity("name", "Qty"));
    assertEquals("<DOC><P>Size L, qty 3</P><P>Kept</P></DOC>", html);
    xml = "<DOC><P>Size <DYNATAG/>is <DYNATAG><ENTITY><NAME>Size</NAME></ENTITY><SLOT><NAME>selection</NAME></SLOT></DYNATAG></P>"
        + "<DYNASECTION NAME=\"shown\"/><P>End</P></DOC>";
    // An empty DYNATAG and an empty kept section add nothing, even with null as the current
    // entity.
    assertEquals("an empty tag or section", "<DOC><P>Size is L</P><P>End</P></DOC>",
        XmlToHtmlConverter.populateDynamicTags(instance, xml, "DYNATAG", Arrays.asList("shown"), null));
  }

  @Test
  public void dynamicTagKeepsEveryAttributeAndShowsAValueThatIsNoAmountAsItIs() throws Exception {
    Element tag = new Element("DYNATAG").setAttribute("A", "1").setAttribute("B", "2").setAttribute("C", "3");
    // All three attributes of the element are kept.
    assertEquals(3, new DynamicTag(tag).getAttributes().size());
    cciInstance instance = answered("L", "3");
    String xml = "<P><DYNATAG><ENTITY><NAME>Size</NAME></ENTITY><SLOT><NAME>selection</NAME>"
        + "<FORMAT><TYPE>dollars</TYPE><VALUE>2</VALUE></FORMAT></SLOT></DYNATAG></P>";
    // A dollars format with two places applied to L, which is no amount, leaves L unchanged.
    assertEquals("<P>L</P>", XmlToHtmlConverter.populateDynamicTags(instance, xml, "DYNATAG", instance.getEntity("name", "Qty")));
  }
}
