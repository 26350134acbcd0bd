/*
 * Renders an HTML modeling view of the cache's module groups as movable, hideable windows, and
 * handles the form actions those pages post back. Per-display state lives in the display's params:
 * a "windows" map from window key to a space-separated record of group, visibility, closeable flag
 * and column position, filled by seed on the first present call. present builds a left column
 * (menu, window list, legend) and one column per visible window position, each holding a recursive
 * tree of DisplayNode wrappers over groups and entities. Action links post names prefixed with the
 * display id and an underscore, which process strips before dispatching to window-state helpers or
 * cciEngineCommand edits.
 */
package com.pelmenix.orch.modeler;

import com.pelmenix.orch.auxilliary.cciEngineCommand;
import com.pelmenix.orch.auxilliary.cciOrchestra;
import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntity;
import com.pelmenix.orch.cciEntityGroup;
import com.pelmenix.orch.controller.cciHtmlDisplayFunction;
import com.pelmenix.orch.controller.cciHttpDisplay;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.formatter.formatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Has no fields of its own; all state is read from and written to the cciHttpDisplay passed into
 * each call, so one instance can serve several displays.
 */
public class cciHttpViewDisplay implements cciHtmlDisplayFunction  {
	
	/**
	 * Returns the display's "params" map, creating and storing an empty one on first use so later
	 * calls share the same instance.
	 */
	private HashMap params(cciHttpDisplay display) {
		HashMap params = (HashMap) display.get_param("params");
		if (params != null) {
			return params;
		}
		params = new HashMap();
		display.set_param("params",params);
		return params;
	}

	/**
	 * Returns the display's window map, created empty on first use; each value is a
	 * space-separated record "group visibility closeable position" keyed by window name.
	 */
	private HashMap windows(cciHttpDisplay display) {
		HashMap windows = (HashMap) display.get_param("windows");
		if (windows != null) {
			return windows;
		}
		windows = new HashMap();
		display.set_param("windows",windows);
		return windows;
	}
	
	/**
	 * Adds one window entry per non-null child of the cache root, numbering positions from 1 in
	 * list order and marking each hidden and not closeable. The double spaces are harmless because
	 * StringTokenizer skips empty tokens; e.g. child m1 as second entry becomes "m1  hidden  false
	 * 2", read as m1, hidden, false, 2. Existing entries with the same key are overwritten, so
	 * reseeding resets their visibility and position, while other keys are kept.
	 */
	private void seed(cciHttpDisplay display ) throws cciException {
		List l = display.getCache().getRoot().getChildren();
		int j = 1;
		for (ListIterator i=l.listIterator(); i.hasNext(); ) {
			String s = (String) i.next();
			if (s != null) {	
				windows(display).put(s,s + "  hidden  false " + j);
				j++;
			}
		}
	}
	
	/**
	 * Rewrites the visibility token of a window, keeping its closeable flag and position but
	 * writing the key s where the group token was. An unknown key gets a new closeable record at
	 * position size+1, e.g. with three entries SHOWWINDOW on x stores "x visible true 4". Missing
	 * trailing tokens stay empty and are written as blanks.
	 */
	private void hideshow_window(String s, String hideshow, cciHttpDisplay display) {
		String window_value = (String) windows(display).get(s);
		String group = "";
		String isopen = "";
		String closeable = "";
		String position = "";

		if (window_value != null) {
			StringTokenizer st = new StringTokenizer(window_value," ");
			if (st.hasMoreTokens()) {
				group = st.nextToken();
			}
			if (st.hasMoreTokens()) {
				isopen = st.nextToken();
			}
			if (st.hasMoreTokens()) {
				closeable = st.nextToken();
			}
			if (st.hasMoreTokens()) {
				position = st.nextToken();
			}	
			
			window_value = s + " " + hideshow + " " + closeable + " " + position;		
		} else {
			window_value = s + " " + hideshow + " true " + (windows(display).size() + 1);		
		}
		windows(display).remove(s);
		windows(display).put(s,window_value);		
	}
	
	/**
	 * Shifts a window's column position by cols (-1 for left, +1 for right), so "a visible false
	 * 2" moved left becomes "a visible false 1". Positions are not clamped and may reach zero or
	 * below, which still sorts first in the column layout. A non-numeric position makes parseInt
	 * throw NumberFormatException, which process wraps; unknown keys are left alone.
	 */
	private void move_window(String s, int cols,  cciHttpDisplay display) {
		String window_value = (String) windows(display).get(s);
		String group = "";
		String isopen = "";
		String closeable = "";
		String position = "";
		
		if (window_value != null) {
			StringTokenizer st = new StringTokenizer(window_value," ");
			if (st.hasMoreTokens()) {
				group = st.nextToken();
			}
			if (st.hasMoreTokens()) {
				isopen = st.nextToken();
			}
			if (st.hasMoreTokens()) {
				closeable = st.nextToken();
			}
			if (st.hasMoreTokens()) {
				position = st.nextToken();
			}

			if (!position.equals("")) {
				position = "" + (Integer.parseInt(position) + cols);
			}
		
			window_value = s + " " + isopen + " " + closeable + " " + position;
			windows(display).remove(s);
			windows(display).put(s,window_value);
		}		
	}

