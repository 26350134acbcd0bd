/*
 * Command-line entry point that either validates an XML file or converts it to PDF, RTF or HTML
 * through cciDocumentViewer. main reads the arguments into a mode, the XML path, a list of
 * stylesheet paths and an output format. If these are incomplete, it prints the usage text and
 * exits with status 1. Validation mode prints the outcome of cciXMLStructure.validate. The -t
 * modes chain the stylesheets and then render the result, while -f treats the input as ready-made
 * XSL-FO. The output file is written next to the input name, and the program exits with status 0
 * on success.
 */
package com.pelmenix.utils.docprocessor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CmdLineConverter {

    private static final String PDF = "pdf";
    private static final String RTF = "rtf";
    private static final String HTM = "htm";

    public static String fileToString(String xmlFile){
        StringBuffer sb=new StringBuffer();
        try{
            FileInputStream fis=new FileInputStream(xmlFile);
            int ch=0;
            // Reads one byte at a time and casts each byte to a char, so a multi-byte character
            // becomes several chars. On an error the trace is printed and whatever was read so far
            // is returned, which may be "".
            while((ch=fis.read())!=-1){sb.append((char)ch);}
        }
        catch(Exception e){ e.printStackTrace(); }
        return sb.toString();
    }

    private static String getUsage(){
        String usage="*** Not all required parameters are provided! ***\n" +
                     "\n____________________________________________________________________________________________\n" +
                     "Usage:\njava com.pelmenix.utils.docprocessor.docViewer -op[t|td] <file.xml> <file.xsl>+ <PDF|RTF|HTM> \n\t this will produce file.(pdf|rtf|html) in the current dir.\n or \n" +
                     "java com.pelmenix.utils.docprocessor.docViewer -v <file.xml> \n\t this will validate xml using provided XML Schema\n" +
                     "java com.pelmenix.utils.docprocessor.docViewer -f <fo-file.xml> <PDF|RTF|HTM> \n\t this will produce file.(pdf|rtf|html) in the current dir.\n or \n" +
                     "\n____________________________________________________________________________________________\n" +
                     "Note: XML Schema must have a valid, active URL\n" +
                     "Make sure xerces.jar, xmlParserAPIs.jar, xalan.jar are included in classpath" +
                     "\n____________________________________________________________________________________________\n";
        return usage;
    }

    public static void main(String args[])throws Exception{

        boolean allArgs=false;
        boolean validate=true;
        String xml="";
        List xsl=null;
        String output="";
        String op="";

        // With fewer than two arguments, allArgs stays false and the usage path is taken.
        if(args.length>1){
            op=args[0].toLowerCase();
            xml=args[1];

            if(op.startsWith("-t")){
                validate=false;
                if(args.length>3){
                    xsl=new ArrayList();
                    int i;
                    // Every argument between the XML path and the last argument is a stylesheet,
                    // and the last must name the format. For example, "-td in.xml a.xsl b.xsl pdf"
                    // gives xsl [a.xsl, b.xsl] and output "pdf". The args.length>3 check requires
                    // at least one stylesheet.
                    for(i=2; i<args.length-1; i++)
                        xsl.add(args[i]);
                    if(args[i].equalsIgnoreCase("pdf") || args[i].equalsIgnoreCase("rtf") || args[i].equalsIgnoreCase("htm")){
                        output = args[i].toLowerCase();
                        allArgs=true;
                    }
                }
            }
            else if(op.startsWith("-v")){
                // Validation needs only the XML path, so any extra arguments are ignored.
                validate=true;
                allArgs=true;
            }
            else if(op.startsWith("-f")){
                validate=false;
                // For -f, args[2] is the format, and no stylesheets are collected.
                if(args.length>2 && (args[2].equalsIgnoreCase("pdf") || args[2].equalsIgnoreCase("rtf") || args[2].equalsIgnoreCase("htm"))){
                    output = args[2].toLowerCase();
                    allArgs=true;
                }
            }
        }

        if(!allArgs){
            System.out.println(getUsage());
            System.exit(1);
        }

        long tstart=System.currentTimeMillis();

        cciXMLStructure x = new cciXMLStructure(fileToString(xml));
        if(validate){
            System.out.println("\n....Validating "+xml);
            if(!x.validate()){
                System.out.println("\n....xml is not valid:"+x.getValidationMessage());
            }
            else System.out.println("\n....xml is valid:"+x.getValidationMessage());
        }
        else{

            FileOutputStream fout=null;

            try{
                // The name is cut after the first dot anywhere in the path, so "in.xml" becomes
                // "in.pdf". A path with no dot gives indexOf -1, substring(0,0) and a file named
                // just "pdf".
                fout = new FileOutputStream(xml.substring(0,xml.indexOf(".")+1)+output);
                System.out.println("\n....transforming "+xml+" using "+xsl+" to "+output+" new file "+xml.substring(0,xml.indexOf(".")+1)+output);

                cciDocumentViewer dv = new cciDocumentViewer(x);
                // Debug is on when a "d" appears after position 0, as in "-td" or "-fd", but not
                // in "-t".
                dv.setDebugMode(op.indexOf("d")>0);

                if(xsl!=null){
                    Iterator xi = xsl.iterator();
                    while(xi.hasNext()){
                        cciXMLStructure inxsl = new cciXMLStructure(fileToString((String)xi.next()));
                        dv.addXSL(inxsl);
                    }
                }

                if(op.startsWith("-f")){
                    System.out.println("... fo.pdf\n");
                    // The input itself becomes the FO document, so rendering skips all XSLT.
                    dv.setFoXML(x);

                    if(output.equalsIgnoreCase("pdf")){
                        System.out.println("....pdf\n");
                        byte[] pdf = dv.FOtoPDF();
                        fout.write(pdf);
                    }
                    else if(output.equalsIgnoreCase("rtf")){
                        System.out.println("....rtf\n");
                        byte[] rtf = dv.FOtoRTF();
                        fout.write(rtf);
                    }
                }
                if(op.startsWith("-t")){
                    if(output.equalsIgnoreCase("pdf")){
                        System.out.println("....pdf\n");
                        // The generate methods rerun every stylesheet on the input before
                        // rendering and also update the viewer's session status.
                        byte[] pdf = dv.generatePDFView();
                        fout.write(pdf);
                    }
                    else if(output.equalsIgnoreCase("rtf")){
                        System.out.println("....rtf\n");
                        byte[] rtf = dv.generateRTFView();
                        fout.write(rtf);
                    }
                    else if(output.equalsIgnoreCase("htm")){
                        System.out.println("....htm\n");
                        String htm = dv.generateHTMView();
                        fout.write(htm.getBytes());
                    }
                }

            }
            catch(Exception ex){
                ByteArrayOutputStream bo=new ByteArrayOutputStream();
                ex.printStackTrace(new PrintStream(bo));
                // The full stack trace becomes the message of a plain Exception, so the original
                // exception type is lost to the caller.
                throw new Exception(bo.toString());
            }
            finally{
                // Closing in finally releases the file even when rendering fails, which can leave
                // a partially written or empty file behind.
                if(fout!=null)fout.close();
            }

        }

        long tstop=System.currentTimeMillis();
        System.out.println("....Finished in "+(tstop-tstart)+" ms");


        System.exit(0);

    }
}
