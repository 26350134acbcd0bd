package com.pelmenix.utils.sync;

import com.pelmenix.orch.auxilliary.cciOrchestra;
import com.pelmenix.utils.exceptions.cciException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * The XML-API endpoint (/sync): reads the request posted as XML_REQUEST, has the RequestController
 * answer it and writes the bytes of the RequestResult with their mime type. A request that fails is
 * answered by a DbTableResponse whose Response holds Error/Code (the exception class) and Error/Message
 * (its trace without the stack frames), which XmlResponse.getErrorCode and getErrorMessage read.
 */
public class SyncServlet extends HttpServlet {

    public void doPost(HttpServletRequest req, HttpServletResponse res)
           throws ServletException, IOException {
        RequestResult result = null;
        try {
            cciOrchestra.test_preload();
            SAXBuilder builder = new SAXBuilder();
            // A request that carries a DOCTYPE fails to parse and is answered with the error
            // result.
            builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // A missing XML_REQUEST parameter gives a null reader source, which throws and is also
            // answered as an error.
            Document document = builder.build(new StringReader(req.getParameter("XML_REQUEST")));
            result = RequestController.processRequest(document);
            if (result == null) {
                throw new cciException("Cannot process. Unknown request: " + document.getRootElement().getName());
            }
        }
        catch (Exception e) {
            result = errorResult(e);
        }
        // The result is never null here: it comes either from the controller or from errorResult.
        res.setContentType(result.getMimeType());
        // The length is the byte count of the encoded body, not its character count.
        res.setContentLength(result.getBytes().length);
        OutputStream out = res.getOutputStream();
        out.write(result.getBytes());
        out.close();
    }

    private RequestResult errorResult(Exception e) throws IOException {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        Element error = new Element("Error");
        error.addContent(new Element("Code").addContent(e.getClass().getName()));
        // Drops each "\n\tat ..." frame and "... N more" line. The exception line and any "Caused
        // by" lines stay, so the message reads "x.Ex: msg\nCaused by: y.Ey: cause".
        error.addContent(new Element("Message").addContent(trace.toString().replaceAll("\\r?\\n\\t(at .*|\\.\\.\\. \\d+ more)", "").trim()));
        DbTableResponse response = new DbTableResponse("", new Vector());
        response.getRootElement().getChild("Response").addContent(error);
        return new RequestResult("text/xml", new XMLOutputter("  ", true).outputString(response).getBytes("UTF-8"));
    }
}