	/**
	 * Removing the entry drops the window from both the window list and the column layout until a
	 * later seed or SHOWWINDOW recreates it.
	 */
	private void close_window(String s, cciHttpDisplay display) {
		windows(display).remove(s);
	}

	/**
	 * Builds a fixed legend table: a black header row followed by one silver row per icon, each
	 * image URL formed by prefixing hm's "model_image_path" to the file name, so that value must
	 * end with its path separator. Reads hm only; no display state is touched.
	 */
	public String display_legend(HashMap hm) {
		String ret = "";
		ret = ret + "<TABLE cellpadding=0 cellspacing=1 >" ;
		ret = ret + "<TR>";
		ret = ret + "<TD width=150>";
		ret = ret + "<TABLE cellpadding=0 cellspacing=0>";
		ret = ret + "<TR>";
		ret = ret + "<TD width=140 bgcolor=black><FONT color=white><b>Legend</b></font></TD>";
		ret = ret + "<TD width=10 bgcolor=black></TD>";
		ret = ret + "</TR>";
		ret = ret + "</TABLE>";
		ret = ret + "</TD>";
		ret = ret + "</TR>";
		
		ret = ret + "<TR>";
		ret = ret + "<TD width=150>";
		ret = ret + "<TABLE cellpadding=0 cellspacing=0>";
		ret = ret + "<TR>";
		ret = ret + "<TD width=10 bgcolor=silver><img src=\"" + (String) hm.get("model_image_path") + "whiteplus.gif\"></TD>";
		ret = ret + "<TD width=140 bgcolor=silver><FONT color=black> Expand</font></TD>";
		ret = ret + "</TR>";
		ret = ret + "</TABLE>";
		ret = ret + "</TD>";

		ret = ret + "</TR>";
		ret = ret + "<TR>";
		ret = ret + "<TD width=150>";
		ret = ret + "<TABLE cellpadding=0 cellspacing=0>";
		ret = ret + "<TR>";
		ret = ret + "<TD width=10 bgcolor=silver><img src=\"" + (String) hm.get("model_image_path") +"whiteminus.gif\"></TD>";
		ret = ret + "<TD width=140 bgcolor=silver><FONT color=black> Minimize</font></TD>";		
		ret = ret + "</TR>";
		ret = ret + "</TABLE>";	
		ret = ret + "</TD>";
		ret = ret + "</TR>";

		ret = ret + "<TR>";
		ret = ret + "<TD width=150>";
		ret = ret + "<TABLE cellpadding=0 cellspacing=0>";
		ret = ret + "<TR>";
		ret = ret + "<TD width=10 bgcolor=silver><img src=\"" + (String) hm.get("model_image_path") +"whitex.gif\"></TD>";
		ret = ret + "<TD width=140 bgcolor=silver><FONT color=black> Close</font></TD>";		
		ret = ret + "</TR>";
		ret = ret + "</TABLE>";	
		ret = ret + "</TD>";
		ret = ret + "</TR>";

		
		ret = ret + "<TR>";
		ret = ret + "<TD width=150>";
		ret = ret + "<TABLE cellpadding=0 cellspacing=0>";
		ret = ret + "<TR>";
		ret = ret + "<TD width=10 bgcolor=silver><img src=\"" + (String) hm.get("model_image_path") +"module.gif\"></TD>";
		ret = ret + "<TD width=140 bgcolor=silver><FONT color=black> Module</font></TD>";		
		ret = ret + "</TR>";
		ret = ret + "</TABLE>";	
		ret = ret + "</TD>";
		ret = ret + "</TR>";

		ret = ret + "<TR>";
		ret = ret + "<TD width=150>";
		ret = ret + "<TABLE cellpadding=0 cellspacing=0>";
		ret = ret + "<TR>";
		ret = ret + "<TD width=10 bgcolor=silver><img src=\"" + (String) hm.get("model_image_path") +"closedfolder.gif\"></TD>";
		ret = ret + "<TD width=140 bgcolor=silver><FONT color=black> Group</font></TD>";		
		ret = ret + "</TR>";
		ret = ret + "</TABLE>";	
		ret = ret + "</TD>";
		ret = ret + "</TR>";
		
	
		ret = ret + "<TR>";
		ret = ret + "<TD width=150>";
		ret = ret + "<TABLE cellpadding=0 cellspacing=0>";
		ret = ret + "<TR>";
		ret = ret + "<TD width=10 bgcolor=silver><img src=\"" + (String) hm.get("model_image_path") +"Recommendation.gif\"></TD>";
		ret = ret + "<TD width=140 bgcolor=silver><FONT color=black> Recommendation</font></TD>";		
		ret = ret + "</TR>";
		ret = ret + "</TABLE>";	
		ret = ret + "</TD>";
		ret = ret + "</TR>";
		
		ret = ret + "<TR>";
		ret = ret + "<TD width=150>";
		ret = ret + "<TABLE cellpadding=0 cellspacing=0>";
		ret = ret + "<TR>";
		ret = ret + "<TD width=10 bgcolor=silver><img src=\"" + (String) hm.get("model_image_path") +"Question.gif\"></TD>";
		ret = ret + "<TD width=140 bgcolor=silver><FONT color=black> Question</font></TD>";		
		ret = ret + "</TR>";
		ret = ret + "</TABLE>";	
		ret = ret + "</TD>";
		ret = ret + "</TR>";
	
		ret = ret + "<TR>";
		ret = ret + "<TD width=150>";
		ret = ret + "<TABLE cellpadding=0 cellspacing=0>";
		ret = ret + "<TR>";
		ret = ret + "<TD width=10 bgcolor=silver><img src=\"" + (String) hm.get("model_image_path") +"Rule.gif\"></TD>";
		ret = ret + "<TD width=140 bgcolor=silver><FONT color=black> Rule</font></TD>";		
		ret = ret + "</TR>";
		ret = ret + "</TABLE>";	
		ret = ret + "</TD>";
		ret = ret + "</TR>";
	
		ret = ret + "<TR>";
		ret = ret + "<TD width=150>";
		ret = ret + "<TABLE cellpadding=0 cellspacing=0>";
		ret = ret + "<TR>";
		ret = ret + "<TD width=10 bgcolor=silver><img src=\"" + (String) hm.get("model_image_path") +"Page.gif\"></TD>";
		ret = ret + "<TD width=140 bgcolor=silver><FONT color=black> Page</font></TD>";		
		ret = ret + "</TR>";
		ret = ret + "</TABLE>";	
		ret = ret + "</TD>";
		ret = ret + "</TR>";
	
		ret = ret + "<TR>";
		ret = ret + "<TD width=150>";
		ret = ret + "<TABLE cellpadding=0 cellspacing=0>";
		ret = ret + "<TR>";
		ret = ret + "<TD width=10 bgcolor=silver><img src=\"" + (String) hm.get("model_image_path") +"RecoGroup.gif\"></TD>";
		ret = ret + "<TD width=140 bgcolor=silver><FONT color=black> Recommendation Group</font></TD>";		
		ret = ret + "</TR>";
		ret = ret + "</TABLE>";	
		ret = ret + "</TD>";
		ret = ret + "</TR>";

		ret = ret + "<TR>";
		ret = ret + "<TD width=150>";
		ret = ret + "<TABLE cellpadding=0 cellspacing=0>";
		ret = ret + "<TR>";
		ret = ret + "<TD width=10 bgcolor=silver><img src=\"" + (String) hm.get("model_image_path") +"Formula.gif\"></TD>";
		ret = ret + "<TD width=140 bgcolor=silver><FONT color=black> Formula</font></TD>";		
		ret = ret + "</TR>";
		ret = ret + "</TABLE>";	
		ret = ret + "</TD>";
		ret = ret + "</TR>";

		ret = ret + "<TR>";
		ret = ret + "<TD width=150>";
		ret = ret + "<TABLE cellpadding=0 cellspacing=0>";
		ret = ret + "<TR>";
		ret = ret + "<TD width=10 bgcolor=silver><img src=\"" + (String) hm.get("model_image_path") +"Spreadsheet.gif\"></TD>";
		ret = ret + "<TD width=140 bgcolor=silver><FONT color=black> Spreadsheet</font></TD>";		
		ret = ret + "</TR>";
		ret = ret + "</TABLE>";	
		ret = ret + "</TD>";
		ret = ret + "</TR>";
		
		ret = ret + "<TR>";
		ret = ret + "<TD width=150>";
		ret = ret + "<TABLE cellpadding=0 cellspacing=0>";
		ret = ret + "<TR>";
		ret = ret + "<TD width=10 bgcolor=silver><img src=\"" + (String) hm.get("model_image_path") +"userfunction.gif\"></TD>";
		ret = ret + "<TD width=140 bgcolor=silver><FONT color=black> User Function</font></TD>";		
		ret = ret + "</TR>";
		ret = ret + "</TABLE>";	
		ret = ret + "</TD>";
		ret = ret + "</TR>";

		ret = ret + "</TABLE> <BR>";		
		
		return ret;		
	}		
	
