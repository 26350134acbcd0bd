package com.pelmenix.utils.parser;

import com.pelmenix.utils.exceptions.cciException;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

  /** This class reads an xml document from a file or from a string
	  and gives its root element as an ElementNode
	*/

public class XMLParser {

  private Document _document;

  /**
   * @param src the path of the file (relative to the working directory) or the xml text
   * @param coalescing true to join CDATA sections into the text nodes around them
   * @param type "file" or "string"
   */
  public XMLParser(String src, boolean coalescing, String type) throws cciException {
	try {
	  DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	  factory.setValidating(false);
	  factory.setCoalescing(coalescing);
	  DocumentBuilder builder = factory.newDocumentBuilder();
	  if (type.equals("file")) {
		_document = builder.parse(new File(src));
	  } else {
		_document = builder.parse(new InputSource(new StringReader(src)));
	  }
	} catch (Exception e) {
	  throw new cciException("XMLParser :: Problem parsing " + type + " " + src, e);
	}
  }

  public ElementNode getRoot() {
	return new ElementNode(_document.getDocumentElement());
  }
}
