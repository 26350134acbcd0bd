/*
 * Gathers a model's spreadsheet bodies and user functions by id and turns them into one Java class
 * extending cciCompiledFunction, compiled in memory by the JDK compiler. getSource writes a
 * resolve method that dispatches on the sheet id to one private method per sheet, then appends the
 * user functions verbatim. getCompiledBytes hands that source to javac and catches the single
 * class file in a byte buffer.
 */
package com.pelmenix.cpl;

import com.pelmenix.utils.exceptions.cciException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.URI;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Collects the user functions and the spreadsheet sources of a model, by id,
 * and compiles them into one class extending cciCompiledFunction
 */
public class cciFunctionGenerator implements Serializable {

    public static final String CLASS_NAME = "cciModelFunction";

    /**
     * TreeMaps keep the ids in ascending order, so the same content always yields the same source;
     * a repeated id replaces the earlier source.
     */
    private Map userFunctions = new TreeMap();
    private Map resolveStrings = new TreeMap();

    public void addUserFunction(String id, String source) {
        userFunctions.put(id, source);
    }

    /**
     * The source is a method body over String id and String param that returns Object; getSource
     * closes the method right after it.
     */
    public void addResolveString(String sheetId, String source) {
        resolveStrings.put(sheetId, source);
    }

    /**
     * @return the java source of the model's function class
     */
    public String getSource() {
        StringBuffer dispatch = new StringBuffer();
        StringBuffer methods = new StringBuffer();
        Iterator i = resolveStrings.keySet().iterator();
        while (i.hasNext()) {
            String sheetId = (String) i.next();
            // For sheet id S1 this writes a line returning sheetS1(id, param) and a method named
            // sheetS1 around the stored body, so the id has to fit inside a Java identifier and a
            // string literal.
            dispatch.append("  if (sheet.equals(\"" + sheetId + "\")) return sheet" + sheetId + "(id, param);\n");
            methods.append("private Object sheet" + sheetId + "(String id, String param) {\n");
            methods.append(resolveStrings.get(sheetId)).append("\n}\n");
        }
        i = userFunctions.values().iterator();
        while (i.hasNext()) {
            methods.append(i.next()).append("\n");
        }
        // A sheet id that matches no dispatch line falls through to return null.
        return "public class " + CLASS_NAME + " extends " + cciCompiledFunction.class.getName() + " {\n"
            + "protected Object resolve(String sheet, String id, String param) {\n"
            + dispatch + "  return null;\n}\n" + methods + "}\n";
    }

    /**
     * Compiles the source with the JDK's compiler
     * @param classpath extra classpath, or null
     * @param debug true to keep debugging information
     * @return the bytes of the compiled class
     */
    public byte[] getCompiledBytes(String classpath, boolean debug) throws cciException {
        try {
            JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
            // The compiler is null on a runtime without the JDK compiler module.
            if (compiler == null) throw new cciException("No java compiler in this runtime");
            // the classes of this application are not on java.class.path inside a web container
            String path = new File(cciCompiledFunction.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()
                + File.pathSeparator + System.getProperty("java.class.path");
            // With classpath lib/x.jar on Unix, the path becomes lib/x.jar:<location of
            // cciCompiledFunction>:<java.class.path>.
            if (classpath != null) path = classpath + File.pathSeparator + path;
            // This buffer is the only destination of the class file, and its contents are what the
            // method returns.
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            JavaFileManager files = new ForwardingJavaFileManager(compiler.getStandardFileManager(null, null, null)) {
                public JavaFileObject getJavaFileForOutput(JavaFileManager.Location location, String className,
                        JavaFileObject.Kind kind, FileObject sibling) throws IOException {
                    // a model stores the bytes of its function class alone
                    if (!className.equals(CLASS_NAME)) throw new IOException("a model stores only the class " + CLASS_NAME);
                    return new SimpleJavaFileObject(URI.create("bytes:///" + className + ".class"), kind) {
                        public OutputStream openOutputStream() {
                            return bytes;
                        }
                    };
                }
            };
            JavaFileObject source = new SimpleJavaFileObject(URI.create("string:///" + CLASS_NAME + ".java"),
                    JavaFileObject.Kind.SOURCE) {
                // The source is generated when javac reads it, so it reflects the maps at compile
                // time.
                public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                    return getSource();
                }
            };
            // -g keeps the debugging tables and -g:none drops all of them.
            List options = Arrays.asList(new String[] {"-classpath", path, debug ? "-g" : "-g:none"});
            StringWriter messages = new StringWriter();
            Boolean compiled = compiler.getTask(messages, files, null, options, null, Arrays.asList(new JavaFileObject[] {source})).call();
            files.close();
            // The result is false on any compile error, such as an unknown identifier, and the
            // diagnostics collected in messages go into the exception.
            if (!compiled.booleanValue())
                throw new cciException("Unable to compile the model functions: " + messages);
            return bytes.toByteArray();
        } catch (cciException e) {
            // This exception is passed on unchanged, so its compiler output is not wrapped a
            // second time by the general handler below.
            throw e;
        } catch (Exception e) {
            throw new cciException("Unable to compile the model functions", e);
        }
    }
}
