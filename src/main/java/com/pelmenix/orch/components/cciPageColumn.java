/*
 * Turns one cell of a page row into HTML, returned as a map whose "Text" key holds the markup. The
 * type field picks the behaviour. Type 0 emits contents as literal text. Type 1 treats contents as
 * the name of a cached entity and renders it, with the column's own params merged over the
 * caller's. Type 2 reads contents as a command word followed by an entity name and builds
 * composite add, delete, set and copy links that call submitProcForm. getValue renders the whole
 * cell, getChangedValue returns markup only for type 1 cells, and load and toXML carry the layout
 * attributes through a CELL element.
 */
package com.pelmenix.orch.components;

import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntity;
import com.pelmenix.orch.cciStatusManager;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.parser.ElementNode;

import java.io.Serializable;
import java.util.HashMap;
import java.util.StringTokenizer;

public class cciPageColumn implements Serializable, Cloneable {

  /**
   * Holds literal text for type 0, an entity name for type 1, or a command word followed by an
   * entity name for type 2.
   */
  private String contents = "";
  private String id = "";
  /**
   * Rendering mode: 0, 1 or 2 as handled in getValue; any other value yields a map with empty
   * Text.
   */
  private int type = 0;
  private int colSpan = 1;
  private String slotName = "";
  private String bgColor = "";
  private String align = "";
  /**
   * Column-level parameters; in type 1 rendering they are copied after the caller's params, so a
   * key present in both takes this map's value.
   */
  private HashMap params = new HashMap();

  /**
   * Gives each new column a random numeric id below 10,000,000. The id is joined with an entity id
   * to name DIV wrappers, e.g. column 4821 and entity 77 give DIV ID=4821_77.
   */
  public cciPageColumn() {
    if(getId().equals(""))
      setId(((int) (Math.random() * 10000000)) + "");
  }

  public void setId(String v) {
    id = v;
  }

  public String getId() {
    return id;
  }

  public void setAlign(String v) {
    align = v;
  }

  public String getAlign() {
    return align;
  }

  public void setBgColor(String v) {
    bgColor = v;
  }

  public String getBgColor() {
    return bgColor;
  }

  public void setColSpan(int v) {
    colSpan = v;
  }

  public int getColSpan() {
    return colSpan;
  }

  public void setContents(String v) {
    contents = v;
  }

  public String getContents() {
    return contents;
  }

  public void setSlotName(String v) {
    slotName = v;
  }

  public String getSlotName() {
    return slotName;
  }

  public void setType(int v) {
    type = v;
  }

  public int getType() {
    return type;
  }

  /**
   * Builds replacement markup for a type 1 cell. Only auto-change or auto-refresh questions, pages
   * and navigators yield text; other entities, other types and unresolved names give empty Text. A
   * page whose composite link is hidden gives null, which the caller can tell apart from empty
   * output. Any failure is wrapped in cciException.
   */
  public HashMap getChangedValue(cciPage thisPage, cciCache cache, HashMap params,
                                 cciCompositeHolder holder) throws
      cciException {
    HashMap hm = new HashMap();
    try {
      hm.put("Text", "");
      if(getType() != 1)
        return hm;
      HashMap newParams = new HashMap();
      newParams.putAll(params);
      newParams.putAll(this.params);
      // Looks the entity up by name, then, when a holder is given, swaps it for the holder's
      // instance with the same base entity id. A null from either lookup ends with empty Text.
      cciEntity entity = cache.getEntity("name", this.contents);
      if(entity != null && holder != null) {
        entity = holder.findEntity(entity.getBaseEntityId());
      }
      if(entity == null) {
        return hm;
      }
      // SLOTNAME is put after both merges, so it overrides any SLOTNAME from either params map.
      newParams.put("SLOTNAME", this.getSlotName());
      if (entity instanceof cciPage) {
        cciPage thisPageI = (cciPage) entity;
        // The caller's navigation manager is attached before the page is fetched again by name;
        // the later checks and the rendering use the re-fetched page.
        thisPageI.setNavigationManager(cache,thisPage.getNavigationManager());
        entity = cache.getEntity("name",thisPageI.getName());
        thisPageI = (cciPage) entity;
        if(thisPageI.getNavigationManager() != null){
          // A composite index of -1 is checked as slot 0, e.g. index -1 asks
          // isCompositeLinkHidden(id, "0").
          int sindex = thisPageI.getCompositeIndex();
          if (sindex == -1)
            sindex = 0;
          if(thisPageI.getNavigationManager().
                   isCompositeLinkHidden(thisPageI.getId(), "" + sindex))
              return null;
        }
      }
      if (entity instanceof cciSimpleQuestion) {
        // check if autoChange or autoRefresh true
        // if true, then enclose in a DIV tag and allow
        // client side processing later
        cciSimpleQuestion q = (cciSimpleQuestion) entity;
        if (q.getAutoChange() || q.getAutoRefresh()) {
          HashMap ret = (HashMap) entity.generateHtml(cache, newParams);
          String text = (String) ret.get("Text");
          // The wrapper's ID is the column id and entity id joined by an underscore, so each
          // column and entity pair gets its own DIV.
          text = "<DIV ID=" + id + "_" + entity.getId() + ">" + text + "</DIV>";
          ret.put("Text", text);
          return ret;
        }
        else {
          return hm;
        }
      }
      else if (entity instanceof cciPage) {
        // In this method pages are rendered through generateTransientHtml, not generateHtml.
        HashMap ret = (HashMap) ( (cciPage) entity).generateTransientHtml(cache,
             newParams);
        return ret;
      }
      else if (entity instanceof cciNavigator) {
        HashMap ret = (HashMap) ( (cciNavigator) entity).generateHtml(cache,newParams);
        return ret;
      }
      else {
        return hm;
      }
    }
    catch (Exception e) {
      throw new cciException(e);
    }
  }

