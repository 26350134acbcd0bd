/*
 * Serves a user and group administration page: present renders HTML from the current display
 * params and database rows, and process turns a posted action into param changes, database writes
 * or a switch of the "modelermain" display, which the next render then shows. Rendering runs from
 * generate_window into generate_menu and generate_contents; generate_contents picks the group/user
 * list, the user form or the group form by the "mode" param. The display params carry state
 * between requests: "mode" picks the view, "entity" holds the id being edited and "groupid" the
 * group selected in the list. Privileges are stored per user and per group as concatenated
 * "+code+" (available) and "+x-code+" (not available) tokens for the codes em, co, mu and vl.
 */
package com.pelmenix.orch.modeler;

import com.pelmenix.orch.auxilliary.cciOrchestra;
import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciUser;
import com.pelmenix.orch.controller.cciHtmlDisplayFunction;
import com.pelmenix.orch.controller.cciHttpDisplay;
import com.pelmenix.orch.controller.cciHttpShell;
import com.pelmenix.utils.db.DBAccess;
import com.pelmenix.utils.db.Rset;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.formatter.formatter;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * All helpers are static and the class declares no fields, so every piece of state lives in the
 * display params or the database; only the present/process overloads taking a cciHttpDisplay carry
 * behaviour.
 */
public class cciModelerUserAdmin implements cciHtmlDisplayFunction
{
	/**
	 * The defaults are filled only when absent, so a mode set by an earlier process call, such as
	 * "edituser", survives into this render.
	 */
	public String present(HashMap ap_params, cciHttpDisplay av_display) throws cciException
	{
		if(av_display.get_param("usage") == null)
			av_display.set_param("usage","admin");
		if(av_display.get_param("mode") == null)
			av_display.set_param("mode","showlist");
		return(generate_window(ap_params,av_display));
	}
	public void process(javax.servlet.http.HttpServletRequest ai_request, cciHttpDisplay av_display) throws cciException
	{	
		// ACTION arrives as the display id, an underscore and the verb, as written by the act(...)
		// links in the rendered HTML; for id "ua" the value "ua_EDITUSER" becomes "EDITUSER",
		// since the substring skips the id length plus one for the underscore.
		String lv_action = ai_request.getParameter("ACTION");
		lv_action = lv_action.substring(av_display.getId().length() + 1);
		// PARAMS carries the second argument of the act/prompt links (a group or user id), PROMPT
		// the text typed into a prompt, such as the Y confirmation or a new name.
		String lv_entityid = ai_request.getParameter("PARAMS");	
		String lv_value = ai_request.getParameter("PROMPT");
		cciHttpShell lv_shell = av_display.get_shell();
		// Table names are resolved the same way in every database helper here: an environment
		// property, falling back to a fixed default name when it is unset.
		String lv_usertable = cciOrchestra.global_env().get_property("orchestra_user_table");
		if(lv_usertable == null)
			lv_usertable = "orchestra_users";
		String lv_grouptable = cciOrchestra.global_env().get_property("orchestra_group_table");
		if(lv_grouptable == null)
			lv_grouptable = "orchestra_groups";
		// The three MODE verbs are matched exactly and hand the "modelermain" display to the
		// navigator with a different mode; every later verb is matched as a prefix, so text after
		// the verb still selects its branch.
		if(lv_action.equals("MODECONFIG"))
		{
			av_display.get_shell().set_display("modelermain","modeler:navigator","",true);
			lv_shell.get_display("modelermain").set_param("mode","config");
			lv_shell = null;
		}
		else if(lv_action.equals("MODEMODEL"))
		{	
			av_display.get_shell().set_display("modelermain","modeler:navigator","",true);
			lv_shell.get_display("modelermain").set_param("mode","model");
			lv_shell = null;
		}	
		else if (lv_action.equals("MODELOGS"))
		{ 	
			av_display.get_shell().set_display("modelermain","modeler:navigator","",true);
			lv_shell.get_display("modelermain").set_param("mode","logs");
			lv_shell = null;
		}
		else if(lv_action.indexOf("SHOWGROUP") == 0)
		{
			// Storing the clicked group id makes the next generate_group_user_view highlight that
			// group and list its users.
			av_display.set_param("groupid",lv_entityid);
		}
		else if(lv_action.indexOf("DELETEGROUP") == 0)
		{
			// Deleting needs the prompt answer to be y or Y in either case; any other answer
			// leaves the data unchanged.
			if(lv_value.equalsIgnoreCase("y"))
			{
				delete("group",lv_entityid);
				// After a group is removed, the selection is cleared when it pointed at that group
				// or was unset, so the list view falls back to the first remaining group.
				if(av_display.getString_param("groupid") == null || av_display.getString_param("groupid").trim().equals(lv_entityid.trim()))
					av_display.set_param("groupid","");
			}
		}
		else if(lv_action.indexOf("DELETEUSER") == 0)
		{
			if("y".equalsIgnoreCase(lv_value))
				delete("user",lv_entityid);
		}
		else if(lv_action.indexOf("ADDGROUP") == 0)
		{
			// For ADDGROUP the prompt text is the new group name; PARAMS is passed too but add
			// does not use it for groups.
			add("group",lv_value,lv_entityid);
		}
		else if(lv_action.indexOf("ADDUSER") == 0)
		{
			// For ADDUSER the prompt text becomes the new userId, and PARAMS, filled by the list
			// view with the selected group id, becomes its groupId.
			add("user",lv_value,lv_entityid);
		}
		else if(lv_action.indexOf("EDITGROUP") == 0)
		{
			// Only mode and entity change here; the user row is read from the database when the
			// next present renders the form.
			av_display.set_param("mode","editgroup");
			av_display.set_param("entity",lv_entityid);
		}
		else if(lv_action.indexOf("EDITUSER") == 0)
		{
			av_display.set_param("mode","edituser");
			av_display.set_param("entity",lv_entityid);
		}
		else if(lv_action.indexOf("CANCELEDIT") == 0)
		{
			// Returns to the list and clears the edited id; groupid is kept, so the same group
			// stays selected.
			av_display.set_param("mode","showlist");
			av_display.set_param("entity","");
		}
		else if(lv_action.indexOf("SAVEUSER") == 0)
		{
			// Form fields carry the display id as prefix, matching the NAME attributes written by
			// edit_user_view, e.g. "ua_firstname".
			String lv_first = ai_request.getParameter(av_display.getId() + "_" + "firstname");
			String lv_last = ai_request.getParameter(av_display.getId() + "_" + "lastname");
			String lv_group = ai_request.getParameter(av_display.getId() + "_" + "group");
			String lv_privilege = "";
			String lv_task = "";
			String lv_key = "";
			String lv_val = "";
			// The user being saved is the one stored in entity by EDITUSER, not a value posted
			// with the form.
			String lv_userid = av_display.getString_param("entity");
			Enumeration myen = ai_request.getParameterNames();
			while(myen.hasMoreElements())
			{
				lv_key = (String) myen.nextElement();
				// Every radio group named "<id>_privilege_<code>" can add one token; the code is
				// the key past the prefix and its underscore, so "ua_privilege_em" gives "em".
				if(lv_key.indexOf(av_display.getId() + "_" + "privilege") == 0)
				{
					lv_task = lv_key.substring((av_display.getId() + "_" + "privilege").length() + 1);
					lv_val =  ai_request.getParameter(lv_key);
					// User radios mean 1 = same as group (no token), 2 = available ("+code+") and
					// 3 = not available ("+x-code+"); for em=2 and co=3 the string becomes
					// "+em++x-co+", in the order the request enumerates its parameter names.
					if(lv_val.equals("3"))
						lv_privilege = lv_privilege + "+x-" + lv_task + "+";
					if(lv_val.equals("2"))
						lv_privilege = lv_privilege + "+" + lv_task + "+";
				}
			}
			DBAccess lv_dbaccess = cciOrchestra.global_env().db("orchestra_model_db");
			// The whole privilege string is rewritten, so a code whose radio was not posted has no
			// token afterwards; each value passes through sql_quote before being placed inside
			// quotes.
			lv_dbaccess.execute_update("update " + lv_usertable + " set user_firstname='" + sql_quote(lv_first) + "',user_lastname='" + sql_quote(lv_last) + "',groupId='" + sql_quote(lv_group) + "',user_privilege='" + sql_quote(lv_privilege) + "' where userId='" + sql_quote(lv_userid) + "'");
			av_display.set_param("mode","showlist");
			av_display.set_param("entity","");
		}
		else if(lv_action.indexOf("SAVEGROUP") == 0)
		{
			// The group being saved is identified by entity, set by EDITGROUP; only the name and
			// privilege radios come from the form.
			String lv_name = ai_request.getParameter(av_display.getId() + "_" + "name");
			String lv_privilege = "";
			String lv_task = "";
			String lv_key = "";
			String lv_val = "";
			String lv_groupid = av_display.getString_param("entity");
			String lv_namestring = "";
			Enumeration myen = ai_request.getParameterNames();
			while(myen.hasMoreElements())
			{
				lv_key = (String) myen.nextElement();
				if(lv_key.indexOf(av_display.getId() + "_" + "privilege") == 0)
				{
					lv_task = lv_key.substring((av_display.getId() + "_" + "privilege").length() + 1);
					lv_val =  ai_request.getParameter(lv_key);
					// Group radios have two choices and number them differently from users: 1 =
					// available ("+code+"), 2 = not available ("+x-code+"); a group has no "same
					// as group" state.
					if(lv_val.equals("2"))
						lv_privilege = lv_privilege + "+x-" + lv_task + "+";
					if(lv_val.equals("1"))
						lv_privilege = lv_privilege + "+" + lv_task + "+";
				}
			}
			DBAccess lv_dbaccess = cciOrchestra.global_env().db("orchestra_model_db");
			// The name is written only when no group holds it yet; if another group, or this group
			// itself with an unchanged name, already has it, lv_namestring stays empty and only
			// group_privilege is updated.
			Rset lv_rs = lv_dbaccess.execute_query("select * from "  + lv_grouptable +  " where group_name='" + sql_quote(lv_name) + "'",new HashMap());
			if(lv_rs.next() == false)
				lv_namestring = "group_name='" + sql_quote(lv_name) + "',";
			// With lv_namestring empty the statement reads "set group_privilege=...", so the SET
			// clause is well formed in both cases.
			lv_dbaccess.execute_update("update " + lv_grouptable + " set " + lv_namestring + "group_privilege='" + sql_quote(lv_privilege) + "' where groupId='" + sql_quote(lv_groupid) + "'"); 
			av_display.set_param("mode","showlist");
			av_display.set_param("entity","");
		}	
	}
	// doubles single quotes so a value can be embedded in an SQL string literal
	private static String sql_quote(String av_value)
	{
		// Null passes through as null; for O'Neil the result is O''Neil, which the database reads
		// back as the original text.
		return av_value == null ? null : av_value.replace("'", "''");
	}
	/**
	 * Renders one menu row plus a one-pixel separator row. lv_current is fixed to "users", so only
	 * the item checked with "users" is drawn on dimage.gif without a link; each other item links
	 * to act with "<id>_<action>".
	 */
	private static String menu_item(Map ap_params, String av_checkwith, String av_name, String av_action, cciHttpDisplay av_display)
	{
		String lv_result = "";
		String lv_bgimage = "";
		String lv_color = "";
		String lv_current = "users";
		//title
		lv_result = lv_result + "<TR>";
		if(av_checkwith.equals(lv_current))
		{
			lv_bgimage = "dimage.gif";
			lv_color = "silver";
		}
		else
		{
			lv_bgimage = "cimage.gif";
			lv_color = "silver";
		}
		// The background path is model_image_path followed directly by the file name, so that
		// param needs its trailing separator.
		lv_result = lv_result + "<TD "  + " width = 100 height=40 align=center" + " background = \"" + ((String)ap_params.get("model_image_path")) + lv_bgimage + "\">";	
		if(av_checkwith.equals(lv_current))
		{
			lv_result = lv_result + "<font color=" + lv_color + "><b>" + av_name + "</b></font>";
		}
		else
		{
			lv_result = lv_result + "<A HREF=\"javascript:act('" + av_display.getId() + "_" + av_action +"','0')\">";
			lv_result = lv_result + "<font color=" + lv_color +"><b>" + av_name + "</b></font></A>";
		}
		lv_result = lv_result + "</TD>";			
		lv_result = lv_result + "</TR>";
		//title ends
		//separator
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD bgcolor=\"#444444\" height=1 width = 100 align=center>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		//separator ends
		return lv_result;
	}
	/**
	 * Adds items in the fixed order config, users, model, logs, each only when the logged-in
	 * user's has_privilege returns true for its two-letter code, the same codes edited on the user
	 * and group forms.
	 */
	private static String generate_menu_items(Map ap_params, cciHttpDisplay av_display)
	{
		String lv_result = "";
		cciUser au_user = (cciUser) av_display.get_shell().get_param_object("user");
		
		if(au_user.has_privilege("co"))
			lv_result = lv_result + menu_item(ap_params,"config","Configure Orchestra","MODECONFIG",av_display);
		if(au_user.has_privilege("mu"))
			lv_result = lv_result + menu_item(ap_params,"users","Manage Users","MODEUSERS",av_display);
		if(au_user.has_privilege("em"))
			lv_result = lv_result + menu_item(ap_params,"model","Manage Models","MODEMODEL",av_display);
		if(au_user.has_privilege("vl"))
			lv_result = lv_result + menu_item(ap_params,"logs","View Logs","MODELOGS",av_display);
		return lv_result;
	}	
	/**
	 * Returns table rows without an enclosing TABLE element, so the output has to sit inside a
	 * table the surrounding page supplies.
	 */
	private static String generate_window(Map ap_params, cciHttpDisplay av_display) throws cciException
	{
		// header
		String lv_result = "";
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD bgcolor=\"#00001A\" height=20 >";
		lv_result = lv_result + "<font color=white><b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
		lv_result = lv_result + "Modeler Menu";
		lv_result = lv_result + "</b></font>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD bgcolor = maroon>";
		lv_result = lv_result + "<font color=silver>";
		cciUser au_user = (cciUser)av_display.get_shell().get_param_object("user");
		// Only the last name is shown, passed through escapeHtml because it comes from stored user
		// data.
		if(au_user != null)
			lv_result = lv_result + "(<A HREF=\"javascript:act('LOGOUT','0')\"><font color=white>Logout</font></A>): Logged in as " +  formatter.escapeHtml(au_user.get_lastname());
		lv_result = lv_result + "</font>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		// header ends	

		// context starts
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD bgColor=\"#003366\" align=center  valign=top height=400>";
		lv_result = lv_result + "<DIV ID=\"menuDiv\" bgcolor=\"white\" STYLE=\"Z-INDEX: 2; POSITION: absolute\"></DIV> \n";
		lv_result = lv_result + "<DIV ID=\"descDiv\" bgcolor=\"white\" STYLE=\"Z-INDEX: 2; POSITION: absolute\" STYLE=\"display:none\"></DIV>\n";
		// Each script source is model_rpath followed directly by the file name.
		lv_result = lv_result + "<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" + ((String)ap_params.get("model_rpath")) + "overlib.js\"></SCRIPT>\n";
		lv_result = lv_result + "<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" + ((String)ap_params.get("model_rpath")) + "formcheck.js\"></SCRIPT>\n";
		lv_result = lv_result + "<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" + ((String)ap_params.get("model_rpath")) + "tree.js\"></SCRIPT>\n";
		lv_result = lv_result + "<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" + ((String)ap_params.get("model_rpath")) + "orchestra.js\"></SCRIPT>\n";
		lv_result = lv_result + "<TABLE cellPadding=0 cellSpacing=0 width=100% height=100%>";
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD width=100 valign=top height=400>";
		// Menu, contents and help are generated in one pass, so all three reflect the mode and
		// groupid current at render time.
		lv_result = lv_result + generate_menu(ap_params,av_display); //menu
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD align=center valign=top>";
		lv_result = lv_result + generate_contents(ap_params,av_display); // add contents
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		lv_result = lv_result + "</TABLE>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD  bgcolor=\"#00001A\" valign=top>";
		lv_result = lv_result + "<br><br><br>";
		lv_result = lv_result + "<IMG SRC=\"" + ((String)ap_params.get("model_image_path")) +  "help.gif"  + "\" BORDER=0><br>";
                lv_result = lv_result + "<FONT color=silver>"; 
		lv_result = lv_result + generate_help(ap_params,av_display);
                lv_result = lv_result + "</FONT>"; 
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD bgcolor=maroon   colspan=2 height=1 colspan=1>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";

		// context ends

		// footer
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD bgcolor=black  colspan=2>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		return lv_result;
	}	
	/**
	 * Picks one fixed paragraph per mode; a mode other than showlist, editgroup or edituser yields
	 * empty help.
	 */
	private static String generate_help(Map ap_params, cciHttpDisplay av_display)
	{
		String lv_result = "";
		String lv_mode = av_display.getString_param("mode");
		if(lv_mode.equals("showlist"))
		{
			lv_result = lv_result + "This menu provides you a list of groups and users. Please click on any group to see the users in the group. You can also add groups and users from this menu, and edit their privileges." ;
		}
		if(lv_mode.equals("editgroup"))
		{
			lv_result = lv_result + "This menu allows you to edit the privileges of a group. You can add and delete privileges, which in turn affect the privileges of the users in the group.";
		}
		if(lv_mode.equals("edituser"))
		{
			lv_result = lv_result + "This menu allows you to edit the privileges of a user. You can add and delete privileges." ;
		}
		return lv_result;
	}
	/**
	 * Dispatches on mode the same way as generate_help; any other mode renders an empty content
	 * cell.
	 */
	private static String generate_contents(Map ap_params, cciHttpDisplay av_display) throws cciException
	{
		String lv_mode = av_display.getString_param("mode");
		if(lv_mode.equals("showlist"))
			return generate_group_user_view(ap_params,av_display);
		if(lv_mode.equals("editgroup"))
			return edit_group_view(ap_params,av_display);
		if(lv_mode.equals("edituser"))
			return edit_user_view(ap_params,av_display);
		else
			return "";
	}
	/**
	 * Inserts av_value as raw HTML because callers pass markup such as links and images; stored
	 * text placed in it is escaped by the caller, as the list view does with escapeHtml.
	 */
	private static String gen_TD(String av_value, String av_bgcolor, String av_color)
	{
		return "<TD bgcolor=\"" + av_bgcolor + "\"><FONT color=\"" + av_color + "\">" + av_value + "</font></TD>";
	}
	/**
	 * Loads the user named by entity and renders a form whose field names are exactly those
	 * SAVEUSER reads back.
	 */
	private static String edit_user_view(Map ap_params, cciHttpDisplay av_display) throws cciException
	{
		String lv_result = "";
		DBAccess lv_dbaccess = cciOrchestra.global_env().db("orchestra_model_db");
		String lv_usertable = cciOrchestra.global_env().get_property("orchestra_user_table");
		if(lv_usertable == null)
			lv_usertable = "orchestra_users";
		String lv_grouptable = cciOrchestra.global_env().get_property("orchestra_group_table");
		if(lv_grouptable == null)
			lv_grouptable = "orchestra_groups";		
		String lv_userid = av_display.getString_param("entity");
		String lv_first = "";
		String lv_last = "";
		String lv_group = "";
		String lv_privilege = "";
		Rset lv_rs = lv_dbaccess.execute_query("select userId,groupId, user_firstname, user_lastname,user_privilege from " + lv_usertable  + " where userId='" + sql_quote(lv_userid) + "'",new HashMap());
		// When no row matches, the text fields stay empty and every task row checks "Same as
		// Group", since the privilege string is empty.
		if(lv_rs.next())
		{
			// Column positions follow the select list: 2 groupId, 3 first name, 4 last name, 5
			// privilege string.
			lv_group = lv_group + lv_rs.getString(2);
			lv_first = lv_first + lv_rs.getString(3);
			lv_last = lv_last + lv_rs.getString(4);
			lv_privilege = lv_privilege + lv_rs.getString(5);
		}
		lv_result = lv_result + "<BR><BR>";
		lv_result = lv_result + "<TABLE width=90% bgcolor=\"#003366\" border=0 cellspacing=0 cellpadding=0>";
		// id start
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD >";
		lv_result = lv_result + "<font color=white>Id</font>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD colspan=3 >";
		lv_result = lv_result + "<BR><font color=white>" +  formatter.escapeHtml(lv_userid) + "</font><BR><BR>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		// id ends
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD valign=top bgcolor=\"#00001A\" colspan=4 height=1>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		// first name start
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD>";
		lv_result = lv_result + "<font color=white>First Name</font>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD  colspan=3>";	
		lv_result = lv_result + "<BR><INPUT TYPE=TEXTBOX NAME=\"" + av_display.getId() + "_" + "firstname\" VALUE=\"" + formatter.escapeHtml(lv_first) + "\"><BR><BR>"; 
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		// first name end
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD valign=top bgcolor=\"#00001A\" colspan=4 height=1>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		// last name start
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD>";
		lv_result = lv_result + "<font color=white>Last Name</font>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD colspan=2>";	
		lv_result = lv_result + "<BR><INPUT TYPE=TEXTBOX NAME=\"" + av_display.getId() + "_" + "lastname\" VALUE=\"" + formatter.escapeHtml(lv_last) + "\"><BR><BR>"; 	
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		// last name end
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD valign=top bgcolor=\"#00001A\" colspan=4 height=1>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		//group select start
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD>";	
		lv_result = lv_result + "<font color=white>Group</font>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD colspan=3>";
		lv_result = lv_result + "<BR><SELECT NAME=\"" + av_display.getId() + "_" + "group\">";
		// Every group becomes an option; the one whose id equals the user's stored groupId is
		// preselected, so saving without touching the list keeps the same group.
		lv_rs = lv_dbaccess.execute_query("select groupId,group_name from " + lv_grouptable + "",new HashMap());
		while(lv_rs.next())
		{
			String lv_grp = lv_rs.getString(1);
			lv_result = lv_result + "<OPTION VALUE=" + lv_grp + " " + (lv_grp.equals(lv_group)?"SELECTED":"") +">";
			lv_result = lv_result + formatter.escapeHtml(lv_rs.getString(2));
			lv_result = lv_result + "</OPTION>";
		}
		lv_result = lv_result + "</SELECT><BR><BR>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		//group select end
		//headers
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD valign=top bgcolor=\"#00001A\">";
		lv_result = lv_result + "<font color=white>Task</font>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD valign=top bgcolor=\"#00001A\" align=center>";
		lv_result = lv_result + "<font color=white>Same as Group</font>";	
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD valign=top bgcolor=\"#00001A\" align=center>";
		lv_result = lv_result + "<font color=white>Available</font>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD valign=top bgcolor=\"#00001A\" align=center>";
		lv_result = lv_result + "<font color=white>Not Available</font>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		// headers end	
		//edit model start
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD valign=top>";
		lv_result = lv_result + "<font color=white>Edit Models</font>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD valign=top align=center>";	
		// Each task row has three radios sharing one name; "Same as Group" is checked when the
		// code is absent altogether, so for "+x-co+" the em row checks value 1 and the co row
		// checks value 3.
		lv_result = lv_result + "<INPUT TYPE=RADIO NAME=\"" + av_display.getId()  + "_privilege_em\" VALUE=\"1\" " + (lv_privilege.indexOf("em") < 0?"CHECKED":"") + ">";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD valign=top align=center>";	
		// The surrounding plus signs keep "+x-em+" from matching here: that token contains "-em+"
		// but not "+em+".
		lv_result = lv_result + "<INPUT TYPE=RADIO NAME=\"" + av_display.getId()  + "_privilege_em\" VALUE=\"2\" " + (lv_privilege.indexOf("+em+") >= 0?"CHECKED":"") + ">";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD valign=top align=center>";	
		lv_result = lv_result + "<INPUT TYPE=RADIO NAME=\"" + av_display.getId()  + "_privilege_em\" VALUE=\"3\" " + (lv_privilege.indexOf("+x-em+") >= 0?"CHECKED":"") + ">";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		// edit model end
		// configure orchestra start
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD valign=top>";
		lv_result = lv_result + "<font color=white>Configure Orchestra</font>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD valign=top align=center>";	
		lv_result = lv_result + "<INPUT TYPE=RADIO NAME=\"" + av_display.getId()  + "_privilege_co\" VALUE=\"1\" " + (lv_privilege.indexOf("co") < 0?"CHECKED":"") + ">";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD valign=top align=center>";	
		lv_result = lv_result + "<INPUT TYPE=RADIO NAME=\"" + av_display.getId()  + "_privilege_co\" VALUE=\"2\" " + (lv_privilege.indexOf("+co+") >= 0?"CHECKED":"") + ">";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD valign=top align=center>";	
		lv_result = lv_result + "<INPUT TYPE=RADIO NAME=\"" + av_display.getId()  + "_privilege_co\" VALUE=\"3\" " + (lv_privilege.indexOf("+x-co+") >= 0?"CHECKED":"") + ">";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		// configure orchestra end
		// managers start
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD valign=top>";
		lv_result = lv_result + "<font color=white>Manage Users</font>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD valign=top align=center>";	
		lv_result = lv_result + "<INPUT TYPE=RADIO NAME=\"" + av_display.getId()  + "_privilege_mu\" VALUE=\"1\" " + (lv_privilege.indexOf("mu") < 0?"CHECKED":"") + ">";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD valign=top align=center>";	
		lv_result = lv_result + "<INPUT TYPE=RADIO NAME=\"" + av_display.getId()  + "_privilege_mu\" VALUE=\"2\" " + (lv_privilege.indexOf("+mu+") >= 0?"CHECKED":"") + ">";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD valign=top align=center>";	
		lv_result = lv_result + "<INPUT TYPE=RADIO NAME=\"" + av_display.getId()  + "_privilege_mu\" VALUE=\"3\" " + (lv_privilege.indexOf("+x-mu+") >= 0?"CHECKED":"") + ">";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		// managers end
		// logs start
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD valign=top>";
		lv_result = lv_result + "<font color=white>View Logs</font>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD valign=top align=center>";	
		lv_result = lv_result + "<INPUT TYPE=RADIO NAME=\"" + av_display.getId()  + "_privilege_vl\" VALUE=\"1\" " + (lv_privilege.indexOf("vl") < 0?"CHECKED":"") + ">";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD valign=top align=center>";	
		lv_result = lv_result + "<INPUT TYPE=RADIO NAME=\"" + av_display.getId()  + "_privilege_vl\" VALUE=\"2\" " + (lv_privilege.indexOf("+vl+") >= 0?"CHECKED":"") + ">";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD valign=top align=center>";	
		lv_result = lv_result + "<INPUT TYPE=RADIO NAME=\"" + av_display.getId()  + "_privilege_vl\" VALUE=\"3\" " + (lv_privilege.indexOf("+x-vl+") >= 0?"CHECKED":"") + ">";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		// logs end
		//action
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD valign=top colspan=4 align=right>";
		lv_result = lv_result + "<BR><BR><TABLE bgcolor=gray cellpadding=0 cellspacing=1><TR><TD width=70 align=center bgcolor=black>";
		// Save posts SAVEUSER and Cancel posts CANCELEDIT, both prefixed with the display id so
		// process can strip it.
		lv_result = lv_result + "<A HREF=\"javascript:act('" + av_display.getId() + "_SAVEUSER','0')\"><font color=white>Save</font></A>";
		lv_result = lv_result + "</TD><TD bgcolor=black width=70 align=center>";
		lv_result = lv_result + "<A HREF=\"javascript:act('" + av_display.getId() + "_CANCELEDIT','0')\"><font color=white>Cancel</font></A>";
		lv_result = lv_result + "</TD></TR>";
		lv_result = lv_result + "</TABLE>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		//action ends
		lv_result = lv_result + "</TABLE>";
		return lv_result;
	}

