/*
 * Renders the modeler's admin menu page as HTML table rows and handles the actions its links send
 * back. present fills in default usage and mode params, then generate_window assembles a title
 * row, the privilege-filtered menu from generate_menu and generate_menu_items, a model list from
 * generate_contents and help text from generate_help. The display param display_param picks which
 * list and help appear: model_manage lists models with status 0 and offers delete, edit and
 * deploy, and model_deploy lists status 1 and offers undeploy. Each link sends an action made of
 * the display id, an underscore and a verb, which process strips back to the verb and dispatches,
 * switching shell displays, setting display_param or updating the model table.
 */
package com.pelmenix.orch.modeler;

import com.pelmenix.orch.auxilliary.cciOrchestra;
import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciUser;
import com.pelmenix.orch.controller.cciHtmlDisplayFunction;
import com.pelmenix.orch.controller.cciHttpDisplay;
import com.pelmenix.orch.controller.cciHttpShell;
import com.pelmenix.utils.db.DBAccess;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.formatter.formatter;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds no fields; all state lives in the display's params and in the shell, so every static
 * helper takes the display as an argument.
 */
public class cciModelerViewerDisplay implements cciHtmlDisplayFunction {

	public cciModelerViewerDisplay()
	{

	}


	/**
	 * Defaults are set only when absent, so a mode already set, such as config or logs set by
	 * process, stays in place; the returned markup is a run of TR rows with no enclosing TABLE tag
	 * of its own.
	 */
	public String present(HashMap params ,cciHttpDisplay display)throws cciException
	{
		if(display.get_param("usage")==null)
			display.set_param("usage","admin");
		if(display.get_param("mode")==null)
			display.set_param("mode","showlist");


		return generate_window(params, display);

	}

	public void process(HttpServletRequest request,cciHttpDisplay display) throws cciException
	{

		// PARAMS carries the model id from a list row's link and PROMPT the text typed into a
		// prompt_text_act box; PROMPT is read only by the delete branch and by DEPLOY actions that
		// do not start with DEPLOY.
		String action = request.getParameter("ACTION");
		String entityId = request.getParameter("PARAMS");
		String prompt =  request.getParameter("PROMPT");
		// Link actions arrive as the display id, an underscore and the verb, so this drops the id
		// length plus one characters: with id mv, mv_MODECONFIG becomes MODECONFIG.
		action =  action.substring(display.getId().length() + 1);
		cciHttpShell shell = display.get_shell();
		// the model actions need the privilege to edit models, as their menu items do
		boolean editmodels = ((cciUser)shell.get_param_object("user")).has_privilege("em");

		// The branches are tested in order, so MODEL_DEPLOY must stay ahead of the DEPLOY
		// substring test, which it would otherwise match and be sent to deploy.
		if(action.equals("MODEUSERS"))
		{


			// Swaps the main display to the user admin display; unlike the config and logs
			// branches it passes usermanage rather than setting a mode param.
			display.get_shell().set_display("modelermain","modeler:useradmin","usermanage",true);
			shell = null;
		}
		else if(action.equals("MODECONFIG"))
		{

			display.get_shell().set_display("modelermain","modeler:navigator","",true);
			// The navigator display is installed by the call above, so its mode can only be set
			// after it; config and logs share that display and differ only in this mode.
			shell.get_display("modelermain").set_param("mode","config");
			shell = null;

		}
		else if(action.equals("MODELOGS"))
		{

			display.get_shell().set_display("modelermain","modeler:navigator","",true);
			shell.get_display("modelermain").set_param("mode","logs");
			shell = null;

		}

		else if(action.equals("MODEL_DEPLOY"))
		{
			// Only changes which list and help text the next render shows; nothing is written to
			// the database here.
			display.set_param("display_param","model_deploy");
		}

		else if(action.indexOf("DEPLOY") >=0)
		{
			// DEPLOYMODEL runs at once; UNDEPLOYMODEL needs a confirming prompt
			if(editmodels && (action.indexOf("DEPLOY") == 0 || prompt.indexOf("Y") == 0 || prompt.indexOf("y") == 0))
				deploy(entityId,action);
		}
		else
			if(action.indexOf("DELETE") == 0)
		{
			// Deletion needs both the em privilege and a prompt answer starting with Y or y,
			// matching the prompt_text_act link built in generate_contents.
			if(editmodels && (prompt.indexOf("Y") == 0 || prompt.indexOf("y") == 0))
				delete(entityId,action);
		}
		else if(action.equals("EDITMODEL") && editmodels)
		{
			// Opens the chosen model for editing in the shell, marks it as not new, and moves the
			// view and modelermain displays to the user view and the modeler.
			display.get_shell().edit(entityId,"model");
			display.get_shell().set_param("newmodel","no");
			display.get_shell().set_display("view",	"view:user","",true);
			display.get_shell().set_display("modelermain",	"modeler:modeler","",false);
		}

		else if(action.equals("MODEL_CREATE") && editmodels)
		{
			// Uses id 0 with newmodel set to yes to start an empty model, in the same display
			// layout as EDITMODEL.
			display.get_shell().edit("0",	"model");
			display.get_shell().set_display("view",	"view:user","",true);
			display.get_shell().set_param("newmodel","yes");
			display.get_shell().set_display("modelermain",	"modeler:modeler","",false);
		}
		else
			if(action.equals("MODEL_MANAGE"))
			display.set_param("display_param","model_manage");
	}









