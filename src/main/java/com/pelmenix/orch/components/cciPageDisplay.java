/*
 * Renders and handles an HTML editor for a page entity held in a cache, laid out as a grid of
 * cells. present builds the form from the entity's current state and this instance's mode and
 * range fields. process reads the posted fields back into the entity, then acts on the ACTION
 * suffix: it adds or deletes rows and columns, selects a cell, sets the composite, or switches
 * modes. The two methods share instance state (batchmode, the row and column range, and the
 * "cellid" param), so each process call shapes what the next present shows. A cell's "row:col" key
 * goes from the EDIT link into cellid, and both generateCell and process read it back.
 */
package com.pelmenix.orch.components;

import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntity;
import com.pelmenix.orch.controller.cciHtmlDisplayFunction;
import com.pelmenix.orch.controller.cciHttpDisplay;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.formatter.formatter;

import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Keeps editor state between requests, so one instance has to serve a single editor across its
 * present and process calls.
 */
public class cciPageDisplay implements cciHtmlDisplayFunction {

	/**
	 * False shows the grid from generate_sheet. True shows the one-row-per-cell form from
	 * generate_batch_sheet. Only the BATCHMODE and SHEETMODE actions in process change it.
	 */
	private boolean batchmode = false;
	/**
	 * Selection settings
	 */
	private int startCol = 0;
	private int startRow = 0;
	/**
	 * The end values are exclusive upper bounds that get clipped to the sheet size. With the
	 * defaults, any sheet of up to 10000 rows and columns is covered whole. The posted startrow,
	 * endrow, startcol and endcol fields overwrite these values.
	 */
	private int endCol = 10000;
	private int endRow = 10000;

	public String present(HashMap config, cciHttpDisplay display)
			throws cciException {
		// Passes the display id as both the entity id and the control tag. Form field names and
		// action names therefore share one prefix, and process depends on that when it strips
		// entity_id plus one character from ACTION.
		return present(config, display.getId(), display.getId(), display.getCache());
	}

	public void process(HttpServletRequest request, cciHttpDisplay display)
			throws cciException {
		process(request, display.getId(), display.getCache());

	}

	/**
	 * Holds editor state across requests. This class only uses "cellid": "" means no cell is
	 * selected, otherwise the value has the form "row:col".
	 */
	private HashMap params = new HashMap();

	public String getStringParam(String k) {
		// Returns null for an absent key, and a non-String value would fail the cast.
		return (String) params.get(k);
	}

	public void setParam(String k, Object o) {
		params.put(k, o);
	}