	/**
	 * Builds the menu box with action names prefixed by the display id and an underscore, the form
	 * process requires. The Save Model icon posts SAVEMODEL while its text link posts
	 * SAVEMODELINTERIM with parameter 0, which process returns from without changes; the Cancel
	 * Edit row links only its icon.
	 */
	public String display_menu(HashMap hm, cciHttpDisplay display) {
		String ret = "";

		ret = ret + "<TABLE cellpadding=0 cellspacing=1 >" ;
		
		ret = ret + "<TR>";
		ret = ret + "<TD width=150>";
		ret = ret + "<TABLE cellpadding=0 cellspacing=0>";
		ret = ret + "<TR>";
		ret = ret + "<TD width=140 bgcolor=black><FONT color=white><b>Menu</b></font></TD>";
		ret = ret + "<TD width=10 bgcolor=black></TD>";
		ret = ret + "</TR>";
		ret = ret + "</TABLE>";
		ret = ret + "</TD>";
		ret = ret + "</TR>";

		ret = ret + "<TR>";
		ret = ret + "<TD width=150>";
		ret = ret + "<TABLE cellpadding=0 cellspacing=0>";
		ret = ret + "<TR>";
		ret = ret + "<TD width=10 bgcolor=silver><a href=\"javascript:act('" + display.getId() + "_SAVEMODEL" + "','')\"><img src=\"" + (String) hm.get("model_image_path") + "whiteplus.gif\"  border=0></a></TD>";
		ret = ret + "<TD width=140 bgcolor=silver><FONT color=black><A HREF=\"javascript:act('" + display.getId() + "_SAVEMODELINTERIM" + "','0')\"> Save Model</font></A></TD>";
		ret = ret + "</TR>";
		ret = ret + "</TABLE>";
		ret = ret + "</TD>";
		ret = ret + "</TR>";

		ret = ret + "<TR>";
		ret = ret + "<TD width=150>";
		ret = ret + "<TABLE cellpadding=0 cellspacing=0>";
		ret = ret + "<TR>";
		ret = ret + "<TD width=10 bgcolor=silver><a href=\"javascript:act('" + display.getId() + "_CANCELEDIT" + "','')\"><img src=\"" + (String) hm.get("model_image_path") +"whiteplus.gif\"  border=0></a></TD>";
		ret = ret + "<TD width=140 bgcolor=silver><FONT color=black> Cancel Edit</font></TD>";
		ret = ret + "</TR>";
        ret = ret + "</TABLE>";
		ret = ret + "</TD>";
		ret = ret + "</TR>";	
				
		ret = ret + "</TABLE> <BR>";
		return ret;
	}
	