	/**
	 * Builds one menu row plus a one-pixel separator row. current_mode is fixed to model, so only
	 * an entry with mode model is drawn as bold plain text on dimage.gif; every other entry gets
	 * cimage.gif and a link calling act with the display id, an underscore and href, e.g.
	 * mv_MODECONFIG, which process strips back to MODECONFIG. Both branches use silver text.
	 */
	private static String menu_item(Map  params,String mode,String text,String href,cciHttpDisplay display)
    {
		String ret = "";
		String bgimage = "";
		String fontcolor = "";
		String current_mode = "model";

		ret += "<TR>";

		if(mode.equals(current_mode))
		{
			bgimage 	= "dimage.gif";
			fontcolor = "silver";
		}
		else
		{
			bgimage 	= "cimage.gif";
			fontcolor = "silver";
		}
		ret += "<TD  width = 100 height=40 align=center background = \"" + (String)params.get("model_image_path") + bgimage + "\">";
		if(mode.equals(current_mode))
			ret += "<font color=" + fontcolor + "><b>" + text + "</b></font>";
		else
			ret += "<A HREF=\"javascript:act('" + display.getId() + "_" + href + "','0')\">" +  "<font color=" + fontcolor + "><b>" + text + "</b></font></A>";
		ret += "</TD>";
		ret += "</TR>";

		ret += "<TR>";
		ret += "<TD bgcolor=\"#444444\" height=1 width = 100 align=center>";
		ret += "</TD>";
		ret += "</TR>";
		return ret;
    }

	/**
	 * Adds entries by privilege: co for configure, mu for users, em for the model group, vl for
	 * logs. The Edit and Deploy submenu links are left out while their own list is showing, judged
	 * by display_param.
	 */
	private static String generate_menu_items(Map params,cciHttpDisplay display)
	{
		String ret = "";
		String mode = display.getString_param("display_param");
		cciUser user = (cciUser)display.get_shell().get_param_object("user");




		if(user.has_privilege("co"))
		{
			ret += menu_item(params,"config","Configure Orchestra","MODECONFIG",display);

		}

		if(user.has_privilege("mu"))
			ret += menu_item(params,"users","Manage Users","MODEUSERS",display);

		if(user.has_privilege("em"))
		{

			// Passes mode model, so menu_item renders this as an unlinked heading and no MODEMODEL
			// action is ever sent from it.
			ret += menu_item(params,"model","Manage Models","MODEMODEL",display);
			ret += menu_item(params,"submenu","Create Model","MODEL_CREATE",display);
			if(!mode.equals("model_manage"))
				ret += menu_item(params,"submenu","Edit Models","MODEL_MANAGE",display);
			if(!mode.equals("model_deploy"))
				ret += menu_item(params,"submenu","Deploy Models","MODEL_DEPLOY",display);
		}

		if(user.has_privilege("vl"))
			ret += menu_item(params,"logs","View Logs","MODELOGS",display);
		return ret;
	}

