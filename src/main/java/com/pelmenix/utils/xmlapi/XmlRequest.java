package com.pelmenix.utils.xmlapi;

import java.net.URL;

import org.jdom.Document;
import org.jdom.Element;

/**
 * <p>Title: utilities</p>
 * <p>Description: Extension of the JDom Document class which encapsulates
 * and XML request as described by the Remote API.</p>
 */

public class XmlRequest extends Document {

    protected URL url;

    /**
     * XmlRequest constructor
     * @param rootElement root element of the XML document request.
     */
    public XmlRequest(Element rootElement) {
        // The root must already contain a Request child, because the getters and setters look it
        // up without a null check. url is left null here.
        super(rootElement);
    }

    /**
     * XmlRequest constructor builds entire document from parameters
     * @param name    name of the root element used in the request
     * @param action  the type of action specified in the Request Action
     *                tag element
     * @param url     the destination url for the request.
     */
    public XmlRequest(String name, String action, URL url) {
        // Builds root, then Request, then RequestAction; the setters and getters rely on that
        // Request child.
        super(new Element(name));
        Element request = new Element("Request");
        request.addContent(new Element("RequestAction").addContent(action));
        super.getRootElement() .addContent(request);
        this.url = url;
    }

    public URL getUrl() {
        return url;
    }

    /**
     * method to return the action specified in the Request Action
     * tag
     * @return the action specified in the Request Action tag.
     */
    public String getAction() {
        return getChildText("RequestAction");
    }

    /**
     * method to return the value in the UserID child tag
     * of the request.
     * @return the value in the UserID tag element
     */
    public String getUserId() {
        return getChildText("UserId");
    }

    /**
     * method to return the value in the Password child tag
     * of the request.
     * @return the value in the Password tag element
     */
    public String getPassword() {
        return getChildText("Password");
    }

    /**
     * method to insert, as a child of the Request element,
     * a tag of type UserId containing the userId value specified
     * by the parameter
     * @param userId  the value of a user ID (login name)
     */
    public void setUserId(String userId) {
        // Each call appends a new UserId tag instead of replacing one. getUserId reads the first.
        super.getRootElement().getChild("Request").
                addContent(new Element("UserId").addContent(userId));
    }

    /**
     * method to insert, as a child of the Request element,
     * a tag of type Password containing the password value
     * specified by the parameter
     * @param password  the value of a user password
     */
    public void setPassword(String password) {
        // Each call appends another Password tag. getPassword reads the first.
        super.getRootElement().getChild("Request").
                addContent(new Element("Password").addContent(password));
    }

    /**
     * method to add any XML subdocuments into the request
     * @param element   an Element object which contains an
     *                  XML subdocument
     */
    public void addElement(Element element, String value) {
        // The value is appended to the given element, which is then added directly under the root,
        // not under Request.
        getRootElement().addContent(element.addContent(value));
    }

    public void addElement(Element element, Element child) {
        getRootElement().addContent(element.addContent(child));
    }

    /**
     * method to return the text within the requested child
     * @param  childName   the name of a tag child
     * @return the text in the specified tag child
     */
    protected String getChildText(String childName) {
        // Text is returned untrimmed, unlike XmlElement.getChildText.
        Element child = getRootElement().getChild("Request")
                .getChild(childName);
        if (child != null) {
            return child.getText();
        }
        return "";
    }
}
