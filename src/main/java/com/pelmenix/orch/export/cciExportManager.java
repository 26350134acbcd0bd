/*
 * Stores the name of an exporter class and creates one instance of it by reflection on first use,
 * initialising that instance with this manager and the cache. generateExportXml delegates to the
 * instance. Setting the class name, directly or through load, clears the instance so the next use
 * creates the new class. toXML and load write and read the class name as the EXPORTERCLASS
 * attribute of an EXPORTER element, next to the base entity properties.
 */
package com.pelmenix.orch.export;

import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntity;
import com.pelmenix.orch.cciEntityGroup;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.parser.ElementNode;

/**
 * Entity that holds the configured exporter class and creates the
 * exporter that generates the export XML.
 * @see cciEntity 
 */
public class cciExportManager extends cciEntity
{
	/** The class that generates the XML */
	private String xmlExporterClass="";

	/**
	 * Null until getExporterInstance(cache) first succeeds, and reset to null whenever the class
	 * name changes.
	 */
	private cciExporter exporterInstance=null;

	public cciExportManager()
	{
	}
	
	/**
	 * Returns the cached instance without creating one, so it may be null.
	 */
	public cciExporter getExporterInstance() {
		return exporterInstance;
	}

	public void setExporterInstance(cciExporter exporterInstance) {
		this.exporterInstance = exporterInstance;
	}

	public String getXmlExporterClass() {
		return xmlExporterClass;
	}

	public void setXmlExporterClass(String xmlExporterClass) {
		this.xmlExporterClass = xmlExporterClass;
		// Clearing here means the next getExporterInstance(cache) loads the newly named class
		// instead of reusing the old object.
		this.exporterInstance = null;
	}

	/**
	 * Generates the export XML with the configured exporter.
	 */
	public String generateExportXml(cciCache cache) throws cciException {
		cciExporter exporter = getExporterInstance(cache);
		StringBuffer result = exporter.generateExportXml(cache);
		return result.toString();
	}

	public cciExporter getExporterInstance(cciCache cache) throws cciException
	{
		// Every failure is wrapped in a cciException with the class name: a class that cannot be
		// found or instantiated, one that is not a cciExporter, or an error thrown by initialize.
		if (exporterInstance==null) {
			try	{
				exporterInstance = (cciExporter)Class.forName(this.xmlExporterClass).newInstance();
				exporterInstance.initialize(this, cache);
				
			}
			catch (Exception ex)	{
				throw new cciException("Can not create instance of "+xmlExporterClass, ex);
			}
		}
		return exporterInstance;
	}

	
	/**
	 * The EXPORTER element is written with no child content. Any exception is wrapped in a
	 * cciException.
	 */
	public String toXML(cciCache cache) throws cciException 
	{
		try
		{
			StringBuffer xml = new StringBuffer();
			xml.append("<EXPORTER ");
			xml.append(super.getXMLProperties());
			xml.append(ElementNode.attr("EXPORTERCLASS", this.getXmlExporterClass()));
			xml.append(">\n");
			xml.append("</EXPORTER>\n");
			return xml.toString();
		}
		catch (Exception ex)
		{
			throw new cciException(ex);
		}
	}

	public void load(ElementNode elem, cciEntityGroup parent, cciCache cache) throws cciException
	{
		try
		{
			super.load(elem, parent, cache);
			// Runs after the base load and goes through the setter, so reloading also drops any
			// previously created exporter.
			this.setXmlExporterClass(elem.getAttribute("EXPORTERCLASS"));
		}
		catch (Exception ex)
		{
			throw new cciException(ex);
		}
	}

}