	/**
	 * Lists every window record as a row under a Modules header whose icon opens the root menu.
	 * Records are visited in HashMap order, so rows have no guaranteed order, and a record whose
	 * first token names no group in the cache is skipped entirely.
	 */
	public String display_windows(HashMap hm, cciHttpDisplay display) throws cciException {
		String ret = "";
		
		ret = ret + "<TABLE cellpadding=0 cellspacing=1 >" ;
		ret = ret + "<TR>";
		ret = ret + "<TD width=150>";	
		ret = ret + "<TABLE cellpadding=0 cellspacing=0>";
		ret = ret + "<TR>";
		
		ret = ret + "<TD width=10 bgcolor=black>";
		ret = ret + "<a href=\"javascript:showmenu('main.Root'" + "," + "''," + "'" + display.getId() + "','')\">"
			+ "<img src=\"" + (String) hm.get("model_image_path") + "module.gif\" border=0></a>";
		ret = ret + "</TD>";
		ret = ret + "<TD width=140 bgcolor=black><FONT color=white><b>Modules</b></font></TD>";
		
		ret = ret + "</TR>";
		ret = ret + "</TABLE>";	
		ret = ret + "</TD>";
		ret = ret + "</TR>";
			
		for (Iterator i=windows(display).keySet().iterator(); i.hasNext(); ) {
			String window_name = (String) i.next();
			String window_value = (String) windows(display).get(window_name);
			String group = "";
			String isopen = "";
			String closeable = "";
		
			StringTokenizer st = new StringTokenizer(window_value," ");
			if (st.hasMoreTokens()) {
				group = st.nextToken();
			}
		    cciEntityGroup g = display.getCache().getGroup(group);
		    if (g != null) {
				if (st.hasMoreTokens()) {
					isopen = st.nextToken();
				}
				if (st.hasMoreTokens()) {
					closeable = st.nextToken();
				}
				// Visible windows get a silver row: a non-closeable window offers the module menu
				// icon, while a closeable one (token exactly "true") offers a CLOSEWINDOW link
				// instead.
				if (isopen.equals("visible")) {
					ret = ret + "<TR>";
					ret = ret + "<TD width=150>";	
					ret = ret + "<TABLE cellpadding=0 cellspacing=0>";
					ret = ret + "<TR>";
					ret = ret + "<TD width=10 bgcolor=silver>";
					if (!closeable.equals("true")) {
						ret = ret + "<a href=\"javascript:showmenu('main.Module'" + "," + "'" + g.getId() + "'," + "'" + display.getId() + "','')\">"
							+ "<img src=\"" + (String) hm.get("model_image_path") + "module.gif\" border=0></a>";
					}
					ret = ret + "</TD>";
					ret = ret + "<TD width=130 bgcolor=silver><FONT color=white>";
					ret = ret + formatter.escapeHtml(g.getName());				
					ret = ret + "</font></TD>";
					ret = ret + "<TD width=10 bgcolor=silver>";
					if (closeable.equals("true")) {
						ret = ret + "<a href=\"javascript:act('" + display.getId() + "_CLOSEWINDOW" + "','"+ g.getId() +"')\">"
							+ "<img src=\"" + (String) hm.get("model_image_path") + "whitex.gif\" border=0></a>";
					}
					ret = ret + "</TD>";
					ret = ret + "</TR>";
					ret = ret + "</TABLE>";	
					ret = ret + "</TD>";
					ret = ret + "</TR>";
				} else {
					ret = ret + "<TR>";
					ret = ret + "<TD width=150>";	
					ret = ret + "<TABLE cellpadding=0 cellspacing=0>";
					ret = ret + "<TR>";
					ret = ret + "<TD width=10 bgcolor=gray>";
					if (!closeable.equals("true")) {
						ret = ret + "<a href=\"javascript:showmenu('main.Module'" + "," + "'" + g.getId() + "'," + "'" + display.getId() + "','')\">"
							+ "<img src=\"" + (String) hm.get("model_image_path") + "module.gif\" border=0></a>";
					}
					ret = ret + "</TD>";
					ret = ret + "<TD width=130 bgcolor=gray><FONT color=white>";
					ret = ret + formatter.escapeHtml(g.getName());				
					ret = ret + "</font></TD>";
					ret = ret + "<TD width=10 bgcolor=gray>";
					ret = ret + "<a href=\"javascript:act('" + display.getId() + "_SHOWWINDOW" + "','"+ g.getId() +"')\">"
						+ "<img src=\"" + (String) hm.get("model_image_path") + "whiteplus.gif\" border=0></a>";
					ret = ret + "</TD>";
					ret = ret + "</TR>";
					ret = ret + "</TABLE>";	
					ret = ret + "</TD>";
					ret = ret + "</TR>";
				}
			}
		}

		ret = ret + "</TABLE> <BR>";			
		return ret;
	}
		
