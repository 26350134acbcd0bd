/*
 * Builds and drives a wizard-style navigator. load reads PAGE and HEADER elements into an ordered
 * page list and a key-to-page map. process turns a controller selection into either a rule-view
 * command or a page move, and generateHtml renders the header bar, menu column, previous/next
 * links and the current page's own HTML. Most public entry points act only when the cache is an
 * instance; if this navigator's id is not yet present there, they add a clone and repeat the call
 * on it, so per-instance state such as currentPage and navigationHistory lives on that clone. Each
 * page render records the ids the page returned, and the next forward move passes them to the
 * validator unless the proposal is locked. toInstanceXML and loadInstanceXML save and restore the
 * visited required pages, and toXML writes back the definition that load reads.
 */
package com.pelmenix.orch.components;

import com.pelmenix.components.template.cciSynchronizer;
import com.pelmenix.cpl.cciBlackBoard;
import com.pelmenix.orch.auxilliary.cciId;
import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntity;
import com.pelmenix.orch.cciEntityGroup;
import com.pelmenix.orch.cciInstance;
import com.pelmenix.orch.cciLoadable;
import com.pelmenix.orch.cciStatusManager;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.parser.ElementNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

/**
 * <b>cciNavigator</b> defines a set of navigatable pages.
 */
public class cciNavigator extends cciEntity {
  /**
   * Pages in document order; this order sets the menu order and the targets of the Previous and
   * Next links.
   */
  private List pages = new ArrayList();
  /**
   * Entity names whose label and "selection" slot are shown in the top bar.
   */
  private List headers = new ArrayList();
  /**
   * Page key to page; if two PAGE elements share a KEY, the later one wins here while both stay in
   * pages.
   */
  private HashMap pageMap = new HashMap();
  /**
   * Key of the GROUP page whose sub-pages the menu currently expands; resetCurrentPage keeps it in
   * step with currentPage.
   */
  private String currentGroup = "";
  /**
   * Key of the page being shown, or the special value VIEWRULES, for which no page body is
   * rendered.
   */
  private String currentPage = "";

  /**
   * Name of the synchronizer entity, looked up by name in the instance each time it is needed.
   */
  private String synchronizer = "";
  /**
   * Refreshed from the synchronizer on every generateHtml and passed on to the rendered page.
   */
  private cciNavigationManager navigationManager = null;

  /**
   * An empty mode or MAIN adds the logo/header row and the synchronization status to the menu.
   */
  private String mode = "";
  /**
   * Rule id taken from a SETCURRENT selection, used by the rule view.
   */
  private String currentRule = "";
  /**
   * One of SHOWCURRENT, SHOWLOG or SHOWSOURCE, chosen in process and read by createRuleView.
   */
  private String ruleMode = "";

  /**
   * Ids from the last rendered page with their two-character prefix removed, duplicates dropped;
   * checkRequired hands them to the validator.
   */
  private List prevPageIds = new ArrayList();

  private String pageMsg = "";

    /**
     * Handed to the validator on every check and cleared before each page render; when non-empty,
     * the menu shows the validator's message.
     */
    private List rqEntities = new ArrayList();

  /**
   * Replaced in load by a reflectively created instance when ALTVALIDATOR names a matching class.
   */
  private cciValidator validator = new cciValidator();
  private String altValidatorClass = "";

  /**
   * Keys of required pages the user has moved away from, each at most once, in the order first
   * left.
   */
  private List navigationHistory = new ArrayList();

  /**
   * set this objects attributes using the provided xml.
   */
  public void load(ElementNode node, cciEntityGroup parent, cciCache cache) throws cciException {
    // Any failure, including a reflection error for the alternative validator, is rethrown wrapped
    // in cciException.
    try{
      super.load(node, parent, cache);
      List elements = node.getChildren();

      setSynchronizer(node.getAttribute("SYNCHRONIZER"));
        String validatorName = node.getAttribute("ALTVALIDATOR");
        // The validator class is only loaded when the attribute contains this package marker;
        // otherwise the default cciValidator stays in place.
        if (validatorName.indexOf("com.gepower") != -1) {
          setAltValidator(validatorName);
          // The class must have a public no-argument constructor and extend cciValidator, or the
          // cast fails and load throws.
          setValidator((cciValidator)Class.forName(getClassName(validatorName)).newInstance());
        }

      setMode(node.getAttribute("MODE"));

      ListIterator i = elements.listIterator();
      while (i.hasNext()){
        ElementNode child = (ElementNode)i.next();
        // A child element may be both ignored types or neither; only PAGE and HEADER are read,
        // anything else is skipped.
        if (child.getType().equals("PAGE")){
          cciNavigatorPage page = new cciNavigatorPage();
          page.setRequired(child.getAttribute("REQUIRED"));
          page.setKey(child.getAttribute("KEY"));
          page.setSource(child.getAttribute("SOURCE"));
          page.setDescription(child.getAttribute("DESCRIPTION"));
          page.setType(child.getAttribute("TYPE"));
          page.setGroup(child.getAttribute("GROUP"));
          page.setSaveConfig(child.getAttribute("SAVECONFIG"));
          getPages().add(page);
          // The map must be filled here as well as the list, because resetCurrentPage and
          // createPage look pages up by key.
          pageMap.put(page.getKey(), page);
          ListIterator childIt = child.getChildren().listIterator();
          while (childIt.hasNext()){
            ElementNode nchild = (ElementNode)childIt.next();
            // Only SAVEPARAMETERS children are kept, as KEY to DESCRIPTION; createPage later reads
            // the DESCRIPTION values as "entityName_suffix".
            if (nchild.getType().equals("SAVEPARAMETERS")){
              page.getSaveParameters().put(nchild.getAttribute("KEY"), nchild.getAttribute("DESCRIPTION"));
            }
          }
        }

        if (child.getType().equals("HEADER")){
          // Only the name is stored; the entity is resolved by name each time the header bar is
          // rendered.
          getHeaders().add(child.getAttribute("NAME"));
        }
      }
    }catch(Exception e){
      throw new cciException(e);
    }
  }