	/**
	 * produce the relevent interface for presenting the sheet Entity and give ways to edit the cell content Entity
	 */
	public String present(HashMap config, String entity_id, String controlTag, cciCache myCache)
			throws cciException {

		// If the id is missing from the cache or names a different kind of entity, nothing is
		// rendered.
		Object o = myCache.getEntity(entity_id);
		if (!(o instanceof cciPage))
			return "";
		// Starts the selection as empty, so the later equals checks on cellid never run on null
		// during the first render.
		if (getStringParam("cellid") == null)
			setParam("cellid", "");	//which cell has just been selected
		cciPage sht = (cciPage) o;

		String ret = "";
		ret += "<TABLE cellpadding=0 cellspacing=0>";
		ret += "<TR><TD bgcolor=black colspan=2><font color=white><b>";
		ret += "Edit Wizard Page: " + formatter.escapeHtml(sht.getName());
		ret += "</b></font></TD></TR>";
		
		ret += "<TR><TD bgcolor=gray>";
		ret += "Name";
		ret += "</TD><TD bgcolor=gray>";
		// Every field name is entity_id followed by a suffix such as "_name". process reads these
		// exact names back, so the two methods must change together.
		ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entity_id + "_name\" VALUE=\""
				+ formatter.escapeHtml(sht.getName()) + "\">";
		ret += "</TD></TR>";

		ret += "<TR><TD bgcolor=gray>";
		ret += "Type";
		ret += "</TD><TD bgcolor=gray>";
		ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entity_id + "_type\" VALUE=\""
		+ formatter.escapeHtml(sht.getType()) + "\">";
		ret += "</TD></TR>";

		ret += "<TR><TD bgcolor=gray>";
		ret += "Description";
		ret += "</TD><TD bgcolor=gray>";
		ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entity_id
				+ "_description\" VALUE=\"" + formatter.escapeHtml(sht.getDescription()) + "\">";
		ret += "</TD></TR>";

		ret += "<TR><TD bgcolor=gray>";
		ret += "Width";
		ret += "</TD><TD bgcolor=gray>";
		ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entity_id
				+ "_width\" VALUE=\"" + formatter.escapeHtml(sht.getWidth()) + "\">";
		ret += "</TD></TR>";

		ret += "<TR><TD bgcolor=gray>";
		ret += "Cell Padding";
		ret += "</TD><TD bgcolor=gray>";
		ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entity_id + "_cellpadding\" VALUE=\""
		+ formatter.escapeHtml(sht.getCellPadding()) + "\">";
		ret += "</TD></TR>";

		ret += "<TR><TD bgcolor=gray>";
		ret += "Cell Spacing";
		ret += "</TD><TD bgcolor=gray>";
		ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entity_id + "_cellspacing\" VALUE=\""
		+ formatter.escapeHtml(sht.getCellSpacing()) + "\">";
		ret += "</TD></TR>";

		ret += "<TR><TD bgcolor=gray>";
		ret += "Composite";
		ret += "</TD><TD bgcolor=gray>";
		// The composite is only displayed, not editable. It changes only through the SETCOMPOSITE
		// action, which stores the name of a cache entity.
		ret += formatter.escapeHtml(sht.getLoopComposite());
		ret += "</TD></TR>";

		ret += "<TR><TD bgcolor=gray>";
		ret += "Repeat By";
		ret += "</TD><TD bgcolor=gray>";
		ret += "<SELECT NAME=\"" + entity_id + "_repeatby\">";
		// equals is called on getRepeatBy's result, so the page must return a non-null repeat
		// mode. The option values are posted as _repeatby and passed to setRepeatBy unchanged.
		ret += "<OPTION VALUE=\"ROW\" " + (sht.getRepeatBy().equals("ROW") ? "SELECTED" : "") + ">Row</OPTION>";
		ret += "<OPTION VALUE=\"COL\" " + (sht.getRepeatBy().equals("COL") ? "SELECTED" : "") + ">Column</OPTION>";
		ret += "<OPTION VALUE=\"SPECIFIC\" " + (sht.getRepeatBy().equals("SPECIFIC") ? "SELECTED" : "") + ">Specific</OPTION>";
		ret += "<OPTION VALUE=\"AGGREGATE\" " + (sht.getRepeatBy().equals("AGGREGATE") ? "SELECTED" : "") + ">Aggregate</OPTION>";
		ret += "</SELECT>";
		ret += "</TD></TR>";

		ret += "<TR><TD bgcolor=gray>";
		ret += "Show Aggregate";
		ret += "</TD><TD bgcolor=gray>";
		// The radio values "true" and "false" are posted as strings and handed to setShowAggregate
		// as they are.
		ret += "<INPUT TYPE=RADIO NAME=\"" + entity_id + "_showAggregate\" VALUE=true " + (sht.getShowAggregate() ? "checked":"") + ">True";
		ret += "<INPUT TYPE=RADIO NAME=\"" + entity_id + "_showAggregate\" VALUE=false " + (sht.getShowAggregate() ? "":"checked") + ">False";
		ret += "</TD gray></TR>";

		ret += "<TR><TD bgcolor=gray colspan=2>";
		// The third act argument is the current value of the COPYENTITY element. For SETCOMPOSITE,
		// process looks up the PAGEPARAMS value as an entity id.
		ret += "<A HREF=\"javascript:act('" + controlTag
				+ "_SETCOMPOSITE','',document.all.COPYENTITY.value)\"><IMG SRC=\""
				+ (String) config.get("model_image_path")
				+ "plus.gif\" border=0></A>Set Composite<BR>";
		ret += "</TD></TR>";

		ret += "<TR><TD bgcolor=black colspan=2><font color=white>";
		ret += "Data";
		ret += "</font></TD></TR>";

		ret += "<TR><TD bgcolor=gray colspan=2>";
		// Only the middle data area differs between modes. The page fields above it are always
		// rendered and always posted back.
		if (batchmode) {
			ret += generate_batch_sheet(sht, config, entity_id, controlTag, myCache);
		} else {
			ret += generate_sheet(sht, config, entity_id, controlTag, myCache);
		}
		ret += "</TD></TR>";

		// The range inputs appear only in sheet mode. In batch mode they are not posted, so
		// process keeps the range that was last set, and the batch form and COMMITBATCH both use
		// it.
		if (!batchmode) {
			ret += "<TR><TD bgcolor=gray>";
			ret += "StartRow";
			ret += "</TD><TD bgcolor=gray>";
			ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entity_id + "_startrow\" VALUE=\""
			+ startRow + "\">";
			ret += "</TD></TR>";
			ret += "<TR><TD bgcolor=gray>";
			ret += "EndRow";
			ret += "</TD><TD bgcolor=gray>";
			ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entity_id + "_endrow\" VALUE=\""
			+ endRow + "\">";
			ret += "</TD></TR>";
			ret += "<TR><TD bgcolor=gray>";
			ret += "StartCol";
			ret += "</TD><TD bgcolor=gray>";
			ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entity_id + "_startcol\" VALUE=\""
			+ startCol + "\">";
			ret += "</TD></TR>";
			ret += "<TR><TD bgcolor=gray>";
			ret += "EndCol";
			ret += "</TD><TD bgcolor=gray>";
			ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entity_id + "_endcol\" VALUE=\""
			+ endCol + "\">";
			ret += "</TD></TR>";
		}

		ret += "<TR><TD colspan=2 bgcolor=gray align=right>";
		ret += "<TABLE bgcolor=gray cellpadding=0 cellspacing=1><TR>";
		ret += "<TD width=70 align=center bgcolor=black>";
		// Batch mode offers COMMITBATCH, which writes every cell in range. Sheet mode offers
		// DONEENTITY, which none of the action keywords in process match.
		if (batchmode) {
			ret += "<A HREF=\"javascript:act('" + controlTag
			+ "_COMMITBATCH','','0')\"><font color=white>Commit</font></A>";
		} else {
			ret += "<A HREF=\"javascript:act('" + controlTag
			+ "_DONEENTITY','','0')\"><font color=white>Done</font></A>";
		}
		ret += "</TD>";
		ret += "<TD width=70 align=center bgcolor=black>";
		if (batchmode) {
			ret += "<A HREF=\"javascript:act('" + controlTag
			+ "_SHEETMODE','','0')\"><font color=white>Sheet</font></A>";
		} else {
			ret += "<A HREF=\"javascript:act('" + controlTag
			+ "_BATCHMODE','','0')\"><font color=white>Batch</font></A>";
		}
		ret += "</TD>";
		ret += "</TR>";
		ret += "</TABLE>";

		//Edit the contents of one of the cells
		if (!getStringParam("cellid").equals("")) {
			ret += "<TR><TD bgcolor=gray colspan=2>";
			ret += "Edit";
			ret += "</TD></TR>";
			ret += "</TD></TR>";
			ret += "<TR><TD bgcolor=gray colspan=2>";
			// If the selection no longer fits the sheet, generateCell clears cellid and returns
			// "", which leaves the Edit rows empty.
			ret += generateCell(sht, config, entity_id, controlTag, myCache);
			ret += "</TD></TR>";
		}

		ret += "</TABLE>";
		return ret;
	}