  /**
   * Produces the cell markup. A page composite index of 9999 selects aggregate rendering: type 1
   * entities get MODE=AGGREGATE and no hidden-link check, and type 2 handles only SETCOMPOSITE,
   * with the fixed label "Aggregate". Any other index uses the normal path, where type 2 supports
   * add, delete, set and copy commands. Returns null when a type 1 page's composite link is
   * hidden.
   */
  public HashMap getValue(cciPage thisPage, cciCache cache, HashMap params,
                          cciCompositeHolder holder) throws cciException {
    HashMap hm = new HashMap();
    try {
      hm.put("Text", "");
      if(thisPage.getCompositeIndex() == 9999) {
        if (getType() == 0) {
          hm.put("Text", contents);
          return hm;
        }
        else if (getType() == 1) {
          HashMap newParams = new HashMap();
          newParams.putAll(params);
          newParams.putAll(this.params);
          cciEntity entity = cache.getEntity("name", this.contents);
          if(entity != null && holder != null){
            entity = holder.findEntity(entity.getBaseEntityId());
          }
          if (entity != null) {
            newParams.put("SLOTNAME", this.getSlotName());
            newParams.put("MODE", "AGGREGATE");
            boolean showdiv = false;
            if(entity instanceof cciPage) {
              ((cciPage)entity).setNavigationManager(cache,thisPage.getNavigationManager());
              entity = cache.getEntity("name",entity.getName());
            }
            if(entity instanceof cciSimpleQuestion) {
              showdiv = ((cciSimpleQuestion)entity).getAutoChange();
              if(!showdiv) {
                showdiv = ((cciSimpleQuestion)entity).getAutoRefresh();
              }
            }
            
            HashMap ret = (HashMap) entity.generateHtml(cache,newParams);
            if (showdiv) {
              // check if autoChange or autoRefresh true
              // if true, then enclose in a DIV tag and allow
              // client side processing later
              String text = (String) ret.get("Text");
              text = "<DIV ID=" + id + "_" + entity.getId() + ">" + text + "</DIV>";
              ret.put("Text", text);
            }
            return ret;
          }
          else {
            return hm;
          }
        }
        else if (getType() == 2) {
          String controller = (String) params.get("CONTROLLER");
          // The first token, the command word, is skipped. nextToken("") with an empty delimiter
          // set returns the whole remainder, so "SETCOMPOSITE My Page" resolves the entity named
          // "My Page".
          StringTokenizer st = new StringTokenizer(this.contents, " ");
          if (st.hasMoreTokens())
            st.nextToken();
          cciEntity entity = null;
          String s = "";
          if (st.hasMoreTokens())
            entity = cache.getEntity("name", st.nextToken("").trim());
          String compositeName = "Aggregate";
          if (entity != null) {
            if (entity instanceof cciPage)
              ((cciPage) entity).setNavigationManager(cache,thisPage.getNavigationManager());
            // The entity is fetched again after the navigation manager is attached, and the
            // re-fetched entity is used from here on.
            entity = cache.getEntity("name", entity.getName());
            // indexOf(...) == 0 means contents starts with the command word.
            if (entity != null && contents.indexOf("SETCOMPOSITE") == 0) {
              // -99 marks a non-page entity. A link is drawn unless the indexes match or sum to
              // -1. For example, target -1 with current 0 sums to -1, so the bold label is shown,
              // just as for the same composite.
              int compositeIndex = -99;
              if (entity instanceof cciPage)
                compositeIndex = ( (cciPage) entity).getCompositeIndex();
              if (compositeIndex != thisPage.getCompositeIndex() && (compositeIndex+thisPage.getCompositeIndex()) !=-1 ) {
                // The link passes the controller, the entity id and SETCOMPOSITE_ plus the current
                // page's composite index to submitProcForm.
                s = "<A class=\"gsptcomposite\" HREF=\"javascript:submitProcForm('" + controller +
                    "','" + entity.getId() + "','SETCOMPOSITE_" +
                    thisPage.getCompositeIndex() + "')\">" + compositeName + "</A>";
              }
              else {
                s = "<B>" + compositeName + "</B>";
              }
              s = s + "&nbsp;";
            }
          }
          hm.put("Text", s);
        }
      return hm;
      }
      
      
      if (getType() == 0) {
        hm.put("Text", contents);
        return hm;
      }
      else if (getType() == 1) {
        HashMap newParams = new HashMap();
        newParams.putAll(params);
        newParams.putAll(this.params);
        cciEntity entity = cache.getEntity("name", this.contents);
        if(entity != null && holder != null) {
          entity = holder.findEntity(entity.getBaseEntityId());
        }
        if(entity == null) {
          return hm;
        }
        newParams.put("SLOTNAME", this.getSlotName());
        boolean showdiv = false;
        if(entity instanceof cciPage) {
          cciPage thisPageI = (cciPage)entity;
          thisPageI.setNavigationManager(cache,thisPage.getNavigationManager());
          entity = cache.getEntity("name",thisPageI.getName());
          thisPageI = (cciPage) entity;
          if(thisPageI.getNavigationManager() != null){
            int sindex = thisPageI.getCompositeIndex();
            if (sindex == -1)
              sindex = 0;
        if(thisPageI.getNavigationManager().
                       isCompositeLinkHidden(thisPageI.getId(), "" + sindex))
                  return null;
        }
      }
        if(entity instanceof cciSimpleQuestion) {
          // check if autoChange or autoRefresh true
          // if true, then enclose in a DIV tag and allow
          // client side processing later
          showdiv = ((cciSimpleQuestion)entity).getAutoChange();
          if(!showdiv) {
           showdiv = ((cciSimpleQuestion) entity).getAutoRefresh();
          }
        }
        
        HashMap ret = (HashMap) entity.generateHtml(cache,newParams);
        if (showdiv) {
          // check if autoChange or autoRefresh true
          // if true, then enclose in a DIV tag and allow
          // client side processing later
          String text = (String) ret.get("Text");
          text = "<DIV ID=" + id + "_" + entity.getId() + ">" + text + "</DIV>";
          ret.put("Text", text);
        }
        return ret;
      }
      else if (getType() == 2) {
        String controller = (String) params.get("CONTROLLER");
        StringTokenizer st = new StringTokenizer(this.contents, " ");
        if (st.hasMoreTokens())
          st.nextToken();
        cciEntity entity = null;
        String s = "";
        if (st.hasMoreTokens())
          entity = cache.getEntity("name", st.nextToken("").trim());
        // The label comes from the holder when one is given. If it is still empty, the entity's
        // own composite name is used when the entity is a cciComposite.
        String compositeName = "";
        if(holder != null)
          compositeName = holder.getCompositeName(cache);
        if (entity != null) {
          if(entity instanceof cciPage) {
            ((cciPage)entity).setNavigationManager(cache,thisPage.getNavigationManager());
          }
          entity = cache.getEntity("name", entity.getName());
          if(entity != null) {
            if(compositeName.equals("") && entity instanceof cciComposite)
              compositeName = ((cciComposite)entity).getCompositeName();
            // Only one of the ADD, DELETE and SET commands applies, chosen by prefix.
            // COPYCOMPOSITE is tested anywhere in contents and appends to whatever s already
            // holds.
            if(contents.indexOf("ADDCOMPOSITE") == 0){
              // While the status manager reports a lock, the icon is drawn without a link, so the
              // action cannot be submitted from this cell.
              if(isDisabled(cache)){
                s = "<IMG SRC=\"" + (String) params.get("image_path") +
                      "/plus.gif\" border=0>Add " + compositeName;
              }else{
                s = "<A HREF=\"javascript:submitProcForm('" + controller + "','" +
                    entity.getId() + "','ADDCOMPOSITE')\"><IMG SRC=\"" +
                    (String) params.get("image_path") +
                    "/plus.gif\" border=0></A>Add " + compositeName;
              }
            }
            else if(contents.indexOf("DELETECOMPOSITE") == 0){
              if(isDisabled(cache)){
                s = "<IMG SRC=\"" + (String) params.get("image_path") +
                        "/delete.gif\" border=0>";
              }else{
                s = "<A HREF=\"javascript:submitProcForm('" + controller + "','" +
                 entity.getId() + "','DELETECOMPOSITE_" + thisPage.getCompositeIndex() +
                 "')\"><IMG SRC=\"" + (String) params.get("image_path") +
                 "/delete.gif\" border=0></A>";


              }
            }
            else if(contents.indexOf("SETCOMPOSITE") == 0){
              int compositeIndex = -99;
              if(entity instanceof cciPage)
                compositeIndex = ((cciPage)entity).getCompositeIndex();
              if(compositeIndex != thisPage.getCompositeIndex() && (compositeIndex+thisPage.getCompositeIndex()) !=-1 ){
                s = "<A class=\"gsptcomposite\" HREF=\"javascript:submitProcForm('" + controller + "','" +
                 entity.getId() + "','SETCOMPOSITE_"+thisPage.getCompositeIndex()+"')\">"+compositeName+"</A>";
              }else{
                s = "<B>"+compositeName +"</B>";
              }
              s = s+"&nbsp;";
              // After the label is built, a hidden composite link for this entity at the current
              // slot (-1 read as 0) blanks s entirely.
              if(thisPage.getNavigationManager() != null){
                int sindex = thisPage.getCompositeIndex();
                if (sindex == -1)
                  sindex = 0;
                if(thisPage.getNavigationManager().
                           isCompositeLinkHidden(entity.getId(), "" + sindex))
                  s="";

            }
            }
            // The copy icon is preceded by a non-breaking space and added after any other command
            // markup.
            if(contents.indexOf("COPYCOMPOSITE") >= 0){
                if(isDisabled(cache)){
                     s = s + "&nbsp;<IMG SRC=\"" + (String) params.get("image_path") +
                           "/copy_s.gif\" border=0>";
                } else{
                  s = s + "&nbsp;<A HREF=\"javascript:submitProcForm('" + controller + "','" +
                      entity.getId() + "','COPYCOMPOSITE_" + thisPage.getCompositeIndex() +
                      "')\"><IMG SRC=\"" + (String) params.get("image_path") +
                      "/copy_s.gif\" border=0></A>";
                }
            }
          }
        }
        hm.put("Text", s);
      }
      return hm;
    }
    catch (Exception e) {
      throw new cciException(e);
    }
  }