	/**
	 * Lays out one table row: the first cell stacks menu, window list and legend, and each later
	 * cell is a column holding the trees of visible windows that share a position. The TreeMap
	 * keys columns by Integer position so they appear in ascending order whatever the HashMap
	 * iteration order.
	 */
	public String display_user_view(HashMap hm, cciHttpDisplay display) throws cciException {
		String retVal = "";
		String s = "";
		TreeMap display_windows = new TreeMap();
		
		retVal = retVal + "<TABLE cellpadding=0 cellspacing=2 >" ;	
		retVal = retVal + "<TR>";	
		
		retVal = retVal + "<TD width=150 valign=top>";
		retVal = retVal + display_menu(hm,display);
		retVal = retVal + display_windows(hm,display);
		retVal = retVal + display_legend(hm);
		retVal = retVal + "</TD>";
		
		for (Iterator i=windows(display).keySet().iterator(); i.hasNext(); ) {
			String window_name = (String) i.next();
			String window_value = (String) windows(display).get(window_name);
			String group = "";
			String isopen = "";
			String closeable = "";
			// Records without a position token fall into column 0, which sorts before seeded
			// positions starting at 1; a non-numeric token makes Integer.valueOf throw, wrapped by
			// present.
			Integer position = Integer.valueOf(0);
			
			StringTokenizer st = new StringTokenizer(window_value," ");
			if (st.hasMoreTokens()) {
				group = st.nextToken();
			}
		    cciEntityGroup g = display.getCache().getGroup(group);	 
			s = "";
			if (g != null) {
				if (st.hasMoreTokens()) {
					isopen = st.nextToken();
				}
				if (st.hasMoreTokens()) {
					closeable = st.nextToken();
				}
				if (st.hasMoreTokens()) {
					position = Integer.valueOf(st.nextToken());
				}
				if (isopen.equals("visible")) {
					s = s + "<TABLE cellpadding=0 cellspacing=0 >" ;
					// model_inst is set to the window's group id before rendering so
					// display_user_tree can suffix element ids with it, giving the same node
					// distinct ids in two windows. The caller's hm keeps the last id written.
					hm.remove("model_inst");
					hm.put("model_inst",g.getId());
					// The tree starts with ismain true so its first displayed level gets the title
					// bar with move and hide buttons.
					s = s + display_user_tree(new DisplayNode(g,display),window_value,hm,true,display);			
					s = s + "</TABLE>";
					// When a column already holds a window, the new tree is placed above it after
					// a BR; e.g. two windows at position 2 share one cell, the later-iterated one
					// on top.
					if (display_windows.get(position) != null) {
						s = s + "<BR>" + (String) display_windows.get(position);
					}
					display_windows.remove(position);
					display_windows.put(position,s);
				}
			}
		}	
		for (Iterator i=display_windows.keySet().iterator(); i.hasNext(); ) {
			retVal = retVal + "<TD width=150  valign=top>";
			retVal = retVal + display_windows.get(i.next());
			retVal = retVal + "</TD>";
		}	
		
		retVal = retVal + "</TR></TABLE>";
		return retVal;
	}
		