	/**
	 * edit the contents of a single cell
	 */
	public String generateCell(cciPage sht, HashMap config, String entity_id,
			String controlTag, cciCache myCache) {
		String ret = "<TABLE bordercolor=silver border=1 cellpadding=1 cellspacing=0>";

		String s;
		cciPageColumn cell;
		int type = 0;

		/**
		 * Produce a simple editor for a single column
		 */
		StringTokenizer st = new StringTokenizer(getStringParam("cellid"), ":");
		// The first token is the row and the second is the column. For example, "2:3" selects row
		// index 2, column index 3. A value without two numeric tokens throws.
		int i = Integer.parseInt(st.nextToken());
		int j = Integer.parseInt(st.nextToken());

		//if it has become out of bounds after some changes ...
		if (sht.getCells().size() < i + 1) {
			setParam("cellid", "");
			return "";
		}
		if (((List) sht.getCells().get(i)).size() < j + 1) {
			setParam("cellid", "");
			return "";
		}
		cell = (cciPageColumn) ((List) sht.getCells().get(i)).get(j);
		s = cell.getContents();
		type = cell.getType();

		ret += "<TR>";
		ret += "<TD>";
		// The type codes 0, 1 and 2 are posted as _celltype, and process parses them back with
		// Integer.parseInt.
		ret += "<INPUT TYPE=RADIO NAME=\"" + entity_id + "_celltype\" VALUE=\"0\" "
					+ ((type == 0) ? "CHECKED" : "") + " >String Constant<BR>";
		ret += "<INPUT TYPE=RADIO NAME=\"" + entity_id + "_celltype\" VALUE=\"1\" "
					+ ((type == 1) ? "CHECKED" : "") + " >Entity<BR>";
		ret += "<INPUT TYPE=RADIO NAME=\"" + entity_id + "_celltype\" VALUE=\"2\" "
					+ ((type == 2) ? "CHECKED" : "") + " >Action<BR>";
		ret += "</TD>";
		ret += "</TR>";

		/**
		 * The actual contents of the cell
		 */
		ret += "<TR>";
		ret += "<TD>";
		ret += "<TEXTAREA NAME=\"" + entity_id + "_contents\" COLS=30 ROWS=5>";
		ret += formatter.escapeHtml(s);
		ret += "</TEXTAREA>";
		ret += "</TD>";
		ret += "</TR>";

		/**
		 * Column Span
		 */
		ret += "<TR>";
		ret += "<TD>";
		ret += "Column Span<br>";
		ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entity_id + "_colspan\" VALUE=\""
					+ cell.getColSpan() + "\">";
		ret += "</TD>";
		ret += "</TR>";

		/**
		 * Background Color ...
		 */
		ret += "<TR>";
		ret += "<TD>";
		ret += "Background Color<br>";
		ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entity_id + "_bgcolor\" VALUE=\""
					+ formatter.escapeHtml(cell.getBgColor()) + "\">";
		ret += "</TD>";
		ret += "</TR>";

		/**
		 * Alignment
		 */
		ret += "<TR>";
		ret += "<TD>";
		ret += "Alignment<br>";
		ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entity_id + "_align\" VALUE=\""
					+ formatter.escapeHtml(cell.getAlign()) + "\">";
		ret += "</TD>";
		ret += "</TR>";

		/**
		 * Slot name
		 */
		ret += "<TR>";
		ret += "<TD>";
		ret += "SlotName<br>";
		ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entity_id + "_slotname\" VALUE=\""
					+ formatter.escapeHtml(cell.getSlotName()) + "\">";
		ret += "</TD>";
		ret += "</TR>";

		ret += "<TR><TD colspan=2>";
		// For SETCONTENTS, process replaces this cell's contents with the name of the cache entity
		// whose id arrives in PAGEPARAMS.
		ret += "<A HREF=\"javascript:act('" + controlTag
				+ "_SETCONTENTS','',document.all.COPYENTITY.value)\"><IMG SRC=\""
				+ (String) config.get("model_image_path")
				+ "plus.gif\" border=0></A>Set Entity<BR>";
		ret += "<DIV ID=\"copyDiv\" bgcolor=\"silver\"></DIV>";
		ret += "</TD></TR>";

		ret += "</TABLE>";
		return ret;
	}

