package com.pelmenix.utils.convert;

import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntity;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.xmlapi.DynamicTag;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * @Description: XmlToHtmlConverter <br>
 * class XmlToHtmlConverter implements logic needed to transform XML to HTML given an xml doc and
 * an xsl transform doc. <br>
 * Standard J2EE libraries supports this natively.
 */
public class XmlToHtmlConverter{

	/**
		@param xml xml doc
		@param xsl xsl transform doc
	 */
	public static String xmlTransform(String xml, String xsl) 
		throws cciException{

		StringWriter out =
			new StringWriter();

		try{
			Reader xslIn =
				new StringReader(xsl);

			TransformerFactory tFactory =
				TransformerFactory.newInstance();

			// The stylesheet and the document are both read by a fresh namespace-aware reader with
			// the empty entity resolver.
			Transformer transformer =
						tFactory.newTransformer(
							new SAXSource(newXmlReader(), new InputSource(xslIn)));

			Reader xmlIn =
				new StringReader(xml);

			transformer.transform(
				new SAXSource(newXmlReader(), new InputSource(xmlIn)),
				new StreamResult(out));
		}
		catch(Exception e){
			// Any parsing or transform failure surfaces as a cciException, and no partial output
			// is returned.
			throw new cciException(e);
		}

		return out.toString();
	}

	/**
		Takes an xml doc with dynamic tags and populates them with
		entity specific values from a lookup of the entity attribute/slot.

		If a blank or null value is returned in the lookup, the dynamic tag
		is replaced with a blank marker when the "showblanktags" property
		is set, otherwise it is dropped.

		SPECIAL ENTITYNAME: "THIS" = source entity.
		A tag without slot name reads the "selection" slot.

		@param cache cache
		@param xml xml doc
		@param dynamicTagName name of the dynamic tag elements
		@param sourceEntity business entity whose slots
			   are being dynamically replaced.
	 */
	public static String populateDynamicTags(
		cciCache cache,
		String xml,
		String dynamicTagName,
		cciEntity sourceEntity)
		throws cciException{

		return populateDynamicTags(cache,xml,dynamicTagName,null,sourceEntity);

	}

	/**
		Same as above, but first removes the dynamic sections of the input
		xml doc whose names are not listed (unless the "showhiddensections"
		property is set); the listed sections are kept with their section
		tags removed.

		@param dynamicSectionNames names of the sections to keep
	 */
	public static String populateDynamicTags(
		cciCache cache,
		String xml,
		String dynamicTagName,
		Collection dynamicSectionNames,
		cciEntity sourceEntity)

		throws cciException{


		String xmlWithTags = null;

		/** output which is "xml" with tags replaced with slot values */
		StringBuffer xmlOut = new StringBuffer();

		String closeTag =
			new StringBuffer()
				.append("</").append(dynamicTagName).append(">")
				.toString();

		

 		// The Xerces parser class is named directly, so it must be on the classpath.
 		SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
		builder.setEntityResolver(emptyEntityResolver());

		org.jdom.Document doc = null;

		// Boolean.valueOf gives false for null or anything but "true" in any case, so both options
		// are off unless set.
		boolean showHiddenSections =  Boolean.valueOf(
			cache.getEnv().get_property("showhiddensections")).booleanValue();

		boolean showBlankTags =  Boolean.valueOf(
			cache.getEnv().get_property("showblanktags")).booleanValue();

		// Sections are removed before parsing, so the DOM and the scanned text describe the same
		// document.
		if(dynamicSectionNames != null){
			xmlWithTags =
				removeDynamicSections(xml,dynamicSectionNames,showHiddenSections);
		}
		else{
			xmlWithTags = xml;
		}

		try{
			doc = builder.build(new StringReader(xmlWithTags));
		}
		catch(JDOMException e){
			throw new cciException(e);
		}

		Vector elements = new Vector();

		// Dynamic elements are collected in document order. The i-th start tag found in the text
		// below is paired with the i-th element here, so both must line up one-to-one.
		getAllChildren(
			doc.getRootElement(), dynamicTagName, elements);

		/** current index */
		int startTagIndex =-1;
		/** current index */
		int closeTagIndex =-1;

		int startPos=0;
		String entityName;
		String slotName;
		int i=0;

		while(true){

			// Tags are located in the raw text rather than the DOM, so all text between tags is
			// copied through byte for byte.
			startTagIndex =
				xmlWithTags.indexOf(
					new StringBuffer()
						.append("<").append(dynamicTagName).toString(), startPos);

			closeTagIndex =
				xmlWithTags.indexOf(closeTag, startPos);

			//find start tag of next dynamic element
			if(startTagIndex < 0){
				//reached end of xml, end processing of xml at this
				//point if no dynamic tags
				if(i == 0)
					return xmlWithTags;
				//otherwise append remaining text and break out of loop
				else{
					xmlOut.append(xmlWithTags.substring(startPos));
					break;
				}
			}

			xmlOut.append(xmlWithTags.substring(startPos,startTagIndex));

			DynamicTag dynaTag =
				new DynamicTag((Element)elements.get(i));

			entityName = dynaTag.getEntityName();
			slotName = dynaTag.getSlotName();

			// A tag with no slot name reads the "selection" slot.
			if(slotName.length()==0)
				slotName = "selection";


			cciEntity entity = null;
			try{
				// Only the exact, case-sensitive name "THIS" means the source entity.
				if(entityName.equals("THIS")){
					entity = sourceEntity;
				}
				else{
					entity =
						cache.getEntity("name",entityName);
				}
			}
			catch(Exception e){
				throw new cciException(e);
			}

			String tagValue =null;

			if(entity != null){
				try{
					tagValue = entity.getSlot(slotName,cache);
					if(dynaTag.hasFormatOption())
						tagValue = dynaTag.formatValue(tagValue);
				}
				catch(Exception e){
					throw new cciException(e);
				}
			}



			//replace entity attribute tag with db value or with
			//indication that the lookup was blank
			if(entity != null
			&& tagValue != null
			&& tagValue.length() != 0){

				// The "UNDEFINED" value is never written out as is. It becomes a marker when blank
				// tags are shown, otherwise nothing.
				if(tagValue.equals("UNDEFINED")){
					//Show if global prop set else ignore
					if(showBlankTags)
						xmlOut.append("[DYNAMIC TAG UNDEFINED! ENTITY: " + entityName + ", TAG: " + slotName +"]");
				}
				else{
					xmlOut.append(tagValue);
				}
			}
			//entity was not found or value was blank
			else{
				//Show if global prop set else ignore
				if(showBlankTags)
					xmlOut.append("[DYNAMIC TAG BLANK! ENTITY: " + entityName + ", TAG: " + slotName +"]");
			}

			//an empty tag <DYNATAG .../> has no close tag
			int endOfStartTagIndex = xmlWithTags.indexOf(">", startTagIndex);
			// A start tag ending in "/>" has no close tag. For "<T x='1'/>" at index 10, ">" is at
			// 19 and scanning resumes at 20. Otherwise scanning resumes just after the close tag.
			if(xmlWithTags.charAt(endOfStartTagIndex - 1) == '/')
				startPos = endOfStartTagIndex + 1;
			else
				startPos = closeTagIndex + closeTag.length();

			i++;

		}

		return xmlOut.toString();

	}

