package com.pelmenix.orch.controller;

import com.pelmenix.orch.auxilliary.cciOrchestra;
import com.pelmenix.orch.cciModel;
import com.pelmenix.utils.parser.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: the web application of src/main/webapp at /webcat on a free port, started once,
 * on the database of env.xml with the shipped schema; each WebApp is one browser session.
 */
public class WebApp {

  private static Server server;
  /**
   * The schema script runs once per JVM. database() is synchronized so two tests cannot run it
   * twice.
   */
  private static boolean schema = false;
  private String cookie = null;

  /** the environment of env.xml and its database with the shipped schema */
  public static synchronized void database() throws Exception {
    if (schema) return;
    cciOrchestra.preload("env.xml", "file");
    // The path is relative to the working directory the tests run from.
    String sql = new String(Files.readAllBytes(Paths.get("../../src/main/sql/orchestra.sql")), "UTF-8");
    // Comments are removed before splitting on ';', so a ';' inside a comment does not cut a
    // statement. A ';' inside a string literal still would.
    String[] statements = sql.replaceAll("--[^\n]*", "").split(";");
    for (int i = 0; i < statements.length; i++)
      if (statements[i].trim().length() > 0) cciOrchestra.global_env().db("orchestra_model_db").execute_update(statements[i]);
    schema = true;
  }

  /** a model loaded from XML test data and put in the model cache */
  public static cciModel model(String file) throws Exception {
    cciOrchestra.test_preload();
    cciModel model = new cciModel();
    model.load(new XMLParser(file, true, "file").getRoot());
    cciOrchestra.addModel(model);
    return model;
  }

  public static synchronized String url(String path) throws Exception {
    if (server == null) {
      database();
      // Port 0 lets the system pick a free port. The actual port is read from the connector below.
      server = new Server(0);
      WebAppContext context = new WebAppContext("../../src/main/webapp", "/webcat");
      // Classes are loaded from the test class path first, so the server and the tests share
      // cciOrchestra's state and database.
      context.setParentLoaderPriority(true);
      server.setHandler(context);
      server.start();
    }
    return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/webcat/" + path;
  }

  /** posts the url-encoded form (null for a GET) and returns the body */
  public String post(String path, String form) throws Exception {
    return new String(request(path, form), "UTF-8");
  }

  public byte[] request(String path, String form) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(url(path)).openConnection();
    if (cookie != null) con.setRequestProperty("Cookie", cookie);
    if (form != null) {
      con.setDoOutput(true);
      OutputStream out = con.getOutputStream();
      out.write(form.getBytes("UTF-8"));
      out.close();
    }
    String set = con.getHeaderField("Set-Cookie");
    // Only name=value is kept, without the cookie attributes. A later Set-Cookie replaces the
    // session.
    if (set != null) cookie = set.substring(0, set.indexOf(';'));
    // Error pages are read too, so tests can check what a failing request shows.
    InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    for (int n; (n = in.read(b)) > 0;) body.write(b, 0, n);
    return body.toByteArray();
  }
}
