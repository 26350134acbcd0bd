/*
 * Renders and handles an administration screen for editing the configuration held in a cciEnv:
 * data sources, templates and properties. The first present call loads the env from env.xml into
 * the display's parameters, and later calls reuse it. process reads the ACTION, PARAMS and PROMPT
 * request fields and changes the cached env or the display parameters. Every add, save or delete
 * then writes the whole env back to env.xml. The display parameters "display_param" (which section
 * is shown) and "entity" (the item being edited) carry state between process and the next render,
 * where generate_window assembles the menu, the section view and the help text.
 */
package com.pelmenix.orch.modeler;

import com.pelmenix.orch.auxilliary.cciEnv;
import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciUser;
import com.pelmenix.orch.controller.cciHtmlDisplayFunction;
import com.pelmenix.orch.controller.cciHttpDisplay;
import com.pelmenix.orch.controller.cciHttpShell;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.formatter.formatter;
import com.pelmenix.utils.parser.ElementNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class cciModelerConfigAdmin implements cciHtmlDisplayFunction {

    /**
     * Fills in defaults only for parameters not yet set, so values chosen by earlier process calls
     * survive re-rendering. The env is read from env.xml just once per display and stays cached
     * under "env", so every later action edits the same in-memory object.
     */
    public String present(HashMap params, cciHttpDisplay display)throws cciException {

	if(display.get_param("usage")==null) {
	     display.set_param("usage","admin");
	}
	if(display.get_param("mode")==null) {
	     display.set_param("mode","showlist");
	}
	if(display.get_param("env")==null) {
	    cciEnv env = new cciEnv();
	    env.load_env("env.xml");
	    display.set_param("env",env);
	}

	return generate_window(params,display);
    }
    /**
     * Dispatches one user action. ACTION arrives as the display id plus one separator character
     * plus the action name; for id "cfg", "cfg_SAVEPROPERTY" becomes "SAVEPROPERTY". PARAMS
     * carries the item name chosen from a list row, and PROMPT carries text the user typed in a
     * browser prompt. Mutating branches edit the cached env first and then persist it; edit and
     * cancel branches only change display parameters.
     */
    public void process(HttpServletRequest r, cciHttpDisplay display) throws cciException {
	String action = r.getParameter("ACTION");
	action = action.substring(display.getId().length()+1);

	String entity = r.getParameter("PARAMS");
	String prompt = r.getParameter("PROMPT");
	cciHttpShell shell=display.get_shell();

	// The three MODE actions swap the "modelermain" display for another one. For MODEMODEL and
	// MODELOGS, the mode parameter is set on the new display after set_display, so it lands on the
	// replacement and not on this one.
	if(action.equals("MODEUSERS")) {
	    display.get_shell().set_display("modelermain","modeler:useradmin","usermanage",true);
	    shell=null;
	}
	else if(action.equals("MODEMODEL")) {
	    display.get_shell().set_display("modelermain","modeler:navigator","",true);
	    shell.get_display("modelermain").set_param("mode","model");
	    shell=null;
	}
	else if(action.equals("MODELOGS")) {
	    display.get_shell().set_display("modelermain","modeler:navigator","",true);
	    shell.get_display("modelermain").set_param("mode","logs");
	    shell=null;
	}
	else if(action.indexOf("SHOWGROUP")==0) {
	    display.set_param("groupid",entity);
	}
	else if(action.indexOf("CANCELEDIT")==0) {
	    display.set_param("mode","showlist");
	    display.set_param("entity","");
	}
	else if(action.indexOf("EDITDATASOURCE")==0) {
	    display.set_param("entity",entity);
	}
	else if(action.indexOf("SAVEDATASOURCE")==0) {
	    String name = display.getString_param("entity");
	    String dbid = r.getParameter(display.getId()+"_dbid");
	    String url = r.getParameter(display.getId()+"_url");
	    String userid = r.getParameter(display.getId()+"_userid");
	    String password = r.getParameter(display.getId()+"_password");
	    String other = r.getParameter(display.getId()+"_other");
	    String driver = r.getParameter(display.getId()+"_driver");
	    cciEnv env = (cciEnv)display.get_param("env");
	    Map datasource_info = env.get_datasource_info();
	    ElementNode node = (ElementNode)datasource_info.get(name);
	    node.addAttribute("DBID",dbid);
	    node.addAttribute("URL",url);
	    node.addAttribute("USERNAME",userid);
	    node.addAttribute("PASSWORD",password);
	    node.addAttribute("DRIVER",driver);
	    // With returnDelims true, the "\n" separators come back as tokens of their own. For
	    // "a=1\r\nb=2", the tokens are "a=1\r", "\n" and "b=2".
	    StringTokenizer st = new StringTokenizer(other,"\n",true);
	    while(st.hasMoreTokens()) {
		String key="";
		String val="";
		// Each line is split on "=". Only its first two pieces are used, so "k=x=y" yields key "k"
		// and value "x".
		StringTokenizer st1 = new StringTokenizer(st.nextToken(),"=");
		if(st1.hasMoreTokens()) {
		    key=st1.nextToken();
		}
		if(st1.hasMoreTokens()) {
		    val=st1.nextToken();
		}
		// Lines with no "=" and the lone "\n" tokens yield an empty value and are skipped. The
		// same happens to a line whose value is empty.
		if(!(key.equals("") )&& !(val.equals(""))) {
		    // A value followed by more tokens loses its last character, which for CRLF text is the
		    // carriage return. In the example above, "1\r" becomes "1", while the final "2" is
		    // left as is.
		    if(st.hasMoreTokens()) {
			val=val.substring(0,val.length()-1);
		    }
		    node.addAttribute(key,val);
		}
	    }
	    // The extra attributes are added after the fixed ones, so a line such as "URL=..." in the
	    // extra text overwrites the URL field. Clearing "entity" afterwards closes the edit form.
	    env.writefile("env.xml");
	    display.set_param("entity","");



	}
	else if(action.indexOf("ADDDATASOURCE")==0) {
	    cciEnv env = (cciEnv)display.get_param("env");
	    Map datasource_info = env.get_datasource_info();
	    if(datasource_info.get(prompt)==null) {
		ElementNode node = new ElementNode("DBSOURCE");
		node.addAttribute("NAME",prompt);
		datasource_info.put(prompt,node);
		display.set_param("entity",prompt);
		env.writefile("env.xml");
	    }
	}
	else if(action.indexOf("DELETEDATASOURCE")==0 && "y".equalsIgnoreCase(prompt)) {
	    cciEnv env = (cciEnv)display.get_param("env");
	    Map datasource_info = env.get_datasource_info();
	    datasource_info.remove(entity);
	    // The edit form is cleared only when the deleted item is the one being edited, so the form
	    // never refers to a removed entry.
	    if(entity.equals(display.getString_param("entity"))) {
		display.set_param("entity","");
	    }
	    env.writefile("env.xml");
	}
	else if(action.indexOf("EDITTEMPLATE")==0) {

	    display.set_param("entity",entity);
	}

	else if(action.indexOf("SAVETEMPLATE")==0) {
	    String name = display.getString_param("entity");
	    String classname = r.getParameter(display.getId()+"_class");
	    String gif = r.getParameter(display.getId()+"_gif");
	    String idename = r.getParameter(display.getId()+"Idename");
	    String httpclass = r.getParameter(display.getId()+"_httpclass");

	    cciEnv env = (cciEnv)display.get_param("env");
	    env.remove_template(name);
	    env.add_template(name,classname,httpclass,gif,idename);
	    env.writefile("env.xml");
	    display.set_param("entity","");



	}
	else if(action.indexOf("DELETETEMPLATE")==0 && "y".equalsIgnoreCase(prompt)) {
	    cciEnv env = (cciEnv)display.get_param("env");
	    env.remove_template(entity);
	    if(entity.equals(display.getString_param("entity"))) {
		display.set_param("entity","");
	    }
	    env.writefile("env.xml");
	}
	else if(action.indexOf("ADDTEMPLATE")==0) {
	    cciEnv env = (cciEnv)display.get_param("env");
	    Map templates = env.getTemplates();
	    if(templates.get(prompt)==null) {
		templates.put(prompt,"");
		display.set_param("entity",prompt);
		env.writefile("env.xml");
	    }
	}

	else if(action.indexOf("EDITPROPERTY")==0) {

	    display.set_param("entity",entity);
	}
	else if(action.indexOf("SAVEPROPERTY")==0) {
	    String name = display.getString_param("entity");
	    String value = r.getParameter(display.getId()+"_value");
	    cciEnv env = (cciEnv)display.get_param("env");
	    env.remove_property(name);
	    env.add_property(name,value);
	    env.writefile("env.xml");
	    display.set_param("entity","");
	}
	else if(action.indexOf("DELETEPROPERTY")==0 && "y".equalsIgnoreCase(prompt)) {
	    cciEnv env = (cciEnv)display.get_param("env");
	    env.remove_property(entity);
	    if(entity.equals(display.getString_param("entity"))) {
		display.set_param("entity","");
	    }
	    env.writefile("env.xml");
	}
	else if(action.indexOf("ADDPROPERTY")==0) {
	    cciEnv env = (cciEnv)display.get_param("env");
	    Map properties = env.get_properties();
	    if(properties.get(prompt)==null) {
		env.add_property(prompt,"");
		display.set_param("entity",prompt);
		env.writefile("env.xml");
	    }
	}
	else if(action.equals("CONFIG_DATASOURCE")) {
	    display.set_param("display_param","datasource");
	}
	else if(action.equals("CONFIG_TEMPLATES")) {
	    display.set_param("display_param","templates");
	}
	else if(action.equals("CONFIG_PROPERTIES")) {
	    display.set_param("display_param","properties");
	}


    }
    /**
     * Builds one menu row plus a one-pixel separator row. current_mode is fixed to "config", so
     * only the "config" entry is drawn highlighted (dimage.gif) without a link. Every other entry
     * uses cimage.gif and links to act with the display id, "_" and href, which process turns back
     * into the bare action name.
     */
    private static String menu_item(Map params,String mode,String text,String href,cciHttpDisplay display) {
	String ret = "";
	String bgimage="";
	String fontcolor="";
	String current_mode="config";
	ret += "<TR>";
	if(mode.equals(current_mode)) {
	    bgimage = "dimage.gif";
	    fontcolor = "silver";
	}
	else {
	    bgimage = "cimage.gif";
	    fontcolor = "silver";
	}
	ret += "<TD  width = 100 height=40 align=center background = \""+((String)params.get("model_image_path"))+bgimage+"\">";
	if(mode.equals(current_mode)) {
	    ret+="<font color="+fontcolor+"><b>"+text+"</b></font>";
	}
	else {
	    ret+="<A HREF=\"javascript:act('"+display.getId()+"_"+href+"','0')\"><font color="+fontcolor+"><b>"+text+"</b></font></A>";
	}
	ret+="</TD>";
	ret+="</TR>";
	ret+="<TR>";
	ret+="<TD bgcolor=\"#444444\" height=1 width = 100 align=center>";
	ret+="</TD>";
	ret+="</TR>";
	return ret;
    }


    /**
     * Builds menu entries from the user's privileges: "co", "mu", "em" and "vl", each checked on
     * its own. Under "co", the submenu entry for the section now shown is left out. For example,
     * while display_param is "templates", only the data source and property entries appear.
     */
    private static String generate_menu_items(Map params,cciHttpDisplay display) {
	String ret ="";
	String mode = display.getString_param("display_param");
	cciUser user = (cciUser)display.get_shell().get_param_object("user");
	if(user.has_privilege("co")) {
	    ret += menu_item(params,"config","Configure Orchestra","MODECONFIG",display);
	    if(!mode.equals("datasource")) {
		ret += menu_item(params,"submenu","Configure Data Sources","CONFIG_DATASOURCE",display);
	    }
	    if(!mode.equals("templates")) {
		ret += menu_item(params,"submenu","Configure Templates","CONFIG_TEMPLATES",display);
	    }
	    if(!mode.equals("properties")) {
		ret += menu_item(params,"submenu","Configure Properties","CONFIG_PROPERTIES",display);
	    }
	}
	if(user.has_privilege("mu")) {
	    ret += menu_item(params,"users","Manage Users","MODEUSERS",display);
	}
	if(user.has_privilege("em")) {
	    ret += menu_item(params,"model","Manage Models","MODEMODEL",display);
	}
	if(user.has_privilege("vl")) {
	    ret += menu_item(params,"logs","View Logs","MODELOGS",display);
	}
	return ret;
    }



    /**
     * Lays out the whole screen as table rows: a title bar with the logout link and the user's
     * escaped last name, a body holding the menu beside the current section, and a help column.
     * The rows are returned without an enclosing TABLE tag.
     */
    private static String generate_window(Map params,cciHttpDisplay display)throws cciException {
	String ret ="";
	ret += "<TR>";
	ret += "<TD bgcolor=\"#00001A\" height=20 >";
	ret += "<font color=white><b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
	ret += "Modeler Menu";
	ret +="</b></font>";
	ret += "</TD>";
	ret += "<TD bgcolor = maroon>";
	ret += "<font color=silver>";

	cciUser user = (cciUser)display.get_shell().get_param_object("user");
	// Without a user in the shell, the header shows no login text. The last name is HTML-escaped
	// before it is inserted.
	if (user!=null) {
	    ret += "(<A HREF=\"javascript:act('LOGOUT','0')\"><font color=white>Logout</font></A>): Logged in as "+formatter.escapeHtml(user.get_lastname());
	}
	ret +="</font>";
	ret += "</TD>";

	ret += "</TR>";

	ret += "<TR>";
	ret += "<TD bgColor=\"#003366\" align=center  valign=top height=400>";

	ret += "<DIV ID=\"menuDiv\" bgcolor=\"white\" STYLE=\"Z-INDEX: 2; POSITION: absolute\"></DIV> \n";
	ret += "<DIV ID=\"descDiv\" bgcolor=\"white\" STYLE=\"Z-INDEX: 2; POSITION: absolute\" STYLE=\"display:none\"></DIV>\n";
	// Script files are loaded from the "model_rpath" path given in params.
	ret += "<SCRIPT LANGUAGE=\"JavaScript\" SRC=\""+((String)params.get("model_rpath"))+"overlib.js\"></SCRIPT>\n";
	ret += "<SCRIPT LANGUAGE=\"JavaScript\" SRC=\""+((String)params.get("model_rpath"))+"formcheck.js\"></SCRIPT>\n";
	ret += "<SCRIPT LANGUAGE=\"JavaScript\" SRC=\""+((String)params.get("model_rpath"))+"tree.js\"></SCRIPT>\n";
	ret += "<SCRIPT LANGUAGE=\"JavaScript\" SRC=\""+((String)params.get("model_rpath"))+"orchestra.js\"></SCRIPT>\n";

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
	ret +="<br><br><br>";
	ret +="<IMG SRC=\""+((String)params.get("model_image_path"))+"help.gif\" BORDER=0><br>";
	ret += "<FONT color=silver>"+generate_help(params,display)+"</FONT>";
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
     * Returns help text for the current display_param, or an empty string when it names none of
     * the three sections.
     */
    private static String generate_help(Map params,cciHttpDisplay display) {
	String ret = "";
	String mode = display.getString_param("display_param");
	if(mode.equals("datasource"))
	{
	    ret+="This menu helps you manage Data Sources, edit and add various types of data sources.";
	}
	if(mode.equals("templates"))
	{
	    ret+="This menu helps you manage templates, which are used to instantiate \"objects\" that the engine is aware of.";
	}
	if(mode.equals("properties"))
	{
	    ret+="This menu helps you manage various properties, which are used for execution and data access.";
	}

	return ret;
    }
    /**
     * Selects the section view from display_param. Any other value, including a section not yet
     * chosen, gives an empty content cell.
     */
    private static String generate_contents(Map params,cciHttpDisplay display)throws cciException {
	String mode = display.getString_param("display_param");
	if(mode.equals("datasource"))
	{
	    return generate_datasource_view(params,display);
	}
	if(mode.equals("templates"))
	{
	    return generate_template_view(params,display);
	}
	if(mode.equals("properties"))
	{
	    return generate_property_view(params,display);
	}
	return "";

    }
    /**
     * Wraps s in a colored table cell as given, without escaping it.
     */
    private static String gen_TD(String s,String bgcolor,String fontcolor) {
	return "<TD bgcolor=\""+bgcolor+"\"><FONT color=\""+fontcolor+"\">"+s+"</font></TD>";
    }

    /**
     * Lists every property with delete and edit links, then an add link. While "entity" is
     * non-empty, it also draws the edit form for that property. Names are HTML-escaped for display
     * and JS-escaped inside the javascript links, so quotes in a name cannot end the string
     * argument.
     */
    private static String generate_property_view(Map params, cciHttpDisplay display)throws cciException {
	String ret = "";
	cciEnv env = (cciEnv)display.get_param("env");
	Map properties = env.get_properties();
	ret +="<BR><BR>";
	ret +="<TABLE width=90% bgcolor=\"#003366\" border=0 cellspacing=0 cellpadding=0>";
	ret +="<TR>";
	ret +="<TD bgcolor=\"#00001A\">";
	ret +="<font color=white>Name</font>";
	ret +="</TD>";
	ret +="<TD bgcolor=\"#00001A\">";
	ret +="<font color=white>Value</font>";
	ret +="</TD>";
	ret +="<TD bgcolor=\"#00001A\">";
	ret +="<font color=white>Actions</font>";
	ret +="</TD>";
	ret +="</TR>";
	// The property map's key iteration order sets the order of the rows.
	Iterator i = properties.keySet().iterator();
	while(i.hasNext()) {
	    String s = (String)i.next();
	    String val = (String)properties.get(s);

	    ret +="<TR>";
	    ret +="<TD>";
	    ret +="<font color=white>"+formatter.escapeHtml(s)+"</font>";
	    ret +="</TD>";
	    ret +="<TD>";
	    ret +="<font color=white>"+formatter.escapeHtml(val)+"</font>";
	    ret +="</TD>";
	    ret +="<TD>";
	    // prompt_text_act asks for confirmation, and the name passed here comes back as PARAMS,
	    // while the typed answer becomes PROMPT, which process checks for "y".
	    ret +="<a href=\"javascript:prompt_text_act('Are you sure?(Enter Y to proceed)','"+display.getId()+"_DELETEPROPERTY','"+formatter.escapeJs(s)+"')\">";
	    ret+="<IMG SRC=\""+((String)params.get("model_image_path"))+"delete.gif\" Alt='Delete' hspace=\"1\" vspace=\"1\" BORDER=0></A>";
	    ret +="<a href=\"javascript:act('"+display.getId()+"_EDITPROPERTY','"+formatter.escapeJs(s)+"')\">";
	    ret+="<IMG SRC=\""+((String)params.get("model_image_path"))+"edit.gif\" Alt='Edit' hspace=\"1\" vspace=\"1\" BORDER=0></A>";
	    ret +="</TD>";
	    ret +="</TR>";
	}
	ret +="<TR>";
	ret +="<TD>";
	ret +="<BR><BR>";
	ret +="</TD>";
	ret +="<TD colspan=2>";
	ret +="</TD>";
	ret +="</TR>";
	ret +="<TR>";
	ret +="<TD colspan=3>";
	// The name typed at this prompt reaches process as PROMPT for ADDPROPERTY.
	ret +="<a href=\"javascript:prompt_act('"+display.getId()+"_ADDPROPERTY','')\">";
	ret+="<IMG SRC=\""+((String)params.get("model_image_path"))+"approve.gif\" Alt='Add Property' hspace=\"1\" vspace=\"1\" BORDER=0></A>";
	ret +="<font color=silver>Add a Property</font>";
	ret +="</TD>";
	ret +="</TR>";
	String entity = display.getString_param("entity");
	// A null or empty entity closes the table with no edit form. CANCELEDIT and every save and
	// delete of the edited item reset it to "".
	if(entity==null||entity.equals("")) {
	    return ret+="</TABLE>";
	}
	else {
	    ret +="<TR>";
	    ret +="<TD>";
	    ret +="<BR><BR>";
	    ret +="</TD>";
	    ret +="<TD colspan=2>";
	    ret +="</TD>";
	    ret +="</TR>";
	    ret +="<TR>";
	    ret +="<TD colspan=3 bgcolor=\"#00001A\">";
	    ret +="<font color=white><b>Edit Property "+formatter.escapeHtml(entity)+"</b></font>";
	    ret +="</TD>";
	    ret +="</TR>";
	    ret +="<TR>";
	    ret +="<TD>";
	    ret +="<font color=white>Name</font><BR>";
	    ret +="</TD>";
	    ret +="<TD colspan=2>";
	    ret +="<font color=white>"+formatter.escapeHtml(entity)+"</font><BR>";
	    ret +="</TD>";
	    ret +="</TR>";

	    ret +="<TR>";
	    ret +="<TD>";
	    ret +="<font color=white>Function</font>";
	    ret +="</TD>";
	    ret +="<TD colspan=2>";
	    // A name set in "entity" but missing from the map gets an empty input in place of a stored
	    // value.
	    if (properties.get(entity)!=null) {
		// The input name display id plus "_value" is the field SAVEPROPERTY reads.
		ret +="<INPUT TYPE=TEXTBOX NAME=\""+display.getId()+"_value\" VALUE=\""+formatter.escapeHtml(properties.get(entity))+"\">";
	    }
	    else {
		ret +="<INPUT TYPE=TEXTBOX NAME=\""+display.getId()+"_value\" VALUE=\"\">";
	    }
	    ret +="</TD>";
	    ret +="</TR>";

	    ret +="<TR>";
	    ret += "<TD valign=top colspan=3 align=right>";
	    ret +="<BR><BR><TABLE bgcolor=gray cellpadding=0 cellspacing=1><TR><TD width=70 align=center bgcolor=black>";
	    ret +="<A HREF=\"javascript:act('"+display.getId()+"_SAVEPROPERTY','0')\"><font color=white>Save</font></A>";
	    ret +="</TD><TD bgcolor=black width=70 align=center>";
	    ret +="<A HREF=\"javascript:act('"+display.getId()+"_CANCELEDIT','0')\"><font color=white>Cancel</font></A>";
	    ret +="</TD></TR>";

	    ret +="</TABLE>";
	    ret +="</TD>";
	    ret +="</TR>";
	    ret +="</TABLE>";
	    return ret;
	}
    }



    /**
     * Lists templates as name and value rows with delete and edit links, plus an add link. When
     * "entity" is set, it draws a form whose field names match those SAVETEMPLATE reads.
     */
    private static String generate_template_view(Map params, cciHttpDisplay display)throws cciException {
	String ret = "";
	cciEnv env = (cciEnv)display.get_param("env");
	Map templates = env.getTemplates();
	// The names, gifs and htmldisplay maps are looked up by the template's value, not by its name.
	Map names = env.get_names();
	Map gifs = env.get_gifs();
	Map htmldisplay = env.get_htmldisplay();
	ret +="<BR><BR>";
	ret +="<TABLE width=90% bgcolor=\"#003366\" border=0 cellspacing=0 cellpadding=0>";
	ret +="<TR>";
	ret +="<TD bgcolor=\"#00001A\">";
	ret +="<font color=white>Name</font>";
	ret +="</TD>";
	ret +="<TD bgcolor=\"#00001A\">";
	ret +="<font color=white>Type</font>";
	ret +="</TD>";
	ret +="<TD bgcolor=\"#00001A\">";
	ret +="<font color=white>Actions</font>";
	ret +="</TD>";
	ret +="</TR>";
	Iterator i = templates.keySet().iterator();
	while(i.hasNext()) {
	    String s = (String)i.next();
	    String val = (String)templates.get(s);

	    ret +="<TR>";
	    ret +="<TD>";
	    ret +="<font color=white>"+formatter.escapeHtml(s)+"</font>";
	    ret +="</TD>";
	    ret +="<TD>";
	    ret +="<font color=white>"+formatter.escapeHtml(val)+"</font>";
	    ret +="</TD>";
	    ret +="<TD>";
	    ret +="<a href=\"javascript:prompt_text_act('Are you sure?(Enter Y to proceed)','"+display.getId()+"_DELETETEMPLATE','"+formatter.escapeJs(s)+"')\">";
	    ret+="<IMG SRC=\""+((String)params.get("model_image_path"))+"delete.gif\" Alt='Delete' hspace=\"1\" vspace=\"1\" BORDER=0></A>";
	    ret +="<a href=\"javascript:act('"+display.getId()+"_EDITTEMPLATE','"+formatter.escapeJs(s)+"')\">";
	    ret+="<IMG SRC=\""+((String)params.get("model_image_path"))+"edit.gif\" Alt='Edit' hspace=\"1\" vspace=\"1\" BORDER=0></A>";
	    ret +="</TD>";
	    ret +="</TR>";
	}
	ret +="<TR>";
	ret +="<TD>";
	ret +="<BR><BR>";
	ret +="</TD>";
	ret +="<TD colspan=2>";
	ret +="</TD>";
	ret +="</TR>";
	ret +="<TR>";
	ret +="<TD colspan=3>";
	ret +="<a href=\"javascript:prompt_act('"+display.getId()+"_ADDTEMPLATE','')\">";
	ret+="<IMG SRC=\""+((String)params.get("model_image_path"))+"approve.gif\" Alt='Add Template' hspace=\"1\" vspace=\"1\" BORDER=0></A>";
	ret +="<font color=silver>Add a Template</font>";
	ret +="</TD>";
	ret +="</TR>";
	String entity = display.getString_param("entity");
	if(entity==null||entity.equals("")) {
	    return ret+="</TABLE>";
	}
	else {
	    // val is the template's stored value. It fills the Class input and is the key for the Http
	    // Class, IDE Name and Gif fields below.
	    String val = (String)templates.get(entity);
	    ret +="<TR>";
	    ret +="<TD>";
	    ret +="<BR><BR>";
	    ret +="</TD>";
	    ret +="<TD colspan=2>";
	    ret +="</TD>";
	    ret +="</TR>";
	    ret +="<TR>";
	    ret +="<TD colspan=3 bgcolor=\"#00001A\">";
	    ret +="<font color=white><b>Edit Template "+formatter.escapeHtml(entity)+"</b></font>";
	    ret +="</TD>";
	    ret +="</TR>";
	    ret +="<TR>";
	    ret +="<TD>";
	    ret +="<font color=white>Name</font><BR>";
	    ret +="</TD>";
	    ret +="<TD colspan=2>";
	    ret +="<font color=white>"+formatter.escapeHtml(entity)+"</font><BR>";
	    ret +="</TD>";
	    ret +="</TR>";

	    ret +="<TR>";
	    ret +="<TD>";
	    ret +="<font color=white>Class</font>";
	    ret +="</TD>";
	    ret +="<TD colspan=2>";
	    ret +="<INPUT TYPE=TEXTBOX NAME=\""+display.getId()+"_class\" VALUE=\""+formatter.escapeHtml(val)+"\">";
	    ret +="</TD>";
	    ret +="</TR>";

	    ret +="<TR>";
	    ret +="<TD>";
	    ret +="<font color=white>Http Class</font>";
	    ret +="</TD>";
	    ret +="<TD colspan=2>";
	    // The Http Class field shows the runtime class name of the object registered for val. It
	    // is left blank when there is none or when the entry equals "".
	    if (htmldisplay.get(val)!=null && !htmldisplay.get(val).equals("")) {
		ret +="<INPUT TYPE=TEXTBOX NAME=\""+display.getId()+"_httpclass\" VALUE=\""+htmldisplay.get(val).getClass().getName()+"\">";
	    }
	    else {
		ret +="<INPUT TYPE=TEXTBOX NAME=\""+display.getId()+"_httpclass\" VALUE=\"\">";
	    }
	    ret +="</TD>";
	    ret +="</TR>";

	    ret +="<TR>";
	    ret +="<TD>";
	    ret +="<font color=white>IDE Name</font>";
	    ret +="</TD>";
	    ret +="<TD colspan=2>";
	    ret +="<INPUT TYPE=TEXTBOX NAME=\""+display.getId()+"Idename\" VALUE=\""+formatter.escapeHtml(names.get(val))+"\">";
	    ret +="</TD>";
	    ret +="</TR>";
	    ret +="<TR>";
	    ret +="<TD>";
	    ret +="<font color=white>Gif</font>";
	    ret +="</TD>";
	    ret +="<TD colspan=2>";
	    ret +="<INPUT TYPE=TEXTBOX NAME=\""+display.getId()+"_gif\" VALUE=\""+formatter.escapeHtml(gifs.get(val))+"\">";
	    ret +="</TD>";
	    ret +="</TR>";

	    ret +="<TR>";
	    ret += "<TD valign=top colspan=3 align=right>";
	    ret +="<BR><BR><TABLE bgcolor=gray cellpadding=0 cellspacing=1><TR><TD width=70 align=center bgcolor=black>";
	    ret +="<A HREF=\"javascript:act('"+display.getId()+"_SAVETEMPLATE','0')\"><font color=white>Save</font></A>";
	    ret +="</TD><TD bgcolor=black width=70 align=center>";
	    ret +="<A HREF=\"javascript:act('"+display.getId()+"_CANCELEDIT','0')\"><font color=white>Cancel</font></A>";
	    ret +="</TD></TR>";

	    ret +="</TABLE>";
	    ret +="</TD>";
	    ret +="</TR>";
	    ret +="</TABLE>";
	    return ret;
	}
    }

    /**
     * Lists data sources from the env's node map, showing each node's NAME and DBID attributes,
     * with delete, edit and add links. When "entity" names a source, it draws the edit form that
     * SAVEDATASOURCE reads back.
     */
    private static String generate_datasource_view(Map params,cciHttpDisplay display)throws cciException {
	String ret = "";
	cciEnv env = (cciEnv)display.get_param("env");
	Map datasource_info = env.get_datasource_info();
	ret +="<BR><BR>";
	ret +="<TABLE width=90% bgcolor=\"#003366\" border=0 cellspacing=0 cellpadding=0>";
	ret +="<TR>";
	ret +="<TD bgcolor=\"#00001A\">";
	ret +="<font color=white>Name</font>";
	ret +="</TD>";
	ret +="<TD bgcolor=\"#00001A\">";
	ret +="<font color=white>Type</font>";
	ret +="</TD>";
	ret +="<TD bgcolor=\"#00001A\">";
	ret +="<font color=white>Actions</font>";
	ret +="</TD>";
	ret +="</TR>";
	// Rows follow the iteration order of the map's values. Each action link carries the node's
	// NAME attribute, not its map key.
	Iterator i = datasource_info.values().iterator();
	while(i.hasNext()) {
	    ElementNode node = (ElementNode)i.next();
	    ret +="<TR>";
	    ret +="<TD>";
	    ret +="<font color=white>"+formatter.escapeHtml(node.getAttribute("NAME"))+"</font>";
	    ret +="</TD>";
	    ret +="<TD>";
	    ret +="<font color=white>"+formatter.escapeHtml(node.getAttribute("DBID"))+"</font>";
	    ret +="</TD>";
	    ret +="<TD>";
	    ret +="<a href=\"javascript:prompt_text_act('Are you sure?(Enter Y to proceed)','"+display.getId()+"_DELETEDATASOURCE','"+formatter.escapeJs(node.getAttribute("NAME"))+"')\">";
	    ret+="<IMG SRC=\""+((String)params.get("model_image_path"))+"delete.gif\" Alt='Delete' hspace=\"1\" vspace=\"1\" BORDER=0></A>";
	    ret +="<a href=\"javascript:act('"+display.getId()+"_EDITDATASOURCE','"+formatter.escapeJs(node.getAttribute("NAME"))+"')\">";
	    ret+="<IMG SRC=\""+((String)params.get("model_image_path"))+"edit.gif\" Alt='Edit' hspace=\"1\" vspace=\"1\" BORDER=0></A>";
	    ret +="</TD>";
	    ret +="</TR>";
	}
	ret +="<TR>";
	ret +="<TD>";
	ret +="<BR><BR>";
	ret +="</TD>";
	ret +="<TD colspan=2>";
	ret +="</TD>";
	ret +="</TR>";
	ret +="<TR>";
	ret +="<TD colspan=3>";
	ret +="<a href=\"javascript:prompt_act('"+display.getId()+"_ADDDATASOURCE','')\">";
	ret+="<IMG SRC=\""+((String)params.get("model_image_path"))+"approve.gif\" Alt='Add Datasource' hspace=\"1\" vspace=\"1\" BORDER=0></A>";
	ret +="<font color=silver>Add a Datasource</font>";
	ret +="</TD>";
	ret +="</TR>";
	String entity = display.getString_param("entity");
	if(entity==null||entity.equals("")) {
	    return ret+="</TABLE>";
	}
	else {
	    // The node is looked up by the map key held in "entity". ADDDATASOURCE stores nodes under
	    // the same string it puts in NAME.
	    ElementNode node = (ElementNode)datasource_info.get(entity);
	    ret +="<TR>";
	    ret +="<TD>";
	    ret +="<BR><BR>";
	    ret +="</TD>";
	    ret +="<TD colspan=2>";
	    ret +="</TD>";
	    ret +="</TR>";
	    ret +="<TR>";
	    ret +="<TD colspan=3 bgcolor=\"#00001A\">";
	    ret +="<font color=white><b>Edit Datasource "+formatter.escapeHtml(entity)+"</b></font>";
	    ret +="</TD>";
	    ret +="</TR>";
	    ret +="<TR>";
	    ret +="<TD>";
	    ret +="<font color=white>Name</font><BR>";
	    ret +="</TD>";
	    ret +="<TD colspan=2>";
	    ret +="<font color=white>"+formatter.escapeHtml(entity)+"</font><BR>";
	    ret +="</TD>";
	    ret +="</TR>";
	    ret +="<TR>";
	    ret +="<TD>";
	    ret +="<font color=white>Database Type</font>";
	    ret +="</TD>";
	    ret +="<TD colspan=2>";
	    String type = node.getAttribute("DBID");
	    // Offers four fixed database types. The option equal to the node's current DBID is marked
	    // SELECTED, and if none matches, the browser's default choice is submitted.
	    ret +="<SELECT NAME=\""+display.getId()+"_dbid\">";
	    ret +="<OPTION VALUE=\"CLOUDSCAPE\" "+(type.equals("CLOUDSCAPE")?"SELECTED":"")+">";
	    ret +="Cloudscape";
	    ret +="</OPTION>";
	    ret +="<OPTION VALUE=\"SQLSERVER\" "+(type.equals("SQLSERVER")?"SELECTED":"")+">";
	    ret +="SQL Server";
	    ret +="</OPTION>";
	    ret +="<OPTION VALUE=\"ORACLE\" "+(type.equals("ORACLE")?"SELECTED":"")+">";
	    ret +="Oracle";
	    ret +="</OPTION>";
	    ret +="<OPTION VALUE=\"HSQL\" "+(type.equals("HSQL")?"SELECTED":"")+">";
	    ret +="HSQLDB";
	    ret +="</OPTION>";
	    ret +="</SELECT><BR><BR>";
	    ret +="</TD>";
	    ret +="</TR>";
	    ret +="<TR>";
	    ret +="<TD>";
	    ret +="<font color=white>URL</font>";
	    ret +="</TD>";
	    ret +="<TD colspan=2>";
	    ret +="<INPUT TYPE=TEXTBOX NAME=\""+display.getId()+"_url\" VALUE=\""+formatter.escapeHtml(node.getAttribute("URL"))+"\">";
	    ret +="</TD>";
	    ret +="</TR>";
	    ret +="<TR>";
	    ret +="<TD>";
	    ret +="<font color=white>DRIVER</font>";
	    ret +="</TD>";
	    ret +="<TD colspan=2>";
	    ret +="<INPUT TYPE=TEXTBOX NAME=\""+display.getId()+"_driver\" VALUE=\""+formatter.escapeHtml(node.getAttribute("DRIVER"))+"\">";
	    ret +="</TD>";
	    ret +="</TR>";
	    ret +="<TR>";
	    ret +="<TD>";
	    ret +="<font color=white>User Id</font>";
	    ret +="</TD>";
	    ret +="<TD colspan=2>";
	    ret +="<INPUT TYPE=TEXTBOX NAME=\""+display.getId()+"_userid\" VALUE=\""+formatter.escapeHtml(node.getAttribute("USERNAME"))+"\">";
	    ret +="</TD>";
	    ret +="</TR>";
	    ret +="<TR>";
	    ret +="<TD>";
	    ret +="<font color=white>Password</font>";
	    ret +="</TD>";
	    ret +="<TD colspan=2>";
	    // The stored password is written into a plain text input, HTML-escaped like the other
	    // fields.
	    ret +="<INPUT TYPE=TEXTBOX NAME=\""+display.getId()+"_password\" VALUE=\""+formatter.escapeHtml(node.getAttribute("PASSWORD"))+"\">";
	    ret +="</TD>";
	    ret +="</TR>";

	    // The Other Params text area starts empty. Anything entered there is parsed line by line
	    // into extra node attributes when the form is saved.
	    String other="";
	    ret +="<TR>";
	    ret +="<TD>";
	    ret +="<font color=white>Other Params</font>";
	    ret +="</TD>";
	    ret +="<TD colspan=2>";
	    ret +="<TEXTAREA NAME=\""+display.getId()+"_other\" COLS=40 ROWS=5>";
	    ret +=other;
	    ret +="</TEXTAREA>";
	    ret +="</TD>";
	    ret +="</TR>";
	    ret +="<TR>";
	    ret += "<TD valign=top colspan=3 align=right>";
	    ret +="<BR><BR><TABLE bgcolor=gray cellpadding=0 cellspacing=1><TR><TD width=70 align=center bgcolor=black>";
	    ret +="<A HREF=\"javascript:act('"+display.getId()+"_SAVEDATASOURCE','0')\"><font color=white>Save</font></A>";
	    ret +="</TD><TD bgcolor=black width=70 align=center>";
	    ret +="<A HREF=\"javascript:act('"+display.getId()+"_CANCELEDIT','0')\"><font color=white>Cancel</font></A>";
	    ret +="</TD></TR>";

	    ret +="</TABLE>";
	    ret +="</TD>";
	    ret +="</TR>";
	    ret +="</TABLE>";
	    return ret;
	}
    }

    /**
     * Frames the privilege-based menu entries between a top image row and a bottom image row, in a
     * fixed 100-pixel-wide column.
     */
    private static String generate_menu(Map params,cciHttpDisplay display) {
	String ret = "";
	ret += "<TABLE cellPadding=0 cellSpacing=0 width =100 align=center height=100%>";
	ret += "<TR>";
	ret += "<TD bgcolor=\"#00001A\" height=20 width = 100 align=center background = \""+((String)params.get("model_image_path"))+"cimage.gif\">";
	ret += "</TD>";
	ret += "</TR>";
	ret += "<TR>";
	ret += "<TD bgcolor=\"#444444\" height=1 width = 100 align=center>";
	ret += "</TD>";
	ret += "</TR>";
	ret += generate_menu_items(params,display);
	ret += "<TR>";
	ret += "<TD bgcolor=\"#00001A\" width = 100 align=center background = \""+((String)params.get("model_image_path"))+"cimage.gif\">";
	ret += "</TD>";
	ret += "</TR>";
	ret += "</TABLE>";
	return ret;
    }

    /**
     * Returns an empty string whatever its arguments; this display renders only through the
     * two-argument present.
     */
    public String present(HashMap params, String entityId, String prefix, cciCache cache) throws cciException
    {

      return "";

    }

    /**
     * Does nothing with its arguments; actions are handled by the two-argument process.
     */
    public void process(HttpServletRequest r, String entityId, cciCache cache) throws cciException
    {


    }
}
