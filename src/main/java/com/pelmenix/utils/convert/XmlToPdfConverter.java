package com.pelmenix.utils.convert;

import com.pelmenix.utils.exceptions.cciException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.apache.fop.apps.XSLTInputHandler;
import org.apache.log.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * @Description: XmlToPdfConverter <br>
 * class XmlToPdfConverter implements logic needed to transform XML to XSL:FO which is translated to PDF
 */
public class XmlToPdfConverter{

	/**
		@param xml xml doc
		@param xsl xsl transform doc
	 */
	public static byte[]
	pdfTransform(String xml, String xsl) 
		throws cciException{
		
		//transform xml via xsl to xsl:fo
		String fo = XmlToHtmlConverter.xmlTransform(xml, xsl);
		//calls fop to generate pdf
		return xfoToPdf(fo);
	}
	
	/**
	 * 
	 * @param foString xsl:fo representation of a pdf doc
	 * @return pdf content
	 */
	public static byte[] xfoToPdf(String foString) 
		throws cciException{
		
		// Renders an XSL:FO string to PDF bytes in memory. Any failure, including a malformed FO
		// document, is rethrown as cciException.
		byte[] content = null;

		try{
		
			//logging priority for Fop library
			Logger log = null;
			// Setup the XSL FO Logger
			org.apache.log.Hierarchy hierarchy = 
				org.apache.log.Hierarchy.getDefaultHierarchy();
			
			log = hierarchy.getLoggerFor("fop");
		      
			// FOP's logger is lowered to warnings and errors only. It is the default hierarchy's
			// "fop" logger, so the setting applies wherever that logger is used.
			log.setPriority(org.apache.log.Priority.WARN);
			
			
		

			ByteArrayOutputStream out 
				= new ByteArrayOutputStream();

          
			InputSource foSource = 
				new InputSource(
					new StringReader(foString));

			org.apache.fop.apps.Driver driver = 
				new org.apache.fop.apps.Driver(
					foSource,
							out);
        
          
			driver.setLogger(new org.apache.avalon.framework.logger.LogKitLogger(log));

			//set the rendering type (pdf)
			driver.setRenderer(org.apache.fop.apps.Driver.RENDER_PDF);

			//render the pdf into the output stream
			driver.render(newXmlReader(), foSource);

			content = out.toByteArray();

		}
		catch(Exception ex){
			throw new cciException(ex);
		}
		
		return content;
	}
	
	/**
	 * Converts xml -> xsl:fo -> pdf
	 * 
	 * @param xml xml doc
	 * @param xsl xsl transform doc producing xsl:fo
	 * @return pdf in a byte array
	 * @throws cciException
	 */
	public static byte[] xmlToPdf(String xml, String xsl) 
		throws cciException{
		
		byte[] content = null;
		
		//logging priority for Fop library
		Logger log = null;
		
		ByteArrayOutputStream out = 
			new ByteArrayOutputStream();
			
		// getBytes encodes both strings with the platform default charset before the parser reads
		// them.
		InputStream xmlInput = 
			new ByteArrayInputStream(xml.getBytes());
		
		InputStream xslInput = 
			new ByteArrayInputStream(xsl.getBytes());   
			
		XSLTInputHandler input = null;
		try {
			input =  new XSLTInputHandler(new InputSource(xmlInput), new InputSource(xslInput));
			
			// Setup the XSL FO Logger
			org.apache.log.Hierarchy hierarchy = 
				org.apache.log.Hierarchy.getDefaultHierarchy();

			log = hierarchy.getLoggerFor("fop");
		      
			log.setPriority(org.apache.log.Priority.WARN);
		
			org.apache.fop.apps.Driver driver = new org.apache.fop.apps.Driver();
		
			driver.setLogger(new org.apache.avalon.framework.logger.LogKitLogger(log));

			//set the rendering type (pdf)
			driver.setRenderer(org.apache.fop.apps.Driver.RENDER_PDF);
		
			//set the drivers outputstream: we set it to out
			driver.setOutputStream(out);
  
			// Here the XSL transform and rendering run together inside XSLTInputHandler, unlike
			// pdfTransform, which first transforms through XmlToHtmlConverter and then renders the
			// FO.
			input.run(driver);
		
			content = out.toByteArray();
		} 
		catch (Exception e) {
			throw new cciException(e);
		}
		
		
		return content;
	}	

	private static EntityResolver emptyEntityResolver(){
		return new EntityResolver(){
			public InputSource resolveEntity(String publicId, String systemId){
				return new InputSource(new StringReader(""));
			}
		};
	}

	/**
	 * Namespace awareness is required for the FO namespace to be recognised.
	 */
	private static XMLReader newXmlReader() throws Exception{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setEntityResolver(emptyEntityResolver());
		return reader;
	}
}
