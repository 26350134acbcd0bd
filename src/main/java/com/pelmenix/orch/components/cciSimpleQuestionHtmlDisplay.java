/*
 * Renders an HTML edit form for a simple-question entity held in the cache, and applies a
 * submitted form back to that entity. present looks the entity up by id, returns an empty string
 * unless it is a cciSimpleQuestion, and builds a table of inputs whose names are the entity id
 * plus a fixed suffix; process reads request parameters with those same names and calls the
 * matching setters. process then runs option-list actions (add, delete, move up, move down) found
 * in the ACTION parameter, taking the target option key from PAGEPARAMS. present and process have
 * to keep their parameter names in step, or edits made in the form are silently dropped.
 */
package com.pelmenix.orch.components;

import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.controller.cciHtmlDisplayFunction;
import com.pelmenix.orch.controller.cciHttpDisplay;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.utils.OrderedMap;

import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

public class cciSimpleQuestionHtmlDisplay implements cciHtmlDisplayFunction{
	public String present(HashMap params,cciHttpDisplay display) throws cciException{
		// The display's id serves as both the cache key and the action prefix, so the input names
		// and the act() action names share the same leading id.
		return present(params,display.getId(),display.getId(),display.getCache());
	}
	public void process(HttpServletRequest request,cciHttpDisplay display) throws cciException{
		// Delegates with the display's id and cache; process needs no prefix because it only reads
		// input names built from the entity id.
		process(request,display.getId(),display.getCache());
	}
	/**
	 * params is read only for "model_image_path" in the options table; entityId picks the cached
	 * entity and prefixes every input name; prefix starts every act() action name. The HTML is
	 * built by plain string concatenation and returned whole.
	 */
	public String present(HashMap params,String entityId,String prefix,cciCache cache) throws cciException{
		Object entity=cache.getEntity(entityId);
		// Anything that is not a cciSimpleQuestion, including a missing entry, renders as nothing
		// rather than failing, so a caller can safely call present for any entity id.
		if (!(entity instanceof cciSimpleQuestion))
			return "";
		cciSimpleQuestion question=(cciSimpleQuestion)entity;
		// The options map is read here and rendered after the property rows; a null map is handled
		// at the options table.
		OrderedMap questionoptions=question.get_options();
		String ret="";
		ret+="<TABLE cellpadding=0 cellspacing=0>";
		ret+="<TR><TD bgcolor=black colspan=2><font color=white><b>";
		// String.valueOf turns a null name into "null" before escaping, so the header never throws
		// on a missing name.
		ret+="Edit Question: "+escapeHtml(String.valueOf(question.getName()));
		ret+="</b></font></TD></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="Name";
		ret+="</TD><TD bgcolor=gray>";
		// Input names are entityId plus a suffix, e.g. id "q1" gives "q1_name"; process reads
		// exactly these names, so renaming one here means process no longer sees it.
		ret+="<INPUT TYPE=TEXTBOX NAME=\""+entityId+"_name\" VALUE=\""+escapeHtml(String.valueOf(question.getName()))+"\">";
		ret+="</TD gray></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="Type";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<SELECT NAME=\""+entityId+"_type\">";
		// equals is called on getType(), so the type is expected to be non-null here; only one of
		// the three options can carry "selected".
		ret+="<OPTION VALUE=\"SingleSelect\""+((question.getType().equals("SingleSelect"))?("selected"):(""))+"> Single Select</OPTION>";
		ret+="<OPTION VALUE=\"MultiSelect\""+((question.getType().equals("MultiSelect"))?("selected"):(""))+"> Multi Select</OPTION>";
		ret+="<OPTION VALUE=\"FreeForm\""+((question.getType().equals("FreeForm"))?("selected"):(""))+"> Free Form</OPTION>";
		ret+="</SELECT>";
		ret+="</TD gray></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="Control Type";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<SELECT NAME=\""+entityId+"_control_type\">";
		// Same pattern for control type; when process sees a different value here it also resets
		// the control attributes to that type's defaults.
		ret+="<OPTION VALUE=\"DropDown\""+((question.get_control_type().equals("DropDown"))?("selected"):(""))+"> Drop Down</OPTION>";
		ret+="<OPTION VALUE=\"TextBox\""+((question.get_control_type().equals("TextBox"))?("selected"):(""))+"> Text Box</OPTION>";
		ret+="<OPTION VALUE=\"TextArea\""+((question.get_control_type().equals("TextArea"))?("selected"):(""))+"> Text Area</OPTION>";
		ret+="<OPTION VALUE=\"Radio\""+((question.get_control_type().equals("Radio"))?("selected"):(""))+"> Radio</OPTION>";
		ret+="<OPTION VALUE=\"CheckBox\""+((question.get_control_type().equals("CheckBox"))?("selected"):(""))+"> Check Box</OPTION>";
		ret+="</SELECT>";
		ret+="</TD></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="Normalize slot";
		ret+="</TD><TD bgcolor=gray>";
		// Each boolean is a radio pair with exactly one checked, so the browser always submits
		// "true" or "false", and process hands that string straight to the setter.
		ret+="<INPUT TYPE=RADIO NAME=\""+entityId+"_norm\" VALUE=true "+(question.isSlotNormalized()?"checked":"")+">True";
		ret+="<INPUT TYPE=RADIO NAME=\""+entityId+"_norm\" VALUE=false "+(question.isSlotNormalized()?"":"checked")+">False";
		ret+="</TD></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="Control Attributes";
		ret+="</TD><TD bgcolor=gray>";
		// On save this value can be overwritten: process applies it first, then replaces it with
		// defaults if the control type changed.
		ret+="<INPUT TYPE=TEXTBOX NAME=\""+entityId+"_attrs\" VALUE=\""+escapeHtml(String.valueOf(question.getControlAttributes()))+"\">";
		ret+="</TD></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="Report Db Table";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<INPUT TYPE=TEXTBOX NAME=\""+entityId+"_dbtable\" VALUE=\""+escapeHtml(String.valueOf(question.getdbtable()))+"\">";
		ret+="</TD></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="Report Db Column";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<INPUT TYPE=TEXTBOX NAME=\""+entityId+"_dbcol\" VALUE=\""+escapeHtml(String.valueOf(question.getdbcolumn()))+"\">";
		ret+="</TD></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="Report Db Column type";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<INPUT TYPE=TEXTBOX NAME=\""+entityId+"_dbcoltype\" VALUE=\""+escapeHtml(String.valueOf(question.getdbcolumntype()))+"\">";
		ret+="</TD></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="COlumn Properties";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<INPUT TYPE=TEXTBOX NAME=\""+entityId+"_colproperties\" VALUE=\""+escapeHtml(String.valueOf(question.getcolumnProperties()))+"\">";
		ret+="</TD></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="Display Group Id";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<INPUT TYPE=TEXTBOX NAME=\""+entityId+"_displaygroupid\" VALUE=\""+escapeHtml(String.valueOf(question.getdisplaygroupid()))+"\">";
		ret+="</TD></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="Dbid (Use if Datasource is a database)";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<INPUT TYPE=TEXTBOX NAME=\""+entityId+"_dbid\" VALUE=\""+escapeHtml(String.valueOf(question.getDbId()))+"\">";
		ret+="</TD></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="Linked Filters";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<INPUT TYPE=TEXTBOX NAME=\""+entityId+"_linkedFilters\" VALUE=\""+escapeHtml(String.valueOf(question.getlinkedfilters()))+"\">";
		ret+="</TD></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="Reporting Usage";
		ret+="</TD><TD bgcolor=gray>";
		// If the stored report type is neither "View" nor "Filter", neither radio is checked;
		// browsers then submit nothing for this group, so process leaves the report type as it
		// was.
		ret+="<INPUT TYPE=RADIO NAME=\""+entityId+"_reportType\" VALUE=\"View\" "+ (question.getRepType().equals("View")?"checked":"") +">View";
		ret+="<INPUT TYPE=RADIO NAME=\""+entityId+"_reportType\" VALUE=\"Filter\" "+ (question.getRepType().equals("Filter")?"checked":"") +">Filter";
		ret+="</TD></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="Clone onLoad";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<INPUT TYPE=RADIO NAME=\""+entityId+"_clone\" VALUE=true "+(question.cloneOnLoad()?"checked":"")+">True";
		ret+="<INPUT TYPE=RADIO NAME=\""+entityId+"_clone\" VALUE=false "+(question.cloneOnLoad()?"":"checked")+">False";
		ret+="</TD></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="Alphabetic Order";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<INPUT TYPE=RADIO NAME=\""+entityId+"_alphaorder\" VALUE=true "+(question.getAlphaOrder()?"checked":"")+">True";
		ret+="<INPUT TYPE=RADIO NAME=\""+entityId+"_alphaorder\" VALUE=false "+(question.getAlphaOrder()?"":"checked")+">False";
		ret+="</TD></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="AlwaysActive";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<INPUT TYPE=RADIO NAME=\""+entityId+"_alwaysactive\" VALUE=true "+(question.isAlwaysActive()?"checked":"")+">True";
		ret+="<INPUT TYPE=RADIO NAME=\""+entityId+"_alwaysactive\" VALUE=false "+(question.isAlwaysActive()?"":"checked")+">False";
		ret+="</TD></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="AutoSubmit";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<INPUT TYPE=RADIO NAME=\""+entityId+"_autosubmit\" VALUE=true "+(question.get_autosubmit()?"checked":"")+">True";
		ret+="<INPUT TYPE=RADIO NAME=\""+entityId+"_autosubmit\" VALUE=false "+(question.get_autosubmit()?"":"checked")+">False";
		ret+="</TD gray></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="AutoRefresh";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<INPUT TYPE=RADIO NAME=\""+entityId+"_autorefresh\" VALUE=true "+(question.getAutoRefresh()?"checked":"")+">True";
		ret+="<INPUT TYPE=RADIO NAME=\""+entityId+"_autorefresh\" VALUE=false "+(question.getAutoRefresh()?"":"checked")+">False";
		ret+="</TD gray></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="AutoChange";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<INPUT TYPE=RADIO NAME=\""+entityId+"_autochange\" VALUE=true "+(question.getAutoChange()?"checked":"")+">True";
		ret+="<INPUT TYPE=RADIO NAME=\""+entityId+"_autochange\" VALUE=false "+(question.getAutoChange()?"":"checked")+">False";
		ret+="</TD gray></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="Required";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<INPUT TYPE=RADIO NAME=\""+entityId+"_required\" VALUE=true "+(question.get_required()?"checked":"")+">True";
		ret+="<INPUT TYPE=RADIO NAME=\""+entityId+"_required\" VALUE=false "+(question.get_required()?"":"checked")+">False";
		ret+="</TD gray></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="Allow None";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<INPUT TYPE=RADIO NAME=\""+entityId+"_allownone\" VALUE=true "+(question.getAllowNone()?"checked":"")+">True";
		ret+="<INPUT TYPE=RADIO NAME=\""+entityId+"_allownone\" VALUE=false "+(question.getAllowNone()?"":"checked")+">False";
		ret+="</TD gray></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="Keep Picks";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<INPUT TYPE=RADIO NAME=\""+entityId+"_keeppicks\" VALUE=true "+(question.getKeepPicks()?"checked":"")+">True";
		ret+="<INPUT TYPE=RADIO NAME=\""+entityId+"_keeppicks\" VALUE=false "+(question.getKeepPicks()?"":"checked")+">False";
		ret+="</TD gray></TR>";
		
		ret+="<TR><TD bgcolor=gray>";
		ret+="Is Hidden";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<INPUT TYPE=RADIO NAME=\""+entityId+"_hidden\" VALUE=true "+(question.isHidden()?"checked":"")+">True";
		ret+="<INPUT TYPE=RADIO NAME=\""+entityId+"_hidden\" VALUE=false "+(question.isHidden()?"":"checked")+">False";
		ret+="</TD gray></TR>";

		ret+="<TR><TD bgcolor=gray>";
		ret+="Show Controls with No Options";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<INPUT TYPE=RADIO NAME=\""+entityId+"_nooptioncontrols\" VALUE=true "+(question.getShowControlsWithNoOptions()?"checked":"")+">True";
		ret+="<INPUT TYPE=RADIO NAME=\""+entityId+"_nooptioncontrols\" VALUE=false "+(question.getShowControlsWithNoOptions()?"":"checked")+">False";
		ret+="</TD gray></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="EliminateAllOptions";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<INPUT TYPE=RADIO NAME=\""+entityId+"_eliminatealloptions\" VALUE=true "+(question.isEleminateAllOptions()?"checked":"")+">True";
		ret+="<INPUT TYPE=RADIO NAME=\""+entityId+"_eliminatealloptions\" VALUE=false "+(question.isEleminateAllOptions()?"":"checked")+">False";
		ret+="</TD gray></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="Default(pipe-separated)";
		ret+="</TD><TD bgcolor=gray>";
		// The default is edited as a single text value; any splitting on pipes happens inside the
		// question's setter, not here.
		ret+="<INPUT TYPE=TEXTBOX NAME=\""+entityId+"_default\" VALUE=\""+escapeHtml(String.valueOf(question.get_default()))+"\">";
		ret+="</TD gray></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="Mask";
		ret+="</TD><TD bgcolor=gray>";
		// The mask input is named entityId+"xmask" with no underscore; process reads the same
		// name, and the select below passes this name to popctrl.
		ret+="<INPUT TYPE=TEXTBOX NAME=\""+entityId+"xmask\" VALUE=\""+escapeHtml(String.valueOf(question.get_mask()))+"\">";
		// This select is named MASK and process never reads it; it only supplies a preset to
		// popctrl through onChange.
		ret+="<select name=\"MASK\" onChange=\"popctrl('"+entityId+"xmask',this)\">";
		ret+="<option value=\"A+\">A+(Alpha)</option>";
		ret+="<option value=\"A20\">A20(20 Chars)</option>";
		ret+="<option value=\"#+\">#+(Number)</option>";
		ret+="<option value=\"#10\">#10(10 Digits)</option>";
		ret+="<option value=\"SSN\">SSN</option>";
		ret+="<option value=\"CALENDAR\">Calendar</option>";
		ret+="<option value=\"ZIP\">ZIP</option>";
		ret+="<option value=\"USPHONE\">USPHONE</option>";
		ret+="<option value=\"INTPHONE\">INTPHONE</option>";
		ret+="</select>";
		ret+="</TD gray></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="External Key";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<INPUT TYPE=TEXTBOX NAME=\""+entityId+"_external\" VALUE=\""+escapeHtml(String.valueOf(question.getExternal()))+"\">";
		ret+="</TD gray></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="Label";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<TEXTAREA ROWS=5 COLS=30 NAME=\""+entityId+"_label\" >";
		// Escaping the label keeps text such as "</TEXTAREA>" inside it from closing the element
		// early.
		ret+=escapeHtml(String.valueOf(question.getLabel()));
		ret+="</TEXTAREA>";
		ret+="</TD gray></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="Help Text";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<TEXTAREA ROWS=5 COLS=30 NAME=\""+entityId+"_help\" >";
		ret+=escapeHtml(String.valueOf(question.get_help()));
		ret+="</TEXTAREA>";
		ret+="</TD gray></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="Dropdown Source";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<SELECT NAME=\""+entityId+"_dd_population\">";
		// The source is stored as an integer code from 1 to 4; the chosen code is submitted as a
		// string, e.g. "3", and handed to set_dd_population. A stored code outside 1 to 4 marks no
		// option, so browsers show and submit the first, "1".
		ret+="<OPTION VALUE=\"1\" "+((question.get_dd_population()==1)?"selected":"")+">Static </OPTION>";
		ret+="<OPTION VALUE=\"2\" "+((question.get_dd_population()==2)?"selected":"")+">DB </OPTION>";
		ret+="<OPTION VALUE=\"3\" "+((question.get_dd_population()==3)?"selected":"")+">Dynamic DB </OPTION>";
		ret+="<OPTION VALUE=\"4\" "+((question.get_dd_population()==4)?"selected":"")+">Composite </OPTION>";
		ret+="</SELECT>";
		ret+="</TD gray></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="Datasource";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<INPUT TYPE=TEXTBOX NAME=\""+entityId+"_datasource\" VALUE=\""+escapeHtml(String.valueOf(question.get_datasource()))+"\">";
		ret+="</TD gray></TR>";
		ret+="<TR><TD bgcolor=gray>";
		ret+="Data Extract (SQL/Composite)";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<TEXTAREA ROWS=5 COLS=30 NAME=\""+entityId+"_datasql\" >";
		ret+=escapeHtml(String.valueOf(question.get_datasql()));
		ret+="</TEXTAREA>";
		ret+="</TD gray></TR>";
		ret+="<TR><TD colspan=2 bgcolor=gray align=right>";
		ret+="<TABLE bgcolor=gray cellpadding=0 cellspacing=1><TR><TD width=70 align=center bgcolor=black>";
		// Done sends prefix+"_DONEENTITY" through the page's act() script; the same act() call
		// carries the option actions that process handles.
		ret+="<A HREF=\"javascript:act('"+prefix+"_DONEENTITY','','0')\"><font color=white>Done</font></A>";
		ret+="</TD></TR>";
		ret+="</TABLE>";
		ret+="<TABLE>";
		ret+="<TR>";
		ret+="<TD bgcolor=gray colspan=3>";
		ret+="<font color=black><b>QUESTION OPTIONS</b></font>";
		ret+="</TD>";
		ret+="</TR>";
		ret+="<TR>";
		ret+="<TD bgcolor=gray>";
		ret+="<font color=black><b>Del</b></font>";
		ret+="</TD>";
		ret+="<TD bgcolor=gray>";
		ret+="<font color=black><b>Key</b></font>";
		ret+="</TD>";
		ret+="<TD bgcolor=gray>";
		ret+="<font color=black><b>Description</b></font>";
		ret+="</TD>";
		ret+="</TR>";
		// With no options map, only the header rows and the add row are rendered.
		if (questionoptions!=null){
			Iterator it=questionoptions.iterator();
			while(it.hasNext()){
				// Keys come in the map's order, which the up and down actions in process change,
				// so row order always follows the stored order.
				String key=(String)it.next();
				String value=questionoptions.get(key);
				// The key sits in a single-quoted JS string inside a double-quoted href, so it is
				// escaped for JS first and then for HTML. Example: O'Neil becomes O\'Neil, then
				// O\&#39;Neil; the browser decodes the attribute back to O\'Neil, which JS reads
				// as O'Neil.
				String jsKey=escapeHtml(escapeJs(key));
				ret+="<TR><TD bgcolor=gray align=center>";
				// A missing "model_image_path" concatenates as the text "null", giving image
				// sources such as "nullup.gif".
				ret+="<a href=\"javascript:act('"+prefix+"_UPQUESTIONOPTION','',"+"'"+jsKey+"')\"><IMG SRC=\""+(String)params.get("model_image_path")+"up.gif\" border=0></a>";
				ret+="<a href=\"javascript:act('"+prefix+"_DOWNQUESTIONOPTION','',"+"'"+jsKey+"')\"><IMG SRC=\""+(String)params.get("model_image_path")+"down.gif\" border=0></a>";
				ret+="<a href=\"javascript:act('"+prefix+"_DELETEQUESTIONOPTION','',"+"'"+jsKey+"')\"><IMG SRC=\""+(String)params.get("model_image_path")+"minus.gif\" border=0></a>";
				ret+="</TD><TD bgcolor=gray>";
				// Key and value are HTML-escaped separately for display; only the link argument
				// needs the JS escaping as well.
				ret+="<font color=black><b>"+escapeHtml(key)+"</b></font>";
				ret+="</TD><TD bgcolor=gray>";
				ret+="<font color=black><b>"+escapeHtml(value)+"</b></font>";
				ret+="</TD></TR>";
			}
		}
		ret+="<TR><TD bgcolor=gray align=center>";
		// The add link passes an empty third argument; process takes the new key and value from
		// the two "_add" inputs in this row.
		ret+="<a href=\"javascript:act('"+prefix+"_ADDQUESTIONOPTION','','')\"><IMG SRC=\""+(String)params.get("model_image_path")+"plus.gif\" border=0></a>";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<INPUT TYPE=TEXTBOX NAME=\""+entityId+"_optionkey_add\" VALUE=\""+""+"\">";
		ret+="</TD><TD bgcolor=gray>";
		ret+="<INPUT TYPE=TEXTBOX NAME=\""+entityId+"_optionval_add\" VALUE=\""+""+"\">";
		ret+="</TD></TR>";
		ret+="</TABLE>";
		return ret;
	}
	/**
	 * Replaces the five HTML-special characters with entities and copies everything else, e.g.
	 * a<"b" becomes a&lt;&quot;b&quot;. A null input returns the text "null", which matches what
	 * String.valueOf would have produced.
	 */
	private static String escapeHtml(String s){
		if (s==null)
			return "null";
		// Sixteen spare characters absorb a few entity expansions before the buffer has to grow.
		StringBuffer sb=new StringBuffer(s.length()+16);
		for (int i=0;i<s.length();i++){
			char c=s.charAt(i);
			switch(c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * Makes a string safe inside a quoted JS literal: quotes and backslash get a backslash, % < >
	 * & become \x escapes so they cannot form markup, and CR, LF, U+2028 and U+2029 are escaped
	 * because an unescaped line terminator would end the literal. One pass per character means
	 * escapes are never escaped twice.
	 */
	private static String escapeJs(String s){
		if (s==null)
			return "null";
		StringBuffer sb=new StringBuffer(s.length()+16);
		for (int i=0;i<s.length();i++){
			char c=s.charAt(i);
			switch(c){
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '%': sb.append("\\x25"); break;
				case '<': sb.append("\\x3C"); break;
				case '>': sb.append("\\x3E"); break;
				case '&': sb.append("\\x26"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * Each setter runs only when its parameter is present, so a partial request changes only the
	 * fields it carries; setters receive the raw submitted strings. A non-question entity leaves
	 * the request unhandled.
	 */
	public void process(HttpServletRequest request,String entityId,cciCache cache) throws cciException{
		Object entity=cache.getEntity(entityId);
		if (!(entity instanceof cciSimpleQuestion))
			return;
		cciSimpleQuestion question=(cciSimpleQuestion)entity;
		OrderedMap questionoptions=question.get_options();
		String add_key="";
		int lth=entityId.length()+1;
		// For id "q1" these prefixes give "q1_optionkey_add" and "q1_optionval_add", the add-row
		// inputs that present renders.
		String key_prefix=entityId+"_optionkey_";
		String val_prefix=entityId+"_optionval_";
		// ACTION holds an action name built by present's links, e.g. "q1_ADDQUESTIONOPTION"; the
		// branches at the end match on its text.
		String actionString=request.getParameter("ACTION");
		actionString.substring(entityId.length()+1);
		String val="";
		// setName is the only setter that is handed the cache.
		if ((val=request.getParameter(entityId+"_name"))!=null)
			question.setName(val,cache);
		if ((val=request.getParameter(entityId+"_type"))!=null)
			question.setType(val);
		if ((val=request.getParameter(entityId+"_attrs"))!=null)
			question.setControlAttributes(val);
		if ((val=request.getParameter(entityId+"_label"))!=null)
			question.set_label(val);
		if ((val=request.getParameter(entityId+"_help"))!=null)
			question.set_help(val);
		if ((val=request.getParameter(entityId+"xmask"))!=null)
			question.set_mask(val);
		// A control-type change replaces the attributes with the new type's defaults; because this
		// runs after the "_attrs" update, attributes typed in the same submit are discarded when
		// the type changes. An unchanged type keeps custom attributes.
		if ((val=request.getParameter(entityId+"_control_type"))!=null){
			String oldType=question.get_control_type();
			if (!val.equals(oldType)){
				question.set_control_type(val);
				question.setControlAttributes(question.getDefaultAttributes(question.get_control_type()));
			}
		}
		if ((val=request.getParameter(entityId+"_autosubmit"))!=null)
			question.set_autosubmit(val);
		if ((val=request.getParameter(entityId+"_autorefresh"))!=null)
			question.setAutoRefresh(val);
		if ((val=request.getParameter(entityId+"_autochange"))!=null)
			question.setAutoChange(val);
		if ((val=request.getParameter(entityId+"_required"))!=null)
			question.set_required(val);
		if ((val=request.getParameter(entityId+"_hidden"))!=null)
			question.hide(val);
		if ((val=request.getParameter(entityId+"_allownone"))!=null)
			question.setAllowNone(val);
		if ((val=request.getParameter(entityId+"_keeppicks"))!=null)
			question.setKeepPicks(val);
		if ((val=request.getParameter(entityId+"_nooptioncontrols"))!=null)
			question.setShowControlsWithNoOptions(val);
		if ((val=request.getParameter(entityId+"_eliminatealloptions"))!=null)
			question.setEleminateAllOptions(val);
		if ((val=request.getParameter(entityId+"_dd_population"))!=null)
			question.set_dd_population(val);
		if ((val=request.getParameter(entityId+"_datasource"))!=null)
			question.set_datasource(val);
		if ((val=request.getParameter(entityId+"_datasql"))!=null)
			question.set_datasql(val);
		if ((val=request.getParameter(entityId+"_default"))!=null)
			question.set_default(val);
		if ((val=request.getParameter(entityId+"_external"))!=null)
			question.setExternal(val);
		if ((val=request.getParameter(entityId+"_alwaysactive"))!=null)
			question.setAlwaysActive(val);
		if ((val=request.getParameter(entityId+"_alphaorder"))!=null)
			question.setAlphaOrder(val);
		if ((val=request.getParameter(entityId+"_norm"))!=null)
			question.setSlotNormalize(val);
		if ((val=request.getParameter(entityId+"_clone"))!=null)
			question.setCloneOnLoad(val);
		if ((val=request.getParameter(entityId+"_reportType"))!=null)
			question.setRepType(val);
		if ((val=request.getParameter(entityId+"_dbtable"))!=null)
			question.setdbtable(val);
		if ((val=request.getParameter(entityId+"_dbcol"))!=null)
			question.setdbcolumn(val);
		if ((val=request.getParameter(entityId+"_dbcoltype"))!=null)
			question.setdbcolumntype(val);
		if ((val=request.getParameter(entityId+"_colproperties"))!=null)
			question.setcolumnProperties(val);
		if ((val=request.getParameter(entityId+"_displaygroupid"))!=null)
			question.setdisplaygroupid(val);
		if ((val=request.getParameter(entityId+"_dbid"))!=null)
			question.setDbId(val);
		if ((val=request.getParameter(entityId+"_linkedFilters"))!=null)
			question.setlinkedfilters(val);
		// Option actions run after all field updates, so edits typed into the form are saved in
		// the same request. Matching is by substring, and none of the four action names contains
		// another, so each request triggers at most one branch.
		if(actionString.indexOf("ADDQUESTIONOPTION")>=0){
			// Backslashes in the new key and value become underscores, e.g. a\b is stored as a_b.
			add_key=request.getParameter(key_prefix+"add").replace('\\','_');
			String add_val=request.getParameter(val_prefix+"add").replace('\\','_');
			// An empty key adds nothing, so pressing the plus image with a blank key field leaves
			// the options unchanged.
			if (add_key!=null && !add_key.equals("")){
				questionoptions.put(add_key,add_val);
			}
		}
		if(actionString.indexOf("DELETEQUESTIONOPTION")>=0){
			// PAGEPARAMS is read as the option key; present puts each row's key in the third
			// argument of act() for the delete, up and down links.
			String action_params=request.getParameter("PAGEPARAMS");
			if (action_params!=null){
				questionoptions.removeByKey(action_params);
			}
		}
		if(actionString.indexOf("UPQUESTIONOPTION")>=0){
			String action_params=request.getParameter("PAGEPARAMS");
			if (action_params!=null){
				// Moving changes the map's stored order, which present follows when it lists the
				// rows again.
				questionoptions.moveUp(action_params);
			}
		}
		if(actionString.indexOf("DOWNQUESTIONOPTION")>=0){
			String action_params=request.getParameter("PAGEPARAMS");
			if (action_params!=null){
				// Moves the keyed option one place later in the stored order; the next present
				// shows the rows in that order.
				questionoptions.moveDown(action_params);
			}
		}
	}
}
