/*
 * Renders the modeler's admin page as HTML table rows and turns clicks on that page into changes
 * of display state. present fills in default "usage" and "mode" params, then generate_window
 * builds a header row, a left menu (generate_menu, generate_menu_items, menu_item), a central flow
 * diagram (generate_flow with generate_box and generate_arrow) and a help column keyed on the same
 * mode. Menu and box links call act() with the display id, "_" and an action code. process strips
 * that prefix and then either sets "mode" on this display, which changes what the next present
 * call draws, or tells the shell to swap the "modelermain" display. The two phases share state
 * only through the display's params, since the class keeps no fields.
 */
package com.pelmenix.orch.modeler;

import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciUser;
import com.pelmenix.orch.controller.cciHtmlDisplayFunction;
import com.pelmenix.orch.controller.cciHttpDisplay;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.formatter.formatter;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 *
 * This class is responsible for generating the modeler's menu and
 * options
 */
public class cciModelerNavigatorDisplay implements cciHtmlDisplayFunction {

	public cciModelerNavigatorDisplay() {
	}
	
	/**
	 * Fills in defaults only where a param is missing, so a mode already chosen by process
	 * survives later renders, while the first render gets usage "admin" and mode "main", which
	 * generate_flow draws as the welcome screen.
	 */
	public  String present(HashMap params, cciHttpDisplay display) throws cciException {

		// Initialize some values if needed
		if (display.get_param("usage")==null)
			display.set_param("usage","admin");
		
		if (display.get_param("mode")==null) 
			display.set_param("mode","main");

		
		return generate_window(params,display);
		
	}

	/**
	 * Expects ACTION in the form "<display id>_<CODE>" as written by menu_item and generate_box;
	 * the substring skips the id and the underscore, so with id "nav" the value "nav_MODECONFIG"
	 * becomes "MODECONFIG". A code that matches no branch below changes nothing.
	 */
	public  void process(HttpServletRequest request, cciHttpDisplay display) throws cciException {
		String action = request.getParameter("ACTION");
		
		action = action.substring(display.getId().length()+1);
	
		// The three mode codes only set the "mode" param; the new menu highlight, flow and help
		// text show up on the next present call.
		if (action.equals("MODECONFIG"))
		{
			display.set_param("mode","config");
		}else if (action.equals("MODEMODEL"))
		{
			display.set_param("mode","model");
		}else if (action.equals("MODEUSERS"))
		{
			// Managing users does not change "mode"; it hands the "modelermain" slot to the
			// user-admin display with the "usermanage" argument.
			display.get_shell().set_display("modelermain", "modeler:useradmin", "usermanage", true);
		}else if (action.equals("MODELOGS"))
		{
			display.set_param("mode","logs");
		}else if (action.equals("MODEL_CREATE") && ((cciUser)display.get_shell().get_param_object("user")).has_privilege("em"))
		{
			// The shell is set to edit entity "0" of type "model" and flagged with newmodel "yes".
			// Then two displays are set, "view" to view:user and "modelermain" to modeler:modeler,
			// the latter with false as the last argument, unlike every other branch in this
			// method.
			display.get_shell().edit("0","model");
			display.get_shell().set_param("newmodel","yes");
			display.get_shell().set_display("view", "view:user", "", true);
			display.get_shell().set_display("modelermain", "modeler:modeler", "", false);
		}else if (action.equals("MODEL_MANAGE"))
		{
			// Manage and deploy use the same viewer display and differ only in the third argument.
			display.get_shell().set_display("modelermain", "modeler:viewer", "model_manage", true);
		}else if (action.equals("MODEL_DEPLOY"))
		{
			display.get_shell().set_display("modelermain", "modeler:viewer", "model_deploy", true);
		}else if (action.equals("CONFIG_DATASOURCE"))
		{
			// The four CONFIG_ codes all open the configadmin display, and the third argument
			// picks the section.
			display.get_shell().set_display("modelermain", "modeler:configadmin", "datasource", true);
		}else if (action.equals("CONFIG_FUNCTIONS"))
		{
			display.get_shell().set_display("modelermain", "modeler:configadmin", "functions", true);
		}else if (action.equals("CONFIG_TEMPLATES"))
		{
			display.get_shell().set_display("modelermain", "modeler:configadmin", "templates", true);
		}else if (action.equals("CONFIG_PROPERTIES"))
		{
			display.get_shell().set_display("modelermain", "modeler:configadmin", "properties", true);
		}
	}
	