	/**
	 * Returns HTML table rows for d and its descendants, recursing through DisplayNode children. A
	 * node that is not displayed (one named Root) emits no markup of its own but still renders its
	 * children and passes ismain on, so the first visible level under a hidden root becomes the
	 * main title. A displayed main node passes false, so only one level gets title styling;
	 * window_text is handed down unchanged.
	 */
	public String display_user_tree(DisplayNode d, String window_text, HashMap hm, boolean ismain, cciHttpDisplay display) throws cciException {
		String retVal = "";
		
		if (d.should_i_stop()) {
			return "";
		}
		
		boolean disp = d.should_i_display();

		boolean ismaintoo = false;
		if ((ismain == true) && (disp == false)) {
			ismaintoo = true;
		}	
		
		String inst = (String) hm.get("model_inst");
		String s = d.getId();
		String width = "";
		String prefix = "\n";

		List children = d.getChildren();
		String color = "silver";
		String fontcolor = "black";
		// Groups get a dark blue row; the main flag is checked afterwards and overrides this with
		// black.
		if (d.get_object_type().equals("main.Group")) {
			color = "#183060";
			fontcolor = "white";
		}
		if (ismain == true) {
			color = "black";
			fontcolor = "white";
		}
		if (disp) {
			retVal = retVal + prefix + "<TR><TD width=150 bgcolor=\"#336699\" height=1></td></tr>";
			retVal = retVal + prefix + "<TR><TD width=150>";
			retVal = retVal + prefix + "<TABLE cellpadding=0 cellspacing=0 width=150>";	
			
			// The left, right and hide links send this node's id as PARAMS, which process uses as
			// the window key.
			if (ismain == true) { //main title row
				retVal = retVal + prefix + "<TR><TD width=10 bgcolor=gray height=9>";
				retVal = retVal + prefix + "</TD><TD colspan=2 width=140 bgcolor=gray align=right  height=9>";
				retVal = retVal + prefix + "<a href=\"javascript:act('" + display.getId() + "_LEFTWINDOW" + "','"+ s +"')\"><img src=\"" + (String) hm.get("model_image_path") +"whiteleft.gif\" border=0 ></a>";
				retVal = retVal + prefix + "<a href=\"javascript:act('" + display.getId() + "_RIGHTWINDOW" + "','"+ s +"')\"><img src=\"" + (String) hm.get("model_image_path") +"whiteright.gif\" border=0 ></a>";
				retVal = retVal + prefix + "<a href=\"javascript:act('" + display.getId() + "_HIDEWINDOW" + "','"+ s +"')\"><img src=\"" + (String) hm.get("model_image_path") +"whitex.gif\" border=0 ></a>";
				retVal = retVal + prefix + "</TD></TR>";								
			} 
			//begin node row
			retVal = retVal + prefix + "<TR><TD width=10 bgcolor=" + color + ">";
			retVal = retVal + prefix + d.gen_jscript("user_menu_node",s,d.getName(),hm,display);//open options button			
			retVal = retVal + prefix + "</TD>"; 
			retVal = retVal + prefix + "<TD width=130 bgcolor=" + color + ">";
			retVal = retVal + "<DIV onMouseOver=\"cancelmenu()\">" ;
			
			String tag = formatter.escapeHtml(d.getName());
			if (ismain == true) {
				tag = "<B>" + tag + "</B>";
			}
			tag = "<FONT COLOR=" + fontcolor + ">" + tag + "</FONT>";
			retVal = retVal + prefix + d.gen_jscript("folder_node",s,tag,hm,display);//move/copy button
			
			retVal = retVal + prefix + "</DIV></TD>"; 
			retVal = retVal + prefix + "<TD width=10 bgcolor=" + color + ">";				
			
			// doOutline is called with s+inst; the icon id adds i and the hidden DIV id adds s,
			// e.g. node g7 in window m1 gives ids g7m1i and g7m1s.
			if (children.size() > 0 ) {
				retVal = retVal + prefix + "<IMG SRC=\"" + (String) hm.get("model_image_path") + (String) hm.get("model_closed_folder_image") + "\" BORDER=0 onMouseOver=\"cancelmenu()\" onClick=doOutline('" + s + inst + "') ID=\"" + s + inst + "i\">";
			}
			retVal = retVal + prefix + "</TD></TR></TABLE></TD></TR>"; // end row 1
			
			if (children.size() > 0 ) { // begin row 2
				retVal = retVal + prefix + "<TR><TD width=150 height=0 bgcolor=" + color + ">";
				retVal = retVal + prefix + "<DIV STYLE=\"display:none\" onMouseOver=\"cancelmenu()\" ID=" + s + inst + "s>";
				retVal = retVal + prefix + "<TABLE cellpadding=0 cellspacing=0 width=150><TR><TD width=150 height=0>";  
			}	
		}	

		// Children are rendered even when this node is hidden; row 2's closing tags are written
		// only when it was opened, keeping the nesting balanced.
		if (children.size() > 0) {	
			for (ListIterator i=children.listIterator(); i.hasNext(); ) {
				retVal = retVal + prefix + display_user_tree(new DisplayNode(i.next(),display),window_text,hm,ismaintoo,display);
			}
			if (disp) {
				retVal = retVal + prefix + "</TD></TR></TABLE></DIV></TD></TR>"; // end row 2
			}
		}			

		return retVal;		
	}
	
	/**
	 * Seeds the window map only on the first call for a display, using the "seed" param as a flag,
	 * then renders the full view. Any exception, checked or runtime, is wrapped in a cciException.
	 */
	public String present(HashMap params, cciHttpDisplay display) throws cciException   {
		try {
			String ret = "";
			if (display.get_param("seed") == null) {
				seed(display);
				display.set_param("seed","y");	
			}					
			
			ret = ret + display_user_view(params,display);			
			return ret;
		} catch (Exception e) {
			throw new cciException("Exception presenting view",e);
		}
	}
		