  public String getAltValidator() {
    return altValidatorClass;
  }

  public void setAltValidator(String validatorName) {
      altValidatorClass = validatorName;
  }

  /**
   * Empty, so clonethis adds nothing of its own beyond what super.clonethis provides.
   */
  void initializeClone(cciNavigator source) throws cciException{
  }

  /**
   * Clone this object
   */
  public cciLoadable clonethis() throws cciException{
    try{
      cciNavigator p = (cciNavigator)super.clonethis();
      p.initializeClone(this);
      return p;
    }catch(Exception e){
      throw new cciException(e);
    }
  }


  /**
   * get a slot associated with this navigator based on the key
   */
  public String getSlot(String key, cciCache cache){
    // Returns "UNDEFINED" for every key; this navigator exposes no slot values.
    return "UNDEFINED";
  }

  public List getPages(){
    return pages;
  }

  public List getHeaders(){
    return headers;
  }

  public String getCurrentGroup(){
    return currentGroup;
  }

  public String getCurrentPage(){
    return currentPage;
  }

  public String getSynchronizer(){
    return synchronizer;
  }

  public String getMode(){
    return mode;
  }

  public void setCurrentGroup(String group){
    currentGroup = group;
  }

  public void setCurrentPage(String page){
    currentPage = page;
  }

  public void setSynchronizer(String synchronizerName){
    synchronizer = synchronizerName;
  }

  public void setMode(String mode){
    this.mode = mode;
  }

  public void setNavigationManager(cciCache cache, cciNavigationManager manager) throws cciException{
    // Outside an instance the manager is not stored at all.
    if (!cache.isInstance()){
      return;
    }
    if (!cache.isPresent(getId())){
      // The clone, not this definition object, receives the manager, so later instance calls must
      // go through the clone in the cache.
      cciNavigator n = (cciNavigator)addClone(cache);
      n.setNavigationManager(cache, manager);
    }else{
      navigationManager = manager;
    }
  }

  public cciSynchronizer getSynchronizer(cciCache cache) throws cciException {
    // Returns null when the cache is not an instance, the name is unknown, or the named entity is
    // not a synchronizer.
    if (cache instanceof cciInstance){
      cciInstance instance = (cciInstance)cache;
      cciEntity entity = instance.getEntity("name", getSynchronizer());
      if (entity != null && entity instanceof cciSynchronizer){
        return (cciSynchronizer)entity;
      }else{
        return null;
      }
    }else{
      return null;
    }
  }

  /**
   * capture values from the controller (selections, params...)
   */
  public void process(String[] selections, cciId subid, cciCache cache, HashMap params) throws cciException{
    try{
      // Non-instance caches are ignored, which also guarantees isProposalLocked's cast below
      // succeeds.
      if (!cache.isInstance()){
        return;
      }
      if (!cache.isPresent(getId())){
        cciNavigator p = (cciNavigator)addClone(cache);
        p.process(selections, subid, cache, params);
        return;
      }else{
        //depending on selections, figure out what to do.
        String s = selections[0];
        // Text after the first underscore; for "SETCURRENTRULE_r12" this gives "r12", and with no
        // underscore it stays empty.
        String id = "";

        if (s.indexOf("_")>=0){
          id = s.substring(s.indexOf("_")+1);
        }
        // Prefix tests run in this order, so a page key that begins with SETCURRENT, SHOWCURRENT,
        // SHOWLOG or SHOWSOURCE is taken as a rule command, not as a page.
        if (s.indexOf("SETCURRENT")==0){
          currentRule = id;
          ruleMode = "SHOWCURRENT";
        }else if (s.indexOf("SHOWCURRENT")==0){
          ruleMode = "SHOWCURRENT";
        }else if (s.indexOf("SHOWLOG")==0){
          ruleMode = "SHOWLOG";
        }else if (s.indexOf("SHOWSOURCE")==0){
          ruleMode = "SHOWSOURCE";
        }else{
            //a locked proposal may always move on; otherwise the required entries must be complete
            boolean moveToNextPage = false;
            // A locked proposal moves on without validation; otherwise the validator checks the
            // ids rendered on the page being left.
            if (isProposalLocked(cache))
                moveToNextPage = true;
            else
            {
                moveToNextPage = checkRequired(cache);
            }

            if (moveToNextPage)
            {
                // The page being left is recorded before currentPage changes; addPageToHistory
                // keeps it only if it is required and not yet listed.
                addPageToHistory(getCurrentPage());
                setCurrentPage(selections[0]);
                setPageMsg("");   // Clear the message as we proceed to the next page
                // Only a move to a new page marks the entity changed; the rule commands above and
                // a refused move do not.
                setChanged();
            }

        }
        // Runs for every selection, so a GROUP key becomes that group's first wizard page and an
        // unknown key becomes the first wizard page.
        resetCurrentPage();
      }
      if (navigationManager != null){
        // The manager hears the page after normalization, including when the move was refused.
        navigationManager.setCurrentNavigator(getId(), currentPage);
      }
    }catch(Exception e){
      throw new cciException(e);
    }

  }