	/**
	 * Builds one menu row plus a 1-pixel separator row. The item matching the current mode gets
	 * the dimage background and plain bold text with no link; every other item gets cimage and a
	 * link. For example, with mode "model", "Manage Models" is not clickable, while "View Logs"
	 * links to act('<id>_MODELOGS','0').
	 */
	private static String menu_item(Map params, String mode,String text,String href, cciHttpDisplay display)
	{
		String ret = "";
		String bgimage="";
		String fontcolor = "";
		
		String current_mode = display.getString_param("mode");
		ret = ret + "<TR>";
				
		if (mode.equals(current_mode))
		{
			bgimage = "dimage.gif";
			fontcolor = "silver";
		}else{
			bgimage = "cimage.gif";
			fontcolor = "silver";
		}
		
		// model_image_path is joined directly to the file name, so it must end with its own path
		// separator.
		ret = ret + "<TD  width = 100 height=40 align=center background = \"" + (String)params.get("model_image_path") + bgimage + "\">";
		if (mode.equals(current_mode))
		{
			ret = ret + "<font color=" + fontcolor + "><b>" + text + "</b></font>";
		}else{
			ret = ret + "<A HREF=\"javascript:act('" + display.getId() + "_" + href + "','0')\"><font color=" + fontcolor + "><b>" + text + "</b></font></A>";
		}

		ret = ret + "</TD>";
		
		ret = ret + "</TR>";
		
		ret = ret + "<TR>";
		ret = ret + "<TD bgcolor=\"#444444\" height=1 width = 100 align=center>"; 
		ret = ret + "</TD>";
		ret = ret + "</TR>";

		return ret;
	}

	/**
	 * Items come in a fixed order (config, users, model, logs), each shown only if the user holds
	 * the matching privilege code; a user with none of them gets an empty string, so the menu
	 * shows only its top and bottom filler cells.
	 */
	private static String generate_menu_items(Map params, cciHttpDisplay display)
	{
		String ret = "";
		String usage = display.getString_param("usage");
		String current_mode = display.getString_param("mode");
		// When reached through generate_window this is not null, because that method returns early
		// when there is no user.
		cciUser user = (cciUser)display.get_shell().get_param_object("user");
		
		// Only show the menu items that user has access to
		if (user.has_privilege("co"))
			ret = ret + menu_item(params,"config","Configure Orchestra","MODECONFIG",display);
		if (user.has_privilege("mu"))
			ret = ret + menu_item(params,"users","Manage Users","MODEUSERS",display);
		if (user.has_privilege("em"))
			ret = ret + menu_item(params,"model","Manage Models","MODEMODEL",display);
		if (user.has_privilege("vl"))
			ret = ret + menu_item(params,"logs","View Logs","MODELOGS",display);
			
		return ret;
	}
	
	/**
	 * A null text gives an empty 70-pixel-high cell and href is ignored, which keeps the spacer
	 * rows in generate_flow aligned with the box row.
	 */
	private static String generate_box(Map params, String text, String href,cciHttpDisplay display)
	{
		String ret = "";
		
		if (text != null)
		{
			ret = ret + "<TD  height=70 width=100 align=center background = \"" + (String)params.get("model_image_path") + "eimage.gif\">";
			
			ret = ret + "<A HREF=\"javascript:act('" + display.getId() + "_" + href + "','0')\">" + "<font color=silver><b>" + text + "</b></font></A>";
			
			ret = ret + "</TD>";
		}else{
			ret = ret + "<TD  height=70>";
			ret = ret + "</TD>";
		}
		
		return ret;
	}
	
