package com.pelmenix.utils.parser;

import org.w3c.dom.Document;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 *
 * This interface defines a wrapper for a DOM parser.
 */

public interface DOMParserWrapper {
    /**
     * Sets the state of a feature.
     * @param featureId The feature identifier.
     * @param state The state of the feature.
     * @throws SAXNotRecognizedException If the feature is not recognized.
     * @throws SAXNotSupportedException If the feature is not supported.
     * @see org.xml.sax.XMLReader#setFeature
     */
    public abstract void setFeature(String featureId, boolean state)
        throws SAXNotRecognizedException, SAXNotSupportedException;

    /**
     * Parses a document.
     * @param systemId The system identifier (URI) of the document to parse.
     * @param encoding The encoding of the input document
     * @throws Exception Throws exception on SAX error.
     * @see org.xml.sax.XMLReader#parse
     */
    public  Document parse(String systemId, String encoding) throws Exception;

}
