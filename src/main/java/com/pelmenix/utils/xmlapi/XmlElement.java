package com.pelmenix.utils.xmlapi;

import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

class XmlElement extends Element {

  /**
   * Takes over the source element's contents instead of copying them. Afterwards the source has no
   * attributes and no element children.
   */
  public XmlElement(Element element) {

    if (element != null) {
      List attributes = element.getAttributes();
      // detach removes the attribute from the source's live list, so index 0 is always the next
      // one. JDOM refuses an attribute that still has a parent.
      while (attributes.size() > 0) {
        Attribute attr = (Attribute) attributes.get(0);
        attr.detach();
        super.setAttribute(attr);
      }
      super.setName(element.getName());
      // Only element children move; text directly under the source is not carried over.
      Iterator itt = element.getChildren().iterator();
      while (itt.hasNext()) {
        Element child = (Element) itt.next();
        // Removing through the iterator detaches the child, which must happen before it can be
        // added here.
        itt.remove();
        addContent(child);
      }
    }
  }

  public XmlElement(String name) {
    super(name);
  }

  /**
   * method to return the text within the requested child
   * @param  name   the name of a tag child
   * @return the text in the specified tag child
   */
  public String getChildText(String name) {
    // A missing child gives an empty string, never null. Present text is trimmed.
    Element child = getChild(name);
    if (child == null) {
      return "";
    }
    return child.getTextTrim();
  }

  /**
   * method to return the text within the requested grandchild
   * @param  childName        the name of a tag child
   * @param  grandchildName   the name of the child's child
   * @return the text in the specified tag grandchild
   */
  public String getGrandchildText(String childName, String grandchildName) {
    Element child = getChild(childName);
    if (child == null || child.getChild(grandchildName) == null) {
      return "";
    }
    // Unlike getChildText, grandchild text is returned untrimmed.
    return child.getChildText(grandchildName);
  }

  /**
   * method to return the text within the requested grand-grandchild
   * @param  childName        the name of a tag child
   * @param  grandchildName   the name of the child's child
   * @param  ggChildName      the name of the grandchild's child
   * @return the text in the specified tag grand-grandchild
   */
  public String getGrandGrandChildText(String childName, String grandchildName,
                                  String ggChildName) {
    Element child = getChild(childName);
    if (child == null) {
      return "";
    }
    Element gChild = child.getChild(grandchildName);
    if (gChild == null || gChild.getChild(ggChildName) == null) {
      return "";
    }
    return gChild.getChildText(ggChildName);
  }

  /**
   * method to return the value of the requested tag attribute
   * @param  name   the name of a tag attribute
   * @return the value of the specified tag attribute
   */
  public String getAttributeValue(String name) {
    // Maps a missing attribute to an empty string, so callers need no null check.
    String value = super.getAttributeValue(name);
    if (value == null) {
      value = "";
    }
    return value;
  }

  /**
   * method to set, in a child of this element named elementName,
   * a child tag of childName containing the given value. Missing
   * tags are created.
   * @param  elementName the name of the child
   * @param  childName   the name of the child's child
   * @param  value       the text of the child's child
   */
  public void setValue(String elementName, String childName, String value) {
    Element child = super.getChild(elementName);
    if (child == null) {
      child = new Element(elementName);
      child.addContent(new Element(childName).addContent(value));
      super.addContent(child);
    }
    else if(child.getChild(childName)==null)
    {
      child.addContent(new Element(childName).addContent(value));
    }
    else {
      child.getChild(childName).setText(value);
    }
  }

  /**
   * method to set the text of the child of this element named
   * elementName, creating the child if it is missing.
   * @param  elementName the name of the child
   * @param  value       the text value of the child
   */
  public void setValue(String elementName, String value) {
    Element child = super.getChild(elementName);
    if (child == null) {
      child = new Element(elementName);
      child.addContent(value);
      super.addContent(child);
    }
    else {
      child.setText(value);
    }
  }
}
