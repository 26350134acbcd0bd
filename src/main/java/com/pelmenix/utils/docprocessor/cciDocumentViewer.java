/*
 * Runs an XML document through an ordered list of XSLT stylesheets and renders the final result as
 * HTML text, or as PDF with Apache FOP, or as RTF with jfor. The field xml holds the source and
 * xslList holds the stylesheets in insertion order. The field xml2 holds the output of the latest
 * transformation; it is the input to the next one and the XSL-FO read by FOtoPDF and FOtoRTF.
 * Because of this shared state, the FO methods work only after doTransform or setFoXML has filled
 * xml2. sessionStatus is updated only by generatePDFView and generateRTFView.
 */
package com.pelmenix.utils.docprocessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.Driver;
import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.apache.log.Priority;
import org.jfor.jfor.converter.Converter;
import org.xml.sax.InputSource;

//Class cciDocumentViewer generates .html, .pdf and .rtf documents from XML and
//provided XSL patterns.
//
//The following steps are needed to generate a document from XML:
//
//1.instantiate
//
//example:
//cciDocumentViewer dv = new cciDocumentViewer(xml);
//
//1.1 [optionally] after 1. set
// dv.setDebugMode(true); It saves the source XML and each transformation result
// to files for debuging purposes
//
//2.add each xslt
//
//example:
//dv.addXSL(new cciXMLStructure(xslString));
//
//3.call one of the generation methods, depending of what is needed:
//
//-generatePDFView()
//-generateRTFView()
//-generateHTMView()
//
//The status is available after a call to the PDF or RTF generation methods by calling dv.getSessionStatus();
//

public class cciDocumentViewer {

    public static final int TRANSFORMATION_IDLE = -4;
    public static final int TRANSFORMATION_FAILED = -3;
    public static final int TRANSFORMATION_NO_XML = -2;
    public static final int TRANSFORMATION_NO_XSL = -1;
    public static final int TRANSFORMATION_READY = 0;
    public static final int TRANSFORMATION_SUCCESSES = 1;

    private cciXMLStructure xml = null;
    /**
     * Output of the most recent stylesheet; null until a transformation has run or setFoXML has
     * been called.
     */
    private cciXMLStructure xml2 = null;
    private List xslList = null;
    private int currentXSL = 0;
    private boolean isDebugMode = false;

    /**
     * Created on the first FOtoPDF call and reused by later ones.
     */
    private Logger log = null;
    private int sessionStatus = TRANSFORMATION_IDLE;

    public cciDocumentViewer(cciXMLStructure xml, cciXMLStructure xsl) {
        this.xml = xml;
        this.addXSL(xsl);
    }

    public cciDocumentViewer(cciXMLStructure xml) {
        this.xml = xml;
    }

    public cciDocumentViewer() {
    }

    public void addXSL(cciXMLStructure xsl) {
        if(xslList == null) {
            xslList = new ArrayList();
        }
        xslList.add(xsl);
    }

    public void removeAllXSL() {
        // Replaces the list with an empty one rather than null, so a later doTransform runs no
        // stylesheets and returns null.
        xslList = new ArrayList();
    }

    public void setXSL(int n) {
        currentXSL = n;
    }

    public boolean isDebugMode() {
        return isDebugMode;
    }

    public void setDebugMode(boolean mode) {
        isDebugMode = mode;
    }

    public void setFoXML(cciXMLStructure xml2) {
        this.xml2 = xml2;
    }

    public void setXML(cciXMLStructure xml) {
        this.xml = xml;
    }

    public cciXMLStructure getXMLStructure() {
        return this.xml;
    }

    public int getSessionStatus() {
        return sessionStatus;
    }

    private void setSessionStatus(int status) {
        sessionStatus = status;
    }

    public void resetSessionStatus() {
        sessionStatus = TRANSFORMATION_IDLE;
    }

    public String generateHTMView() throws Exception {
        // At least one stylesheet is required: with none, doTransform returns null and getXML
        // cannot be called on it. This method leaves sessionStatus unchanged.
        String htm = doTransform().getXML();
        return htm;
    }

    public byte[] generatePDFView() throws Exception {

        long t1 = System.currentTimeMillis();

        byte[] pdf = null;

        // Status is READY before the work starts, FAILED on any exception, and SUCCESSES only
        // after rendering returns.
        setSessionStatus(TRANSFORMATION_READY);
        try {
            if(isDebugMode)
                xml.saveToFile();

            doTransform();
            pdf = FOtoPDF();

        } catch (Exception e) {
            e.printStackTrace();
            this.setSessionStatus(TRANSFORMATION_FAILED);
            // Only the message is passed on, so the caller loses the original type and stack
            // trace.
            throw new Exception(e.getMessage());
        }

        this.setSessionStatus(TRANSFORMATION_SUCCESSES);

        return pdf;
    }

    public byte[] generateRTFView() throws Exception {

        long t1 = System.currentTimeMillis();

        byte[] rtf = null;

        setSessionStatus(TRANSFORMATION_READY);
        try {
            if(isDebugMode)
                xml.saveToFile();

            doTransform();
            rtf = FOtoRTF();
        } catch (Exception e) {
            this.setSessionStatus(TRANSFORMATION_FAILED);
            throw new Exception(e.getMessage());
        }

        this.setSessionStatus(TRANSFORMATION_SUCCESSES);

        return rtf;
    }

