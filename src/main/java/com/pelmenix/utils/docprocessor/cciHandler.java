/*
 * SAX error handler that collects warnings, errors and fatal errors in one text buffer instead of
 * throwing, so the whole report can be read with getHandlerInfo. Each entry gives the last path
 * segment of the system id, then the line and column. hasViolation reports whether anything was
 * recorded, and resetInfo empties the buffer so the handler can be reused.
 */
package com.pelmenix.utils.docprocessor;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

class cciHandler extends DefaultHandler{

    private StringBuffer violations = new StringBuffer();

    public void warning(SAXParseException ex) {
        violations.append("\n[Warning] Located at "+getLocationString(ex) + ": " + ex.getMessage()+" ");
    }

    public void error(SAXParseException ex) {
        violations.append("\n[Error] Located at "+getLocationString(ex)+": " + ex.getMessage()+" ");
    }

    public void fatalError( SAXParseException ex) throws SAXException {
        // Appends without rethrowing, so the parse is not aborted by this handler.
        violations.append("\n[Fatal Error] Located at "+getLocationString(ex)+": " + ex.getMessage()+" ");
    }

    private String getLocationString(SAXParseException ex) {
        StringBuffer str = new StringBuffer();

        String systemId = ex.getSystemId();
        if(systemId != null) {
            // Keeps only the part after the last '/', so "file:/a/b/schema.xsd" becomes
            // "schema.xsd". A null id leaves just ":line:column".
            int index = systemId.lastIndexOf('/');
            if(index != -1)
                systemId = systemId.substring(index + 1);
            str.append(systemId);
        }
        str.append(':');
        str.append(ex.getLineNumber());
        str.append(':');
        str.append(ex.getColumnNumber());

        return str.toString();
    }

    public String getHandlerInfo() {
        return violations.toString();
    }

    public void resetInfo() {
        violations.delete(0, violations.length());
    }

    public boolean hasViolation() {
        // Every recorded entry is far longer than 5 characters, so this is true whenever at least
        // one entry exists.
        return violations.length() > 5;
    }
}
