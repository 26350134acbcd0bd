// Stand-in for jfor's XSL-FO to RTF converter (org.jfor.jfor.converter.Converter), which no registry serves.
// It holds only what Orchestra calls: each fo:block becomes an RTF paragraph holding its inline text
// (a nested block starts a new paragraph); other formatting is dropped.
package org.jfor.jfor.converter;

import java.io.Writer;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class Converter {

    private static final String FO = "http://www.w3.org/1999/XSL/Format";

    public static Object createConverterOption() {
        return new Object();
    }

    // Writes the RTF of the fo document to out and flushes out
    public Converter(InputSource fo, final Writer out, Object option) throws Exception {
        final StringBuffer rtf = new StringBuffer("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Times New Roman;}}\n");
        final StringBuffer para = new StringBuffer();
        DefaultHandler handler = new DefaultHandler() {
            int depth = 0;
            public void startElement(String uri, String local, String qName, Attributes atts) {
                if(FO.equals(uri) && "block".equals(local)) {
                    endParagraph();
                    depth++;
                }
            }
            public void endElement(String uri, String local, String qName) {
                if(FO.equals(uri) && "block".equals(local)) {
                    endParagraph();
                    depth--;
                }
            }
            public void characters(char[] ch, int start, int length) {
                if(depth > 0)
                    para.append(ch, start, length);
            }
            void endParagraph() {
                String text = para.toString().replaceAll("\\s+", " ").trim();
                para.setLength(0);
                if(text.length() == 0)
                    return;
                rtf.append("\\pard\\plain\\f0\\fs24 ");
                for(int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if(c == '\\' || c == '{' || c == '}')
                        rtf.append('\\').append(c);
                    else if(c > 127)
                        rtf.append("\\u").append((int) (short) c).append('?');
                    else
                        rtf.append(c);
                }
                rtf.append("\\par\n");
            }
        };
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(fo, handler);
        out.write(rtf.append("}\n").toString());
        out.flush();
    }
}