	/**
	 * Null gives a spacer cell. "right" and "left" give 70-wide cells to sit between boxes, and
	 * "down" gives a 100-wide cell to sit under a box column. Any other type string adds no cell
	 * at all.
	 */
	private static String generate_arrow(Map params, String type, cciHttpDisplay display)
	{
		String ret = "";
		
		if (type == null)
		{
			ret = ret + "<TD height=70>";
			ret = ret + "</TD>";
			return ret;
		}
		
		if (type.equals("right"))
		{
			ret = ret + "<TD height=70 width=70>";
			ret = ret + "<IMG SRC=\"" + (String)params.get("model_image_path") + "rightarrow.gif\" border=0>";
			ret = ret + "</TD>";
		}
			
		if (type.equals("left"))
		{
			ret = ret + "<TD  height=70 width=70>";
			ret = ret + "<IMG SRC=\"" + (String)params.get("model_image_path") + "leftarrow.gif\" border=0>";
			ret = ret + "</TD>";
		}
			
		if (type.equals("down"))
		{
			ret = ret + "<TD  height=70 width=100 align=center>";
			ret = ret + "<IMG SRC=\"" + (String)params.get("model_image_path") + "downarrow.gif\" border=0>";
			ret = ret + "</TD>";
		}
			
		return ret;	

	}
	
	/**
	 * Emits table rows for an enclosing table, not a complete table. With no "user" object on the
	 * shell the result is empty, so nothing at all is drawn, not even the header.
	 */
	private static String generate_window(Map params, cciHttpDisplay display)
	{
		String ret = "";
		
		ret = ret + "<TR>";
		ret = ret + "<TD bgcolor=\"#00001A\" height=20 >"; 
		ret = ret + "<font color=white><b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
		ret = ret + "Modeler Menu";
		ret = ret + "</b></font>";
		ret = ret + "</TD>";
		ret = ret + "<TD bgcolor = maroon>";
		ret = ret + "<font color=silver>";

		cciUser user = (cciUser)display.get_shell().get_param_object("user");
		if (user != null)
		{
			// The user's last name is the only dynamic text in the page that is passed through
			// HTML escaping here; the other strings are constants or image and script paths.
			ret = ret + "(<A HREF=\"javascript:act('LOGOUT','0')\"><font color=white>Logout</font></A>): Logged in as " + formatter.escapeHtml(user.get_lastname());
			ret = ret + "</font>";
			ret = ret + "</TD>";
			ret = ret + "</TR>";
			
			ret = ret + "<TR>";
			ret = ret + "<TD bgColor=\"#003366\" align=center  valign=top height=400>";
			ret = ret + "<DIV ID=\"menuDiv\" bgcolor=\"white\" STYLE=\"Z-INDEX: 2; POSITION: absolute\"></DIV> \n";
			ret = ret + "<DIV ID=\"descDiv\" bgcolor=\"white\" STYLE=\"Z-INDEX: 2; POSITION: absolute\" STYLE=\"display:none\"></DIV>\n";
			// Script URLs are built by joining model_rpath directly to the file name, just as
			// images use model_image_path.
			ret = ret + "<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" + (String)params.get("model_rpath") + "overlib.js\"></SCRIPT>\n";
			ret = ret + "<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" + (String)params.get("model_rpath") + "formcheck.js\"></SCRIPT>\n"; 
			ret = ret + "<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" + (String)params.get("model_rpath") + "tree.js\"></SCRIPT>\n";
			ret = ret + "<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" + (String)params.get("model_rpath") + "orchestra.js\"></SCRIPT>\n";			
			
			
			// The nested table puts the 100-wide menu on the left and the flow diagram in the
			// remaining space of the main cell.
			ret = ret + "<TABLE cellPadding=0 cellSpacing=0 width=100% height=100%>";
			ret = ret + "<TR>";

			ret = ret + "<TD width=100 valign=top height=400>";
			ret = ret + generate_menu(params, display);
			ret = ret + "</TD>";
			
			ret = ret + "<TD align=center valign=middle>";
			ret = ret + generate_flow(params, display);
			ret = ret + "</TD>";
			
			
			ret = ret + "</TR>";
			ret = ret + "</TABLE>";
	
			ret = ret + "</TD>";
			ret = ret + "<TD  bgcolor=\"#00001A\" valign=top>";				
			ret = ret + "<br><br><br>";
			ret = ret + "<IMG SRC=\"" + (String)params.get("model_image_path") + "help.gif\" BORDER=0><br>";
			ret = ret + "<FONT color=silver>"; 
			ret = ret + generate_help(params, display);
			ret = ret + "</FONT>";
			ret = ret + "</TD>";
			ret = ret + "</TR>";
			
			ret = ret + "<TR>";
			ret = ret + "<TD bgcolor=maroon   colspan=2 height=1 colspan=1>";
			ret = ret + "</TD>";
			ret = ret + "</TR>";
			ret = ret + "<TR>";
			ret = ret + "<TD bgcolor=black  colspan=2>";
			ret = ret + "</TD>";
			ret = ret + "</TR>";

			return ret;
		}else{
			return "";
		}
		
	}
	