	/**
	 * Handles one posted request: ACTION must start with this display's id and an underscore,
	 * otherwise the request is ignored. PARAMS carries a window key or move target, TREELEAF the
	 * node acted on and PROMPT user-entered text. Each recognised action runs and returns; a
	 * missing ACTION makes indexOf throw, which is wrapped like every other failure.
	 */
	public void process(HttpServletRequest r, cciHttpDisplay display) throws cciException {
		String entityId,moduleId;
		try {
			String action = r.getParameter("ACTION");				
			if (action.indexOf(display.getId() + "_") != 0) {
				return;
			}
			// e.g. with display id v1, ACTION v1_HIDEWINDOW leaves HIDEWINDOW.
			action = action.substring(display.getId().length() + 1);
			String action_params = r.getParameter("PARAMS");
			String element = r.getParameter("TREELEAF");
			String prompt = r.getParameter("PROMPT");
						
			if (action.equals("CANCELEDIT")) {
				// The shell's engine is released before this display is popped.
				display.get_shell().release("engine");
				display.pop_display();				
				return;
			} 

			if (action.equals("SAVEMODEL")) {
				// After switching to the save screen the window map is reseeded, resetting
				// visibility and positions of every root module and re-adding any closed one.
				display.get_shell().set_display("entity","general:save","",true);
				seed(display);
				return;
			}

			if (action.equals("SAVEMODELINTERIM")) {
				return;
			}
			
			if (action.equals("HIDEWINDOW")) {
				hideshow_window(action_params,"hidden",display);
				return;
			}
													
			if (action.equals("SHOWWINDOW")) {
				hideshow_window(action_params,"visible",display);	
				return;
			}
			
			if (action.equals("CLOSEWINDOW")) {
				close_window(action_params,display);	
				return;
			}
			
			if (action.equals("LEFTWINDOW")) {
				move_window(action_params,-1,display);
				return;
			}
			
			if (action.equals("RIGHTWINDOW")) {
				move_window(action_params,1,display);
				return;
			}
			
			// Both modify actions open the entity editor on the TREELEAF element.
			if (action.equals("MODIFYENTITY")) {
				display.get_shell().set_display("entity","entity",element,true);
				return;
			}
			
			if (action.equals("MODIFYMODULE")) {
				display.get_shell().set_display("entity","entity",element,true);
				return;
			}	

			// Modules and groups are deleted by the same group command.
			if (action.equals("DELETEMODULE")) {
				cciEngineCommand.deleteGroup("i",element,display.getCache());
				return;
			}

			if (action.equals("DELETEGROUP")) {
				cciEngineCommand.deleteGroup("i",element,display.getCache());
				return;
			}

			if (action.equals("DELETEENTITY")) {
				cciEngineCommand.deleteEntity("i",element,display.getCache());
				return;
			}			
	
			if (action.equals("RENAMEGROUP")) {
				cciEngineCommand.renameGroup("i",element,prompt,display.getCache());
				return;
			}

			if (action.equals("MOVEGROUP")) {
				cciEngineCommand.moveGroup("i",element,"i",action_params,display.getCache());
				return;
			}

			if (action.equals("MOVEENTITY")) {
				cciEngineCommand.moveEntity("i",element,"i",action_params,display.getCache());
				return;
			}
	
			// Any action containing ADD reaches this point and loses its first four characters,
			// e.g. ADD_GROUP becomes GROUP; the bare action ADD makes substring throw.
			if (action.indexOf("ADD") < 0) {
				return;
			}
			action = action.substring(4);

			if (action.equals("GROUP")) {
				// Adds a group under element, named by the prompt text.
				cciEngineCommand.addGroup("global","i",element,prompt,display.getCache());
				return;

			}

			if (action.equals("MODULE")) {
				// A module is a group added under parent "0"; its editor opens and the map is
				// reseeded so the new module gets a window entry.
				moduleId = cciEngineCommand.addGroup("global","i","0",prompt,display.getCache());
				display.get_shell().set_display("entity","entity",moduleId,true);
				seed(display);
				return;
			}
			
			// Any other remainder is passed as the entity type; the returned id has double quotes
			// turned into spaces and is trimmed before opening the editor, e.g. e12 wrapped in
			// quotes becomes e12.
			entityId = cciEngineCommand.addEntity("global","i",element,action,prompt,display.getCache());
			display.get_shell().set_display("entity","entity",entityId.replace('"',' ').trim(),true);
			
    	} catch (Exception e) {
    		throw new cciException("Exception processing http request",e);	
    	}
	}
	
	/**
	 * Renders an indented, line-based tree instead of table rows. A displayed node writes prefix
	 * once and doubles it for its children, so with prefix p the depths show p, pp, pppp; the
	 * hidden Root neither writes nor doubles it. Nodes with children get a toggle icon, a move or
	 * copy link, an options menu and a hidden DIV holding the children; nodes without children get
	 * their type image, a plain link and the options menu, so an empty group is drawn as a leaf.
	 */
	public String display_tree(DisplayNode d, String prefix, HashMap hm, cciHttpDisplay display) throws cciException  {
		String ret = "";

		if (d.should_i_stop()) {
			return "";
		}
		
		boolean disp = d.should_i_display();
		String inst = (String) hm.get("model_inst");
		String s = d.getId();
				
   		List children = d.getChildren();

		if (disp) {
			ret = ret + prefix;
				prefix = prefix + prefix;
		}
			
		if (children.size() > 0) {
			if (disp) {
				ret = ret + "<IMG SRC=\"" + (String) hm.get("model_image_path") + (String) hm.get("model_closed_folder_image") + "\" BORDER=0 onMouseOver=\"cancelmenu()\" onClick=doOutline('" + s + inst + "') ID=\"" + s + inst + "i\">";

				ret = ret + d.gen_jscript("folder_node",s,formatter.escapeHtml(d.getName()),hm,display);
				ret = ret + d.gen_jscript("menu_node",s,d.getName(),hm,display);
				ret = ret + "<BR>";				
				ret = ret + "<DIV STYLE=\"display:none\" onMouseOver=\"cancelmenu()\" ID=" + s + inst + "s>";
			}
			for (ListIterator i=children.listIterator(); i.hasNext(); ) {
	    		ret = ret + display_tree(new DisplayNode(i.next(),display),prefix,hm,display);
	    	}
	    	if (disp) {
				ret = ret + "</DIV>";
	    	}
		}
	    	
    	if ((children.size() == 0) && (disp)) {
    		ret = ret + "<IMG SRC=\"" + (String) hm.get("model_image_path") + d.get_image() + "\" BORDER=0 ID=\"" + d.getId() + inst + "i\">";
			ret = ret + d.gen_jscript("regular_node",s,formatter.escapeHtml(d.getName()),hm,display);
			ret = ret + d.gen_jscript("menu_node",s,d.getName(),hm,display);
			ret = ret + "<BR>";
		}

		return ret;		
	}
		