	/**
	 * Builds one row of the batch form for cell (i, j). Every field name ends in "_i_j", so
	 * COMMITBATCH can find each cell's values again.
	 */
	public String generateCellRow(cciPage sht, int i, int j, String entity_id) {
		String ret = "<TR>";
		cciPageColumn cell;
		int type;
		String s = "";
		// Null contents are shown as an empty textarea instead of being passed to escapeHtml.
		cell = (cciPageColumn) ((List) sht.getCells().get(i)).get(j);
		if (cell.getContents()!=null)
			s = formatter.escapeHtml(cell.getContents());
		type = cell.getType();

		ret += "<TD>";
		// The label is the column letter plus the 1-based row number. For example, i=0 and j=2
		// gives "C1". Past column 21, colId returns "", which leaves just the number.
		ret += "<B>" + colId(j) + "" + (i + 1) + " </B>";
		ret += "</TD>";

		ret += "<TD>";
		// The option values match the type codes used by the single-cell editor, and COMMITBATCH
		// parses them from _celltype_i_j.
		ret += "<SELECT NAME=\"" + entity_id + "_celltype_" + i + "_" + j + "\">";
		ret += "<OPTION VALUE=\"0\" " + ((type == 0) ? "SELECTED" : "")
					+ " >String Constant<BR>";
		ret += "<OPTION VALUE=\"1\" " + ((type == 1) ? "SELECTED" : "")
					+ " >Entity<BR>";
		ret += "<OPTION VALUE=\"2\" " + ((type == 2) ? "SELECTED" : "")
					+ " >Action<BR>";
		ret += "</TD>";

		/**
		 * The actual contents of the cell
		 */
		ret += "<TD>";
		ret += "<TEXTAREA NAME=\"" + entity_id + "_contents_" + i + "_" + j
					+ "\" COLS=30 ROWS=5>";
		ret += s;
		ret += "</TEXTAREA>";
		ret += "</TD>";

		/**
		 * Column Span
		 */
		ret += "<TD>";
		ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entity_id + "_colspan_" + i + "_"
					+ j + "\" VALUE=\"" + cell.getColSpan() + "\">";
		ret += "</TD>";

		/**
		 * Background Color ...
		 */
		ret += "<TD>";
		ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entity_id + "_bgcolor_" + i + "_"
					+ j + "\" VALUE=\"" + formatter.escapeHtml(cell.getBgColor()) + "\">";
		ret += "</TD>";

		/**
		 * Alignment
		 */
		ret += "<TD>";
		ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entity_id + "_align_" + i + "_"
					+ j + "\" VALUE=\"" + formatter.escapeHtml(cell.getAlign()) + "\">";
		ret += "</TD>";

		/**
		 * Slot name
		 */
		ret += "<TD>";
		ret += "<INPUT TYPE=TEXTBOX NAME=\"" + entity_id + "_slotname_" + i + "_"
					+ j + "\" VALUE=\"" + formatter.escapeHtml(cell.getSlotName()) + "\">";
		ret += "</TD>";

		ret += "</TR>";
		return ret;
	}