	/**
	 * Uses the same layout as the user form, but with a name field and two radios per task;
	 * SAVEGROUP reads back "<id>_name" and "<id>_privilege_<code>".
	 */
	private static String edit_group_view(Map ap_params, cciHttpDisplay av_display) throws cciException
	{
		String lv_result = "";
		DBAccess lv_dbaccess = cciOrchestra.global_env().db("orchestra_model_db");
		String lv_usertable = cciOrchestra.global_env().get_property("orchestra_user_table");
		if(lv_usertable == null)
			lv_usertable = "orchestra_users";
		String lv_grouptable = cciOrchestra.global_env().get_property("orchestra_group_table");
		if(lv_grouptable == null)
			lv_grouptable = "orchestra_groups";
		String lv_groupid = av_display.getString_param("entity");
		String lv_name = "";
		String lv_privilege = "";
		// The row is looked up by the id in entity; when none matches, the name field is empty and
		// no radio is checked.
		Rset lv_rs = lv_dbaccess.execute_query("select groupId, group_name, group_privilege from " + lv_grouptable  + " where groupId='" + sql_quote(lv_groupid) + "'",new HashMap());
		if(lv_rs.next())
		{
			lv_groupid = lv_groupid + lv_rs.getString(1);
			lv_name = lv_name + lv_rs.getString(2);
			lv_privilege = lv_privilege + lv_rs.getString(3);
		}
		lv_result = lv_result + "<BR><BR>";
		lv_result = lv_result + "<TABLE width=90% bgcolor=\"#003366\" border=0 cellspacing=0 cellpadding=0>";

		//name start
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD>";	
		lv_result = lv_result + "<font color=white>Name</font>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD  colspan=2>";	
		lv_result = lv_result + "<BR><INPUT TYPE=TEXTBOX NAME=\"" + av_display.getId() + "_" + "name\" VALUE=\"" + formatter.escapeHtml(lv_name) + "\"><BR><BR>"; 	
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		// name end
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD valign=top bgcolor=\"#00001A\" colspan=3 height=1>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		//headers
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD valign=top bgcolor=\"#00001A\">";
		lv_result = lv_result + "<font color=white>Task</font>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD valign=top bgcolor=\"#00001A\" align=center>";
		lv_result = lv_result + "<font color=white>Available</font>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD valign=top bgcolor=\"#00001A\" align=center>";
		lv_result = lv_result + "<font color=white>Not Available</font>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		// headers end	
		//edit model start
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD valign=top>";
		lv_result = lv_result + "<font color=white>Edit Models</font>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD valign=top align=center>";	
		// Value 1 means available and value 2 not available, the numbering SAVEGROUP expects; a
		// code missing from the string leaves both radios unchecked, and if still unchecked on
		// save no token is written for it.
		lv_result = lv_result + "<INPUT TYPE=RADIO NAME=\"" + av_display.getId()  + "_privilege_em\" VALUE=\"1\" " + (lv_privilege.indexOf("+em+") >= 0?"CHECKED":"") + ">";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD valign=top align=center>";	
		lv_result = lv_result + "<INPUT TYPE=RADIO NAME=\"" + av_display.getId()  + "_privilege_em\" VALUE=\"2\" " + (lv_privilege.indexOf("+x-em+") >= 0?"CHECKED":"") + ">";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		// edit model end
		// configure orchestra start
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD valign=top>";
		lv_result = lv_result + "<font color=white>Configure Orchestra</font>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD valign=top align=center>";	
		lv_result = lv_result + "<INPUT TYPE=RADIO NAME=\"" + av_display.getId()  + "_privilege_co\" VALUE=\"1\" " + (lv_privilege.indexOf("+co+") >= 0?"CHECKED":"") + ">";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD valign=top align=center>";	
		lv_result = lv_result + "<INPUT TYPE=RADIO NAME=\"" + av_display.getId()  + "_privilege_co\" VALUE=\"2\" " + (lv_privilege.indexOf("+x-co+") >= 0?"CHECKED":"") + ">";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		// configure orchestra end
		// logs start
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD valign=top>";
		lv_result = lv_result + "<font color=white>View Logs</font>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD valign=top align=center>";	
		lv_result = lv_result + "<INPUT TYPE=RADIO NAME=\"" + av_display.getId()  + "_privilege_vl\" VALUE=\"1\" " + (lv_privilege.indexOf("+vl+") >= 0?"CHECKED":"") + ">";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD valign=top align=center>";	
		lv_result = lv_result + "<INPUT TYPE=RADIO NAME=\"" + av_display.getId()  + "_privilege_vl\" VALUE=\"2\" " + (lv_privilege.indexOf("+x-vl+") >= 0?"CHECKED":"") + ">";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		// logs end
		// managers start
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD valign=top>";
		lv_result = lv_result + "<font color=white>Manage Users</font>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD valign=top align=center>";	
		lv_result = lv_result + "<INPUT TYPE=RADIO NAME=\"" + av_display.getId()  + "_privilege_mu\" VALUE=\"1\" " + (lv_privilege.indexOf("+mu+") >= 0?"CHECKED":"") + ">";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD valign=top align=center>";	
		lv_result = lv_result + "<INPUT TYPE=RADIO NAME=\"" + av_display.getId()  + "_privilege_mu\" VALUE=\"2\" " + (lv_privilege.indexOf("+x-mu+") >= 0?"CHECKED":"") + ">";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		// managers end
		//action
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD valign=top colspan=3 align=right>";
		lv_result = lv_result + "<BR><BR><TABLE bgcolor=gray cellpadding=0 cellspacing=1><TR><TD width=70 align=center bgcolor=black>";
		// The group id is not part of the form; SAVEGROUP takes it from entity.
		lv_result = lv_result + "<A HREF=\"javascript:act('" + av_display.getId() + "_SAVEGROUP','0')\"><font color=white>Save</font></A>";
		lv_result = lv_result + "</TD><TD bgcolor=black width=70 align=center>";
		lv_result = lv_result + "<A HREF=\"javascript:act('" + av_display.getId() + "_CANCELEDIT','0')\"><font color=white>Cancel</font></A>";
		lv_result = lv_result + "</TD></TR>";
		lv_result = lv_result + "</TABLE>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		//action ends
		lv_result = lv_result + "</TABLE>";
		return lv_result;
	}
	/**
	 * Renders a two-column table: groups on the left with delete and edit icons, users of the
	 * selected group on the right.
	 */
	private static String generate_group_user_view(Map ap_params, cciHttpDisplay av_display) throws cciException
	{
		String lv_result = "";
		String lv_temp = "";
		av_display.get_shell();
		HashMap lv_params = new HashMap();
		String lv_groupid = av_display.getString_param("groupid");
		DBAccess lv_da = cciOrchestra.global_env().db("orchestra_model_db");
		String lv_usertable = cciOrchestra.global_env().get_property("orchestra_user_table");
		if(lv_usertable == null)
			lv_usertable = "orchestra_users";
		String lv_grouptable = cciOrchestra.global_env().get_property("orchestra_group_table");
		if(lv_grouptable == null)
			lv_grouptable = "orchestra_groups";
		String lv_master = "";
		lv_result = lv_result + "<BR><BR>";
		lv_result = lv_result + "<TABLE width=90% bgcolor=\"#003366\" border=0 cellspacing=0 cellpadding=0>";
		//heading
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD valign=top>";	
		lv_result = lv_result + "<TABLE cellpadding=0 cellspacing =0 width=100%>";
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + gen_TD("<b>Groups</b>","#00001A","white");	
		lv_result = lv_result + "</TR>";
		//heading ends
		Rset lv_rs = lv_da.execute_query("select group_name,groupId from " + lv_grouptable  + "",lv_params);
		while(lv_rs.next())
		{
			String lv_group = lv_rs.getString(2);
			// With no stored selection, the first group returned becomes the selected one; for
			// rows with ids 17 and 42 and an empty groupid, 17 is selected and its users are
			// listed.
			if(lv_groupid == null || lv_groupid.equals(""))
				lv_groupid = lv_group;
			// The selected group is drawn gray without a SHOWGROUP link; other groups get a link
			// that stores their id as groupid. Deleting asks for a typed confirmation through
			// prompt_text_act.
			if(lv_group.equals(lv_groupid))
			{
				lv_temp = "<a href=\"javascript:prompt_text_act('Are you sure?(Enter Y to proceed)','" + av_display.getId() + "_DELETEGROUP','" + lv_group + "')\">";
				lv_temp = lv_temp + "<IMG SRC=\"" + ((String) ap_params.get("model_image_path")) + "delete.gif" + "\" Alt='Delete' hspace=\"1\" vspace=\"1\" BORDER=0></A>";
				lv_temp = lv_temp + "<a href=\"javascript:act('" + av_display.getId() + "_EDITGROUP','" + lv_group + "')\">";
				lv_temp = lv_temp + "<IMG SRC=\"" + ((String) ap_params.get("model_image_path")) + "edit.gif" + "\" Alt='Edit' hspace=\"1\" vspace=\"1\" BORDER=0></A>";
				lv_temp = lv_temp + formatter.escapeHtml(lv_rs.getString(1));
				lv_result = lv_result + "<TR>" + gen_TD(lv_temp,"gray","black") + "</TR>";	
			}
			else
			{
				lv_temp = "<a href=\"javascript:prompt_text_act('Are you sure?(Enter Y to proceed)','" + av_display.getId() + "_DELETEGROUP','" + lv_group + "')\">";
				lv_temp = lv_temp + "<IMG SRC=\"" + ((String) ap_params.get("model_image_path")) + "delete.gif" + "\" Alt='Delete' hspace=\"1\" vspace=\"1\" BORDER=0></A>";
				lv_temp = lv_temp + "<a href=\"javascript:act('" + av_display.getId() + "_EDITGROUP','" + lv_group + "')\">";
				lv_temp = lv_temp + "<IMG SRC=\"" + ((String) ap_params.get("model_image_path")) + "edit.gif" + "\" Alt='Edit' hspace=\"1\" vspace=\"1\" BORDER=0></A>";
				lv_temp = lv_temp + "<a href=\"javascript:act('" + av_display.getId() + "_SHOWGROUP','" + lv_group + "')\">" + formatter.escapeHtml(lv_rs.getString(1))  + "</a>";
				lv_result = lv_result + "<TR>" + gen_TD(lv_temp,"#B0B0E0","black") + "</TR>";	
			}
			lv_result = lv_result + "<TR><TD height=1 bgcolor = \"#00001A\"></TD></TR>";
		}
		//action
		lv_temp = "<a href=\"javascript:prompt_act('" + av_display.getId() + "_ADDGROUP','')\">";
		lv_temp = lv_temp + "<IMG SRC=\"" + ((String) ap_params.get("model_image_path")) + "approve.gif" + "\" Alt='Add Group' hspace=\"1\" vspace=\"1\" BORDER=0></A>";
		lv_temp = lv_temp + "Add a group";
		lv_result = lv_result + "<TR>" + gen_TD(lv_temp,"#B0B0E0","black") + "</TR>";	
		//action ends
		lv_result = lv_result + "</TABLE>";	
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "<TD valign=top>";
		lv_result = lv_result + "<TABLE cellpadding=0  cellspacing =0 width=100%>";
		//heading
		lv_result = lv_result + "<TR><TD width=1 bgcolor = \"#00001A\"></TD>";
		lv_result = lv_result + gen_TD("<b>Users</b>","#00001A","white");
		lv_result = lv_result + "</TR>";
		//heading ends
		lv_rs = lv_da.execute_query("select user_lastname,user_firstname,userId from " + lv_usertable  + " where groupId = '" + sql_quote(lv_groupid) + "'",lv_params);
		while(lv_rs.next())
		{
			String lv_user = lv_rs.getString(3);
			// User ids go through escapeJs inside JavaScript string arguments and through
			// escapeHtml in the visible text.
			lv_temp = "<a href=\"javascript:prompt_text_act('Are you sure?(Enter Y to proceed)','" + av_display.getId() + "_DELETEUSER','" + formatter.escapeJs(lv_user) + "')\">";
			lv_temp = lv_temp + "<IMG SRC=\"" + ((String) ap_params.get("model_image_path")) + "delete.gif" + "\" Alt='Delete' hspace=\"1\" vspace=\"1\" BORDER=0></A>";
			lv_temp = lv_temp + "<a href=\"javascript:act('" + av_display.getId() + "_EDITUSER','" + formatter.escapeJs(lv_user) + "')\">";
			lv_temp = lv_temp + "<IMG SRC=\"" + ((String) ap_params.get("model_image_path")) + "edit.gif" + "\" Alt='Edit' hspace=\"1\" vspace=\"1\" BORDER=0></A>";
			lv_temp = lv_temp + "(" + formatter.escapeHtml(lv_user) + ")" + formatter.escapeHtml(lv_rs.getString(2))  + " " + formatter.escapeHtml(lv_rs.getString(1));
			lv_result = lv_result + "<TR><TD width=1 bgcolor = \"#00001A\"></TD>" + gen_TD(lv_temp,"gray","black") + "</TR>";	
			lv_result = lv_result + "<TR><TD colspan=2 height=1 bgcolor = \"#00001A\"></TD></TR>";
		}
		// action
		lv_temp = "<a href=\"javascript:prompt_act('" + av_display.getId() + "_ADDUSER','" + formatter.escapeJs(lv_groupid) + "')\">";
		lv_temp = lv_temp + "<IMG SRC=\"" + ((String) ap_params.get("model_image_path")) + "approve.gif" + "\" Alt='Add User' hspace=\"1\" vspace=\"1\" BORDER=0></A>";
		lv_temp = lv_temp + "Add a user to this group";
		lv_result = lv_result + "<TR><TD width=1 bgcolor = \"#00001A\"></TD>" + gen_TD(lv_temp,"gray","black") + "</TR>";	
		// action ends
		lv_result = lv_result + "</TABLE>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		lv_result = lv_result + "</TABLE>";
		return lv_result;
	}

