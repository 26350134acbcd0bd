/*
 * Holds an XML document as a string and checks it against its declared schema with a Xerces SAX
 * parser. One cciHandler receives both the content events and the validation errors. validate()
 * clears that handler, parses the text and reports success when the handler recorded no violation;
 * getValidationMessage() then reads what that run collected. saveToFile() writes the same text to
 * a new file.
 */
package com.pelmenix.utils.docprocessor;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class cciXMLStructure {

    /**
     * The parser is fixed to this class name, so every equality check against it below takes the
     * Xerces branch.
     */
    private  static final String _XERCES_PARSER  = "org.apache.xerces.parsers.SAXParser";
    private  static final String parserName = _XERCES_PARSER;
    private  String xml ="";
    private  boolean isDoc = true;
    private  boolean isDDT = false;
    private  String schemaURL = "http://localhost:7001/......";
    /**
     * One handler per instance, reused across runs; what it collects stays until resetInfo() is
     * called.
     */
    private  cciHandler errorHandler = new cciHandler();


    public cciXMLStructure (String xml) {

        this.xml = xml;
    }

    public String getParserName(){
        return parserName;
    }

    public String getSchemaURL(){
        return schemaURL;
    }

    /**
     * Returns the info the handler collected during the latest validate() run; the fallback text
     * shows only if the parser name check fails.
     */
    public String getValidationMessage() {
        
        String msg = "No messages found";

        if (parserName.equals(_XERCES_PARSER))
            msg = errorHandler.getHandlerInfo();
        
        return msg;
    }

    public  void resetValidationMessage() {           
            if (parserName.equals(_XERCES_PARSER))
                errorHandler.resetInfo();

    }
    
    /**
     * A null argument is ignored and the previous document is kept; setSchemaURL works the same
     * way.
     */
    public  void setXML(String xml) {   
        if (xml != null) this.xml = xml;   
    }

    public  String getXML(){   
        return xml;  
    }

    public  void setSchemaURL(String url) { 
        if (url != null) schemaURL = url;  
    }

    /**
     * Encodes with the platform default charset, as validate() does.
     */
    public  byte[] getBytes() {  
        return xml.getBytes();  
    }


    public  boolean validate() throws Exception{

        System.out.println("\n....calling validate() ");

        boolean succes = false;

        if (parserName.equals(_XERCES_PARSER)) {  
            // Clearing first keeps messages and violations from a previous run out of this result.
            errorHandler.resetInfo();
            XMLReader parser = XMLReaderFactory.createXMLReader(parserName);       
            parser.setContentHandler(errorHandler);
            parser.setErrorHandler(errorHandler);

            // Turns on validation with full schema checking, and stops the parser from fetching
            // external general and parameter entities.
            parser.setFeature("http://xml.org/sax/features/validation",true);
            parser.setFeature("http://apache.org/xml/features/validation/schema",true);
            parser.setFeature("http://apache.org/xml/features/validation/schema-full-checking",true);
            parser.setFeature("http://xml.org/sax/features/external-general-entities",false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
       
             parser.parse(new InputSource(new ByteArrayInputStream(xml.getBytes()))); 
             // Validation errors go to the handler rather than being thrown, so success depends on
             // whether the handler flagged a violation.
             if (!errorHandler.hasViolation()) {
                 succes = true;
             }
        }
        else {throw new Exception("Validation Exception : Parser is not defined.");
         }
        return  succes;

    } 

    public void saveToFile() {

        // The name is built from current calendar fields plus a random suffix from 0 to 999, and
        // it is relative to the working directory.
        Calendar c = Calendar.getInstance();
        String fname =c.get(Calendar.MONTH) + 1 + c.get(Calendar.DAY_OF_MONTH) + 
                                c.get(Calendar.YEAR) + "_" + c.get(Calendar.HOUR_OF_DAY) + 
                                c.get(Calendar.MINUTE)+ c.get(Calendar.SECOND) + "_" + 
                                ((int)(Math.random()*1000)) + ".xml";

        try {
            FileOutputStream f = new FileOutputStream(fname);
            f.write(xml.getBytes());
            f.close();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