	public String generate_sheet(cciPage sht, HashMap config, String entity_id,
			String controlTag, cciCache myCache) {
		// Draws the grid: a header row of column controls, then one row per sheet row with cells
		// sized by their column span.
		String ret = "<TABLE bordercolor=silver border=1 cellpadding=0 cellspacing=0>";

		// The corner cell's buttons pass 0 as the position. The per-column plus passes j+1 and the
		// minus passes j, and process hands these to addCol and deleteCol.
		ret += "<TR>";
		ret += "<TD  bgcolor=silver>";
		ret += "<a href=\"javascript:act('" + controlTag
					+ "_ADDCOLUMN','','0')\"><IMG SRC=\""
					+ (String) config.get("model_image_path")
					+ "plus.gif\" border=0></a><BR>";
		ret += "<a href=\"javascript:act('" + controlTag
					+ "_ADDROW','','0')\"><IMG SRC=\""
					+ (String) config.get("model_image_path")
					+ "plus.gif\" border=0></a>";
		ret += "</TD>";
		for (int j = 0; j < sht.getCols(); j++) {
			ret += "<TD bgcolor=silver>";
			ret += "<a href=\"javascript:act('" + controlTag
						+ "_ADDCOLUMN','','" + (j + 1) + "')\"><IMG SRC=\""
						+ (String) config.get("model_image_path")
						+ "plus.gif\" border=0></a>";
			ret += "<a href=\"javascript:act('" + controlTag
						+ "_DELETECOLUMN','','" + j + "')\"><IMG SRC=\""
						+ (String) config.get("model_image_path")
						+ "minus.gif\" border=0></a>";
			// Each header shows the sheet's heading for that column followed by its 0-based index.
			ret += sht.getColHeading(j);
			ret += j;
			ret += "</TD>";
		}

		ret += "</TR>";

		String cellid = getStringParam("cellid");

		for (int i = 0; i < sht.getRows(); i++) {
			ret += "<TR>";

			//row headings
			ret += "<TD  bgcolor=silver>";
			ret += "<a href=\"javascript:act('" + controlTag
						+ "_ADDROW','','" + (i + 1) + "')\"><IMG SRC=\""
						+ (String) config.get("model_image_path")
						+ "plus.gif\" border=0></a>";
			ret += "<a href=\"javascript:act('" + controlTag
						+ "_DELETEROW','','" + i + "')\"><IMG SRC=\""
						+ (String) config.get("model_image_path")
						+ "minus.gif\" border=0></a>";
			ret += sht.getRowHeading(i);
			ret += i;
			ret += "</TD>";

			// Counts the columns still covered by the previous cell's span. Those columns emit no
			// TD, so every row adds up to getCols columns.
			int remainingCols = 0;
			for (int j = 0; j < sht.getCols(); j++) {
				if (remainingCols>0) {
					remainingCols--;
				} else {
	
					String s;
					int colSpan = ((cciPageColumn) ((List) sht
							.getCells().get(i)).get(j)).getColSpan();
					int cellType = ((cciPageColumn) ((List) sht
							.getCells().get(i)).get(j)).getType();
					// Spans below 1 become 1, and spans past the right edge are trimmed. With 5
					// columns, a span of 4 at j=3 becomes 2, remainingCols becomes 1, and column 4
					// is skipped.
					if (colSpan < 1)
						colSpan = 1;
					if (sht.getCols() - j < colSpan)
						colSpan = sht.getCols() - j;
					remainingCols = colSpan - 1;
	
					//highlight the cell which is being edited
					if (cellid.equals(i + ":" + j)) {
						ret += "<TD BGCOLOR=SILVER COLSPAN=" + colSpan + ">";
					} else {
						if (cellType == 1) {
							//highlight entity references with a background colour
							ret += "<TD BGCOLOR=BLUE COLSPAN=" + colSpan + ">";
						} else {
							ret += "<TD COLSPAN=" + colSpan + ">";
						}
					}
	
					// The edit link sends "i:j", which process stores as cellid for the next
					// render.
					ret += "<a href=\"javascript:act('" + controlTag
								+ "_EDIT','','" + i + ":" + j
								+ "')\"><IMG SRC=\""
								+ (String) config.get("model_image_path")
								+ "smalledit.gif\" border=0></a><BR>";
					s = ((cciPageColumn) ((List) sht.getCells()
							.get(i)).get(j)).getContents();
					ret += formatter.escapeHtml(s);
					ret += "</TD>";
				}
			}

			ret += "</TR>";
		}

		ret += "</TABLE>";
		return ret;
	}