	/**
	 * Wraps the privilege-filtered items between a header cell and a footer cell drawn with
	 * cimage.gif.
	 */
	private static String generate_menu(Map ap_params, cciHttpDisplay av_display)
	{
		String lv_result = "";
		// menu starts
		lv_result = lv_result + "<TABLE cellPadding=0 cellSpacing=0 width =100 align=center height=100%>";
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD bgcolor=\"#00001A\" height=20 width = 100 align=center"  + " background = \"" + ((String)ap_params.get("model_image_path")) +  "cimage.gif" + "\">";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD bgcolor=\"#444444\" height=1 width = 100 align=center>";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		lv_result = lv_result + generate_menu_items(ap_params,av_display);
		//footer
		lv_result = lv_result + "<TR>";
		lv_result = lv_result + "<TD bgcolor=\"#00001A\" width = 100 align=center" + " background = \"" + ((String)ap_params.get("model_image_path")) +  "cimage.gif" + "\">";
		lv_result = lv_result + "</TD>";
		lv_result = lv_result + "</TR>";
		//footer ends
		lv_result = lv_result + "</TABLE>";
		return lv_result;
	}
	/**
	 * For a group, deletes the group row and then every user row with that groupId; for a user,
	 * only that user row; any other type changes nothing.
	 */
	private static void delete(String av_type, String av_id) throws cciException
	{
		DBAccess lv_dbaccess = cciOrchestra.global_env().db("orchestra_model_db");
		String lv_usertable = cciOrchestra.global_env().get_property("orchestra_user_table");
		if(lv_usertable == null)
			lv_usertable = "orchestra_users";
		String lv_grouptable = cciOrchestra.global_env().get_property("orchestra_group_table");
		if(lv_grouptable == null)
			lv_grouptable = "orchestra_groups";
		if(av_type.equals("group"))
		{
			lv_dbaccess.execute_update("delete from " +lv_grouptable  + " where groupId = '" + sql_quote(av_id) + "'");
			lv_dbaccess.execute_update("delete from " + lv_usertable  + " where groupId = '" + sql_quote(av_id) + "'");
			//deleteusers
		}
		else if (av_type.equals("user"))
		{
			lv_dbaccess.execute_update("delete from " + lv_usertable + " where userId = '" + sql_quote(av_id) + "'");
		}
	}
	/**
	 * Inserts only when no row with the same group name or userId exists, so a duplicate request
	 * is skipped without an error.
	 */
	private static void add(String av_type, String av_name, String av_id) throws cciException
	{
		DBAccess lv_dbaccess = cciOrchestra.global_env().db("orchestra_model_db");
		String lv_usertable = cciOrchestra.global_env().get_property("orchestra_user_table");
		if(lv_usertable == null)
			lv_usertable = "orchestra_users";
		String lv_grouptable = cciOrchestra.global_env().get_property("orchestra_group_table");
		if(lv_grouptable == null)
			lv_grouptable = "orchestra_groups";
		HashMap lv_params = new HashMap();
		if(av_type.equals("group"))
		{
			boolean lv_found= false;
			Rset lv_rs = lv_dbaccess.execute_query("select * from " + lv_grouptable  + " where group_name='" + sql_quote(av_name) + "'",lv_params);
			if(lv_rs.next())
				lv_found = true;
			if(lv_found == false)
			{
				// The id is a random integer written as text; the int cast truncates, so it stays
				// between 0 and 9999999, e.g. a draw of 0.25 gives "2500000".
				String lv_groupno = (((int)(Math.random()*10000000))) + "";
				lv_dbaccess.execute_update("insert into " + lv_grouptable  + " (groupId,group_name) values ('" + lv_groupno + "','" + sql_quote(av_name) + "')");
			}
		}
		else if(av_type.equals("user"))
		{
			boolean lv_found = false;
			Rset lv_rs = lv_dbaccess.execute_query("select * from " + lv_usertable  + " where userId='" + sql_quote(av_name) + "'",lv_params);
			if(lv_rs.next())
				lv_found = true;
			if(lv_found == false)
			{
				// New users get the placeholder names New and User; the insert sets no privilege
				// column.
				lv_dbaccess.execute_update("insert into " + lv_usertable  + " (userId,groupId,user_firstname,user_lastname) values ('" + sql_quote(av_name) + "','" + sql_quote(av_id) + "','New','User')");
			}
		}
	}
	/**
	 * Returns an empty string; rendering goes through the overload taking a cciHttpDisplay.
	 */
	public String present(HashMap ap_params, String p_id , String p_rpath , cciCache ap_cache) throws cciException 
	{
		return "";
	}
	/**
	 * Does nothing; request handling goes through the overload taking a cciHttpDisplay.
	 */
	public void process (javax.servlet.http.HttpServletRequest ai_request,String p_id , cciCache ap_cache) throws cciException
	{
	}	
}