  /**
   * Generate the html to display the navigator in its current form
   */
  public Object generateHtml(cciCache cache, HashMap params) throws cciException{
    try{
      // Returns null outside an instance; otherwise the result is a HashMap with "Text" holding
      // the HTML and "Id" holding the collected ids.
      if (!cache.isInstance()){
        return null;
      }
      if (!cache.isPresent(getId())){
        cciNavigator p = (cciNavigator)addClone(cache);
        return p.generateHtml(cache, params);
      }else{
        //check currentPage
        System.out.println("**************************************************");
        System.out.println("Printing page with current page " + currentPage);
        // A first render with no page selected picks a page before anything is drawn.
        if (currentPage.equals("")){
          resetCurrentPage();
        }

        String controller = "";
        // When params is null the controller stays empty, but the MAIN layout still reads
        // image_path from params.
        if (params != null){
          controller = (String)params.get("CONTROLLER");
        }

        HashMap ret = new HashMap();

        StringBuffer sb = new StringBuffer(4096);
        String ids = "";

        //retrieve the navigation manager from the synchronizer
        if (cache instanceof cciInstance){
          cciInstance instance = (cciInstance)cache;
          cciEntity entity = instance.getEntity("name", getSynchronizer());
          if (entity != null && entity instanceof cciSynchronizer){
            cciSynchronizer synchronizer = (cciSynchronizer)entity;
            navigationManager = synchronizer.getNavigationManager(instance);
          }
        }

        // TRANSIENT mode emits only the current page's transient HTML, with no menu, header bar or
        // navigation links.
        if (params != null && params.get("MODE") != null && ((String)params.get("MODE")).equals("TRANSIENT")){
          ids += createTransientPage(sb, cache, params);
        }else{
          sb.append("<TABLE WIDTH=100% CELLPADDING=0 CELLSPACING=0>");{

            //top bar
            sb.append("<TR>");{
              // The logo and header row only appear for the main navigator; other modes start
              // directly with the menu row.
              if (getMode().equals("") || getMode().equals("MAIN")){
                //spans two columns ...
                sb.append("<TD valign=top colspan=2>");{
                  sb.append("<TABLE CELLPADDING=0 CELLSPACING=0 WIDTH=\"735\"><TR><TD>");{
                    sb.append("<img src=\"" + (String)params.get("image_path") + "/applogo.gif\" border=\"0\">");
                  }
                  sb.append("</TD>");

                  sb.append("<TD valign=top align = right >");{
                    //print headers here
                    if (getHeaders().size() > 0){
                      sb.append("<TABLE CELLPADDING=0 CELLSPACING=0>");{
                        ListIterator i = getHeaders().listIterator();
                        while (i.hasNext()){
                          // Headers whose name is not found in the cache are skipped rather than
                          // shown empty.
                          cciEntity e = cache.getEntity("name", (String)i.next());
                          if (e != null){
                            sb.append("<TR>");{
                              sb.append("<TD valign=top><font size=-1>");{
                                sb.append(e.getLabel());
                                sb.append(":");
                              }
                              sb.append("</font></TD>");
                              sb.append("<TD valign=top><font size=-1>&nbsp;<b>");{
                                sb.append(e.getSlot("selection", cache));
                              }
                              sb.append("</b></font></TD>");
                            }
                            sb.append("</TR>");
                          }
                        }
                      }
                      sb.append("</TABLE>");
                    }
                  }
                  sb.append("</TD>");
                }
                sb.append("</TR>");
                sb.append("</TABLE>");
                sb.append("</TD>");
              }
            }
            sb.append("</TR>");{

              sb.append("<TR>");{
                //menu column
                sb.append("<TD valign=top width=150>");{
                  // The menu is built before the page, so the required-entries message it shows
                  // reflects rqEntities from the previous check, before createPage clears them.
                  ids += createMenu(sb, cache, params);
                }
                sb.append("</TD>");

                //right column
                sb.append("<TD valign=top align=left width=1200>");{
                  // Previous/Next links appear both above and below the page body.
                  sb.append(generatePrevNextControl(controller)).append("<br>");

                  //page
                  if (!currentPage.equals("VIEWRULES")){
                    ids += createPage(sb, cache, params);
                  }

                  sb.append("<br>").append(generatePrevNextControl(controller));
                }
                sb.append("</TD>");
              }
              sb.append("</TR>");
            }
            sb.append("</TABLE>");

          }
        }
        // ids is the concatenation of the synchronizer's ids and the page's ids.
        ret.put("Text", sb.toString());
        ret.put("Id", ids);
        return ret;
      }
    }catch(Exception e){
      throw new cciException(e);
    }
  }

  public HashMap getPageMap(){
    return pageMap;
  }