	/**
	 * Help text exists only for admin usage in config, model or logs mode; in main mode, or with
	 * any other combination, the help column shows just its image.
	 */
	private static String generate_help(Map params, cciHttpDisplay display)
	{
		String ret = "";
		String usage = display.getString_param("usage");
		String current_mode = display.getString_param("mode");

		if (usage.equals("admin") && current_mode.equals("config"))	{
			ret = ret + "This menu helps you configure Orchestra, and manage datasources, new templates and functions.";
		}else if (usage.equals("admin") && current_mode.equals("model"))	{
			ret = ret + "This menu helps you view the current models being used and allows you to create, edit and deploy them.";
		}else if (usage.equals("admin") && current_mode.equals("logs"))	{
			ret = ret + "This menu allows you to view Orchestra logs and identify memory, performance and execution data.";
		}		
		
		return ret;
	}
	
	/**
	 * Main mode returns the welcome table at once. Any other mode builds a three-row grid of five
	 * cells per row: box, arrow, box, arrow, box. For an unrecognised mode the result is an empty
	 * table.
	 */
	private static String generate_flow(Map params, cciHttpDisplay display)
	{
		String ret = "";
		String usage = display.getString_param("usage");
		String current_mode = display.getString_param("mode");
		
		// Displays the welcome screen
		if (usage.equals("admin") && current_mode.equals("main")){
			ret = ret + "<TABLE cellPadding=0 cellSpacing=0 width=100% height=100%>";
			ret = ret + "<TR>";
			ret = ret + "<td align=center><font color=white>";
			ret = ret + "<h1> Welcome to <br>Orchestra </h1>";
			ret = ret + "</font></td>";
			ret = ret + "<td width=175 bgcolor=\"#667AA7\"  valign=top background=\""; 
			ret = ret + (String)params.get("model_image_path") + "index-bkgnd.gif\">";
			ret = ret + "<img src=\"" + (String)params.get("model_image_path") + "index-gif.jpg\" border=0><br>";
			ret = ret + "</td>";
			ret = ret + "</TR>";
			ret = ret + "</TABLE>";

			return ret;
		}
		
		ret = ret + "<TABLE cellPadding=0 cellSpacing=0>";
		// Displays the menu options
		if (usage.equals("admin") && current_mode.equals("config"))
		{
			ret = ret + "<TR>";
			ret = ret + generate_box(params, "Data Sources", "CONFIG_DATASOURCE",display);
			ret = ret + generate_arrow(params, "right",display);
			ret = ret + generate_box(params, "Functions", "CONFIG_FUNCTIONS",display);
			ret = ret + generate_arrow(params, "right",display);
			ret = ret + generate_box(params, "Templates", "CONFIG_TEMPLATES",display);
			ret = ret + "</TR>";
			
			ret = ret + "<TR>";
			// Row two has four spacers, then a down arrow in the fifth cell. That puts the arrow
			// under "Templates" and above "Properties", the fifth cell of row three, which draws
			// the flow Templates to Properties.
			ret = ret + generate_box(params, null,"",display);
			ret = ret + generate_arrow(params, null,display);
			ret = ret + generate_box(params, null,"",display);
			ret = ret + generate_arrow(params, null,display);
			ret = ret + generate_arrow(params, "down",display);
			ret = ret + "</TR>";
			
			ret = ret + "<TR>";
			ret = ret + generate_box(params, null,"",display);
			ret = ret + generate_arrow(params, null,display);
			ret = ret + generate_box(params, null,"",display);
			ret = ret + generate_arrow(params, null,display);
			ret = ret + generate_box(params, "Properties", "CONFIG_PROPERTIES",display);
			ret = ret + "</TR>";			
		}else if (usage.equals("admin") && current_mode.equals("model"))
		{
			// Model and logs modes use only the top row. Their lower rows are all spacers, which
			// keep the diagram the same height as in config mode.
			ret = ret + "<TR>";
			ret = ret + generate_box(params, "Create Model", "MODEL_CREATE",display);
			ret = ret + generate_arrow(params, "right",display);
			ret = ret + generate_box(params, "Manage Models", "MODEL_MANAGE",display);
			ret = ret + generate_arrow(params, "right",display);
			ret = ret + generate_box(params, "Deploy Models", "MODEL_DEPLOY",display);
			ret = ret + "</TR>";
			
			ret = ret + "<TR>";
			ret = ret + generate_box(params, null,"",display);
			ret = ret + generate_arrow(params, null,display);
			ret = ret + generate_box(params, null,"",display);
			ret = ret + generate_arrow(params, null,display);
			ret = ret + generate_arrow(params, null,display);
			ret = ret + "</TR>";
			
			ret = ret + "<TR>";
			ret = ret + generate_box(params, null,"",display);
			ret = ret + generate_arrow(params, null,display);
			ret = ret + generate_box(params, null,"",display);
			ret = ret + generate_arrow(params, null,display);
			ret = ret + generate_box(params, null,"",display);
			ret = ret + "</TR>";
			
		}else if (usage.equals("admin") && current_mode.equals("logs"))
		{
			ret = ret + "<TR>";
			ret = ret + generate_box(params, "Memory Logs", "LOG_MEMORY",display);
			ret = ret + generate_arrow(params, "right",display);
			ret = ret + generate_box(params, "Performance Logs", "LOG_PERFORMANCE",display);
			ret = ret + generate_arrow(params, "right",display);
			ret = ret + generate_box(params, "Error Logs", "LOG_ERRORS",display);
			ret = ret + "</TR>";
			
			ret = ret + "<TR>";
			ret = ret + generate_box(params, null,"",display);
			ret = ret + generate_arrow(params, null,display);
			ret = ret + generate_box(params, null,"",display);
			ret = ret + generate_arrow(params, null,display);
			ret = ret + generate_arrow(params, null,display);
			ret = ret + "</TR>";
			
			ret = ret + "<TR>";
			ret = ret + generate_box(params, null,"",display);
			ret = ret + generate_arrow(params, null,display);
			ret = ret + generate_box(params, null,"",display);
			ret = ret + generate_arrow(params, null,display);
			ret = ret + generate_box(params, null,"",display);
			ret = ret + "</TR>";	
		}		
		ret = ret + "</TABLE>";		
		return ret;
	}
	
	
	/**
	 * Wraps the privilege-filtered items between a 20-pixel header cell and a footer cell. The
	 * footer has no height, so the table's 100% height lets it fill the rest of the column below
	 * the items.
	 */
	private static String generate_menu(Map params, cciHttpDisplay display)
	{
		String ret = "";
		String usage = display.getString_param("usage");
		String current_mode = display.getString_param("mode");

		ret = ret + "<TABLE cellPadding=0 cellSpacing=0 width =100 align=center height=100%>";
		ret = ret + "<TR>";
		
		ret = ret + "<TD bgcolor=\"#00001A\" height=20 width = 100 align=center background = \"" + (String)params.get("model_image_path") + "cimage.gif\">";
		ret = ret + "</TD>";
		
		ret = ret + "</TR>";
		
		ret = ret + "<TR>";
		ret = ret + "<TD bgcolor=\"#444444\" height=1 width = 100 align=center>"; 
		ret = ret + "</TD>";
		ret = ret + "</TR>";
		
		ret = ret + generate_menu_items(params, display);		
			
		ret = ret + "<TR>";
		ret = ret + "<TD bgcolor=\"#00001A\" width = 100 align=center background = \"" + (String)params.get("model_image_path") + "cimage.gif\">";
		ret = ret + "</TD>";
		ret = ret + "</TR>";
			
		ret = ret + "</TABLE>";
		
		return ret;
	}

	/**
	 * The overload keyed by entity id always returns an empty string; this class renders only
	 * through the display-based present.
	 */
	@Override
	public String present(HashMap params, String entityId, String prefix,
			cciCache cache) throws cciException {
		return "";
	}

	/**
	 * The process overload keyed by entity id does nothing; actions are handled only by the
	 * display-based process.
	 */
	@Override
	public void process(HttpServletRequest request, String entityId, cciCache cache)
			throws cciException {
	}

}
