/*
 * Renders HTML editors for a rule entity held in the cache, and applies the edit requests those
 * editors post back. The three fields subid, pattern_type and action_type are the only state kept
 * between calls. present reads them to pick one of three views: the rule form with its condition
 * tree and action list, a pattern-node editor, or an action editor. process reads the ACTION
 * request parameter, changes the rule's nodes, pattern map or action map, and then sets those
 * fields for the next render, so process must run before present. Patterns are stored as
 * "~"-separated strings of question~operator~value~property, and actions as kind~target~values.
 */
package com.pelmenix.orch.components;

import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntity;
import com.pelmenix.orch.controller.cciHtmlDisplayFunction;
import com.pelmenix.orch.controller.cciHttpDisplay;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.formatter.formatter;
import com.pelmenix.utils.utils.OrderedMap;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/** 
 * Displays a rule set
 *
 */
public class cciSimpleRuleDisplay implements cciHtmlDisplayFunction
{
	/**
	 * Zero means "not yet chosen". present_action then derives 2 for Eliminate, SetDefault and
	 * Activate, 3 for Hide and 1 otherwise, and keeps the result until process resets it to 0.
	 */
	private int action_type = 0;
	/**
	 * Starts as a text area. SHOWPATTERNDROPDOWN switches it to 2, and SHOWPATTERNTEXTBOX,
	 * SAVENODE and CANCELNODE put it back to 1.
	 */
	private int pattern_type = 1;
	/**
	 * When empty, the rule form is shown. An action editor key is "a" plus the action's map key,
	 * as set by ADDACTION and MODIFYACTION. Any other value is taken as a pattern node id.
	 */
	private String subid = "";
	/*
		1= text box
		2= drop down, key values
		3= none
	*/
	/*
		Standard present
	*/
	public String present(HashMap params,cciHttpDisplay display) throws cciException	
	{
		// The display id serves both as the entity id to look up and as the prefix of the
		// javascript action names.
		return present(params,display.getId(),display.getId(), display.getCache());
	}
	/*
		Present a rule as a table:
			<Table>
				<TR><TD bgcolor=black>Edit Rule</td></tr>
				<TR><TD bgcolor=gray>RULE NAME</td></tr>
				<TR><TD bgcolor=gray>RULE SAVE/CANCEL</td></tr>
			</TABLE>
	*/
	public String presentRule(HashMap params,String id,String prefix,cciCache cache) throws cciException
	{
		try
		{
			// A cache entry that is not a cciSimpleRule, including a missing one, yields an empty
			// string instead of an error.
			Object o = cache.getEntity(id);
			if (!(o instanceof cciSimpleRule)) return "";
			cciSimpleRule r = (cciSimpleRule) o;
			String ret = "";
	
			ret += "<TABLE cellpadding=0 cellspacing=0>";
			ret += "<TR><TD bgcolor=black colspan=2><font color=white><b>";
			ret += "Edit Rule: "+formatter.escapeHtml(r.getName());
			ret += "</b></font></TD></TR>";
			ret += "<TR><TD bgcolor=gray>";
			ret += "Name";
			ret += "</TD><TD bgcolor=gray>";
			// Input names take the form id_field, which the generic loop at the end of process
			// strips back to name, type or description.
			ret += "<INPUT TYPE=TEXTBOX NAME=\""+id+"_"+"name\" VALUE=\""+formatter.escapeHtml(r.getName())+"\">";
			ret += "</TD gray></TR>";				
			ret += "<TR><TD bgcolor=gray>";
			ret += "Type";
			ret += "</TD><TD bgcolor=gray>";
			ret += "<INPUT TYPE=TEXTBOX NAME=\""+id+"_"+"type\" VALUE=\""+formatter.escapeHtml(r.getType())+"\">";
			ret += "</TD gray></TR>";				
			ret += "<TR><TD bgcolor=gray>";
			ret += "Description";
			ret += "</TD><TD bgcolor=gray>";
			ret += "<INPUT TYPE=TEXTBOX NAME=\""+id+"_"+"description\" VALUE=\""+formatter.escapeHtml(r.getDescription())+"\">";
			ret += "</TD gray></TR>";				
			ret += "<TR><TD colspan=2 bgcolor=gray align=right>";
			ret += "<TABLE bgcolor=gray cellpadding=0 cellspacing=1><TR><TD width=70 align=center bgcolor=black>";
			// process keeps only the text after the last underscore, so this posts SAVEENTITY. No
			// branch matches that, so the generic field loop copies the form values into the rule.
			ret += "<A HREF=\"javascript:act('"+prefix+"_SAVEENTITY','','0')\"><font color=white>Save</font></A>";
			ret += "</TD><TD bgcolor=black width=70 align=center>";
			ret += "<A HREF=\"javascript:act('"+prefix+"_CANCELENTITY','','0')\"><font color=white>Cancel</font></A>";
			ret += "</TD></TR>";		
			ret += "</TABLE>";
			ret += "</TD></TR>";
			
			ret += "</TABLE><BR>";
			
			ret += "<TABLE cellpadding=0 cellspacing=0 width=400>";
			ret += "<TR><TD bgcolor=black><font color=white><b>";
			ret += "Condition";
			ret += "</b></font></TD></TR>";
				
			ret += "<TR><TD bgcolor=gray><font color=white><b>";				
			// The condition tree is drawn recursively, starting from the rule's root node.
			ret += displayTestNode(params, r.getRootNode(),prefix,id,cache);
			ret += "</b></font></TD></TR>";			

			
			ret += "</TABLE><BR>";
			
			ret += "<TABLE cellpadding=0 cellspacing=0 width=400>";
			ret += "<TR><TD bgcolor=black><font color=white><b>";
			ret += "Actions";

			//Pop-up Actions List
			ret += "<A HREF=\"javascript:showmenu('main.SimpleRule','0','"+prefix+"','ACTIONLIST');\">"; //name,id
			ret += "<IMG SRC=\""+ (String) params.get("model_image_path")+ "options.gif"+ "\" BORDER=0></A>";					
			
			ret += "</b></font></TD></TR>";		
					
			ret += "<TR><TD bgcolor=gray>";
			
			/*
				Display each action
			*/
			Iterator i = r.getActions().keySet().iterator();
			while (i.hasNext())
			{
				String key = (String) i.next();
				String action = (String) r.getActions().get(key);
				ret += formatter.escapeHtml(action.replace('~', ' ').replace('+', ' '));
				
				//Pop-up Actions List
				ret += "<A HREF=\"javascript:showmenu('main.SimpleRule','"+key+"','"+prefix+"','ACTION');\">"; //name,id
				ret += "<IMG SRC=\""+ (String) params.get("model_image_path")+ "options.gif"+ "\" BORDER=0></A>";
				
				ret += "<BR>";
			}
			ret += "</TD></TR>";		
			
			ret += "</TABLE><BR>";	
			
			return ret;	
		}
		catch (Exception e) 
		{
			throw new cciException ("Unable to present rule",e);
		}
	}	
	/*
		Present the details of a node
	*/
	public String present_node(HashMap params,cciCache cache,String prefix,String entityid) throws cciException
	{
		try
		{
			Object o = cache.getEntity(entityid);
			if (!(o instanceof cciSimpleRule)) return "";
			cciSimpleRule r = (cciSimpleRule) o;
			String ret = "";

			ret += "<TABLE cellpadding=0 cellspacing=0>";
			ret += "<TR><TD bgcolor=black colspan=3><font color=white><b>";
			ret += "Edit Pattern Node of "+formatter.escapeHtml(r.getName());
			ret += "</b></font></TD></TR>";
			
			/*
				Question Prompts
			*/
			ret += "<TR><TD bgcolor=gray>";
			
			// Here subid is the node id. A node with no stored pattern yields an empty string, so
			// every field falls back to its default.
			String tt = (String) r.getPatterns().get(subid);
			if (tt==null) tt = "";
			
			// StringTokenizer skips empty tokens, so "Q1~~5" gives operator "5". "Q1~equals~5"
			// gives question Q1, operator equals, value 5 and property "selection".
			StringTokenizer st = new StringTokenizer(tt,"~");
			if (st.hasMoreTokens()) tt = st.nextToken();
			else tt = "";
			
			String operator = "";
			String value = "";
			String key = "selection";
			
			if (st.hasMoreTokens()) operator = st.nextToken();
			if (st.hasMoreTokens()) value = st.nextToken();
			if (st.hasMoreTokens()) key = st.nextToken();						
				
			// Shows the question name that the pattern tests.
			ret += "<DIV ID=\"copyDiv\" bgcolor=\"silver\">"+formatter.escapeHtml(tt)+"</DIV>";

					
			ret += "</TD>";
			ret += "<TD bgcolor=gray>";
			
			//generate property input box
			ret += "<INPUT TYPE=TEXT  NAME=\""+entityid+"_"+"property\" VALUE=\""+key+"\">";			

			ret += "</TD>";
			ret += "<TD bgcolor=gray>";
			
			//generate operator selection box
			ret += "<SELECT  NAME=\""+entityid+"_"+"operator\">";
			
			if (operator.equals("equals")) ret += "<OPTION VALUE=\"equals\" SELECTED> = </OPTION>";
			else ret += "<OPTION VALUE=\"equals\"> = </OPTION>";
			
			if (operator.equals("neq")) ret += "<OPTION VALUE=\"neq\" SELECTED> != </OPTION>";
			else ret += "<OPTION VALUE=\"neq\"> != </OPTION>";			

			if (operator.equals("ge")) ret += "<OPTION VALUE=\"ge\" SELECTED> >= </OPTION>";
			else ret += "<OPTION VALUE=\"ge\"> >= </OPTION>";
			
			if (operator.equals("le")) ret += "<OPTION VALUE=\"le\" SELECTED> <= </OPTION>";
			else ret += "<OPTION VALUE=\"le\"> <= </OPTION>";
			
			if (operator.equals("lt")) ret += "<OPTION VALUE=\"lt\" SELECTED> < </OPTION>";
			else ret += "<OPTION VALUE=\"lt\"> < </OPTION>";
			
			if (operator.equals("gt")) ret += "<OPTION VALUE=\"gt\" SELECTED> > </OPTION>";
			else ret += "<OPTION VALUE=\"gt\"> > </OPTION>";			
		
			ret += "</SELECT>";
			
			
			ret += "</TD>";
			ret += "<TD bgcolor=gray valign=top>";
			
			//generate choices for value
			ret += create_select_options(operator,tt,value,key,cache,entityid,pattern_type);
			
			ret += "</TD></TR>";	

			
			ret += "<TR><TD colspan=4 bgcolor=gray align=right>";
			
			//Choose value as dropdown
			ret += "<A HREF=\"javascript:act('"+prefix+"_SHOWPATTERNDROPDOWN','',document.all.COPYENTITY.value)\">";
			ret += "<IMG SRC=\""+ (String) params.get("model_image_path")+ "dropdown.gif"+ "\" BORDER=0></A>";
			
			//Choose value as textbox
			ret += "<A HREF=\"javascript:act('"+prefix+"_SHOWPATTERNTEXTBOX','',document.all.COPYENTITY.value)\">";
			ret += "<IMG SRC=\""+ (String) params.get("model_image_path")+ "textbox.gif"+ "\" BORDER=0></A><BR><BR>";			
			
			ret += "</TD></TR>";
		
	
			ret += "<TR><TD colspan=4 bgcolor=gray align=right>";

			ret += "<TABLE bgcolor=gray cellpadding=0 cellspacing=1><TR><TD width=70 align=center bgcolor=black>";
			
			// SAVENODE stores the pattern and clears subid, which returns to the rule form.
			ret += "<A HREF=\"javascript:act('"+prefix+"_SAVENODE','',document.all.COPYENTITY.value)\"><font color=white>Save</font></A>";
			ret += "</TD><TD bgcolor=black width=70 align=center>";
			//do cancel
			ret += "<A HREF=\"javascript:act('"+prefix+"_CANCELNODE','','0')\"><font color=white>Cancel</font></A>";
			ret += "</TD></TR>";		
			
			ret += "</TABLE>";
			
			
			ret += "</TD></TR>";	
			
			ret += "</TABLE>";
			
			return ret;	
		}
		catch (Exception e) 
		{
			throw new cciException ("Unable to present rule",e);
		}
		
	}
	/*
		Present the details of an action
	*/	
	public String present_action(HashMap params,cciCache cache,String prefix,String entityid) throws cciException
	{
		try
		{
			Object o = cache.getEntity(entityid);
			if (!(o instanceof cciSimpleRule)) return "";
			cciSimpleRule r = (cciSimpleRule) o;
			String ret = "";

			ret += "<TABLE cellpadding=0 cellspacing=0>";
			ret += "<TR><TD bgcolor=black colspan=3><font color=white><b>";
			ret += "Edit Action "+subid+" of "+formatter.escapeHtml(r.getName());			
			ret += "</b></font></TD></TR>";
			
			/*
				Question Prompts
			*/
			ret += "<TR><TD bgcolor=gray valign=top>";
			
			// Drops the leading "a" from subid to get the key into the action map.
			String tt = (String) r.getActions().get(subid.substring(1));
			if (tt==null) tt = "";
			
			// The tokens are read in order as kind, target question name and selected values.
			StringTokenizer st = new StringTokenizer(tt,"~");
			if (st.hasMoreTokens()) tt = st.nextToken();
			else tt = "";
			
			String operator = "";
			String value = "";
			
			if (st.hasMoreTokens()) operator = st.nextToken();
			if (st.hasMoreTokens()) value = st.nextToken();				

			// The type is derived only when it is still 0, so a mode chosen through the drop-down
			// or text-box links survives re-renders. For example, "Hide~Q1" gives 3 (no value
			// box), and a new empty action gives 1.
			if (action_type == 0)
			{
				//set the action type
				if (tt.equals("Eliminate") || tt.equals("SetDefault") || tt.equals("Activate")) action_type = 2;
				else if (tt.equals("Hide")) action_type = 3;
				else action_type = 1;
			}
			
			//generate operator selection box
			ret += "<SELECT  NAME=\""+entityid+"_"+"operator\">";
			
			if (tt.equals("Act")) ret += "<OPTION VALUE=\"Act\" SELECTED> Act </OPTION>";
			else ret += "<OPTION VALUE=\"Act\"> Act </OPTION>";
			
			if (tt.equals("Violation")) ret += "<OPTION VALUE=\"Violation\" SELECTED> Violation </OPTION>";
			else ret += "<OPTION VALUE=\"Violation\"> Violation </OPTION>";
			
			if (tt.equals("Warning")) ret += "<OPTION VALUE=\"Warning\" SELECTED> Warning </OPTION>";
			else ret += "<OPTION VALUE=\"Warning\"> Warning </OPTION>";						
			
			if (tt.equals("SetDefault")) ret += "<OPTION VALUE=\"SetDefault\" SELECTED> Set Default </OPTION>";
			else ret += "<OPTION VALUE=\"SetDefault\"> Set Default </OPTION>";			
			
			if (tt.equals("Recommend")) ret += "<OPTION VALUE=\"Recommend\" SELECTED> Recommend </OPTION>";
			else ret += "<OPTION VALUE=\"Recommend\"> Recommend </OPTION>";			

			if (tt.equals("Hide")) ret += "<OPTION VALUE=\"Hide\" SELECTED> Hide </OPTION>";
			else ret += "<OPTION VALUE=\"Hide\"> Hide </OPTION>";
			
			if (tt.equals("Show")) ret += "<OPTION VALUE=\"Show\" SELECTED> Show </OPTION>";
			else ret += "<OPTION VALUE=\"Show\"> Show </OPTION>";
			
			if (tt.equals("Eliminate")) ret += "<OPTION VALUE=\"Eliminate\" SELECTED> Eliminate </OPTION>";
			else ret += "<OPTION VALUE=\"Eliminate\"> Eliminate </OPTION>";
			
			if (tt.equals("Set Val")) ret += "<OPTION VALUE=\"Set Val\" SELECTED> Set Value </OPTION>";
			else ret += "<OPTION VALUE=\"Set Val\"> Set Value </OPTION>";			

			if (tt.equals("Activate")) ret += "<OPTION VALUE=\"Activate\" SELECTED> Activate </OPTION>";
			else ret += "<OPTION VALUE=\"Activate\"> Activate </OPTION>";
		
			ret += "</SELECT>";			
			
			ret += "</TD></TR>";

			ret += "<TR><TD bgcolor=gray valign=top>";
			// Shows the target question name, which is the second stored token.
			ret += "<DIV ID=\"copyDiv\" bgcolor=\"silver\">"+formatter.escapeHtml(operator)+"</DIV>";
			
			ret += "</TD></TR>";

			ret += "<TR><TD bgcolor=gray valign=top>";
			
			//generate choices
			ret += create_select_options(tt,operator,value,"selection",cache,entityid,action_type);
			
			ret += "</TD></TR>";

			
			ret += "<TR><TD bgcolor=gray align=right>";
			
			//Choose value as dropdown
			ret += "<A HREF=\"javascript:act('"+prefix+"_SHOWACTIONDROPDOWN','',document.all.COPYENTITY.value)\">";
			ret += "<IMG SRC=\""+ (String) params.get("model_image_path")+ "dropdown.gif"+ "\" BORDER=0></A>";
			
			//Choose value as textbox
			ret += "<A HREF=\"javascript:act('"+prefix+"_SHOWACTIONTEXTBOX','',document.all.COPYENTITY.value)\">";
			ret += "<IMG SRC=\""+ (String) params.get("model_image_path")+ "textbox.gif"+ "\" BORDER=0></A><BR><BR>";			
			
			
			ret += "</TD></TR>";
		
	
			ret += "<TR><TD bgcolor=gray align=right>";

			ret += "<TABLE bgcolor=gray cellpadding=0 cellspacing=1><TR><TD width=70 align=center bgcolor=black>";
			
			ret += "<A HREF=\"javascript:act('"+prefix+"_SAVEACTION','',document.all.COPYENTITY.value)\"><font color=white>Save</font></A>";
			ret += "</TD><TD bgcolor=black width=70 align=center>";
			//do cancel
			ret += "<A HREF=\"javascript:act('"+prefix+"_CANCELACTION','','0')\"><font color=white>Cancel</font></A>";
			ret += "</TD></TR>";		
			
			ret += "</TABLE>";
			
			
			ret += "</TD></TR>";	
			
			ret += "</TABLE>";
			
			return ret;	
		}
		catch (Exception e) 
		{
			throw new cciException ("Unable to present rule",e);
		}
	}	
	public void process(HttpServletRequest r,cciHttpDisplay display) throws cciException	
	{
		process(r,display.getId(),display.getCache());
	}
	/*
		Display the options of the focused question and provide a box for the value.
	*/
	public String create_select_options(String operator, String focus, String value, String key, cciCache cache, String prefix,int type) throws cciException
	{
		// Type 3 has no value input and type 1 is a text area. Any other type, including 0 and 2,
		// tries to build an option list.
		if (type == 3) return "";
		if (type == 1) return "<TEXTAREA COLS=20 ROWS=5 NAME=\""+prefix+"_"+"value\">"+formatter.escapeHtml(value)+"</TEXTAREA>";
		
	
		//type = 2, drop down
		cciEntity e = cache.getEntity("name",focus); 
		if (e!=null && e instanceof cciSimpleQuestion)
		{
			String ret_val = "";			
	
			//get the options from the question
			OrderedMap entityOptions = ((cciSimpleQuestion) e).get_options();
			
			//nothing displayed
			if (entityOptions.size()==0)
			{
				return "<TEXTAREA COLS=20 ROWS=5 NAME=\""+prefix+"_"+"value\">"+formatter.escapeHtml(value)+"</TEXTAREA>";
			}
			
			String control = "Radio";
			
			//checkbox, if eliminate or activate
			if (operator.equals("Eliminate") || operator.equals("Activate"))
			{
				// Checkboxes let several values post under one name, and arraytostring joins them
				// as "+a++b+".
				key = "key";
				control = "Checkbox";
			}
			// With key "selection" each option shows the value mapped to its key. With any other
			// key, such as "key" here or a pattern property, the option key itself is shown.
			if (operator.equals("SetDefault")) key = "key";
			
			Iterator i = entityOptions.iterator();	
				
			while (i.hasNext())
			{			
				String text = (String) i.next();
				
				String checked = "";

				if (key.equals("selection")) text = ""+ entityOptions.get(text);			
								
				// An option is checked on an exact match or when it appears wrapped in plus signs,
				// so "+red++blue+" checks both red and blue.
				if (value.equals(text) || value.indexOf("+"+text+"+")>=0) checked = " CHECKED ";
				ret_val += "<INPUT TYPE="+control+" NAME=\""+prefix+"_"+"value\" VALUE=\""+formatter.escapeHtml(text)+"\" "+checked+">"+formatter.escapeHtml(text)+"<BR>";
			}
	
			return ret_val;				
		}
		return "<TEXTAREA COLS=20 ROWS=5 NAME=\""+prefix+"_"+"value\">"+formatter.escapeHtml(value)+"</TEXTAREA>";
	}
	/**
	 * Formats a stored pattern for display; for example, "Q1~ge~5" becomes "Q1.selection >= 5". A
	 * null pattern gives "", and an unknown operator gives an empty symbol.
	 */
	public String display_pattern(String pattern)
	{
		if (pattern == null) return "";
		StringTokenizer st = new StringTokenizer(pattern,"~");
		String question = ""; 
		String operator = ""; 
		String value = ""; 
		String key = "selection"; 		
		if (st.hasMoreTokens()) question = st.nextToken();
		if (st.hasMoreTokens()) operator= st.nextToken();
		if (st.hasMoreTokens()) value = st.nextToken();	
		if (st.hasMoreTokens()) key = st.nextToken();		
		return question + "."+key+" "+to_symbol(operator)+" "+value;
	}
	/**
	 * Maps the six stored operator codes to their symbols. Null or any other code gives "".
	 */
	public String to_symbol(String key)
	{
		if (key == null) return "";
		if (key.equals("equals"))
		{
			return "=";
		}		
		else if (key.equals("neq"))
		{
			return "!=";
		}
		else if (key.equals("ge"))
		{
			return ">=";
		}			
		else if (key.equals("le"))
		{
			return "<=";
		}			
		else if (key.equals("lt"))
		{
			return "<";
		}			
		else if (key.equals("gt"))
		{
			return ">";
		}
		return "";
  	}
	/**
	 * Returns one value as it is and wraps each of several values in plus signs, so ["a","b"]
	 * gives "+a++b+". Null or an empty array gives "".
	 */
	public String arraytostring(String[] values)
	{
		if (values == null || values.length == 0)
		{
			return "";
		}
		else if (values.length == 1)
		{
			return values[0];
		}
		else
		{
			String ret = "";
			for (int i=0; i < values.length; i++)
			{
				ret += "+" + values[i] + "+";
			}
			return ret;
		}
	}	
	