  /**
   * Leaves VIEWRULES untouched; every other value is mapped to a real wizard page where one
   * exists.
   */
  private void resetCurrentPage(){
    if (currentPage.equals("VIEWRULES")){
      return;
    }

    cciNavigatorPage p = (cciNavigatorPage)pageMap.get(currentPage);
    // Example: an unknown key "X" with pages GROUP "G1" then WIZARDPAGE "P1" in group "G1" yields
    // currentPage "P1" and currentGroup "G1"; with no WIZARDPAGE at all, currentPage stays "X".
    if (p == null){
      //find first wizard page in the navigator.
      ListIterator i = getPages().listIterator();
      while (i.hasNext()){
        p = (cciNavigatorPage)i.next();
        if (p.getType().equals("WIZARDPAGE")){
          currentPage = p.getKey();
          currentGroup = p.getGroup();
          break;
        }
      }
    }else if (p.getType().equals("GROUP")){
      currentPage = "";
      currentGroup = p.getKey();
      //find the page corresponding to the group.
      ListIterator i = getPages().listIterator();
      while (i.hasNext()){
        p = (cciNavigatorPage)i.next();
        if (p.getType().equals("WIZARDPAGE") && p.getGroup().equals(currentGroup)){
          currentPage = p.getKey();
          break;
        }
      }
    }else{
      // A normal page keeps its key and only brings currentGroup in line with it.
      currentGroup = p.getGroup();
    }
  }

  private String displaySynchronizationResults(StringBuffer sb, cciCache cache, HashMap params) throws cciException{
    String ret = "";

    if (cache instanceof cciInstance){
      cciInstance instance = (cciInstance)cache;
      cciEntity entity = instance.getEntity("name", getSynchronizer());
      if (entity != null && entity instanceof cciSynchronizer){
        cciSynchronizer synchronizer = (cciSynchronizer)entity;
        // doSynchronize returns the synchronizer used from here on; its issues list decides
        // between the red "Out of Sync" and the green "Synchronized" cell.
        synchronizer = synchronizer.doSynchronize(instance);
        HashMap hm = (HashMap)synchronizer.generateHtml(cache, params);
        if (synchronizer.getIssues().size() > 0){
          sb.append("<tr><td bgcolor=\"RED\">");{
            sb.append("<a href=\"javascript:showHide('messageDiv','','show')\"><font color=\"black\" size=\"1\"><b>Out of Sync</b></font></a>");
          }
        }else{
          sb.append("<tr><td bgcolor=\"GREEN\">");{
            sb.append("<a href=\"javascript:showHide('messageDiv','','show')\"><font color=\"white\" size=\"1\"><b>Synchronized</b></font></a>");
          }
        }
          // The report box stays hidden until the status link calls showHide, and the close image
          // hides it again.
          sb.append("<DIV id=messageDiv style=\"position:absolute; visibility:hidden; z-index:1000; left=0;\" >");{
            sb.append("<TABLE WIDTH=200 BGCOLOR=SILVER cellspacing=0 cellpadding=0>");
            sb.append("<TR><TD bgcolor=gray>");{
              sb.append("<b>");
              sb.append("Synchronizer Report</b>");
            }
            sb.append("</TD><TD align=right bgcolor=gray>");{
              sb.append(("<a href=\"javascript:showHide('messageDiv','','hide')\"><img src=\"" + (String)params.get("image_path") + "/close.gif\" border=\"0\"></a>"));
            }
            sb.append("</TD></TR>");

            if (hm != null){
              sb.append((String)hm.get("Text"));
              // The synchronizer's own ids are returned so they become part of the navigator's
              // "Id" result.
              ret = (String)hm.get("Id");
            }

            sb.append("</TABLE>");
          }
          sb.append("</DIV>");
        sb.append("</td></tr>");
      }

        // if there are one or more required entities that are incomplete, then ask them to complete it.
        if (rqEntities != null && rqEntities.size() > 0 && !isProposalLocked(cache))
        {
            sb.append("<tr><td bgcolor=\"silver\"></td></tr>");
            sb.append("<tr><td bgcolor=\"RED\">");{
                sb.append(getCheckRequiredMsg(params));
            }
            sb.append("</td></tr>");

        }
    }
    return ret;
  }