	/**
	 * Emits a title row with the logout link and the user's last name passed through
	 * formatter.escapeHtml, a main row holding the menu column, the model list and a help column,
	 * and two closing rows.
	 */
	private static String generate_window(Map params ,cciHttpDisplay display)throws cciException
	{
			String ret = "";
			ret += "<TR>";
			ret += "<TD bgcolor=\"#00001A\" height=20 >";
			ret += "<font color=white><b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
			ret += "Modeler Menu";
			ret += "</b></font>";
			ret += "</TD>";
			ret += "<TD bgcolor = maroon>";
			ret += "<font color=silver>";

			cciUser user = (cciUser)display.get_shell().get_param_object("user");


			// No logout link or name is shown when the shell holds no user object.
			if(user!=null)
			ret += "(<A HREF=\"javascript:act('LOGOUT','0')\"><font color=white>Logout</font></A>): Logged in as " + formatter.escapeHtml(user.get_lastname());

			ret += "</font>";
			ret += "</TD>";
			ret += "</TR>";
			ret += "<TR>";
			ret += "<TD bgColor=\"#003366\" align=center  valign=top height=400>";
			ret += "<DIV ID=\"menuDiv\" bgcolor=\"white\" STYLE=\"Z-INDEX: 2; POSITION: absolute\"></DIV> \n";
			ret += "<DIV ID=\"descDiv\" bgcolor=\"white\" STYLE=\"Z-INDEX: 2; POSITION: absolute\" STYLE=\"display:none\"></DIV>\n";
			// Script sources are built by appending file names to model_rpath, and images likewise
			// to model_image_path, so both params must end with a path separator.
			ret += "<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" + (String)params.get("model_rpath") + "overlib.js\"></SCRIPT>\n";
			ret += "<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" + (String)params.get("model_rpath") + "formcheck.js\"></SCRIPT>\n";
			ret += "<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" + (String)params.get("model_rpath") + "tree.js\"></SCRIPT>\n";
			ret += "<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" + (String)params.get("model_rpath") + "orchestra.js\"></SCRIPT>\n";
			ret += "<TABLE cellPadding=0 cellSpacing=0 width=100% height=100%>";
			ret += "<TR>";
			ret += "<TD width=100 valign=top height=400>";
			ret += generate_menu(params,display);
			ret += "</TD>";
			ret += "<TD align=center valign=top>";
			ret += generate_contents(params,display);
			ret += "</TD>";
			ret += "</TR>";
			ret += "</TABLE>";
			ret += "</TD>";
			ret += "<TD  bgcolor=\"#00001A\" valign=top>";
			ret += "<br><br><br>";
			ret += "<IMG SRC=\"" + (String)params.get("model_image_path") + "help.gif\" BORDER=0><br>";
			ret += "<FONT color=silver>"  + generate_help(params,display)+"</FONT>";

			ret += "</TD>";
			ret += "</TR>";
			ret += "<TR>";
			ret += "<TD bgcolor=maroon   colspan=2 height=1 colspan=1>";
			ret += "</TD>";
			ret += "</TR>";
			ret += "<TR>";
			ret += "<TD bgcolor=black  colspan=2>";
			ret += "</TD>";
			ret += "</TR>";
			return ret;
	}



	/**
	 * Wraps text in a coloured cell; text is inserted as is, so callers pass either fixed labels
	 * or markup such as the action links.
	 */
	private static String gen_TD(String text,String bgcolor,String fontcolor)
	{
		return "<TD bgcolor=\"" + bgcolor + "\"><FONT color=\"" + fontcolor + "\">" + text + "</font></TD>";
	}

	/**
	 * Returns help text for the two list views and an empty string for any other display_param.
	 */
	private static String generate_help(Map params,cciHttpDisplay display)
	{
		String ret = "";
		String type = display.getString_param("display_param");


		if(type.equals("model_manage"))
			ret = ret + "This menu lets you view the models that are currently being edited, and delete or deploy them.";
		if(type.equals("model_deploy"))
			ret = ret + "This menu lets you view the models that are currently deployed, and if necessary, undeploy them.";

		return ret;
	}