	/**
	 * Display a test node
	 * 
	 * 
	 */
	public String displayTestNode(HashMap params,cciSimpleRuleNode t,String prefix, String id,cciCache cache) throws cciException	
	{
		// Each node becomes a nested table. The label cell spans one row per child, and each child
		// is rendered recursively into its own cell, with the first child sharing the label's row.
		// The rule is fetched from the cache again at every level.
		try
		{
			String ret = "";
			
			Object o = cache.getEntity(id);
			if (!(o instanceof cciSimpleRule)) return "";
			cciSimpleRule rule = (cciSimpleRule) o;			
			
			
			List l = t.getChildren();
			int size = l.size();

			
			ret += "<TABLE cellpadding=0 cellspacing=0>";
			ret += "<TR>";
			ret += "<TD bgcolor=gray rowspan = "+size+" valign=mid>";
			
			
			// PATTERN nodes show their formatted pattern, looked up by node id, and ROOT shows no
			// label. Any other node shows its type text, such as AND or OR.
			if (t.getType().equals("PATTERN"))
				ret += formatter.escapeHtml(display_pattern((String) rule.getPatterns().get(t.getId())));
			else if (t.getType().equals("ROOT"))
				ret += "";
			else	
				ret += t.getType();
			
				
			/*
				Choose to add other test
				Pop-up Boolean Operator , Pattern ...
			*/
			
			//Jump to node
			ret += "<A HREF=\"javascript:move('"+t.getId()+"');showmenu('main.SimpleRule','"+t.getId()+"','"+prefix+"','"+t.getType()+"');\">";
			ret += "<IMG SRC=\""+ (String) params.get("model_image_path")+ "options.gif"+ "\" BORDER=0></A>";
			
		
			ret += "</TD>";
			ret += "<TD bgcolor=black width=1 rowspan = "+size+"></TD>";	
	
			ListIterator i = l.listIterator();		
			
			while (i.hasNext())
			{
				ret += "<TD bgcolor=gray>";
				ret += displayTestNode(params, (cciSimpleRuleNode) i.next(),prefix,id,cache);
				ret += "</TD></TR>";
			}
			
			ret += "</TABLE>";
			
			return ret;	
		}
		catch (Exception e)
		{
			throw new cciException("Unable to present node",e);
		}
	}