  /**
   * Reads the attributes that toXML writes. TYPE and COLSPAN go through Integer.parseInt, so a
   * non-numeric value throws NumberFormatException. The id is not read, so a loaded column keeps
   * the random id from its constructor.
   */
  public void load(ElementNode n) {
    setContents(n.getAttribute("CONTENTS"));
    setType(Integer.parseInt(n.getAttribute("TYPE")));
    setColSpan(Integer.parseInt(n.getAttribute("COLSPAN")));
    setSlotName(n.getAttribute("SLOTNAME"));
    setBgColor(n.getAttribute("BGCOLOR"));
    setAlign(n.getAttribute("ALIGN"));
  }

  /**
   * Writes the six attributes that load reads as a self-closing CELL element; the id and params
   * are not written.
   */
  public String toXML() {
    String ret = "";
    ret += "<CELL ";
    ret += ElementNode.attr("CONTENTS", getContents());
    ret += ElementNode.attr("TYPE", getType() + "");
    ret += ElementNode.attr("COLSPAN", getColSpan() + "");
    ret += ElementNode.attr("SLOTNAME", getSlotName());
    ret += ElementNode.attr("BGCOLOR", getBgColor());
    ret += ElementNode.attr("ALIGN", getAlign());
    ret += "/>\n";
    return ret;
  }
  /**
   * A cell is disabled only when the cache has a status manager and that manager reports a lock;
   * with no status manager the cell stays enabled.
   */
  private boolean isDisabled(cciCache cache) throws cciException {
       boolean disabled = false;
       cciStatusManager m = cache.getStatusManager();
       if(m != null && m.isLocked(cache))
         disabled = true;
       return disabled;
  }

}