	public String present(HashMap params, String entityId, String prefix, cciCache c) throws cciException   {
		return "";
	}
	
	public void process(HttpServletRequest r, String entityId, cciCache c) throws cciException  {
	}
		
	/**
	 * Wraps one tree object, a cciEntityGroup or, by the casts below, a cciEntity, giving the
	 * renderers uniform id, name, type and image access. Children are fetched once in the
	 * constructor from the display's cache and only for groups; entities keep an empty list.
	 */
	class DisplayNode {
		private Object o;
		private List children = new ArrayList();
    	
		public DisplayNode(Object o, cciHttpDisplay display) throws cciException {
			this.o = o;
			if (o instanceof cciEntityGroup) {
				this.children = ((cciEntityGroup) o).get_all_children(display.getCache());
			}
		}
    	
    	public String getId() {
    		if (o instanceof cciEntityGroup) {
    			return ((cciEntityGroup) o).getId();
    		}
    		return ((cciEntity) o).getId();
    	}
    	
    	public String getName() {
    		if (o instanceof cciEntityGroup) {
    			return ((cciEntityGroup)  o).getName();
    		}
    		return ((cciEntity) o).getName();
    	}
    	
      	/**
      	 * Builds the showmenu call from the wrapped object's kind and type, e.g. a group g3 of
      	 * type T in display v1 gives showmenu('main.Group','g3','v1','T');
      	 */
      	public String gen_menu(String type, String id, String name, cciHttpDisplay display) {
    		return "showmenu(" + "'" + get_object_type() + "'" + "," + "'" + id + "'," + "'" + display.getId() + "'," + "'" + getType() + "');";
    	}
    	
    	/**
    	 * Returns link markup for one of four kinds and an empty string for any other. name is
    	 * inserted as given, so callers pass it escaped where it is shown as text. folder_node
    	 * links call move for groups and copy for entities, the copy call receiving the entity
    	 * name escaped for JavaScript.
    	 */
    	public String gen_jscript(String type, String id, String name, HashMap params, cciHttpDisplay display) {
    		if (type.equals("regular_node")) {
    			return "<A HREF=\"javascript:cancelmenu()\">" + name +"</A>";
    		}
    		if (type.equals("folder_node")) {
   	  			if (o instanceof cciEntityGroup) {
   	  				return "<A HREF=\"javascript:cancelmenu();move('" + id + "');\">" 
						+ name +"</A>";
      			}
    			return "<A HREF=\"javascript:cancelmenu();copy('" + formatter.escapeJs(getName()) + "','" + id + "');\">" 
					+ name +"</A>";
    		}
					
    		if (type.equals("menu_node")) {
				return "<A HREF=\"javascript:" + gen_menu(type,id,name,display) + "\">"
					+ "<IMG SRC=\"" + (String) params.get("model_image_path") +"options.gif\" BORDER=0></A>";
 			}
    		
    		if (type.equals("user_menu_node")) {
				return "<A HREF=\"javascript:" + gen_menu(type,id,name,display) + "\">"
					+ "<IMG SRC=\"" + (String) params.get("model_image_path") + this.get_image() + "\" BORDER=0></A>";
 			}
    		
    		
    		return "";
    	}
    	
    	/**
    	 * Groups report their own type; other objects are looked up in the global "name" template
    	 * by class name, falling back to an empty string.
    	 */
    	public String getType() {
    		if (o instanceof cciEntityGroup) {
    			return ((cciEntityGroup) o).getType();
    		}
    		String name = (String) cciOrchestra.getTemplate("global","name",o.getClass().getName());
    		if (name != null) {
    			return name;
    		}
    		return "";	
    	}
    		
    	public String get_object_type() {
    		if (o instanceof cciEntityGroup) {
    			return "main.Group";
    		}
    		return "main.Entity";
    	}
    	
    	/**
    	 * Looks up the global "gif" template by the wrapped object's class name, defaulting to
    	 * x.gif; used for leaf icons and user-view option buttons.
    	 */
    	public String get_image() {
    		String gif = (String) cciOrchestra.getTemplate("global","gif",o.getClass().getName());
    		if (gif != null) {
    			return gif;
    		}
    		return "x.gif";
    	}
    	
    	/**
    	 * Always false, so every branch is walked to its leaves.
    	 */
    	public boolean should_i_stop() {
    		return false;
    	}
    	
    	/**
    	 * Only a node named exactly Root is hidden; the renderers still descend into its children.
    	 */
    	public boolean should_i_display() {
    		if (getName().equals("Root")) {
    			return false;
    		}
    		return true;	
    	}
    	
    	public List getChildren() {
    		return children; 
    	}	
	}
}
