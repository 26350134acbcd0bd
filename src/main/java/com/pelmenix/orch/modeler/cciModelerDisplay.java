/*
 * Renders the modeler's HTML frame for a shell display and handles its model-edit action. present
 * first checks whether the shell has a "view" display. If it does not, present pops itself and
 * hands off to "modelermain". Otherwise it builds a banner row with the login status, the script
 * includes and a layout in which generate renders the "view" and "entity" displays through the
 * shell. process strips this display's id from ACTION and, for --EDITMODEL, switches the shell
 * into model editing.
 */
package com.pelmenix.orch.modeler;

import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciUser;
import com.pelmenix.orch.controller.cciHtmlDisplayFunction;
import com.pelmenix.orch.controller.cciHttpDisplay;
import com.pelmenix.orch.controller.cciHttpShell;
import com.pelmenix.utils.exceptions.cciException;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class cciModelerDisplay  implements cciHtmlDisplayFunction
{
	public cciModelerDisplay()
	{
	}

	public String present(HashMap params, cciHttpDisplay display)
		throws cciException
	{
		//If no view display is set yet, drop this display
		//and present the main modeler state instead.


		if (display.get_shell().get_displays().get("view") == null)
		{
        	// Kept in a local before the pop so the hand-off still has the shell once this display
        	// is dropped.
        	cciHttpShell shell = display.get_shell();
        	display.pop_display();
       		return shell.present("modelermain", params);
		}


		String ret = "";

		ret += "<TR>";

		//SHOW THE BANNER
		ret += "<TD bgcolor=\"#00001A\" height=20 >";
		ret += "<font color=white><b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
		ret += "Orchestra Modeler";
		ret += "</b></font>";
		ret += "</TD>";

		ret += "<TD bgcolor = maroon>";

			//SET LOGIN STATUS
		ret += "<font color=silver>";

		// With no user set, the status cell holds only empty font tags. The last name is escaped
		// so any markup in it is shown as text.
		cciUser user = (cciUser)display.get_shell().get_param_object("user");
		if (user != null)
		{
			ret += "(<A HREF=\"javascript:act('LOGOUT','0')\"><font color=white>Logout</font></A>): Logged in as "
				   + escapeHtml(user.get_lastname());
		}

		ret += "</font>";
		ret += "</TD>";

		ret += "</TR>";

		// Each path is model_rpath joined directly to the file name, so model_rpath must end with
		// a separator. If the key is missing, the path begins with "null".
		ret +=  "<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" 
			+ (String)params.get("model_rpath") + "overlib.js\"></SCRIPT>\n";
		ret +=  "<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" 
			+ (String)params.get("model_rpath") + "formcheck.js\"></SCRIPT>\n";
		ret +=  "<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" 
			+ (String)params.get("model_rpath") + "tree.js\"></SCRIPT>\n";
		ret +=  "<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" 
			+ (String)params.get("model_rpath") + "orchestra.js\"></SCRIPT>\n";
		ret +=  "<SCRIPT LANGUAGE=\"JavaScript\">\n";
		ret += "closed_img.src = \"" + (String) params.get("model_image_path") + "whiteplus.gif\";\n";
		ret += "open_img.src = \"" + (String) params.get("model_image_path") + "whiteminus.gif\";\n";
		ret += "</SCRIPT>\n";




		ret += "<TR>";
		//GENERATE THE TREE HERE
		String stuff = generate("entity",  params, display);
		ret += "<TD bgColor=\"#003366\" align=left  valign=top colspan=2>";

		if (!stuff.equals(""))
		{
		ret += "<TABLE width = 100% cellpadding=0 cellspacing = 0>";
		ret += "<TR>";
		ret += "<TD bgColor=\"#003366\" align=left  valign=top width=80%>";
		ret += generate("view",  params, display);
		ret += "</TD>";
	
		// The 1-wide, 1000-high blank image draws the dark dividing rule, and the 10-wide image
		// beside it adds a gap.
		ret += "<TD width=1 bgcolor=\"#00001A\"><IMG BORDER=0 SRC=\"" + 
			(String)params.get("model_image_path") + "blank.gif\" width=1 height=1000></TD>";
		ret += "<TD width=1 bgcolor=\"#003366\"><IMG BORDER=0 SRC=\"" + 
			(String)params.get("model_image_path") + "blank.gif\" width=10 height=1></TD>";
	
		ret += "<TD bgColor=\"#003366\" align=left  valign=top width=20%>";
		ret +="<IMG BORDER=0 SRC=\"" +
			(String)params.get("model_image_path") + "blank.gif\" width=1 height=1><BR>";
	
		ret += stuff;
		ret += "</TD>";
	
		ret += "<TD width=1 bgcolor=\"#003366\"><IMG BORDER=0 SRC=\"" + 
			(String)params.get("model_image_path") + "blank.gif\" width=10 height=2></TD>";
	
		ret += "</TR>";
		ret += "</TABLE>";
		}
		else
		{
			ret += generate("view",  params, display);
		}

		ret += "</TD>";

		ret += "</TR>";

		return ret;
	}
	/**
	 * This entity-based variant always returns an empty string.
	 */
	public String present(HashMap params, String entityId, String prefix, cciCache cache)
		throws cciException 
	{
		return "";
	}

	/**
	 * A null input returns null. For example, "O'Neil & Co" becomes "O&#39;Neil &amp; Co".
	 */
	private static String escapeHtml(String s)
	{
		if (s == null)
		{
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}


	public void process(HttpServletRequest r, cciHttpDisplay display)
		throws cciException
	{
		String action = r.getParameter("ACTION");
		String entity = r.getParameter("ENTITY");


		// ACTION must hold this display's id followed by one separator character and the command.
		// For example, id "m1" with ACTION "m1:--EDITMODEL" leaves "--EDITMODEL".
		action= action.substring(display.getId().length() + 1);

		if (action.equals("--EDITMODEL"))
		{
			// The entity is opened for editing first, and then the view and main displays are
			// pointed at the user view and the modeler.
			display.get_shell().edit(entity, "model");
			display.get_shell().set_display("", "view", "view:user", true);
			display.get_shell().set_display("", "main", "modeler:modeler", false);
		}
	}

	public void process(HttpServletRequest r, String entityId, cciCache cache)
		throws cciException
	{
	}

	public String generate(String name, HashMap hm, cciHttpDisplay display)
		throws cciException
	{
		// Elapsed milliseconds are held as doubles and printed to standard output for each
		// rendered display.
		double start = System.currentTimeMillis();
		String ret = "";
		cciHttpShell shell = display.get_shell();
		try
		{
			ret += shell.present(name, hm);
		}
		catch (Exception e)
		{
			// Every failure, including a cciException, is wrapped in a new cciException.
			throw new cciException(e);
		}
		double end = System.currentTimeMillis();
		System.out.println("Time for " + name + " is " + (end-start));
		return ret;
	}

}
