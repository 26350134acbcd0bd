/*
 * Renders an HTML editor for a cached spreadsheet entity and applies the form and action posted
 * back from it. present builds the page from the entity's name, type, description and grid,
 * picking either the clickable grid or a batch table of one row per cell, and adds a single-item
 * editor when a cell or heading is selected. process writes the posted fields back into the entity
 * and then runs one action taken from the ACTION parameter, using PAGEPARAMS as its argument. The
 * selected item ("cellid" in the params map) and the batchmode flag live on the instance, so what
 * process sets decides what the next present shows, and the next process reads the same selection.
 */
package com.pelmenix.components.spreadsheet;

import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.controller.cciHtmlDisplayFunction;
import com.pelmenix.orch.controller.cciHttpDisplay;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.formatter.formatter;

import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Both the selection and the mode are instance fields, so one instance must stay with one editing
 * session for the page and its postback to agree.
 */
public class cciSpreadsheetDisplay implements cciHtmlDisplayFunction {
	/**
	 * Chooses between the per-cell batch table (true) and the grid with a single-item editor
	 * (false); only the BATCHMODE and SHEETMODE actions change it.
	 */
	private boolean batchmode = false;
	/**
	 * Uses the display id both to look up the entity and to prefix the action names, so the
	 * actions emitted here carry the same prefix that process strips.
	 */
	public String present(HashMap params, cciHttpDisplay display) throws cciException {
		return present(params, display.getId(), display.getId(), display.getCache());
	}
	/**
	 * Passes the display id as entityid, so ACTION is expected to begin with that id and one
	 * separator character.
	 */
	public void process(HttpServletRequest request,cciHttpDisplay display) throws cciException {
		process(request,display.getId(), display.getCache());
	}
	/**
	 * Reads from the instance map below, not from the params argument that present and the
	 * generate methods take; those methods use the argument for model_image_path.
	 */
	public String getStringParam(String p) { return (String)params.get(p); }
	public void setParam(String p, Object o) {	params.put(p, o);	}
	private HashMap params = new HashMap();
	// cellid is "R:n" for row heading n, "C:n" for column heading n, "row:col" for a cell
	public String present(HashMap params, String entityid, String id, cciCache cciCache) throws cciException {
		Object entity = cciCache.getEntity(entityid);
		if(!(entity instanceof cciSpreadsheet)) return "";
		// Defaulting to the empty string lets every later getStringParam("cellid").equals(...) run
		// without a null check and means no item is selected.
		if(getStringParam("cellid") == null) setParam("cellid", "");
		cciSpreadsheet o = (cciSpreadsheet)entity;
		String ret = "";
		ret += "<TABLE cellpadding=0 cellspacing=0>";
		ret += "<TR><TD bgcolor=black colspan=2><font color=white><b>";
		ret += "Edit Wizard Page: " +
		formatter.escapeHtml(o.getName());
		ret += "</b></font></TD></TR>";
		ret += "<TR><TD bgcolor=gray>";
		ret += "Name";
		ret += "</TD><TD bgcolor=gray>";
		ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityid +"_" +  "name\" VALUE=\"" + formatter.escapeHtml(o.getName()) + "\">";
		ret += "</TD gray></TR>";
		ret += "<TR><TD bgcolor=gray>";
		ret += "Type";
		ret += "</TD><TD bgcolor=gray>";
		ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityid +"_" +  "type\" VALUE=\"" + formatter.escapeHtml(o.getType()) + "\">";
		ret += "</TD></TR>";
		ret += "<TR><TD bgcolor=gray>";
		ret += "Description";
		ret += "</TD><TD bgcolor=gray>";
		ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityid +"_" +  "description\" VALUE=\"" + formatter.escapeHtml(o.getDescription()) + "\">";
		ret += "</TD></TR>";
		ret += "<TR><TD bgcolor=gray colspan=2>";
		ret += "Data";
		ret += "</TD></TR>";
		ret += "<TR><TD bgcolor=gray colspan=2>";
		// Exactly one of the two data views is rendered, and the buttons below switch with it:
		// Commit and Sheet in batch mode, Done and Batch otherwise.
		if(batchmode) ret += generate_batch_sheet(o, params, entityid, id, cciCache);
		else ret += generate_sheet(o, params, entityid, id, cciCache);
		ret += "</TD></TR>";
		ret += "<TR><TD colspan=2 bgcolor=gray align=right>";
		ret += "<TABLE bgcolor=gray cellpadding=0 cellspacing=1><TR>";
		ret += "<TD width=70 align=center bgcolor=black>";
		// Each button calls act with id plus an action suffix; process matches these suffixes by
		// substring after removing the id prefix.
		if(batchmode) ret += "<A HREF=\"javascript:act('"+id+"_COMMITBATCH','','0')\"><font color=white>Commit</font></A>";
		else ret += "<A HREF=\"javascript:act('" + id + "_DONEENTITY','','0')\"><font color=white>Done</font></A>";
		ret += "</TD>";
		ret += "<TD width=70 align=center bgcolor=black>";
		if(batchmode) ret += "<A HREF=\"javascript:act('" + id + "_SHEETMODE','','0')\"><font color=white>Sheet</font></A>";
		else ret += "<A HREF=\"javascript:act('" + id + "_BATCHMODE','','0')\"><font color=white>Batch</font></A>";
		ret += "</TD>";
		ret += "</TR>";
		ret += "</TABLE>";
		// cell editor
		if(!(getStringParam("cellid").equals("")) &&
		!batchmode) {

			// The editor rows appear only in sheet mode and only while an item is selected;
			// generateCell may still return an empty string and clear the selection if the index
			// is out of range.
			ret += "<TR><TD bgcolor=gray colspan=2>";
			ret += "Edit";
			ret += "</TD></TR>";
			ret += "</TD></TR>";
			ret += "<TR><TD bgcolor=gray colspan=2>";
			ret += generateCell(o, params, entityid, id, cciCache);
			ret += "</TD></TR>";
		}
		ret += "</TABLE>";
		return ret;
	}
	/**
	 * Builds the editor for the selected item, chosen by the first character of cellid: "R:n"
	 * edits row heading n, "C:n" edits column heading n, and "row:col" edits one cell. A stale
	 * index, for example "R:3" when only three headings exist (3 < 3 + 1), clears the selection
	 * and returns an empty string, so nothing is drawn for an item that has since been deleted.
	 */
	public String generateCell(cciSpreadsheet o, HashMap params, String entityid, String id, cciCache cciCache) {
		String ret = "<TABLE bordercolor=silver border=1 cellpadding=1 cellspacing=0>";
		int type = 0;
		StringTokenizer st = new StringTokenizer(getStringParam("cellid"),":");
		// indexOf(...) == 0 tests that cellid starts with R; a cell id starts with a digit, so it
		// falls through to the last branch.
		if(getStringParam("cellid").indexOf("R") == 0) {
			ret += "<TR>";
			ret += "<TD>";
			st.nextToken();	// skip R
			int row = Integer.parseInt(st.nextToken());
			if(o.getRowHeadings().size() < row + 1) {
				setParam("cellid", "");
				return "";
			}
			ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityid +"_contents\" VALUE=\"" + formatter.escapeHtml(o.getRowHeadings().get(row)) + "\">";
			ret += "</TD>";
			ret += "</TR>";
		} else if(getStringParam("cellid").indexOf("C") == 0) {
			ret += "<TR>";
			ret += "<TD>";
			st.nextToken();	// skip C
			int col = Integer.parseInt(st.nextToken());
			if(o.getColHeadings().size() < col +1) {
				setParam("cellid", "");
				return "";
			}
			ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityid +"_contents\" VALUE=\"" + formatter.escapeHtml(o.getColHeadings().get(col)) + "\">";
			ret += "</TD>";
			ret += "</TR>";
		
		} else {
			// normal cell. get it
			int row = Integer.parseInt(st.nextToken());
			// For "2:5" the tokenizer yields 2 then 5. Input that is not numeric makes parseInt
			// throw NumberFormatException.
			int col = Integer.parseInt(st.nextToken());
			// Both the row list and the chosen row's cell list are bounds-checked, because a row
			// can hold fewer cells than the index asks for.
			if(o.getCells().size() < row +1) {
				setParam("cellid", "");
				return "";
			}
			if(((List)o.getCells().get(row)).size() < col +1) {
				setParam("cellid", "");
				return "";
			}
			// Heading editors post only a plain _contents field, while a cell posts the fields
			// below, which process reads back under the same names.
			cciSheetCell b = (cciSheetCell)((List)o.getCells().get(row)).get(col);
			String sb = b.getContents();
			sb = formatter.escapeHtml(sb);
			type = b.getType();
			int format = b.getFormat();
			int decimals = b.getDecimals();
			ret += "<TR>";
			ret += "<TD>";
			// The radio values 0 to 5 are the cell type codes. generate_sheet colours type 2 green
			// and anything above 2 blue.
			ret += "<INPUT TYPE=RADIO NAME=\"" + entityid +"_" +  "celltype\" VALUE=\"0\" " + (type==0?"CHECKED":"") + " >String Constant<BR>";
			ret += "<INPUT TYPE=RADIO NAME=\"" + entityid +"_" +  "celltype\" VALUE=\"1\" " + (type==1?"CHECKED":"") + " >Numeric Constant<BR>";
			ret += "<INPUT TYPE=RADIO NAME=\"" + entityid +"_" +  "celltype\" VALUE=\"2\" " + (type==2?"CHECKED":"") + " >Data Entry<BR>";
			ret += "<INPUT TYPE=RADIO NAME=\"" + entityid +"_" +  "celltype\" VALUE=\"3\" " + (type==3?"CHECKED":"") + " >String Formula<BR>";
			ret += "<INPUT TYPE=RADIO NAME=\"" + entityid +"_" +  "celltype\" VALUE=\"4\" " + (type==4?"CHECKED":"") + " >Numeric Formula<BR>";
			ret += "<INPUT TYPE=RADIO NAME=\"" + entityid +"_" +  "celltype\" VALUE=\"5\" " + (type==5?"CHECKED":"") + " >Numeric Formula - Hidden<BR>";
			ret += "</TD>";
			ret += "</TR>";
			ret += "<TR>";
			ret += "<TD>";
			ret += "<TEXTAREA NAME=\"" + entityid +"_" + "contents\" COLS=30 ROWS=5>";
			ret += sb;
			ret += "</TEXTAREA>";
			ret += "</TD>";
			ret += "</TR>";
			ret += "<TR>";
			ret += "<TD>";
			ret += "Cell Name<br>";
			ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityid +"_" + "cellname\" VALUE=\"" + formatter.escapeHtml(b.getName()) + "\">";
			ret += "</TD>";
			ret += "</TR>";
			ret += "<TR>";
			ret += "<TD>";
			ret += "FIT TO SIZE<br>";
			ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityid +"_" + "cellsize\" VALUE=\"" + formatter.escapeHtml(b.getSize()) + "\">";
			ret += "</TD>";
			ret += "</TR>";
			ret += "<TR>";
			ret += "<TD>";
			ret += "Format and Decimals<br>";
			ret += "<SELECT NAME=\"" + entityid +"_format\">";
			// The option values are fixed at 0 to 3, and an option is marked selected by comparing
			// the stored format with the formatter constants.
			ret += "<OPTION VALUE=\"0\" " + (format==formatter.CURRENCY?"SELECTED":"") + " >Currency</OPTION>";
			ret += "<OPTION VALUE=\"1\" " + (format==formatter.PERCENT?"SELECTED":"") + " >Percent</OPTION>";
			ret += "<OPTION VALUE=\"2\" " + (format==formatter.NUMBER?"SELECTED":"") + " >Number</OPTION>";
			ret += "<OPTION VALUE=\"3\" " + (format==formatter.FORMATTEDNUMBER?"SELECTED":"") + " >Formatted Number</OPTION>";
			ret += "</SELECT>";

			ret += "<SELECT NAME=\"" + entityid +"_decimals\">";
			ret += "<OPTION VALUE=\"0\" " + (decimals==0?"SELECTED":"") + " >0</OPTION>";
			ret += "<OPTION VALUE=\"1\" " + (decimals==1?"SELECTED":"") + " >1</OPTION>";
			ret += "<OPTION VALUE=\"2\" " + (decimals==2?"SELECTED":"") + " >2</OPTION>";
			ret += "<OPTION VALUE=\"3\" " + (decimals==3?"SELECTED":"") + " >3</OPTION>";
			ret += "</SELECT>";
			ret += "</TD>";
			ret += "</TR>";
			// finish off with a copy button
			ret += "<TR><TD><A HREF=\"javascript:act('" + id + "_DONOTHING','',document.all.COPYENTITY.value)\"><IMG SRC=\"" + (String)params.get("model_image_path") + "plus.gif\" border=0></A>";
			ret += "<DIV ID=\"copyDiv\" bgcolor=\"silver\"></DIV>";
			ret += "</TD></TR>";
		}
		
		ret += "</TABLE>";
		return ret;
	}
	/**
	 * Draws the grid. The corner cell holds add-column and add-row links with argument 0, each
	 * column and row heading has add (index + 1), delete (index) and edit (C:index or R:index)
	 * links, and each cell has an edit link with "row:col". It reads cells for getRows() by
	 * getCols() indices, so every row list must hold at least getCols() cells.
	 */
	public String generate_sheet(cciSpreadsheet o, HashMap params, String entityid, String id, cciCache cciCache) {
		String ret = "<TABLE bordercolor=silver border=1 cellpadding=0 cellspacing=0>";
		ret += "<TR>";
		ret += "<TD  bgcolor=silver>";
		// Every image path is model_image_path from the params argument plus a file name, so that
		// value must end with its own separator.
		ret += "<a href=\"javascript:act('" + id + "_ADDCOLUMN','','0')\"><IMG SRC=\"" + (String)params.get("model_image_path") + "plus.gif\" border=0></a><BR>";
		ret += "<a href=\"javascript:act('" + id + "_ADDROW','','0')\"><IMG SRC=\"" + (String)params.get("model_image_path") + "plus.gif\" border=0></a>";
		ret += "</TD>";
		for(int i = 0; i < o.getCols(); i++) {
			ret += "<TD bgcolor=silver>";
			ret += "<a href=\"javascript:act('" + id + "_ADDCOLUMN','','" + (i+1) + "')\"><IMG SRC=\"" + (String)params.get("model_image_path") + "plus.gif\" border=0></a>";
			ret += "<a href=\"javascript:act('" + id + "_DELETECOLUMN','','" + i + "')\"><IMG SRC=\"" + (String)params.get("model_image_path") + "minus.gif\" border=0></a>";
			ret += "<a href=\"javascript:act('" + id + "_EDIT','','C:" + i  + "')\"><IMG SRC=\"" + (String)params.get("model_image_path") + "smalledit.gif\" border=0></a><BR>";
			ret += formatter.escapeHtml(o.getColHeading(i));
			ret += "</TD>";
		}
		ret += "</TR>";
		// Read once before the loops so each cell can be compared with the selected "row:col" id;
		// heading ids such as "R:1" never match a cell.
		String cellid = getStringParam("cellid");
		for(int i = 0; i < o.getRows(); i++) {
			ret += "<TR>";
			ret += "<TD  bgcolor=silver>";
			ret += "<a href=\"javascript:act('" + id + "_ADDROW','','" + (i+1) + "')\"><IMG SRC=\"" + (String)params.get("model_image_path") + "plus.gif\" border=0></a>";
			ret += "<a href=\"javascript:act('" + id + "_DELETEROW','','" + i + "')\"><IMG SRC=\"" + (String)params.get("model_image_path") + "minus.gif\" border=0></a>";
			ret += "<a href=\"javascript:act('" + id + "_EDIT','','R:" + i + "')\"><IMG SRC=\"" + (String)params.get("model_image_path") + "smalledit.gif\" border=0></a><BR>";
			ret += formatter.escapeHtml(o.getRowHeading(i));
			ret += "</TD>";
			for(int j = 0; j < o.getCols(); j++) {
				cciSheetCell c = (cciSheetCell)((List)o.getCells().get(i)).get(j);
				// The colour is chosen in order: the selected cell is silver, then formula types
				// above 2 are blue, data entry (2) is green, and constants are plain.
				if(cellid.equals("" + i + ":" + j)) {
					ret += "<TD BGCOLOR=SILVER>";
				} else if(c.getType() > 2) {
					ret += "<TD BGCOLOR=BLUE>";
				} else if(c.getType() == 2) {
					ret += "<TD BGCOLOR=GREEN>";
				} else {
					ret += "<TD>";
				}
				ret += "<a href=\"javascript:act('" + id + "_EDIT','','" + i + ":" + j + "')\"><IMG SRC=\"" + (String)params.get("model_image_path") + "smalledit.gif\" border=0></a><BR>";
				String s = c.getContents();
				ret += formatter.escapeHtml(s);
				ret += "</TD>";
			}
			ret += "</TR>";
		}
		ret += "</TABLE>";
		return ret;
	}
	/**
	 * Builds one batch-table row for the cell at row, col. Every field name ends in _row_col, for
	 * example contents_1_2 for row 1, column 2, which is the key COMMITBATCH reads back. Null
	 * contents become an empty string, while the name is escaped as it is.
	 */
	public String generateCellRow(cciSpreadsheet o, int row, int col, String entityid) {
		String ret = "<TR>";
		cciSheetCell b = (cciSheetCell)((List)o.getCells().get(row)).get(col);
		String sb = "";
		if(b.getContents() != null) {
			sb = formatter.escapeHtml(b.getContents());
		}
		int type = b.getType();
		int format = b.getFormat();
		int decimals = b.getDecimals();
		ret += "<TD>";
		// The row number is shown one-based after the column id, so the cell at row 0 is labelled
		// with a 1.
		ret += "<B>" + cciSpreadsheet.colId(col) + (row + 1) + " </B>";
		ret += "</TD>";
		ret += "<TD>";
		// There is no cellsize field here, which is why COMMITBATCH only sets the size when that
		// parameter is present.
		ret += "<SELECT NAME=\"" + entityid +"_" +  "celltype_" + row + "_" + col + "\">";
		ret += "<OPTION VALUE=\"0\" " + (type==0?"SELECTED":"") + " >String Constant<BR>";
		ret += "<OPTION VALUE=\"1\" " + (type==1?"SELECTED":"") + " >Numeric Constant<BR>";
		ret += "<OPTION VALUE=\"2\" " + (type==2?"SELECTED":"") + " >Data Entry<BR>";
		ret += "<OPTION VALUE=\"3\" " + (type==3?"SELECTED":"") + " >String Formula<BR>";
		ret += "<OPTION VALUE=\"4\" " + (type==4?"SELECTED":"") + " >Numeric Formula<BR>";
		ret += "<OPTION VALUE=\"5\" " + (type==5?"SELECTED":"") + " >Numeric Formula - Hidden<BR>";
		ret += "</TD>";
		ret += "<TD>";
		ret += "<TEXTAREA NAME=\"" + entityid +"_" + "contents_" + row + "_" + col + "\" COLS=30 ROWS=5>";
		ret += sb;
		ret += "</TEXTAREA>";
		ret += "</TD>";
		ret += "<TD>";
		ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entityid +"_" + "cellname_" + row + "_" + col + "\" VALUE=\"" + formatter.escapeHtml(b.getName()) + "\">";
		ret += "</TD>";
		ret += "<TD>";
		ret += "<SELECT NAME=\"" + entityid +"_format_" + row + "_" + col + "\">";
		ret += "<OPTION VALUE=\"0\" " + (format==formatter.CURRENCY?"SELECTED":"") + " >Currency</OPTION>";
		ret += "<OPTION VALUE=\"1\" " + (format==formatter.PERCENT?"SELECTED":"") + " >Percent</OPTION>";
		ret += "<OPTION VALUE=\"2\" " + (format==formatter.NUMBER?"SELECTED":"") + " >Number</OPTION>";
		ret += "<OPTION VALUE=\"3\" " + (format==formatter.FORMATTEDNUMBER?"SELECTED":"") + " >Formatted Number</OPTION>";
		ret += "</SELECT>";
		ret += "</TD>";

		ret += "<TD>";
		ret += "<SELECT NAME=\"" + entityid +"_decimals_" + row + "_" + col + "\">";
		ret += "<OPTION VALUE=\"0\" " + (decimals==0?"SELECTED":"") + " >0</OPTION>";
		ret += "<OPTION VALUE=\"1\" " + (decimals==1?"SELECTED":"") + " >1</OPTION>";
		ret += "<OPTION VALUE=\"2\" " + (decimals==2?"SELECTED":"") + " >2</OPTION>";
		ret += "<OPTION VALUE=\"3\" " + (decimals==3?"SELECTED":"") + " >3</OPTION>";
		ret += "</SELECT>";
		ret += "</TD>";
		ret += "</TR>";
		return ret;
	}
	/**
	 * Lists every cell as one form row under a header row. The outer loop runs over columns, so
	 * all rows of column 0 come before column 1.
	 */
	public String generate_batch_sheet(cciSpreadsheet o, HashMap params, String entityid, String id, cciCache cciCache) {
		String ret = "<TABLE bordercolor=silver border=1 cellpadding=0 cellspacing=0>";
		ret += "<TR>";
		ret += "<TD>";
		ret += "<B> Id </B>";
		ret += "</TD>";
		ret += "<TD>";
		ret += "<B> Type </B>";
		ret += "</TD>";
		ret += "<TD>";
		ret += "<B> Contents </B>";
		ret += "</TD>";
		ret += "<TD>";
		ret += "<B> Name </B>";
		ret += "</TD>";
		ret += "<TD colspan=2>";
		ret += "<B> Format + Decimals </B>";
		ret += "</TD>";
		ret += "</TR>";
		for(int j = 0; j < o.getCols(); j++) {
			for(int i = 0; i < o.getRows(); i++) {
				ret += generateCellRow(o, i, j, entityid);
			}
		}
		ret += "</TABLE>";
		return ret;
	}
	/**
	 * Applies a postback in a fixed order: entity fields, then the single-item editor's fields,
	 * then the action. Saving the editor fields before handling EDIT matters, because the posted
	 * values belong to the previously selected item and would land in the newly chosen one if
	 * cellid changed first.
	 */
	public void process(HttpServletRequest request, String entityid, cciCache cciCache) throws cciException {
		Object entity = cciCache.getEntity(entityid);
		if(!(entity instanceof cciSpreadsheet)) return;
		cciSpreadsheet o = (cciSpreadsheet)entity;
		int lth = entityid.length() + 1;

		// PAGEPARAMS carries the third act argument: a row or column index for add and delete, or
		// an item id for EDIT.
		String action = request.getParameter("ACTION");
		String params = request.getParameter("PAGEPARAMS");
		// Removes the entityid and one separator character, so "grid_ADDROW" with entityid "grid"
		// becomes "ADDROW". A missing ACTION parameter makes this throw.
		action = action.substring(entityid.length() + 1);

		String val = "";
		// Each entity field is updated only when its input was posted, so a form without it leaves
		// the stored value as it was.
		if((val = request.getParameter(entityid+"_name")) != null) {
			o.setName(val, cciCache);
		}
		if((val = request.getParameter(entityid+"_type")) != null) {
			o.setType(val);
		}
		if((val = request.getParameter(entityid+"_description")) != null) {
			o.setDescription(val);
		}
		// store the values from the single cell editor
		if(!(getStringParam("cellid").equals("")) && !batchmode) {
			// Uses the same cellid parsing and bounds checks as generateCell. A stale index
			// returns early, which also skips the action for this request.
			StringTokenizer st = new StringTokenizer(getStringParam("cellid"),":");
			if(getStringParam("cellid").indexOf("R") == 0) {    
				st.nextToken();	// skip R
				int row = Integer.parseInt(st.nextToken());
				if(o.getRowHeadings().size() < row + 1) {
					return;
				}
				// A heading takes the posted _contents value as is, including null if the field
				// was not sent.
				o.getRowHeadings().set(row, request.getParameter(entityid + "_contents"));
			} else if(getStringParam("cellid").indexOf("C") == 0) {
				st.nextToken();	// skip C
				int col = Integer.parseInt(st.nextToken());
				if(o.getColHeadings().size() < col +1) {
					return;
				}
				o.getColHeadings().set(col, request.getParameter(entityid + "_contents"));
			
			} else {
				// normal cell. get it
				int row = Integer.parseInt(st.nextToken());
				int col = Integer.parseInt(st.nextToken());
				if(o.getCells().size() < row +1) {
					return;
				}
				if(((List)o.getCells().get(row)).size() < col +1) {
					return;
				}
				// Every field is overwritten, and the three numeric fields go through parseInt, so
				// a missing or non-numeric value throws NumberFormatException before the later
				// setters run.
				cciSheetCell b = (cciSheetCell)((List)o.getCells().get(row)).get(col);
				b.setName(request.getParameter(entityid + "_" + "cellname"));
				b.setSize(request.getParameter(entityid + "_" + "cellsize"));
				b.setContents(request.getParameter(entityid + "_" + "contents"));
				b.setType(Integer.parseInt(request.getParameter(entityid + "_" + "celltype")));
				b.setFormat(Integer.parseInt(request.getParameter(entityid + "_" + "format")));
				b.setDecimals(Integer.parseInt(request.getParameter(entityid + "_" + "decimals")));
			}
		}
		// Actions are matched by substring in this order. COMMITBATCH is tested before BATCHMODE,
		// and the Done and copy actions match none, so they only save the posted fields.
		if(action.indexOf("COMMITBATCH") >= 0) {
			// load up everything in the batch sheet
			for(int i = 0; i < o.getRows(); i++) {
				for(int j = 0; j < o.getCols(); j++) {
					cciSheetCell b = (cciSheetCell)((List)o.getCells().get(i)).get(j);
					b.setName(request.getParameter(entityid + "_" + "cellname" + "_" + i + "_" + j));
					// Size is the one field guarded against absence; the name and contents setters
					// receive null if their inputs are missing.
					if(request.getParameter(entityid + "_" + "cellsize" + "_" + i + "_" + j) != null) b.setSize(request.getParameter(entityid + "_" + "cellsize" + "_" + i + "_" + j));
					b.setContents(request.getParameter(entityid + "_" + "contents" + "_" + i + "_" + j));
					// Requires every cell's celltype, format and decimals fields. A table drawn
					// before rows or columns were added would lack the new cells' fields and throw
					// here.
					b.setType(Integer.parseInt(request.getParameter(entityid + "_" + "celltype" + "_" + i + "_" + j)));
					b.setFormat(Integer.parseInt(request.getParameter(entityid + "_" + "format" + "_" + i + "_" + j)));
					b.setDecimals(Integer.parseInt(request.getParameter(entityid + "_" + "decimals" + "_" + i + "_" + j)));
				}
			}
		} else if(action.indexOf("ADDCOLUMN") >= 0) {
			// The index comes straight from PAGEPARAMS: 0 from the corner link, or a heading's
			// index plus 1.
			o.addCol(Integer.parseInt(params));
		} else if(action.indexOf("ADDROW") >= 0) {
			o.addRow(Integer.parseInt(params));
		} else if(action.indexOf("DELETECOLUMN") >= 0) {
			o.deleteCol(Integer.parseInt(params));
		} else if(action.indexOf("DELETEROW") >= 0) {
			o.deleteRow(Integer.parseInt(params));
		} else if(action.indexOf("EDIT") >= 0) {
			// Stores the posted id ("R:n", "C:n" or "row:col") as the selection that the next
			// present call edits.
			setParam("cellid", params);
		} else if(action.indexOf("BATCHMODE") >= 0) {
			// Mode changes take effect on the next present call; the selection is kept, but the
			// editor is hidden and its fields are ignored while batch mode is on.
			batchmode = true;
		} else if(action.indexOf("SHEETMODE") >= 0) {
			batchmode = false;
		}

	}
}
