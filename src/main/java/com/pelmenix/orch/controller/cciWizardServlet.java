package com.pelmenix.orch.controller;

import com.pelmenix.orch.auxilliary.cciOrchestra;
import com.pelmenix.utils.exceptions.cciException;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Start of the wizard: keeps a cciMvcShell in the session as SES_SHELL, opens a new configuration
 * of the model named MODEL as its cache main, hands each request to the shell and presents the
 * entity named ENTITY (by default WizardMain, again on each request that opens a model) through
 * the controller NORMAL, in one form; a cciException is shown in the page
 */
public class cciWizardServlet extends HttpServlet
{
 protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
 {
  doPost(request, response);
 }

 protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
 {
  try
  {
   cciOrchestra.test_preload();
   HttpSession session = request.getSession();
   cciMvcShell shell = (cciMvcShell) session.getAttribute("SES_SHELL");
   if (shell == null)
   {
    shell = new cciMvcShell();
    session.setAttribute("SES_SHELL", shell);
   }
   if (request.getParameter("MODEL") != null)
    shell.loadDocumentByModelName("main", request.getParameter("MODEL"));
   if (request.getParameter("MODEL") != null || request.getParameter("ENTITY") != null)
    shell.setValue("ENTITY", request.getParameter("ENTITY"));
   shell.processRequest(request);

   HashMap params = new HashMap(shell.getEnv().get_properties());
   params.put("CONTROLLER", "NORMAL");
   params.put("CONTROL_NAME", shell.getValue("ENTITY") == null ? "WizardMain" : shell.getStringValue("ENTITY"));
   HashMap control = shell.generateControl(params);

   StringBuffer page = new StringBuffer("<HTML><HEAD><TITLE>Orchestra</TITLE>\n");
   String[] scripts = {"orchestra.js", "overlib.js", "formcheck.js"};
   for (int i = 0; i < scripts.length; i++)
    page.append("<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" + params.get("model_rpath") + scripts[i] + "\"></SCRIPT>\n");
   page.append("</HEAD><BODY>\n<FORM NAME=\"wizard\" METHOD=POST ACTION=\"orchestra\">\n");
   page.append("<INPUT TYPE=HIDDEN NAME=CONTROLLER VALUE=\"NORMAL\">\n");
   String[] fields = {"ACTION", "PARAMS", "PAGEPARAMS", "PROMPT"};
   for (int i = 0; i < fields.length; i++)
    page.append("<INPUT TYPE=HIDDEN NAME=" + fields[i] + " VALUE=\"\">\n");
   page.append((String) control.get("Text"));
   page.append("\n</FORM></BODY></HTML>\n");
   response.setContentType("text/html");
   response.getWriter().print(page.toString());
  }
  catch (cciException e)
  {
   response.setContentType("text/html");
   response.getWriter().print("<HTML><HEAD><TITLE>Orchestra</TITLE></HEAD><BODY><PRE>" + e.getMessage().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;") + "</PRE></BODY></HTML>\n");
  }
  catch (Exception e)
  {
   throw new ServletException(e);
  }
 }
}