	public String generate_batch_sheet(cciPage sht, HashMap config,
			String entity_id, String controlTag, cciCache myCache) {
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
		ret += "<B> Colspan </B>";
		ret += "</TD>";
		ret += "<TD>";
		ret += "<B> Bg Color </B>";
		ret += "</TD>";
		ret += "<TD>";
		ret += "<B> Align </B>";
		ret += "</TD>";
		ret += "<TD>";
		ret += "<B> Slotname </B>";
		ret += "</TD>";
		ret += "</TR>";

		// Limits the visible range to [start, end) within the sheet. If a start reaches or passes
		// its end, it falls back to 0. For example, with 8 rows, startRow=5 and endRow=3 give
		// maxRows=3 and minRows=0, so rows 0 to 2 are shown. Negative starts have no effect,
		// because minRows and minCols can only be raised.
		int maxCols = sht.getCols();
		int maxRows = sht.getRows();
		int minCols = 0;
		int minRows = 0;
		if (maxCols > endCol)
			maxCols = endCol;
		if (maxRows > endRow)
			maxRows = endRow;
		if (minCols < startCol)
			minCols = startCol;
		if (minRows < startRow)
			minRows = startRow;

		if (minRows >= maxRows)
			minRows = 0;
		if (minCols >= maxCols)
			minCols = 0;

		// Columns form the outer loop, so the rows come out column by column: A1, A2, ... then B1,
		// and so on.
		for (int j = minCols; j < maxCols; j++) {
			for (int i = minRows; i < maxRows; i++) {
				ret += generateCellRow(sht, i, j, entity_id);
			}
		}

		ret += "</TABLE>";
		return ret;
	}