	/**
	 * Keeps the content of sections whose NAME is listed, without their section tags. Unlisted
	 * sections are dropped unless showHiddenSections is set. Empty sections always produce
	 * nothing.
	 */
	private static String removeDynamicSections(
		String xml,
		Collection dynamicSectionNames,
		boolean showHiddenSections)
		throws cciException{

			SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
			builder.setEntityResolver(emptyEntityResolver());

			org.jdom.Document doc = null;
			StringBuffer xmlOut = new StringBuffer();

			String sectionTagName = "DYNASECTION";
			String closeTag =
				new StringBuffer()
					.append("</").append(sectionTagName).append(">")
					.toString();

			try{
				doc = builder.build(new StringReader(xml));
			}
			catch(JDOMException e){
				throw new cciException(e);
			}

			Vector elements = new Vector();

			getAllChildren(
				doc.getRootElement(), sectionTagName, elements);

			/** current index */
			int startTagIndex =-1;
			/** current index */
			int closeTagIndex =-1;

			int startPos=0;
			int i=0;

			while(true){

				startTagIndex =
					xml.indexOf(
						new StringBuffer()
							.append("<").append(sectionTagName).toString(), startPos);

				closeTagIndex =
					xml.indexOf(closeTag, startPos);

				//find start tag of next dynamic element
				if(startTagIndex < 0){
					//reached end of xml, end processing of xml at this
					//point if no dynamic tags
					if(i == 0)
						return xml;
					//otherwise append remaining text and break out of loop
					else{
						xmlOut.append(xml.substring(startPos));
						break;
					}
				}

				xmlOut.append(xml.substring(startPos,startTagIndex));

				Element tagElement = (Element)elements.get(i);

				String sectionName =
					tagElement.getAttributeValue("NAME");

				//an empty section <DYNASECTION .../> has no content and no close tag
				boolean empty = xml.charAt(xml.indexOf(">",startTagIndex) - 1) == '/';

				if(!empty && (doesExist(dynamicSectionNames,sectionName)
				|| showHiddenSections)){
					//find ending ">"
					int endOfStartTagIndex =
						xml.indexOf(">",startTagIndex);
					//append the info inbetween the start and end tags
					xmlOut
						.append(xml.substring(endOfStartTagIndex + 1,closeTagIndex));
				}

				// An empty section resumes after its "/>". Otherwise scanning resumes after the
				// first close tag found from startPos.
				startPos = empty ? xml.indexOf(">",startTagIndex) + 1 : closeTagIndex + closeTag.length();

				i++;

			}

			return xmlOut.toString();
		}


	/**
	 * Every external entity or DTD reference resolves to empty input, so the parser never reads
	 * the referenced resource.
	 */
	private static EntityResolver emptyEntityResolver(){
		return new EntityResolver(){
			public InputSource resolveEntity(String publicId, String systemId){
				return new InputSource(new StringReader(""));
			}
		};
	}

	private static XMLReader newXmlReader() throws Exception{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setEntityResolver(emptyEntityResolver());
		return reader;
	}

	/**
	 * Every element of the collection must be a String. A null name is never found.
	 */
	private static boolean doesExist(
		Collection list, String name){

			Iterator i = list.iterator();
			while(i.hasNext()){
				String element = (String)i.next();
				if(element.equals(name))
					return true;
			}

			return false;
	}

	/**
	 * Collects matching elements depth first in document order. A matching element's own children
	 * are not searched.
	 */
	private static void getAllChildren(
		 Element rootElement, String tagName, Vector children){

		 List elements = rootElement.getChildren();

		 for(int i =0; i < elements.size(); i++){
			 Element child   = (Element)elements.get(i);
			 if(child.getName().equals(tagName)){
				 children.add(child);
			 }
			 else{
				 getAllChildren(child,tagName,children);
			 }

		 }

	}
}