	/*
		Present the details of a Node based on the type Node or Pattern
	*/
	public String present(HashMap params,String id,String prefix,cciCache cache) throws cciException	
	{
		try
		{
			// An empty subid selects the rule form, a subid containing "a" selects the action
			// editor, and anything else selects the node editor.
			if (subid.equals("")) return presentRule(params,id,prefix,cache);
			else if (subid.indexOf("a")>=0) return present_action(params,cache,prefix,id);
			else return present_node(params,cache,prefix,id);
		}
		catch (Exception e) 
		{
			throw new cciException ("Unable to present rule",e);
		}			
	}

	/**
	 * Process an input
	 */
	public void process(HttpServletRequest r,String id,cciCache cache) throws cciException	
	{
		Object o = cache.getEntity(id);
		boolean process = true;
		// A cache entry that is not a rule is ignored without changes.
		if (!(o instanceof cciSimpleRule)) return;
		cciSimpleRule rule = (cciSimpleRule) o;
		
		if (subid == null) subid = "";
		
		rule.getNode(subid);
	
		String action = r.getParameter("ACTION");
		if (action == null) return;
		// Keeps only the text after the last underscore, so "ent42_ADDPATTERN" becomes
		// "ADDPATTERN". A value with no underscore is kept whole.
		action = action.substring(action.lastIndexOf("_")+1);
		
		String action_params = r.getParameter("PAGEPARAMS");
		// TREELEAF names the node or action key the menu was opened on. PAGEPARAMS carries the
		// extra argument, which is the move target node or a question entity id.
		String element = r.getParameter("TREELEAF");
		r.getParameter("PROMPT");
		
		if (action.equals("ADDANDCLAUSE"))
		{
			
			cciSimpleRuleNode prv = rule.getNode(element);
			// The new AND node is built against the TREELEAF node and registered with the rule
			// through addNode.
			cciSimpleRuleNode rnode = new cciSimpleRuleNode("AND",prv);
			rule.addNode(rnode);
			
		}
		else if (action.equals("ADDORCLAUSE"))
		{
			cciSimpleRuleNode prv = rule.getNode(element);
			cciSimpleRuleNode rnode = new cciSimpleRuleNode("OR",prv);
			rule.addNode(rnode);
			
		}		
		else if (action.equals("DELETECLAUSE"))
		{
			cciSimpleRuleNode rnode = rule.getNode(element);
			rnode.delete(rule);
		}	
		else if (action.equals("MODIFYCLAUSE"))
		{
			cciSimpleRuleNode rnode = rule.getNode(element);
			// Setting subid to the node id makes the next present open the node editor for it.
			subid = rnode.getId();
		}				
		else if (action.equals("ADDPATTERN"))
		{
			cciSimpleRuleNode prv = rule.getNode(element);		
			cciSimpleRuleNode nd = new cciSimpleRuleNode("PATTERN",prv);
			rule.addNode(nd);
			// The new pattern node opens in the editor straight away. Its pattern entry is created
			// only when it is first saved.
			subid = nd.getId();
					
		}
		else if (action.equals("DELETEPATTERN"))
		{
			// The pattern text is removed first, so the map keeps no entry for the deleted node.
			rule.getPatterns().remove(element);
			cciSimpleRuleNode rnode = rule.getNode(element);
			rnode.delete(rule);
		}		
		else if (action.equals("MODIFYPATTERN"))
		{
			subid = element;
		}
		else if (action.equals("SAVENODE") || action.equals("SHOWPATTERNDROPDOWN") || action.equals("SHOWPATTERNTEXTBOX") )
		{
			//determine if question exists
			cciEntity e;
			String q_prompt = r.getParameter("PAGEPARAMS");
			
			// All three actions save the current form. The two show variants also switch the value
			// input mode.
			if (action.equals("SHOWPATTERNDROPDOWN")) pattern_type = 2;
			
			if (action.equals("SHOWPATTERNTEXTBOX")) pattern_type = 1;
			
			// If PAGEPARAMS names a cached entity, its name becomes the question. Otherwise the
			// existing pattern's question is kept, and a pattern that was never stored is not
			// created.
			e = cache.getEntity(q_prompt);

			if (e!=null)
			{
				String question = e.getName();	
				// Builds the pattern in the same question~operator~value~property order that
				// present_node reads back.
				question = question + "~" + r.getParameter(id + "_" +"operator");					
				question = question + "~" + r.getParameter(id + "_" +"value");
				question = question + "~" + r.getParameter(id + "_" +"property");								
				rule.getPatterns().put(subid,question);
			}
			else
			{
				String question = (String) rule.getPatterns().get(subid);
				if (question != null)
				{
					StringTokenizer st = new StringTokenizer(question,"~");
					if (st.hasMoreTokens()) question = st.nextToken();				
					else question = q_prompt;
					
					question = question + "~" + r.getParameter(id + "_" +"operator");					
					question = question + "~" + r.getParameter(id + "_" +"value");
					question = question + "~" + r.getParameter(id + "_" +"property");

					rule.getPatterns().put(subid,question);
				}
				
			}
			// Turning process off skips the generic field loop, which only applies to the rule
			// form.
			process = false;
			
			// Only SAVENODE leaves the editor, while the show variants keep subid so the node
			// editor re-renders.
			if (action.equals("SAVENODE")) 
			{
				subid = "";
				pattern_type = 1;
			}
		}
		else if (action.equals("CANCELNODE") )
		{
			process = false;
			subid = "";
			pattern_type = 1;
		}
		else if (action.equals("MOVECLAUSE"))
		{
			// Moves the TREELEAF node under or to the node named in PAGEPARAMS, using moveTo.
			rule.getNode(element).moveTo(rule.getNode(action_params));		
		}
		else if (action.equals("ADDACTION"))
		{
			// The new key is a random integer from 0 to 9999999. The action is stored empty, its
			// editor is opened through the "a" prefix, and its type is reset so it is derived on
			// render.
			String id2 = ((int) (Math.random() * 10000000)) + "";
			rule.getActions().put(id2,"");
			subid = "a"+id2;
			action_type = 0;
		}
		else if (action.equals("DELETEACTION"))
		{
			// TREELEAF holds the bare action key here, without the "a" prefix used in subid.
			rule.getActions().remove(element);
		}
		else if (action.equals("MODIFYACTION"))
		{
			subid = "a"+element;
			action_type = 0;
		}			
		else if (action.equals("SAVEACTION") || action.equals("SHOWACTIONDROPDOWN") || action.equals("SHOWACTIONTEXTBOX") )
		{
			String action_id = r.getParameter("PAGEPARAMS");
			if (action.equals("SHOWACTIONDROPDOWN")) action_type = 2;
			if (action.equals("SHOWACTIONTEXTBOX")) action_type = 1;
			cciEntity e = cache.getEntity(action_id);
			if (e!=null)
			{
				action_id = e.getName();
				// Stores kind~target~values. For example, kind Hide, entity Q1 and no values give
				// "Hide~Q1~".
				action_id = r.getParameter(id + "_" +"operator") + "~" + action_id;
				action_id = action_id + "~" + arraytostring(r.getParameterValues(id + "_" +"value"));
				rule.getActions().put(subid.substring(1),action_id);
			}
			else
			{
				String act = (String) rule.getActions().get(subid.substring(1));
				if (act != null)
				{
					// With no cached entity, the target is taken from the second stored token. A
					// single token leaves the kind in its place, and none leaves the PAGEPARAMS
					// value.
					StringTokenizer st = new StringTokenizer(act,"~");
					if (st.hasMoreTokens()) action_id = st.nextToken();
					if (st.hasMoreTokens()) action_id = st.nextToken();
					
					action_id = r.getParameter(id + "_" +"operator") + "~" + action_id;
					action_id = action_id + "~" + arraytostring(r.getParameterValues(id + "_" +"value"));
					rule.getActions().put(subid.substring(1),action_id);
				}				
			}
			process = false;
			
			// SAVEACTION closes the editor and resets the type so the next action derives its own.
			if (action.equals("SAVEACTION")) 
			{
				subid = "";
				action_type = 0;
			}
		}
		else if (action.equals("CANCELACTION") )
		{
			process = false;
			subid = "";
			action_type = 0;
		}	
		
		// This loop runs for every action except the node and action save, show and cancel ones.
		// It copies the rule form fields; for example, with id "ent42", "ent42_name" strips to
		// "name" and renames the rule.
		if (process)
		{
			//there was no special instruction, process all parameters
			Enumeration i = r.getParameterNames();
			int lth = id.length() + 1; //strip
			
			while (i.hasMoreElements())
			{
				String key = (String) i.nextElement();
				
				if (key.indexOf(id)>=0)
				{
					//strip off prefix for name
					String p = key.substring(lth);
					String val = r.getParameter(key);
					
					//handle changes to base attributes
					if (p.equals("name")) rule.setName(val,cache);
					if (p.equals("type")) rule.setType(val);
					if (p.equals("description")) rule.setDescription(val);
				}
			}
		}
	}
}