	/**
	 * Builds the model list for the current display_param: a header row, then the rows
	 * masked_query produces from the mask template. Table names come from the global environment
	 * properties, falling back to orchestra_users, orchestra_groups, orchestra_models and
	 * orchestra_status_lookup.
	 */
	private static String generate_contents(Map params,cciHttpDisplay display)throws cciException
	{
		String ret = "";
		String type = display.getString_param("display_param");

		String orchestraUserTable = cciOrchestra.global_env().get_property("orchestra_user_table");
		if(orchestraUserTable==null) orchestraUserTable = "orchestra_users";

		String orchestraGroupTable = cciOrchestra.global_env().get_property("orchestra_group_table");
		if(orchestraGroupTable==null) orchestraGroupTable = "orchestra_groups";

		String orchestraModelTable = cciOrchestra.global_env().get_property("orchestra_model_table");
		if(orchestraModelTable==null) orchestraModelTable = "orchestra_models";

		ret += "<BR><BR>";
		ret += "<TABLE width=90% bgcolor=\"#00001A\" border=0 cellspacing=1 cellpadding=0>";
		DBAccess db = cciOrchestra.global_env().db("orchestra_model_db");
		// The bracketed numbers follow the column order of the select below: [1] model_id, [2]
		// model_version, [3] model_name, [4] and [5] the author's first and last name, [6] the
		// status description, so [3] comes before [2] to match the Name then Version headers.
		String mask = "<TR>";
		mask += gen_TD("[1]","#B0B0E0","black");
		mask += gen_TD("[3]","#B0B0E0","black");
		mask += gen_TD("[2]","#B0B0E0","black");
		mask += gen_TD("[4] [5]","#B0B0E0","black");
		mask += gen_TD("[6]","#B0B0E0","black");

		String js = "";
		// In the action links [1] is the model id too, so each row's links send that id as PARAMS;
		// delete and undeploy go through prompt_text_act so process sees the typed answer in
		// PROMPT, while edit and deploy use act and need no answer.
		if(type.equals("model_manage"))
		{
			js += "&nbsp;<a href=\"javascript:prompt_text_act('Are you sure?(Enter Y to proceed)','" +  display.getId() + "_DELETEMODEL','[1]')\">";
			js += "<IMG SRC=\"" + (String)params.get("model_image_path") + "delete.gif\" Alt='Delete' BORDER=0></A> ";
			js += "&nbsp;<a href=\"javascript:act('" +  display.getId() + "_EDITMODEL','[1]')\">";
			js += "<IMG SRC=\"" + (String)params.get("model_image_path") + "edit.gif\"  Alt='Edit' BORDER=0></A>";
			js += "&nbsp;<a href=\"javascript:act('" +  display.getId() + "_DEPLOYMODEL','[1]')\">";
			js += "<IMG SRC=\"" + (String)params.get("model_image_path") + "deploy.gif\"  Alt='Deploy' BORDER=0></A>";
		}


		if(type.equals("model_deploy"))
			js += "&nbsp;<a href=\"javascript:prompt_text_act('Are you sure?(Enter Y to proceed)','" +  display.getId() + "_UNDEPLOYMODEL','[1]')\">" + "<IMG SRC=\"" + (String)params.get("model_image_path") + "undeploy.gif\" Alt='Undeploy' BORDER=0></A> ";

		mask += gen_TD(js,"#B0B0E0","black");
		mask += "</TR>";

		ret += "<TR>";
		ret += gen_TD("Model ID","#00001A","white");
		ret += gen_TD("Model Name","#00001A","white");
		ret += gen_TD("Model Version","#00001A","white");
		ret += gen_TD("Model Owner","#00001A","white");
		ret += gen_TD("Status","#00001A","white");
		ret += gen_TD("Actions","#00001A","white");
		ret += "</TR>";

		// Status 0 marks models still being edited and 1 deployed ones, the same values deploy
		// writes, so deploying a model moves its row from the manage list to the deploy list.
		String statuses = "";
		if(type.equals("model_manage"))
			statuses = "0";

		if(type.equals("model_deploy"))
			statuses = "1";

		String orchestraStatusLookupTable =  cciOrchestra.global_env().get_property("orchestraModel_status_lookup");

		if(orchestraStatusLookupTable==null) orchestraStatusLookupTable = "orchestra_status_lookup";

		// Joins each model to its author's user row and its status description; a model whose
		// author or status has no matching row is left out by these inner joins.
		ret +=  db.masked_query("select w.model_id,w.model_version,w.model_name,a.user_firstname,a.user_lastname,s.description from  " +
		orchestraUserTable + " a," + orchestraModelTable + " w," +orchestraStatusLookupTable+" s " +
		" where  (w.model_status = s.status) and (w.model_author = a.userId) and " +
		"(w.model_status in (" + statuses + "))",mask);

		ret += "</TABLE>";
		return ret;
	}