	public void process(HttpServletRequest r, String entity_id,
			cciCache myCache) throws cciException {
				
		//process the sheet
		Object o = myCache.getEntity(entity_id);
		if (!(o instanceof cciPage)) return;
		cciPage sht = (cciPage) o;
		int lth = entity_id.length() + 1;
		String action = r.getParameter("ACTION");
		String params = r.getParameter("PAGEPARAMS");

		// Strips the "<entity_id>_" prefix. For example, entity "p7" and ACTION "p7_ADDROW" leave
		// "ADDROW". ACTION must be posted and must be longer than the prefix.
		action = action.substring(entity_id.length() + 1);

		String val = "";
		// A field is applied only when it was posted, so a form that omits a field leaves that
		// property unchanged.
		if ((val = r.getParameter(entity_id + "_name")) != null) {
			sht.setName(val, myCache);
		}

		if ((val = r.getParameter(entity_id + "_type")) != null) {
			sht.setType(val);
		}

		if ((val = r.getParameter(entity_id + "_description")) != null) {
			sht.setDescription(val);
		}

		if ((val = r.getParameter(entity_id + "_width")) != null) {
			sht.setWidth(val);
		}

		if ((val = r.getParameter(entity_id + "_cellpadding")) != null) {
			sht.setCellPadding(val);
		}

		if ((val = r.getParameter(entity_id + "_cellspacing")) != null) {
			sht.setCellSpacing(val);
		}

		if ((val = r.getParameter(entity_id + "_repeatby")) != null) {
			sht.setRepeatBy(val);
		}

		if ((val = r.getParameter(entity_id + "_showAggregate")) != null) {
			sht.setShowAggregate(val);
		}

		// All four parses share one try. A non-numeric value stops that field and any after it
		// from updating, and every value parsed before it is kept.
		try {
			if ((val = r.getParameter(entity_id + "_startrow")) != null) {
				startRow = Integer.parseInt(val);
			}
			if ((val = r.getParameter(entity_id + "_endrow")) != null) {
				endRow = Integer.parseInt(val);
			}
			if ((val = r.getParameter(entity_id + "_startcol")) != null) {
				startCol = Integer.parseInt(val);
			}
			if ((val = r.getParameter(entity_id + "_endcol")) != null) {
				endCol = Integer.parseInt(val);
			}
		} catch (Exception z) {
		}

		//a cell is selected
		if (!getStringParam("cellid").equals("")) {
			cciPageColumn cell;

			/**
			 * Read back the values of the single cell editor
			 */
			StringTokenizer st = new StringTokenizer(getStringParam("cellid"), ":");
			int i = Integer.parseInt(st.nextToken());
			int j = Integer.parseInt(st.nextToken());

			//if it has become out of bounds after some changes ...
			if (sht.getCells().size() < i + 1) return;
			if (((List) sht.getCells().get(i)).size() < j + 1) return;
				
			cell = (cciPageColumn) ((List) sht.getCells().get(i)).get(j);

			cell.setContents(r.getParameter(entity_id + "_contents"));
			// These parses are not guarded. The _celltype and _colspan fields must be posted
			// whenever a cell is selected, or process throws.
			cell.setType(Integer.parseInt(r.getParameter(entity_id + "_celltype")));
			cell.setColSpan(Integer.parseInt(r.getParameter(entity_id + "_colspan")));
			cell.setBgColor(r.getParameter(entity_id + "_bgcolor"));
			cell.setSlotName(r.getParameter(entity_id + "_slotname"));
			cell.setAlign(r.getParameter(entity_id + "_align"));
			// This runs after the textarea value is stored, so the chosen entity's name replaces
			// whatever was typed. An unknown id leaves the typed contents in place.
			if (action.indexOf("SETCONTENTS")>=0) {
				cciEntity ent = myCache.getEntity(params);
		
				if (ent != null) {
					cell.setContents(ent.getName());
				}
			}
		}

		// Recomputes the same range as generate_batch_sheet, so it reads exactly the "_i_j" fields
		// that were rendered, as long as the range and sheet size have not changed since that
		// render.
		if (action.indexOf("COMMITBATCH")>=0) {
			int maxCols = sht.getCols();
			int maxRows = sht.getRows();
			int minCols = 0;
			int minRows = 0;
			if (maxCols > endCol)
				maxCols = endCol;
			if (maxRows > endRow)
				maxRows = endRow;
			if (minCols < startCol)
				minCols = startCol;
			if (minRows < startRow)
				minRows = startRow;

			if (minRows >= maxRows)
				minRows = 0;
			if (minCols >= maxCols)
				minCols = 0;

			for (int j = minCols; j < maxCols; j++) {
				for (int i = minRows; i < maxRows; i++) {
					cciPageColumn cell = (cciPageColumn) ((List) sht
							.getCells().get(i)).get(j);

					cell.setContents(r.getParameter(entity_id + "_contents_"
							+ i + "_" + j));
					cell.setBgColor(r.getParameter(entity_id + "_bgcolor_" + i
							+ "_" + j));
					cell.setSlotName(r.getParameter(entity_id + "_slotname_"	+ i	+ "_" + j));
					cell.setAlign(r.getParameter(entity_id + "_align_" + i + "_" + j));
					// A bad or missing type skips the colspan update for that cell too, because
					// both parses share one try. The other fields were already written above it.
					try {
						cell.setType(Integer.parseInt(r.getParameter(entity_id	+ "_celltype_" + i + "_" + j)));
						cell.setColSpan(Integer.parseInt(r.getParameter(entity_id + "_colspan_" + i	+ "_" + j)));
					} catch (Exception z) {
					}
				}
			}

		}

		//Another column or row required
		if (action.indexOf("ADDCOLUMN")>=0) {
			sht.addCol(Integer.parseInt(params));
		} else if (action.indexOf("ADDROW")>=0) {
			sht.addRow(Integer.parseInt(params));
		}

		//delete
		else if (action.indexOf("DELETECOLUMN")>=0) {
			sht.deleteCol(Integer.parseInt(params));
		} else if (action.indexOf("DELETEROW")>=0) {
			sht.deleteRow(Integer.parseInt(params));
		} else if (action.indexOf("EDIT")>=0) {
			// Stores the "i:j" sent by a grid edit link, so the next present shows the editor for
			// that cell.
			setParam("cellid", params);
		} else if (action.indexOf("SETCOMPOSITE")>=0) {			//set the loop composite entity
			cciEntity ent = myCache.getEntity(params);
			if (ent != null) {
				sht.setLoopComposite(ent.getName());
			}
		} else if (action.indexOf("BATCHMODE")>=0) {	//switch to batch mode
			batchmode = true;
		} else if (action.indexOf("SHEETMODE")>=0) {	//switch to sheet mode
			batchmode = false;
		}

	}

	/**
	 * Maps column indexes 0 to 21 to the letters A to V. Any other index gives "".
	 */
	public String colId(int i) {
		switch (i) {
		case 0:
			return "A";
		case 1:
			return "B";
		case 2:
			return "C";
		case 3:
			return "D";
		case 4:
			return "E";
		case 5:
			return "F";
		case 6:
			return "G";
		case 7:
			return "H";
		case 8:
			return "I";
		case 9:
			return "J";
		case 10:
			return "K";
		case 11:
			return "L";
		case 12:
			return "M";
		case 13:
			return "N";
		case 14:
			return "O";
		case 15:
			return "P";
		case 16:
			return "Q";
		case 17:
			return "R";
		case 18:
			return "S";
		case 19:
			return "T";
		case 20:
			return "U";
		case 21:
			return "V";
		default:
			return "";
		}
	}
}
