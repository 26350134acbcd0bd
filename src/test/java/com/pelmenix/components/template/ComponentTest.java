package com.pelmenix.components.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmenix.orch.auxilliary.cciId;
import com.pelmenix.orch.auxilliary.cciLoad;
import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciInstance;
import com.pelmenix.orch.cciModel;
import com.pelmenix.orch.components.cciSimpleQuestion;
import com.pelmenix.orch.controller.WebApp;
import com.pelmenix.orch.controller.cciMvcShell;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.parser.ElementNode;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

/** components take their construct from the application's shell; the synchronizer keeps them current. */
public class ComponentTest {

  private static cciModel model;
  private static final HashMap params = new HashMap();

  /** An application's shell: a template of type "box" for every size. */
  public static class Shell extends cciMvcShell {
    public Shell() {
      super("global");
    }

    public cciTemplate findTemplate(String type, HashMap criteria) {
      final String size = (String) criteria.get("size");
      if (!type.equals("box") || size == null || size.equals("")) return null;
      return new cciTemplate() {
        public String getId() { return "box-" + size; }
        public String getXml() { return "<BOX SIZE=\"" + size + "\"/>"; }
        public String getObjectClassName() { return Box.class.getName(); }
        public String getUiClassName() { return BoxDisplay.class.getName(); }
      };
    }
  }

  /** The construct a box template names: keeps the template's SIZE. */
  public static class Box implements cciConstruct {
    private String id = "";
    private String size = "";
    private cciComponent component;
    private boolean initialized;

    public void load(ElementNode node) { size = node.getAttribute("SIZE"); }
    public void load(String key, String value) {}
    public String toXML() { return ""; }
    public String toInstanceXML(String xml, cciCache cache) { return xml; }
    public void loadInstanceXML(String key, ElementNode node, cciCache cache) {}
    public void process(cciComponent c, String[] path, cciId user, cciCache cache, HashMap p) {}
    public void processModel(cciTemplateDisplay d, String[] path, cciId user, HashMap p, HttpServletRequest r) {}
    public void processAction(HashMap p, int action, cciCache cache) {}
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public cciComponent getComponent() { return component; }
    public void setComponent(cciComponent component) { this.component = component; }
    public String getSlot(String key, cciCache cache) { return size; }
    public void recalculate(cciCache cache) {}
    public void recompute(cciCache cache) {}
    public boolean isInitialized() { return initialized; }
    public void setInitialized(boolean initialized) { this.initialized = initialized; }
  }

  public static class BoxDisplay implements cciConstructDisplay {
    public Object generateHtml(cciConstruct construct, cciCache cache, HashMap p) throws cciException {
      HashMap hm = new HashMap();
      hm.put("Text", "Box " + construct.getSlot("size", cache));
      return hm;
    }
  }

  @BeforeClass
  public static void loadModel() throws Exception {
    model = WebApp.model("lib/model.xml");
  }

  private static cciInstance inShell(cciInstance instance) {
    new Shell().addCache("main", instance);
    return instance;
  }

  private static void answer(cciInstance instance, String size) throws Exception {
    ((cciSimpleQuestion) instance.getEntity("name", "Size")).process(new String[] {size}, instance);
  }

  private static String html(Object generated) {
    return (String) ((HashMap) generated).get("Text");
  }

  private static cciComponent component(cciInstance instance) throws Exception {
    return (cciComponent) instance.getEntity("name", "C1");
  }

  private static cciSynchronizer synchronize(cciInstance instance) throws Exception {
    return ((cciSynchronizer) instance.getEntity("name", "S1")).doSynchronize(instance);
  }

  @Test
  public void synchronizerReportsStaleComponentsAndRefreshesThemManuallyAndAutomatically() throws Exception {
    cciInstance instance = inShell(new cciInstance());
    instance.setModel(model);
    answer(instance, "L");
    assertEquals("Box L", html(component(instance).generateHtml(instance, params)));
    cciSynchronizer sync = synchronize(instance);
    assertEquals(0, sync.getIssues().size());

    answer(instance, "XL");
    sync.doSynchronize(instance);
    assertEquals(1, sync.getIssues().size());
    assertTrue(((String) sync.getIssues().get(0)).endsWith("size changed from L to XL."));
    sync.process(new String[] {"MANUALSYNC"}, null, instance, params);
    assertTrue(html(sync.generateHtml(instance, params)).contains("size changed from L to XL."));
    assertEquals("box-L", component(instance).getTemplateId());
    sync.process(new String[] {component(instance).getId()}, new cciId(sync.getId() + "_refresh"), instance, params);
    assertEquals("Box XL", html(component(instance).generateHtml(instance, params)));
    assertEquals(0, sync.doSynchronize(instance).getIssues().size());

    sync.process(new String[] {"AUTOSYNC"}, null, instance, params);
    answer(instance, "S");
    sync.doSynchronize(instance);
    assertTrue(html(sync.generateHtml(instance, params)).contains("Proposal is currently synchronized"));
    assertEquals("Box S", html(component(instance).generateHtml(instance, params)));
  }

  @Test
  public void reopenedComponentKeepsItsTemplateAndSessionsKeepTheirOwnUnsavedList() throws Exception {
    cciInstance first = inShell(new cciInstance());
    first.setModel(model);
    answer(first, "M");
    component(first).generateHtml(first, params);
    cciSynchronizer firstSync = synchronize(first);
    assertEquals(1, firstSync.getUnsavedComponents().size());

    File f = File.createTempFile("component", ".xml");
    f.deleteOnExit();
    FileWriter w = new FileWriter(f);
    w.write(first.toXML());
    w.close();
    cciInstance reopened = inShell(cciLoad.load_instance(f.getPath(), "file"));
    assertEquals("box-M", component(reopened).getTemplateId());
    assertTrue(html(component(reopened).generateHtml(reopened, params)).startsWith("Box"));
    assertEquals(0, synchronize(reopened).getUnsavedComponents().size());
    assertEquals(1, firstSync.getUnsavedComponents().size());
  }
}
