package com.pelmenix.utils.xmlapi;

import org.jdom.Document;
import org.jdom.Element;

/**
 * <p>Title: utilities</p>
 * <p>Description: XmlResponse extends the Jdom document class and
 * represents an XML response from a request</p>
 */

public class XmlResponse extends Document {

    /**
     * XmlResponse constructor
     * @param rootElement root element of the XML document
     */
    public XmlResponse(Element rootElement) {
        // The root must hold a Response child, because the getters look it up without a null
        // check.
        super(rootElement);
    }

    /**
     * XmlResponse constructor
     * @param name root tag name of the XML document
     */
    public XmlResponse(String name) {
        // Builds root, then Response, with no status code yet, so isError reports true until one
        // is added.
        super(new Element(name));
        Element response = new Element("Response");
        super.getRootElement() .addContent(response);
    }


    /**
     * method to return the value in the ResponseStatusCode child tag
     * of the response.
     * @return the value in the ResponseStatusCode tag element
     */
    public String getStatusCode() {
        return getChildText("ResponseStatusCode");
    }

    /**
     * method to return whether this response is an error, based on
     * the status code.
     * @return whether or not this response was an error
     */
    public boolean isError() {
        // Only a status of exactly "1" counts as success. A missing code reads as "" and counts as
        // an error, as does " 1", since the text is not trimmed.
        if (getStatusCode().equals("1")) {
            return false;
        }
        return true;
    }

    /**
     * method to return the error code from the error tag, if no
     * error code is present, an empty string is returned.
     * @return the value of the error code.
     */
    public String getErrorCode(){
        return getGrandchildText("Error", "Code");
    }

    /**
     * method to return the error message from the error tag, if no
     * error message is present, an empty string is returned.
     * @see getErrorCode    check the error code value before grabing the
     *         the message.  Only use this method if getErrorCode returns
     *         some value other than an empty string.
     * @return the value of the error message.
     */
    public String getErrorMessage(){
        return getGrandchildText("Error", "Message");
    }

    /**
     * method to return the text within the requested child of the
     * response
     *
     * @param  childName   the name of the child
     * @return the text in the specified tag child
     */
    protected String getChildText(String childName) {
        Element child = getRootElement().getChild("Response")
                .getChild(childName);
        if (child != null) {
            return child.getText();
        }
        return "";
    }

    /**
     * method to return the text within the requested grandchild of the
     * response
     *
     * @param  childName   the name of the child
     * @param  grandchildName   the name of the grandchild
     * @return the text in the specified tag grandchild
     */
    protected String getGrandchildText(String childName, String grandchildName) {
        Element child = getRootElement().getChild("Response")
                .getChild(childName);
        // Returns "" when either Error or the requested child is absent.
        if (child != null && child.getChild(grandchildName) != null) {
            return child.getChildText(grandchildName);
        }
        return "";
    }
}