    //processes array of xsl
    public cciXMLStructure doTransform() throws Exception {
        // Resetting xml2 makes the first stylesheet read xml and each later one read the previous
        // output, so [a, b] yields b(a(xml)). It also discards any FO set through setFoXML.
        xml2 = null;
        if(xslList != null) {
            for(int xi = 0; xi < xslList.size(); xi++) {
                xml2 = doTransform(xi);
            }
        }
        return xml2;
    }

    //processes one xsl
    //if xml2==null, performs transformation on xml(1), else on xml2(result from previous transformation)
    public cciXMLStructure doTransform(int n) throws Exception {

        ByteArrayOutputStream baos = null;
        InputStream isxsl = null;
        ByteArrayInputStream bais = null;

        cciXMLStructure resultxml = null;

        // A missing list or an index outside 0..size-1 falls through to the exception at the end.
        if(!(xslList == null || n < 0 || n >= xslList.size())) {

            try {
                cciXMLStructure currentxsl = (cciXMLStructure) xslList.get(n);

                // When called directly rather than from doTransform(), this reads whatever xml2
                // holds from earlier work.
                cciXMLStructure currentxml = (xml2 == null) ? xml : xml2;

                baos = new ByteArrayOutputStream();
                isxsl = new ByteArrayInputStream(currentxsl.getBytes());

                // A new factory and compiled transformer are built on every call; stylesheets are
                // not cached between runs.
                TransformerFactory tFactory = TransformerFactory.newInstance();
                Transformer transformer = tFactory.newTransformer(new StreamSource(isxsl));

                bais = new ByteArrayInputStream(currentxml.getBytes());
                transformer.transform(new StreamSource(bais), new StreamResult(baos));

                // toString decodes the transformer's bytes with the platform default charset.
                resultxml = new cciXMLStructure(baos.toString());

                xml2 = resultxml;

                if(isDebugMode() && xml2 != null) {
                    xml2.saveToFile();
                }
            } catch (Exception e) {
                throw new Exception(e.getMessage());
            } finally {
                if(baos != null)
                    try {
                        baos.close();
                    } catch (Exception ex) {}
                if(isxsl != null)
                    try {
                        isxsl.close();
                    } catch (Exception ex) {}
                if(bais != null)
                    try {
                        bais.close();
                    } catch (Exception ex) {}
            }
        } else
            throw new Exception(" XSL with number " + n + " does not exists!");

        return resultxml;
    }

    public byte[] FOtoPDF() throws Exception {
        if(xml2 == null)
            throw new Exception("Can not generate PDF - no prepared XML-FO found!");

        byte[] pdf = null;

        if(log == null) {
            Hierarchy hierarchy = Hierarchy.getDefaultHierarchy();
            log = hierarchy.getLoggerFor("fop");
            // WARN priority keeps FOP's informational messages out of the log.
            log.setPriority(Priority.WARN);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try{

            // FOP reads the FO document from xml2 and writes the PDF into the in-memory buffer;
            // nothing touches disk.
            Driver driver = new Driver(new InputSource(new ByteArrayInputStream(xml2.getBytes())), out);
            driver.setLogger(new org.apache.avalon.framework.logger.LogKitLogger(log));
            driver.setRenderer(Driver.RENDER_PDF);
            driver.run();
            pdf = out.toByteArray();
        }
        catch(Exception e)
        {
            throw new Exception(e.getMessage());
        }
        finally{
            if(out !=null)try{out.close();} catch(Exception ex){}
        }

        return pdf;
    }

    public byte[] FOtoRTF() throws Exception {

        if(xml2 == null)
            throw new Exception("Can not generate RTF - no prepared XML-FO found!");

        byte[] rtf = null;

        ByteArrayInputStream bais = new ByteArrayInputStream(xml2.getBytes());
        InputSource input = new InputSource(bais);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The writer encodes with the platform default charset into the same buffer that is
        // returned as the RTF bytes.
        Writer output = new OutputStreamWriter(out);

        try{
            Converter converter = new Converter(input, output, Converter.createConverterOption());
            rtf = out.toByteArray();
        }
        catch(Exception e)
        {
            throw new Exception(e.getMessage());
        }
        finally{
            if(bais!=null)try{bais.close();}catch(Exception ex){}
            if(out!=null)try{out.close();}catch(Exception ex){}
            if(output!=null)try{output.close();}catch(Exception ex){}
        }

        return rtf;
    }

    public String getSessionStatusString() {
        String msg = "";

        // Any value not among the six constants maps to "Status undefined".
        switch (this.sessionStatus) {
            case TRANSFORMATION_IDLE:
                msg = "Idle - no xml or xsl setted.";
                break;
            case TRANSFORMATION_FAILED:
                msg = "Transformation Failed.";
                break;
            case TRANSFORMATION_NO_XML:
                msg = "No XML provided.";
                break;
            case TRANSFORMATION_NO_XSL:
                msg = "No XSL provided.";
                break;
            case TRANSFORMATION_READY:
                msg = "Ready to perform tansformation";
                break;
            case TRANSFORMATION_SUCCESSES:
                msg = "Tansformation compleated successfully.";
                break;
            default:
                msg = "Status undefined";
                break;
        }
        return msg;
    }
}
