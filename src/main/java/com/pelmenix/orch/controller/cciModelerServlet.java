/*
 * Serves the modeler's single page for both GET and POST. It gets or creates the session's shell,
 * then either processes the request for a logged-in user or tries a login from USERID and
 * PASSWORD. It writes one HTML form: a login form while the shell has no user, otherwise the
 * hidden fields the page fills and the modelermain display that the shell presents.
 */
package com.pelmenix.orch.controller;

import com.pelmenix.orch.auxilliary.cciOrchestra;
import com.pelmenix.orch.cciUser;
import com.pelmenix.utils.exceptions.cciException;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Start of the modeler: keeps a cciHttpShell in the session, shows the login form
 * until a user logs in, then hands each request to the shell and presents modelermain
 */
public class cciModelerServlet extends HttpServlet
{
 protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
 {
  doPost(request, response);
 }

 protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
 {
  try
  {
   HttpSession session = request.getSession();
   // The shell lives in the session, so its user and display state carry over between requests.
   cciHttpShell shell = (cciHttpShell) session.getAttribute("shell");
   if (shell == null)
   {
    shell = cciOrchestra.get_shell(new cciHttpShell());
    session.setAttribute("shell", shell);
   }
   // Marks the shell as used on every request, including requests that only show the login page.
   shell.set_last_used();
   String message = "";
   // Requests are processed only after login; once a user is stored, USERID parameters are not
   // taken as a new login.
   if (shell.get_param_object("user") != null)
    try
    {
     shell.process_request(request);
    }
    catch (cciException e)
    {
     // Exception text is HTML-escaped before it goes into the page, with & replaced first so that
     // the entities added next are not escaped twice.
     message = e.getMessage().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }
   else if (request.getParameter("USERID") != null)
   {
    cciUser user = new cciUser();
    String userid = request.getParameter("USERID");
    // Both authenticate and populate must succeed before the user is stored; if either fails, the
    // same message is shown.
    if (user.authenticate(userid, request.getParameter("PASSWORD")) && user.populate(userid))
    {
     shell.set_param_object("user", user);
     // The main display is set right after login, so this same response already shows the modeler
     // instead of the login form.
     shell.set_display("modelermain", "modeler:navigator", "", true);
    }
    else
     message = "Wrong user id or password";
   }

   StringBuffer page = new StringBuffer("<HTML><HEAD><TITLE>Orchestra Modeler</TITLE></HEAD><BODY BGCOLOR=black TEXT=silver>\n");
   page.append("<FORM NAME=\"modeler\" METHOD=POST ACTION=\"modeler\">\n");
   if (shell.get_param_object("user") == null)
   {
    page.append("<H2>Orchestra Modeler</H2><FONT COLOR=red>" + message + "</FONT>\n");
    page.append("<TABLE><TR><TD>User</TD><TD><INPUT TYPE=TEXT NAME=USERID></TD></TR>\n");
    page.append("<TR><TD>Password</TD><TD><INPUT TYPE=PASSWORD NAME=PASSWORD></TD></TR>\n");
    page.append("<TR><TD></TD><TD><INPUT TYPE=SUBMIT VALUE=Login></TD></TR></TABLE>\n");
   }
   else
   {
    String[] fields = {"ACTION", "PARAMS", "PROMPT", "TREELEAF", "PAGEPARAMS", "COPYENTITY"};
    for (int i = 0; i < fields.length; i++)
     page.append("<INPUT TYPE=HIDDEN NAME=" + fields[i] + " VALUE=\"\">\n");
    page.append("<DIV ID=\"menuDiv\" STYLE=\"Z-INDEX: 2; POSITION: absolute\"></DIV>\n");
    if (message.length() > 0) page.append("<FONT COLOR=red><PRE>" + message + "</PRE></FONT>\n");
    page.append("<TABLE WIDTH=100% CELLPADDING=0 CELLSPACING=0>\n");
    // present gets a copy of the global properties, so changes it makes to the map do not reach
    // the global environment.
    page.append(shell.present("modelermain", new HashMap(cciOrchestra.global_env().get_properties())));
    page.append("</TABLE>\n");
   }
   page.append("</FORM></BODY></HTML>\n");
   response.setContentType("text/html");
   response.getWriter().print(page.toString());
  }
  catch (Exception e)
  {
   // Any other failure, including a cciException from the login steps, ends the request as a
   // ServletException.
   throw new ServletException(e);
  }
 }
}