	/**
	 * Builds a contract creation form: a customer select named after the display id, a configmodel
	 * select listing every model, and a go link that sends NEWCONFIG with the chosen model id read
	 * from document.all.configmodel.
	 */
	private static String generate_view_create(Map params,String usage,String current_mode,cciHttpDisplay display,String type)throws cciException
	{
		String ret = "";

		String orchestraModelTable = cciOrchestra.global_env().get_property("orchestra_model_table");
		if(orchestraModelTable==null) orchestraModelTable = "orchestra_models";

		ret += "<TABLE width=90% bgcolor=\"#003366\" border=0 cellspacing=1 cellpadding=0>";
		DBAccess db = cciOrchestra.global_env().db("orchestra_model_db");

		ret += "<TR><TD COLSPAN=2><H1><FONT COLOR=SILVER>Create a New Contract</FONT></H1><BR><BR> </TD></TR>";
		ret += "<TR><TD><FONT COLOR=SILVER>Select a Customer</FONT></TD><TD><SELECT NAME=" + ( display.getId()) + "_customer>";
		ret += db.masked_query("select customerid,customername from customers","<OPTION VALUE=\"[1]\">[2]");
		ret += "</SELECT></TD></TR>";

		ret += "<TR><TD><FONT COLOR=SILVER>Select a Contract Type</FONT></TD><TD><SELECT NAME=configmodel>";
		ret += db.masked_query("select model_id,model_name from " + orchestraModelTable + "","<OPTION VALUE=\"[1]\">[2]");
		ret += "</SELECT></TD></TR>";
		ret += "<TR><TD COLSPAN=2 align=right><BR><BR><A HREF=\"javascript:act('" + (display.getId()) + "_NEWCONFIG',document.all.configmodel.value)\">";
		ret += "<IMG SRC=\"" + (String)params.get("model_image_path") + "go.gif\" BORDER=0>";
		ret += "</A>";
		ret += "</TD></TR>";
		ret += "</TABLE>";
		return ret;
	}


	/**
	 * Runs the delete only for the DELETEMODEL type; any other type passes the id check and
	 * changes nothing.
	 */
	private static void delete(String id,String type)throws cciException
	{
		String orchestraModelTable = cciOrchestra.global_env().get_property("orchestra_model_table");
		if(orchestraModelTable==null) orchestraModelTable = "orchestra_models";
		DBAccess db = cciOrchestra.global_env().db("orchestra_model_db");
		// the id goes straight into the SQL, so only plain numbers are accepted
		if(id==null || !id.matches("-?\\d+"))
			return;
		if(type.equals("DELETEMODEL"))
			db.execute_update("delete from " + orchestraModelTable + " where " +
			"model_id = " + id);

	}
	/**
	 * Sets model_status to 0 for UNDEPLOYMODEL and to 1 for any other type, DEPLOYMODEL included.
	 * cciOrchestra.clearModels runs only after the update, so it follows the new status.
	 */
	private static void deploy(String id,String type)throws cciException
	{
		DBAccess db = cciOrchestra.global_env().db("orchestra_model_db");
		String orchestraModelTable = cciOrchestra.global_env().get_property("orchestra_model_table");
		if(orchestraModelTable==null) orchestraModelTable = "orchestra_models";
		// the id goes straight into the SQL, so only plain numbers are accepted
		if(id==null || !id.matches("-?\\d+"))
			return;
		String status = "1";
		if(type.equals("UNDEPLOYMODEL"))
			status = "0";
		 db.execute_update("update " + orchestraModelTable + " set model_status = " +
			status + " where " +
			"model_id = " + id);

		cciOrchestra.clearModels();
	}

	/**
	 * Frames the menu items in a 100-pixel-wide table, with a header cell and separator above and
	 * a filler cell on cimage.gif below.
	 */
	private static String generate_menu(Map params,cciHttpDisplay display)
	{
		String ret = "";
		ret += "<TABLE cellPadding=0 cellSpacing=0 width =100 align=center height=100%>";
		ret += "<TR>";
		ret += "<TD bgcolor=\"#00001A\" height=20 width = 100 align=center background = \"" + (String)params.get("model_image_path") + "cimage.gif\">";
		ret += "</TD>";
		ret += "</TR>";
		ret += "<TR>";
		ret += "<TD bgcolor=\"#444444\" height=1 width = 100 align=center>";
		ret += "</TD>";
		ret += "</TR>";


		ret += generate_menu_items(params,display);


		ret += "<TR>";
		ret += "<TD bgcolor=\"#00001A\" width = 100 align=center background = \"" + (String)params.get("model_image_path") + "cimage.gif\">";
		ret += "</TD>";
		ret += "</TR>";


		ret += "</TABLE>";
		return ret;
	}

	/**
	 * These interface variants take no display: present returns an empty string and process does
	 * nothing, so only the display-based pair does work in this class.
	 */
	public String present(HashMap params ,String entityId,String prefix,cciCache cache)throws cciException
	{
		return "";
	}

	public void process(HttpServletRequest request,String entityId,cciCache cache)throws cciException
	{
	}

}