    /**
     * Only rule actions starting with HIDEMENUITEM (any case) count; the item is hidden if its id
     * or description appears after position 0. An empty description matches at 0, so it never
     * hides an item.
     */
    public boolean isMenuItemHidden(String id, String description)
    {
        ListIterator i = getRuleActions().listIterator();
        while (i.hasNext()) {
            String s = (String)i.next();
            // The prefix test is case-insensitive, but the id and description search that follows
            // is case-sensitive.
            if (s.toUpperCase().indexOf("HIDEMENUITEM") == 0) {
                 if (s.indexOf(id) > 0) {
                    return true;
                }
                else  if (s.indexOf(description) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

  private String createMenu(StringBuffer sb, cciCache cache, HashMap params) throws cciException{
    String homeController = "";
    String ret = "";
    if (params != null){
      homeController = (String)params.get("CONTROLLER");
    }

    sb.append("<TABLE width=150 border=0 cellpadding=0 cellspacing=0>");{
      //collecting synchronization results
      if (getMode().equals("") || getMode().equals("MAIN")){
        // Status and any required-entries message go at the top of the menu table, before the page
        // items.
        ret = displaySynchronizationResults(sb, cache, params);
      }

      ListIterator i = getPages().listIterator();
      while (i.hasNext()){
        cciNavigatorPage p = (cciNavigatorPage)i.next();
        String key = p.getKey();
        String source = p.getSource();
        String type = p.getType();
        String description = p.getDescription();

        // check if this menu item is to be hidden
        if (isMenuItemHidden(key, description)) continue;

        String group = p.getGroup();
        //label
        String controller = "";
        if (params != null){
          controller = (String)params.get("CONTROLLER");
        }
        // Pages without a group are always listed; grouped pages are listed, indented, only while
        // their group is the current one.
        if (group.equals("")){
          sb.append(generateMenuCol(key, description, controller));
        }else if (group.equals(currentGroup)){
          sb.append(generateSubMenuCol(key, description, controller));
        }
      }

      sb.append("</TABLE>");
    }
    return ret;
  }

  private String createPage(StringBuffer sb, cciCache cache, HashMap params) throws cciException{
    List unsavedComponents = null;
    if (cache instanceof cciInstance){
      cciInstance instance = (cciInstance)cache;
      cciEntity entity = instance.getEntity("name", getSynchronizer());
      if (entity != null && entity instanceof cciSynchronizer){
        cciSynchronizer synchronizer = (cciSynchronizer)entity;
        unsavedComponents = synchronizer.getUnsavedComponents();
      }
    }

    // The current page's SOURCE names the entity that renders the body; an unknown key gives an
    // empty name.
    cciNavigatorPage p = (cciNavigatorPage)pageMap.get(currentPage);
    String thisPage = "";
    if (p != null){
      thisPage = p.getSource();
    }

    cciEntity entity = cache.getEntity("name", thisPage);
    String ret = "";
    if (entity != null){
      // The manager is handed to nested pages and navigators, which may add their own clones to
      // the cache.
      if (entity instanceof cciPage){
        ((cciPage)entity).setNavigationManager(cache, navigationManager);
      }

      if (entity instanceof cciNavigator){
        ((cciNavigator)entity).setNavigationManager(cache, navigationManager);
      }

      // Looked up again by name because setNavigationManager may have placed a clone in the cache,
      // and that entity is the one to render.
      entity = cache.getEntity("name", entity.getName());
    }

    if (entity != null){
      HashMap hm = (HashMap)entity.generateHtml(cache, params);
      sb.append((String)hm.get("Text"));
      ret = (String)hm.get("Id");
      if (ret == null){
        ret = "";
      }
      // set the previous page ids' so that they can be used in rule processing to set the correct message on validate.
      setPrevPageIds(ret);

      //update save parameters after generating html
      String saveParams = "<INPUT TYPE=HIDDEN NAME=SAVEPARAMS VALUE=\"";
      if (p.getSaveConfig()){
        // CONFIG is listed first in the hidden SAVEPARAMS field when the page has SAVECONFIG set.
        saveParams += "CONFIG|";
      }

      Iterator i = p.getSaveParameters().values().iterator();
      while (i.hasNext()){
        String value = (String)i.next();
        String param = "";
        int index = value.indexOf("_");
        // Example: "Price_selection", with entity Price having id "e42", gives "e42_selection";
        // values with no underscore or an unknown entity name are skipped.
        if (index >= 0){
          String ename = value.substring(0, index);
          entity = cache.getEntity("name", ename);
          if (entity != null){
            param = entity.getId();
            if (index < value.length()){
              param += value.substring(index);
            }
          }
        }
        if (!param.equals("")){
          // The field value is pipe-terminated, e.g. "CONFIG|e42_selection|".
          saveParams += param + "|";
        }
      }
      saveParams += "\">";

      sb.append(saveParams);

      // The hidden UNSAVEDCOMPONENTS field is only written when a synchronizer was found.
      if (unsavedComponents != null){
        saveParams = "<INPUT TYPE=HIDDEN NAME=UNSAVEDCOMPONENTS VALUE=\"";
        Iterator ci = unsavedComponents.iterator();
        while (ci.hasNext()){
          saveParams += (String)ci.next() + "|";
        }
        saveParams += "\">";
        sb.append(saveParams);
      }
    }else{
      // The page key is escaped because it comes from the controller selection.
      sb.append("Unable to find page information for page:" + escapeHtml(currentPage));
    }

  return ret;
  }

  private String createTransientPage(StringBuffer sb, cciCache cache, HashMap params) throws cciException{
    cciNavigatorPage p = (cciNavigatorPage)pageMap.get(currentPage);
    String thisPage = "";
    if (p != null){
      thisPage = p.getSource();
    }

    cciEntity entity = cache.getEntity("name", thisPage);
    String ret = "";
    if (entity != null){
      entity = cache.getEntity("name", entity.getName());
    }
    // Only cciPage entities support transient output; for anything else the text is empty and the
    // id is "".
    if (entity != null && entity instanceof cciPage){
      HashMap hm = (HashMap)((cciPage)entity).generateTransientHtml(cache, params);
      sb.append((String)hm.get("Text"));
      ret = (String)hm.get("Id");
      if (ret == null){
        ret = "";
      }
    }

    return ret;
  }

  private String generateMenuCol(String key, String description, String controller){
    // The current page or group is shown as plain bold text; every other item becomes a link.
    if (key.equals(currentPage) || key.equals(currentGroup)){
      return "<tr bgcolor=\"#E3E3CE\"><td height=20>"+
        "<font color=\"#333333\"><b><font size=\"1\">"+description+"</font></b></font>"+
        "</td></tr>";
    }else{
      return "<tr bgcolor=\"#E3E3CE\"><td height=20>"+
               "<a href=\"javascript:submitProcForm(\'"+controller+"\',\'"+getId()+"\',\'"+key+"\')\"><b><font color=\"maroon\"><font size=\"1\">"+description+"</font></font></b></a>"+
             "</td></tr>";
    }
  }

  private String generateSubMenuCol(String key, String description, String controller){
    // Same rules as generateMenuCol, with the text indented for a page inside the expanded group.
    if (key.equals(currentPage) || key.equals(currentGroup)){
      return "<tr bgcolor=\"#E3E3CE\"><td height=20>"+
        "<font color=\"#333333\">&nbsp;&nbsp;<b><font size=\"1\">"+description+"</font></b></font>"+
        "</td></tr>";
    }else{
      return "<tr bgcolor=\"#E3E3CE\"><td height=20>"+
               "&nbsp;&nbsp;<a href=\"javascript:submitProcForm(\'"+controller+"\',\'"+getId()+"\',\'"+key+"\')\"><b><font color=\"maroon\"><font size=\"1\">"+description+"</font></font></b></a>"+
             "</td></tr>";
    }
  }

  private String generatePrevNextControl(String controller){
        String ret = "";
        // Either link is left out when there is no neighbouring page, so at the first or last page
        // only one appears.
        if (!getPrevPage().equals("")){
          ret += "<a href=\"javascript:submitProcForm(\'"+controller+"\',\'"+getId()+"\',\'"+getPrevPage()+"\')\"><font size=\"1\">Previous</font></a>&nbsp;&nbsp;";
        }
        if (!getNextPage().equals("")){
          ret += "<a href=\"javascript:submitProcForm(\'"+controller+"\',\'"+getId()+"\',\'"+getNextPage()+"\')\"><font size=\"1\">Next</font></a>";
        }
        return ret;
  }

  private static String escapeHtml(String text){
    if (text == null){
      return "";
    }
    StringBuffer out = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++){
      char c = text.charAt(i);
      // Example: a<b"c becomes a&lt;b&quot;c; null becomes an empty string.
      switch (c){
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '&': out.append("&amp;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  public cciValidator getValidator() {
      return validator;
  }

  public void setValidator(cciValidator validator) {
      this.validator = validator;
  }

  private boolean checkRequired(cciCache cache) throws cciException
  {
      // Uses the ids from the last render; rqEntities is handed over with them and later read by
      // getCheckRequiredMsg.
      return validator.checkRequired(cache, prevPageIds, rqEntities);
  }

   private String getCheckRequiredMsg(HashMap params)
   {
      return validator.getCheckRequiredMsg(params, rqEntities);
   }

    private boolean isProposalLocked(cciCache cache) throws cciException
    {
        boolean locked = false;
        // Assumes an instance cache; callers check cache.isInstance() first. With no status
        // manager, the proposal counts as unlocked.
        cciInstance instance = (cciInstance)cache;
        cciStatusManager statusManager = instance.getStatusManager();
        if (statusManager != null){
            locked = statusManager.isLocked(cache);
        }
        return locked;
    }

    private void setPageMsg(String msg)
    {
        pageMsg = msg;
    }

  public List getNavigationHistory(){
    return navigationHistory;
  }

  public void addPageToHistory(String key){
    if (key != null){
      // Skips duplicates, keys containing "null", and keys that are not required pages, so the
      // history holds each required page at most once.
      if(navigationHistory.indexOf(key) < 0 && key.indexOf("null") == -1 && isPageRequired(key)){     // only add required pages that are not there already
        navigationHistory.add(key);
      }
    }
  }

  private boolean isPageRequired(String key)
  {
      boolean rqd = false;
      // Linear scan; for a duplicated key, the first required page with that key decides.
      Iterator pIt = pages.iterator();
      while (pIt.hasNext())
      {
                cciNavigatorPage page = (cciNavigatorPage)pIt.next();
          if (page.getRequired() && page.getKey().equals(key))
          {
              rqd = true;
              break;
          }
      }
      return rqd;
  }

  private void setPrevPageIds(String ids)
  {
      // Both lists are reset together, so a stale validation result never carries over to a newly
      // rendered page.
      prevPageIds.clear();
        rqEntities.clear();

        StringTokenizer idt = new StringTokenizer(ids, "|");
      while (idt.hasMoreTokens())
        {
            String id = idt.nextToken();
            // Example: "e_abc|e_def|e_abc" gives ["abc","def"]; tokens of two characters or fewer
            // are dropped.
            if (id != null && id.length() > 2 && prevPageIds.indexOf(id.substring(2)) == -1)  // remove the two prefix characters before adding.
            {
                prevPageIds.add(id.substring(2));
            }
        }
  }

  private String getPrevPage(){
    String prevPage = "";

    cciNavigatorPage prev = null;
    // Neighbours are taken from the full page list, so GROUP pages and hidden items can be
    // Previous targets. Example: pages A, B, C with current B give A.
    ListIterator i = getPages().listIterator();
    while (i.hasNext()){
      cciNavigatorPage p = (cciNavigatorPage)i.next();
      String key = p.getKey();
      if (key.equals(currentPage)){
        if (prev != null){
          prevPage = prev.getKey();
        }else{
          // The first page, or a current key not in the list, has no Previous target.
          prevPage = "";
        }
        break;
      }else{
        prev = p;
      }
    }

    return prevPage;
  }

  private String getNextPage(){
    String nextPage = "";

    cciNavigatorPage next = null;
    // Example: pages A, B, C with current B give C; the last page or an unknown key gives "".
    ListIterator i = getPages().listIterator();
    while (i.hasNext()){
      cciNavigatorPage p = (cciNavigatorPage)i.next();
      String key = p.getKey();
      if (key.equals(currentPage)){
        if (i.hasNext()){
          nextPage = ((cciNavigatorPage)i.next()).getKey();
        }else{
          nextPage = "";
        }
        break;
      }
    }

    return nextPage;
  }

  private String createRuleView(StringBuffer sb, cciCache cache, HashMap params) throws cciException{
    String s = "";

    String controller = "";
    if (params != null){
      controller = (String)params.get("CONTROLLER");
    }

    cciInstance instance = null;
    cciBlackBoard bb = null;

    // If the blackboard cannot be obtained, the exception is ignored and nothing but an empty
    // string is appended.
    if (cache != null && cache instanceof cciInstance){
      instance = (cciInstance)cache;
      try{
        bb = cache.getBlackBoard();
      }catch(Exception e){
      }
    }

    if (bb != null){
      HashMap rules = new HashMap();

      List entities = instance.getModel().getEntities();
      //left bar is constructed from
      //<INPUT TYPE=CHECKBOX VALUE="value"> etc.
      s += "<TABLE><TR>";
      s += "<TD valign=top>";{

        //active
        List inactiveRules = bb.getInactiveRules();
        // Two passes over the model's entities list active rules first, as links that select the
        // rule, then inactive rules in grey without links.
        ListIterator i = entities.listIterator();
        while (i.hasNext()){
          String id = (String)i.next();
          cciEntity e = cache.getEntity(id);
          if (e != null && e instanceof cciSimpleRule){
            if (inactiveRules.indexOf(id) < 0){
              cciSimpleRule r = (cciSimpleRule)e;
              s += "<INPUT TYPE=CHECKBOX VALUE=\""+id+"\" NAME=RULELIST>";
              s += "<A HREF=\"javascript:submitProcForm(\'"+controller+"\',\'"+getId()+"\',\'SETCURRENTRULE_" + id + "\')\">" + r.getName() + "</A><BR>";
            }
          }
        }

        //inactive
        i = entities.listIterator();
        while (i.hasNext()){
          String id = (String)i.next();
          cciEntity e = cache.getEntity(id);
          if (e != null && e instanceof cciSimpleRule){
            if (inactiveRules.indexOf(id) >= 0){
              cciSimpleRule r = (cciSimpleRule)e;
              s += "<INPUT TYPE=CHECKBOX VALUE=\""+id+"\" NAME=RULELIST>";
              s += "<FONT COLOR=GRAY>" + r.getName() + "</FONT><BR>";
            }
          }
        }

        // Each button passes a RULEDISPLAY command to the act script for the rules ticked in the
        // RULELIST checkboxes.
        s += "<BR><INPUT TYPE=BUTTON VALUE=\"DEACTIVATE\" NAME=RULELIST onClick=\"javascript:act('RULEDISPLAY_DEACTIVATE','','')\"><BR>";
        s += "<BR><INPUT TYPE=BUTTON VALUE=\"ACTIVATE\" NAME=RULELIST onClick=\"javascript:act('RULEDISPLAY_ACTIVATE','','')\"><BR>";
        s += "<BR><INPUT TYPE=BUTTON VALUE=\"DEACTIVATE ALL\" NAME=RULELIST onClick=\"javascript:act('RULEDISPLAY_DEACTIVATEALL','','')\"><BR>";
        s += "<BR><INPUT TYPE=BUTTON VALUE=\"ACTIVATE ALL\" NAME=RULELIST onClick=\"javascript:act('RULEDISPLAY_ACTIVATEALL','','')\"><BR>";
      }
      s += "</TD>";

      s += "<TD valign=top>";{
        // The right column depends on ruleMode: the generated source, the rule's log, or, by
        // default, two status strings for the current rule.
        if (ruleMode.equals("SHOWSOURCE")){
          s += "<A HREF=\"javascript:submitProcForm(\'"+controller+"\',\'"+getId()+"\',\'SETCURRENTRULE_" + currentRule + "\')\">Show Current</A><BR><BR>";
          s += "<PRE>"+instance.getModel().getFunctionGenerator().getSource() + "</PRE>";
        }else if (ruleMode.equals("SHOWLOG")){
          s += "<A HREF=\"javascript:submitProcForm(\'"+controller+"\',\'"+getId()+"\',\'SHOWCURRENT_" + currentRule + "\')\">Show Current</A><BR><BR>";
          s += "<A HREF=\"javascript:submitProcForm(\'"+controller+"\',\'"+getId()+"\',\'SHOWSOURCE_" + currentRule + "\')\">Show Source</A><BR><BR>";
          s += "<PRE>" + bb.showLog(currentRule) + "\n</PRE>";
        }else if (currentRule != null){
          try{
            s += "<A HREF=\"javascript:submitProcForm(\'"+controller+"\',\'"+getId()+"\',\'SHOWLOG_" + currentRule + "\')\">Show Log</A><BR><BR>";
            s += "<A HREF=\"javascript:submitProcForm(\'"+controller+"\',\'"+getId()+"\',\'SHOWSOURCE_" + currentRule + "\')\">Show Source</A><BR><BR>";
            s += "<PRE>" + bb.statusString(currentRule, false) + "</PRE>";
            s += "<PRE>" + bb.statusString(currentRule, true) + "</PRE>";
          }catch(Exception e){
            e.printStackTrace();
          }
        }
      }
      s += "</TD>";
      s += "</TR></TABLE>";
    }

    sb.append(s);

    // The rule view contributes no ids.
    return "";
  }

    public boolean areAllRequiredPagesVisited()
    {
        // True when there are no required pages; otherwise every required page key must already be
        // in the history.
        boolean rqd = true;
      Iterator pIt = pages.iterator();
      while (pIt.hasNext())
      {
          cciNavigatorPage page = (cciNavigatorPage)pIt.next();
          if (page.getRequired() && getNavigationHistory().indexOf(page.getKey()) < 0)
          {
              rqd = false;
              break;
          }
      }
      return rqd;
    }

    /**
   * write this navigator's page history to an xml string
   */
  public String toInstanceXML(cciCache cache) throws cciException{
    StringBuffer instXML = new StringBuffer();

    instXML.append("<ENTITY ID=\"").append(getId()).append("\" HPAGES=\"");

    // Each key is followed by "~", so history A, B gives HPAGES="A~B~"; an empty history gives
    // HPAGES="".
    ListIterator i = getNavigationHistory().listIterator();
    while(i.hasNext()){
      String key = (String)i.next();
      instXML.append(key).append("~");
    }

    instXML.append("\"/>");

    return instXML.toString();
  }

  /**
   * read this navigator's page history from xml
   */
  public void loadInstanceXML(ElementNode node, cciCache cache) throws cciException{
    try{
      if (!cache.isInstance()){
        return;
      }
      if (!cache.isPresent(getId())){
        cciNavigator e = (cciNavigator)addClone(cache);
        e.loadInstanceXML(node, cache);
        return;
      }
      // The history is appended to, not replaced, and each key passes the same filters as during
      // navigation.
      super.loadInstanceXML(node, cache);

      String pages = node.getAttribute("HPAGES");
      // StringTokenizer ignores the trailing "~" and empty tokens, so "A~B~" restores A and B.
      StringTokenizer st = new StringTokenizer(pages, "~");
      while (st.hasMoreTokens()){
        String page = st.nextToken();
        addPageToHistory(page);
      }
    }catch(Exception e){
      throw new cciException(e);
    }
  }

    static private String getClassName(String cls)
    {
        // preprocessing cls string - substitute package names
        String className = cls;
        int pos = -1;
        String prefix = "com.gepower.pat.";
        // Only a name that starts with the prefix is rewritten to the longer package path; any
        // other name is returned unchanged.
        if ((pos = className.indexOf(prefix)) == 0)  {
            className = "com.gepower.gees.pat." + className.substring(prefix.length());
        }
        return className;
    }

    public String toXML(cciCache cache) throws cciException {
        try {
            String ret = "";

            ret += "<NAVIGATOR ";
            ret += ElementNode.attr("ID", getId());
            ret += ElementNode.attr("NAME", getName());
            // Attribute names match the ones load reads, so the output can be loaded again.
            ret += ElementNode.attr("TYPE", getType());
            ret += ElementNode.attr("ALTVALIDATOR", getAltValidator());
            ret += ElementNode.attr("SYNCHRONIZER", getSynchronizer());
            ret += ElementNode.attr("MODE", getMode());
            ret += ">\n";

            ListIterator i = getPages().listIterator();
            while (i.hasNext()) {
                cciNavigatorPage p = (cciNavigatorPage)i.next();
                ret += "<PAGE ";
                // REQUIRED and SAVECONFIG are written as the text of the boolean, e.g. "true",
                // which load passes to the page setters.
                ret += ElementNode.attr("REQUIRED", "" + p.getRequired());
                ret += ElementNode.attr("KEY", p.getKey());
                ret += ElementNode.attr("SOURCE", p.getSource());
                ret += ElementNode.attr("DESCRIPTION", p.getDescription());
                ret += ElementNode.attr("TYPE", p.getType());
                ret += ElementNode.attr("GROUP", p.getGroup());
                ret += ElementNode.attr("SAVECONFIG", "" + p.getSaveConfig());
                ret += ">";
                // Each save parameter is written back as a KEY and DESCRIPTION pair, in the
                // iteration order of the page's map.
                Iterator j = p.getSaveParameters().keySet().iterator();
                while (j.hasNext()) {
                    String key = (String)j.next();
                    ret += "<SAVEPARAMETERS ";
                    ret += ElementNode.attr("KEY", key);
                    ret += ElementNode.attr("DESCRIPTION", (String)p.getSaveParameters().get(key));
                    ret += ">\n";
                    ret += "</SAVEPARAMETERS>\n";
                }
                ret += "</PAGE>";
            }
            // Headers follow all pages; load reads PAGE and HEADER children in any mix, so this
            // order is only a convention.
            i = getHeaders().listIterator();
            while (i.hasNext()) {
                String header = (String)i.next();
                ret += "<HEADER ";
                ret += ElementNode.attr("NAME", header);
                ret += ">";
                ret += "</HEADER>";
            }

            ret += "</NAVIGATOR>\n";
            return ret;
        }  catch (Exception e)  {
         throw new cciException(e);
      }
    }
}
