/*
 * Models a grid of cciSheetCell objects as an entity, with cells held as a list of row lists and
 * addressed by column letter plus 1-based row number (A1, C2), and also by each cell's own name
 * through varMappings. load or initializeClone builds the grid, then createMappings fills
 * varMappings and queues unresolved cells in pendingCells. resolve drains that queue, calling each
 * cell's resolve and repeating while the queue keeps changing. XREF entries map a key to a
 * colon-separated list of cell names, which addPending pushes back onto the queue; resolveExternal
 * uses the key EXTERNAL. generateHtml renders the grid or a one-cell link, toXML and toInstanceXML
 * serialize the definition and per-instance state, and most entry points first check the cache for
 * this entity and hand the call to a clone when it is absent.
 */
package com.pelmenix.components.spreadsheet;

import com.pelmenix.cpl.cciFunctionGenerator;
import com.pelmenix.orch.auxilliary.cciId;
import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntity;
import com.pelmenix.orch.cciEntityGroup;
import com.pelmenix.orch.cciLoadable;
import com.pelmenix.orch.cciModel;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.parser.ElementNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

/**
 * An entity whose slot values come from its cells, with per-instance state of selected, approved
 * and an accumulated recommendation.
 */
public class cciSpreadsheet extends cciEntity {
	
	/**
	 * Declared grid size; addRow, addCol, deleteRow and deleteCol move these in step with cells,
	 * while load sets them from the ROWS and COLS attributes before any cell is read.
	 */
	private int cols = 0;
	private int rows = 0;
	private boolean selected = false;
	private boolean approved = false;

	/**
	 * One heading string per row or column; after load they may hold fewer entries than rows or
	 * cols, which getRowHeading and getColHeading pad on demand.
	 */
	private List rowHeadings = new ArrayList();
	private List colHeadings = new ArrayList();
	private List cells = new ArrayList(); // list of rows of cciSheetCell objects

	/**
	 * Rebuilt by toXML to hold every A1-style address for the declared size, followed by every
	 * non-empty cell name, and handed to cells in updateXrefs and generateSource.
	 */
	private List varNames = new ArrayList(); // List of String objects
	/**
	 * Holds one entry per address and one per distinct cell name; createMappings puts the address
	 * first and adds a name only when that key is still free, so a name never replaces an earlier
	 * entry.
	 */
	private HashMap varMappings = new HashMap(); // key = String (varName), value = cciSheetCell
	/**
	 * Keys into varMappings still waiting to be resolved; resolve consumes and refills it.
	 */
	private List pendingCells = new ArrayList(); // List of String objects
	private HashMap xRefs = new HashMap(); // key = String (xRefName), value = String with ':' delimited list of cell names
	/**
	 * recommended is recomputed from recommendation only inside setRecommended, so it can lag
	 * behind processAction until that runs.
	 */
	private String recommended = "FALSE";
	private double recommendation = 0.0;
	/**
	 * These values are pasted verbatim after an '=' in generated tags, so each one must carry its
	 * own quotes when it needs them.
	 */
	private String BORDERCOLOR= "\"#7A6993\"";
	private String HEADINGCOLOR= "\"#AD9CC6\"";
	private String CELLCOLOR= "SILVER";
	private String HEADINGFONTCOLOR= "\"#222222\"";
	

	public void setHeadingcolor(String new_headingcolor) {
		this.HEADINGCOLOR = new_headingcolor;
	}
	public void setBordercolor(String new_bordercolor) {
		this.BORDERCOLOR = new_bordercolor;
	}
	/**
	 * Only keys with a non-null value override the current setting, and overrides stay on the
	 * object for later renders, because generateHtml calls this on every call.
	 */
	public void setHtmlParams ( HashMap params ) {
		if ( params.get("BORDERCOLOR") != null ) BORDERCOLOR = (String)params.get("BORDERCOLOR");
		if ( params.get("HEADINGCOLOR") != null ) HEADINGCOLOR = (String)params.get("HEADINGCOLOR");
		if ( params.get("CELLCOLOR") != null ) CELLCOLOR = (String)params.get("CELLCOLOR");
		if ( params.get("HEADINGFONTCOLOR") != null ) HEADINGFONTCOLOR = (String)params.get("HEADINGFONTCOLOR");
	}
	/**
	 * Any positive total gives "TRUE"; zero, the initial value, or a negative total gives "FALSE".
	 */
	public void setRecommended () {
		if ( this.recommendation > 0 ) this.recommended = "TRUE";
		else this.recommended = "FALSE";
	}
	
	public void setSelected(boolean b) {
		selected = b;
	}
	
	public boolean getSelected() {
		return selected;
	}
	
	public double getRecommendation() {
		return recommendation;
	}
	
	public List getColHeadings() {
		return colHeadings;
	}
	
	public List getRowHeadings() {
		return rowHeadings;
	}
	
	/**
	 * Pads colHeadings with empty strings up to cols before indexing, and the padding stays in the
	 * list, so a sheet loaded with fewer COLHEADING elements than columns still answers for every
	 * column.
	 */
	public String getColHeading(int i) {
		
		while (colHeadings.size() < cols) colHeadings.add("");
		return (String)colHeadings.get(i);
	}
	
	/**
	 * Pads rowHeadings up to rows in the same way as getColHeading.
	 */
	public String getRowHeading(int i) {
		
		while (rowHeadings.size() < rows) rowHeadings.add("");
		return (String)rowHeadings.get(i);
	}
	
	public List getCells() {
		return cells;
	}

	public int getRows() {
		return rows;
	}

	public void setRows(int i) {
		rows = i;
	}

	public int getCols() {
		return cols;
	}

	public void setCols(int i) {
		cols = i;
	}

	public HashMap getVarMappings() {
		return varMappings;
	}

	/**
	 * Tries the base class slot first; indexOf(...) == 0 is a prefix test, so "SELECTED_X" is
	 * answered as SELECTED. A "cell_" key drops its five-character prefix, so "cell_B2" looks up
	 * "B2". Any other key is looked up directly by address or cell name, and null is returned when
	 * nothing matches.
	 */
	public String getSlot( String key, cciCache cache ) throws cciException  {
		String ret = super.getSlot(key,cache);
		if ( ret != null ) return ret;
		if (key.indexOf("RECOMMENDED") == 0 ) ret = recommended;
		else if (key.indexOf("SELECTED") == 0 ) {
			if ( getSelected() ) ret = "TRUE";
			else ret = "FALSE";
		}
		else if (key.indexOf("cell_") == 0 ) {
			cciSheetCell cell = (cciSheetCell)varMappings.get(key.substring(5));
		
			if (cell != null) ret = cell.getValue( );
		}
		else {
			
			cciSheetCell cell = (cciSheetCell)varMappings.get(key);
			
			if ( cell != null ) {
				// A key of exactly two underscore-separated parts whose second part is NOCALC,
				// such as "total_NOCALC", returns "NULL" for an empty cell value instead of the
				// empty string.
				StringTokenizer cellNameToken = new StringTokenizer(key,"_");
				String secondToken = null;
				if ( cellNameToken.countTokens() == 2 ) {
					cellNameToken.nextToken();
					secondToken = cellNameToken.nextToken();
					if ( secondToken.equals("NOCALC") ) {
						if ( cell.getValue().equals("") ) {
							return "NULL";
						}
					}
				}
				ret = cell.getValue( );
			}
		}
		return ret;
	}

	/**
	 * Only ACTION "Recommend" is handled, adding OPTIONS times activations to the running total.
	 * With a total of 1.0, OPTIONS "0.5" and activations 2, the total becomes 2.0. A missing or
	 * non-numeric OPTIONS value is rethrown as a cciException.
	 */
	public void processAction( HashMap params, int activations, cciCache cache ) throws cciException {
		String action = (String) params.get("ACTION");
		if (action != null && action.equals("Recommend") ){
			try {
				double d = Double.parseDouble( (String)params.get("OPTIONS") );
				this.recommendation = this.recommendation + ( activations * d);
			}
			catch (Exception e) {
				throw new cciException(e);
			}
		}
	}

	/**
	 * Inserts an empty heading and a row of cols fresh cells at index i, from 0 up to the current
	 * row count; varMappings is rebuilt only when createMappings runs in load, toXML or
	 * initializeClone.
	 */
	public void addRow ( int i ) {
		List l = new ArrayList();
		getRowHeadings().add(i,"");
		getCells().add(i,l);
		for ( int j=0; j<getCols(); j++ ) {
			l.add(new cciSheetCell());
		}
		rows++;
	}

	/**
	 * Inserts a fresh cell at index i in every existing row list, then counts the new column.
	 */
	public void addCol ( int i ) {
		getColHeadings().add(i,"");
		ListIterator j = getCells().listIterator();
		while ( j.hasNext() ) {
			((List)j.next()).add(i,new cciSheetCell());
		}
		cols++;
	}

	public void deleteRow ( int i ) {
		getRowHeadings().remove(i);
		getCells().remove(i);
		rows--;
	}

	public void deleteCol ( int i ) {
		getColHeadings().remove(i);
		ListIterator j = getCells().listIterator();
		while ( j.hasNext() ) {
			((List)j.next()).remove(i);
		}
		cols--;
	}
	
	/**
	 * Accepts FONTSIZE only as an integer from 1 to 7. "3" gives "3", while "9" or "abc" gives
	 * null, and callers then leave out the size attribute.
	 */
	private String getFontSize(HashMap params) {
		String entry = (String) params.get("FONTSIZE");
		if (entry == null) {
			return null;
		}
		
		int number = -1;
		try {
			number = Integer.parseInt(entry);
		} catch (NumberFormatException ex) {
			return null;
		}
		if (number > 7 || number < 1) {
			return null;
		}
		return entry;
	}
	
	/**
	 * Turns a "width,height" string into tag attributes: "120,30" gives " width=120 height=30 ",
	 * "120," gives " width=120 ", and a string with no comma gives null.
	 */
	private String parseSize ( String sizeString ) {
		if ( sizeString == null ) return null;
		if ( sizeString.indexOf(",") < 0  ) return null;
		StringBuffer retBuf = new StringBuffer(50);
		retBuf.append( " width=" + sizeString.substring(0,sizeString.indexOf(",")));
		String heightString = sizeString.substring(sizeString.indexOf(",") +1);
		if ( heightString == null || heightString.equals("") ) {
		}
		else retBuf.append(" height=" + heightString);
		retBuf.append(" ");
		return retBuf.toString();
		
	}

	/**
	 * Returns a map whose "Text" is the HTML and whose "Id" is a '|'-prefixed list of the input
	 * names the page will post back. DISPLAYMODE "LINK" yields a single table cell that links to
	 * the sheet; any other mode yields the full table. Every exception is rethrown as a
	 * cciException naming the entity.
	 */
	public Object generateHtml(cciCache cache,  HashMap params ) throws cciException  {
		
		try {
			if (!cache.isInstance()) return null;
			// The cache keeps its own copy of each entity; when this one is absent, addClone makes
			// it and the call is repeated on the clone so all state changes land there.
			if (!cache.isPresent(getId())) 
			{
				cciSpreadsheet clone = (cciSpreadsheet)addClone(cache);
				return clone.generateHtml(cache, params);
			}

			String mode = (String) params.get("DISPLAYMODE");
			String displayLinks = (String) params.get("DISPLAYLINKS");
			String controller = (String) params.get("SOURCECONTROLLER");
			String fontSize = getFontSize(params);
			
			setHtmlParams(params);
			
			String ret = "";
			String ids = "";
		
			// Link mode shows a radio button when SHOWRADIO is set, otherwise a checkbox unless
			// HIDECHECKBOX is set. The radio adds its name to Id only while selected, but the
			// checkbox always adds its name.
			if (mode != null && mode.equals("LINK")) {
				HashMap retMap = new HashMap();
				String text = "<TD BGCOLOR=" + this.HEADINGCOLOR + "> ";
				if (params.get("SHOWRADIO") != null) {
					text +=
						"<INPUT TYPE=RADIO NAME=\"RADIO_SELECTED\""
							+ (getSelected() ? " CHECKED " : "")
							+ "VALUE=\""
							+ getId()
							+ "_SELECTED"
							+ "\" >";
					if (getSelected()) ids = "|" + getId() + "_SELECTED";
				} else if (params.get("HIDECHECKBOX") == null) {
					text +=
						"<INPUT TYPE=CHECKBOX NAME=\""
							+ getId()
							+ "_SELECTED\""
							+ (getSelected() ? "CHECKED" : "")
							+ " >";
					ids += "|" + getId() + "_SELECTED";
				}
				text +=
					"<a href=\"javascript:act('"
						+ controller
						+ "','','"
						+ getId()
						+ "')\"> ";
				// A sheet with a positive recommendation gets its name in bold green.
				if (recommendation > 0)
					text += "<FONT " + (fontSize==null?"":"size=" + fontSize) + " COLOR=GREEN><B>";
				text += getName();
				if (recommendation > 0)
					text += "</B></FONT>";
				text += "</a> </TD>";
				retMap.put("Text", text);
				retMap.put("Id", ids);
				return retMap;
			} 
			else {
				// A DISPLAYLINKS value of null or "FALSE" gives a text link back, "BUTTON" gives a
				// button, and any other value gives no back control.
				if (displayLinks != null && !displayLinks.equals("FALSE")) {
					if (displayLinks.equals("BUTTON")) {
						ret =
							ret
								+ "<INPUT TYPE=\"button\" NAME=\"GETBUTTON\" VALUE=\"Back to Analysis Main \" onClick=\"act('"
								+ controller
								+ "','','')\"><br><br>";
					}
				} else {
					ret =
						ret
							+ "<a href=\"javascript:act('"
							+ controller
							+ "','','')\">Back to Analysis Main</a><br><br><br>";
				}
		
				// Unless DONOTRESOLVEEXTERNAL is "TRUE", externally fed cells are resolved before
				// rendering so the values shown match the cache's current facts.
				if (params.get("DONOTRESOLVEEXTERNAL") == null
						|| !((String) params.get("DONOTRESOLVEEXTERNAL")).equals(
							"TRUE")) {
					resolveExternal(cache);
				}
		
				String v = "";
				
				ret += "<TABLE bordercolor=" + this.BORDERCOLOR
					+ " border=1 cellpadding=0 cellspacing=0>";
		
				ret += "<TR>";
		
					// The caption spans the columns plus the row-heading column, so a 3-column
					// sheet gets colspan 4, or 3 when SHOWROWHEADING is "FALSE".
					if ( params.get("SHOWROWHEADING") != null && ((String)params.get("SHOWROWHEADING")).equals("FALSE") ) {
						ret += "<TD  bgcolor =" + this.HEADINGCOLOR + " colspan=" + getCols() + ">";
						ret += "<font " + (fontSize==null?"":"size=" + fontSize) + " " + "color=" + this.HEADINGFONTCOLOR + ">";
						ret+= "<b>";
					}
					else { 
						ret += "<TD  bgcolor =" + this.HEADINGCOLOR + " colspan=" + (1+getCols()) + ">"; 
						ret += "<font " + (fontSize==null?"":"size=" + fontSize) + " " + "color=" + this.HEADINGFONTCOLOR + ">";
						ret+= "<b>";
					}
				v = this.getDescription();
				if ( v.equals("") ) v = "&nbsp;";
					ret += v;
				ret += "</b></font></TD>";
				ret += "</TR>";
		
				// The heading row always opens with a blank corner cell; when row headings are
				// hidden, column 0's heading is skipped instead, so the row still has as many
				// cells as the data rows.
				ret += "<TR>";
					ret += "<TD bgcolor =" + this.HEADINGCOLOR + ">";
					ret+= "&nbsp;";
					ret += "</TD>";
				for (int j = 0; j < getCols(); j++) 
				{
					if ( j != 0 || params.get("SHOWROWHEADING") == null || !((String)params.get("SHOWROWHEADING")).equals("FALSE") ) {
						if ( j != 0 ) {
							ret += "<TD bgcolor =" + this.HEADINGCOLOR + "><font  " +  (fontSize==null?"":"size=" + fontSize) + " " + "color=" + this.HEADINGFONTCOLOR + ">";
						}
						else {	
							ret += "<TD bgcolor =" + this.HEADINGCOLOR + "><font  " + (fontSize==null?"":"size=" + fontSize) + " " + "color=" + this.HEADINGFONTCOLOR + ">";
						}
						v = (String) getColHeadings().get(j);
						if ( v.equals("") ) v = "&nbsp;";
						ret += v;
						ret += "</font></TD>";
					}
				}
				ret += "</TR>";
		
				for (int i = 0; i < getRows(); i++) {
					ret += "<TR>";
					if ( params.get("SHOWROWHEADING") == null || !((String)params.get("SHOWROWHEADING")).equals("FALSE") ) {
						ret += "<TD align=right ";
						// ROWHEADINGSIZE uses the same "width,height" form as a cell size, for
						// example "80,20".
						String sizeParams = parseSize ( (String)params.get("ROWHEADINGSIZE") );
						if ( sizeParams != null ) ret += sizeParams;
						ret += " bgcolor =" + this.HEADINGCOLOR + "><font  " + (fontSize==null?"":"size=" + fontSize) + " " + "color=" + this.HEADINGFONTCOLOR + ">";
						v = (String) getRowHeadings().get(i);
						if ( v.equals("") ) v = "&nbsp;";
						ret += v;
						ret += "</font></TD>";
					}
					for (int j = 0; j < getCols(); j++) 
					{
						boolean found1=false;
						// For i = 2 and j = 1 the address is "B3", and the cell's form field name
						// is this entity's id, "_", then "B3".
						String name =  colId(j) + (i + 1);
						cciSheetCell x = (cciSheetCell) ((List) getCells().get(i)).get(j);
						v = x.getFormattedValue(getId() + "_" + name);
						if ( v.equals("Proposed Rocephin Rebate %") || x.getName().indexOf("Proposed Rocephin Rebate %") >= 0 ) found1=true; //Rocephin only
						if ( x.getName().indexOf("RocephinRebate") >= 0 ) found1=true; //Rocephin only
						if ( v.equals("") ) v = "&nbsp;";
						// A formatted value starting with '#' becomes a heading-styled cell
						// without the marker, so "#Total" renders as "Total&nbsp;".
						if (v.indexOf("#") != 0) 
						{
							ret += "<TD align=right";
		
							// A size containing a comma after its first character adds width and
							// height, so "60,15" gives width=60 height=15. A size that starts with
							// a comma or has no comma adds neither.
							if ( x.getSize() != null && !x.getSize().equals("") ) {
								if ( x.getSize().indexOf(",") > 0 ) {
									try {
										ret += " width=";
										ret += x.getSize().substring(0, x.getSize().indexOf(","));
										String heightString =
											x.getSize().substring(
												x.getSize().indexOf(",") + 1);
										if (heightString == null
											|| heightString.equals("")) {
										} else
											ret += " height=" + heightString;
										ret += " ";
									} catch (
										StringIndexOutOfBoundsException
											ex) {
										throw new cciException(
											"Problem in model in specifying size of a spreadsheet cell");
									}
								}
								ret += " > ";
								ret += (fontSize==null?"":"<font size=" + fontSize + " " + ">");
								ret += v;
								ret += "</font></TD>";
							} else {
								ret += ">";
								ret += (fontSize==null?"":"<font size=" + fontSize + " " + ">");
								ret += v;
								ret += "</font></TD>";
							}
						}
		
						else 
						{
							ret += "<TD bgcolor=" + this.HEADINGCOLOR +"><font color=" + this.HEADINGFONTCOLOR + ">";
							ret += (v.substring(1)) + "&nbsp;";
							ret += "</font></TD>";
						}
						// Only cells whose formatted value begins with a textbox input are listed
						// in Id, matching the field names the page submits.
						if (v.indexOf("<INPUT TYPE=TEXTBOX") == 0) ids += "|" + getId() + "_" + name;
					}
					
					ret += "</TR>";
				}
		
				ret += "</TABLE>";
				
				HashMap retVal = new HashMap();
				retVal.put("Id",ids);
				retVal.put("Text",ret);
				return(retVal);
			}
		}
		catch (Exception e ) {
			throw new cciException("Unable to generate HTML for " + getName() + ":" + getType(), e);
		}
	}

	/**
	 * Queues the cells listed under XREF key EXTERNAL and resolves them. Each state change is
	 * bracketed by processFact(this,false) before and processFact(this,true) after, first around
	 * resolving and then around the updated recommended flag.
	 */
	public void resolveExternal(cciCache cache) throws cciException {
		if (!cache.isInstance()) return;
		if (!cache.isPresent(getId())) 
		{
			cciSpreadsheet clone = (cciSpreadsheet)addClone(cache);
			clone.resolveExternal(cache);
			return;
		}
		cache.processFact(this,false);
		addPending("EXTERNAL");
		resolve(cache);
		cache.processFact(this,true);
		
		setRecommended();
		cache.processFact(this,false);
		cache.processFact(this,true);
	}


	/**
	 * Derives the selection from newsid before resolving. When sid is null, or when newsid does
	 * not start with sid, the sheet is selected exactly when newsid starts with this id; otherwise
	 * the selection is left alone. For id "S1", sid null and newsid "S1_SELECTED", the sheet
	 * becomes selected.
	 */
	public void resolveExternal(cciCache cache, String newsid, String sid) throws cciException {
		// Sets the SELECTED flag as well as the RECOMMENDED flag,
		// so that the view select screens show what's selected and also what's recommended
		if (!cache.isInstance()) return;
		if (!cache.isPresent(getId())) 
		{
			cciSpreadsheet clone = (cciSpreadsheet)addClone(cache);
			clone.resolveExternal(cache, newsid, sid);
			return;
		}	
		if ((sid == null) && (newsid != null)) {
			if (newsid.indexOf(this.getId()) == 0) { setSelected(true); } else { setSelected(false); }
		} else if ((newsid != null) && (newsid.indexOf(sid) != 0)) {
			if (newsid.indexOf(this.getId()) == 0) { setSelected(true); } else { setSelected(false); }
		}
	
		cache.processFact(this,false);
		addPending("EXTERNAL");
		resolve(cache);
		cache.processFact(this,true);
		
		setRecommended(); //for recommendation value
		cache.processFact(this,false);
		resolve(cache); //evaluate recommended cells
		cache.processFact(this,true);

		
	}

	/**
	 * pendingCells is copied and cleared before the loop, so any key queued while cells resolve
	 * lands in the fresh list. The method recurses only when that list is non-empty and
	 * proceedResolve reports a change, which ends the loop once a pass leaves the same set of
	 * keys.
	 */
	public void resolve( cciCache cache ) throws cciException {
		if (!cache.isInstance()) return;
		if (!cache.isPresent(getId())) 
		{
			cciSpreadsheet clone = (cciSpreadsheet)addClone(cache);
			clone.resolve(cache);
			return;
		}

		List tempCells = new ArrayList();
		tempCells.addAll(pendingCells);
		pendingCells.clear();
		ListIterator i = tempCells.listIterator();
		while ( i.hasNext() ) {
			String s = (String)i.next();
			cciSheetCell cell = (cciSheetCell)varMappings.get(s);
			cell.resolve( s, this, cache );
		}
		if ( pendingCells.size() > 0 && proceedResolve( pendingCells, tempCells) ) resolve( cache );
	}

	// recurse only if pending list is not empty and there have been changes in the pending list	
	public boolean proceedResolve( List pending, List temp ) {
		boolean proceed = false;
		if ( pending.size() != temp.size() ) return true;
		ListIterator i = pending.listIterator();
		while ( i.hasNext() ) {
			String s = (String) i.next();
			if ( temp.indexOf(s) < 0 ) {
				proceed = true;
				break;
			}
		}
		return proceed;
	}

	/**
	 * Writes the definition as a SPREADSHEET element and, as a side effect, rebuilds varNames,
	 * xRefs and varMappings and registers the cells' generated source with the model's function
	 * generator. The cache must be a cciModel, or the cast fails and the error is rethrown as a
	 * cciException.
	 */
	public String toXML(cciCache cache) throws cciException {

		try {
			String ret = "";
			xRefs.clear();
			varNames.clear();
			ret += "<SPREADSHEET ";
			ret += ElementNode.attr("ID",getId());
			ret += ElementNode.attr("NAME",getName());
			ret += ElementNode.attr("TYPE",getType());
			ret += ElementNode.attr("DESCRIPTION",getDescription());
			ret += ElementNode.attr("ROWS",getRows()+"");
			ret += ElementNode.attr("COLS",getCols()+"");
			ret += ">\n";
			ListIterator i = rowHeadings.listIterator();
			while ( i.hasNext() ) {
				
				ret += "<ROWHEADING " + ElementNode.attr("TEXT",(String)i.next()) + "/>";
			}
			i = colHeadings.listIterator();
			while ( i.hasNext() ) {
				ret += "<COLHEADING " + ElementNode.attr("TEXT",(String)i.next()) + "/>";
			}
			// updateXrefs needs the full set of addresses and names, so a first pass collects them
			// all before a second pass serializes each cell and records its cross-references.
			updateVarNames();
			int col = 1;
			int row = 1;
			i = cells.listIterator();
			while ( i.hasNext() ) {
				
				col = 1;
				ListIterator j = ((List)i.next()).listIterator();
				while ( j.hasNext() ) {
					cciSheetCell cell = (cciSheetCell)j.next();
					String stemp = cell.getName();
					if ( !stemp.equals("") ) varNames.add(stemp);
					col++;
				}
				row++;
			}
			col = 1;
			row = 1;
			i = cells.listIterator();
			while ( i.hasNext() ) {
				
				col = 1;
				ListIterator j = ((List)i.next()).listIterator();
				while ( j.hasNext() ) {
					cciSheetCell cell = (cciSheetCell)j.next();
					ret += cell.toXML ( );
					// col and row both start at 1, so the third cell of the second row gets the
					// address "C2".
					String stemp = colId(col-1) + row;
					cell.updateXrefs( stemp, xRefs, varNames );
					col++;
				}
				row++;
			}
			
			// XREF elements come out in HashMap iteration order, not in cell order.
			Iterator j = xRefs.keySet().iterator();
			while ( j.hasNext() ) {
				
				String s = (String)j.next();
				ret += "<XREF " + ElementNode.attr("KEY",s) + ElementNode.attr("VALUE",(String)xRefs.get(s)) + "/>";				
			}

			ret += "</SPREADSHEET>\n";
			
			cciFunctionGenerator fg = ((cciModel)cache).getFunctionGenerator();
			createMappings();
			String s = generateSource();
			if ( fg != null && s != null ) fg.addResolveString( getId(), s );
			
			return ret;
		}
		catch (Exception e ) {
			throw new cciException("Unable to generate XML for " + getName() + ":" + getType(), e);
		}
	}
	
	/**
	 * ROWS and COLS are read first because cells are grouped into rows by cols. CELL elements fill
	 * rows in order, starting a new row list when the current one is full, so cols 3 and seven
	 * cells give rows of 3, 3 and 1. createMappings runs only when loading finishes without an
	 * exception.
	 */
	public void load( ElementNode node, cciEntityGroup parent, cciCache cache ) throws cciException {

		try {
			super.load(node,parent,cache);
			List l = null;

			// load up sub-elements
			List elements;
			elements = node.getChildren();

			setRows(Integer.parseInt(node.getAttribute("ROWS")));
			setCols(Integer.parseInt(node.getAttribute("COLS")));

			
			ListIterator i = elements.listIterator();
			while (i.hasNext()) {
				ElementNode child = (ElementNode) (i.next());
				
				if (child.getType().equals("ROWHEADING")) {
					rowHeadings.add(child.getAttribute("TEXT"));
				}
				if (child.getType().equals("COLHEADING")) {
					colHeadings.add(child.getAttribute("TEXT"));
				}
				int k = 1;
				int j2 = 0;
				if (child.getType().equals("CELL") ) {
					j2++;
					cciSheetCell cell = new cciSheetCell();
					cell.load(child);
					if ( l == null || l.size() == cols ) {
						k++;
						j2 = 0;
						l = new ArrayList();
						cells.add(l);
					}
					l.add(cell);
					
				}
				if (child.getType().equals("XREF") ) {
					xRefs.put(child.getAttribute("KEY"), child.getAttribute("VALUE"));
				}
				// The resolve string is regenerated and registered after every child element, not
				// once at the end.
				cciFunctionGenerator fg = ((cciModel)cache).getFunctionGenerator();
				String s = generateSource();
				if ( fg != null && s != null ) fg.addResolveString( getId(), s );
			}
		}
		catch (Exception e ) {
			 throw new cciException("XML Format Error for Question " + getName() ,e);
		}
		createMappings();

	}


	/**
	 * Records selected, approved and recommendation as attributes, then each cell's instance state
	 * keyed by its address.
	 */
	public String toInstanceXML( cciCache cache ) throws cciException {
		try {
			StringBuffer ret = new StringBuffer(1000);
			ret.append("<ENTITY " + getXMLInstanceProperties() + " SELECTED=\"" + getSelected() + "\" APPROVED=\"" + approved + "\"  RECOMMENDATION=\"" + recommendation + "\" >");
			int col = 1;
			int row = 1;
			ListIterator i = cells.listIterator();
			while ( i.hasNext() ) {
				
				col = 1;
				ListIterator j = ((List)i.next()).listIterator();
				while ( j.hasNext() ) {
					cciSheetCell cell = (cciSheetCell)j.next();
					String stemp = colId(col-1) + row;
					ret.append(cell.toInstanceXML (stemp));
					col++;
				}
				row++;
			}
			ret.append("</ENTITY>");
			return ret.toString();
		}
		catch ( Exception e) {
			throw new cciException("Unable to generate Instance XML for " + getName() + ":" + getType(), e);
		}				
		
	}

	/**
	 * SELECTED and APPROVED can only switch their flags on, never off. A missing attribute ends in
	 * an exception that is rethrown as a cciException. Each CELL is matched by NAME through
	 * varMappings, so either an address or a cell name works, and unknown names are skipped.
	 */
	public void loadInstanceXML(ElementNode node, cciCache cache)
		throws cciException {
		try {
			super.loadInstanceXML(node, cache);
			List elements = node.getChildren();
			if (node
				.getAttribute("SELECTED")
				.equalsIgnoreCase("TRUE"))
				selected = true;
			if (node
				.getAttribute("APPROVED")
				.equalsIgnoreCase("TRUE"))
				approved = true;
			recommendation =
				Double.parseDouble(node.getAttribute("RECOMMENDATION"));
			ListIterator i = elements.listIterator();
			while (i.hasNext()) {
				ElementNode child = (ElementNode) (i.next());
				if (child.getType().equals("CELL")) {
					cciSheetCell cell =
						(cciSheetCell) varMappings.get(
							child.getAttribute("NAME"));
					if (cell != null)
						cell.loadInstanceXML(child);
				}
			}

		} catch (Exception e) {
			throw new cciException(
				"Unable to load instance XML for "
					+ getName()
					+ ":"
					+ getType(),
				e);
		}
	}
	
	/**
	 * Gives the clone its own mapping and queue plus copies of every cell through clonethis, so
	 * resolving the clone works on those copies; createMappings then queues the copies that are
	 * still unresolved.
	 */
	void initializeClone( cciSpreadsheet source ) throws cciException {
		varMappings = new HashMap();
		pendingCells = new ArrayList();
		cells = new ArrayList();
		ListIterator i = source.getCells().listIterator();
		while ( i.hasNext() )
		{
			List l = new ArrayList();
			ListIterator j = ((List)i.next()).listIterator();
			while ( j.hasNext() )
			{
				cciSheetCell cell = (cciSheetCell)j.next();
				l.add ( cell.clonethis() );
			}
			cells.add(l);
		}
		createMappings();
	}

	public cciLoadable clonethis() throws cciException {

		try {
			cciSpreadsheet clone = (cciSpreadsheet)super.clonethis();
			clone.initializeClone(this);
			return clone;
		}
		catch(Exception e) {
			throw new cciException("Unable to clone", e);
		}

	}

	/**
	 * Applies posted form values for subid. When its first two parts are "SELECTED", any non-null
	 * values array marks the sheet selected and null clears it. Otherwise the named cell's
	 * contents are reset to values[0], or to the empty string when values is null or empty; an
	 * unknown cell is skipped.
	 */
	public void process (String[] values, cciId subid, cciCache cache) throws cciException {
		try
		{
			// always null, so only the first branch below is taken
			String val = null;
			if (val==null)
			{ 
				if (!cache.isInstance()) return;
				if (!cache.isPresent(getId())) 
				{
					cciSpreadsheet clone = (cciSpreadsheet)addClone(cache);
					clone.process(values, subid, cache);
					return;
				}
				
				if (subid.first(2).equals("SELECTED")) 
				{
					boolean currentState = getSelected();
					boolean b = false;
					if (!(values==null)) {b = true;}
					
					setRecommended();
					
					// The selection change is bracketed by processFact(this,false) and
					// processFact(this,true), the same order resolveExternal uses.
					cache.processFact(this,false);
					if ( !(getSelected() == b) ) // unequal states
						setSelected(b);
					cache.processFact(this,true);
					setRecommended();
					
					if (currentState == getSelected())
					{
						
						return;
					}
					else
					{
						
						return;
					}
						
				}
				else
				{
					cciSheetCell cell = (cciSheetCell)varMappings.get(subid.first(2));
					
					if (!(values == null))
					  if (values.length != 0) 
					  { 
						if ( cell != null ) cell.resetContents ( values[0], subid.first(2), this, cache );
						return;
					  }
					else
					  {
						String strx[] = new String[1];
						strx[0] = new String();
						if ( cell != null && subid != null ) cell.resetContents ( strx[0], subid.first(2), this, cache );
						return;
					  }
					else 
					  {
						String strx[] = new String[1];
						strx[0] = new String();
						if ( cell != null && subid != null ) cell.resetContents ( strx[0], subid.first(2), this, cache );
						return;
					  }
						
				}
			}
			if (!cache.isInstance()) return;
			  if (!cache.isPresent(getId())) {
			  cciSpreadsheet clone = (cciSpreadsheet)addClone(cache);
			  clone.process(values, subid, cache);
			}
			if (!subid.first(2).equals("SELECTED")) {
			  cciSheetCell cell = (cciSheetCell)varMappings.get(subid.first(2));
			  if (!(values == null))
			    if (values.length != 0) { 
			    	if ( cell != null ) cell.resetContents ( values[0], subid.first(2), this, cache );
					return;
			  }
			  else {
			    String strx[] = new String[1];
			    strx[0] = new String();
			    if ( cell != null && subid != null ) cell.resetContents ( strx[0], subid.first(2), this, cache );
				return;
			  }
			  else {
			    String strx[] = new String[1];
			    strx[0] = new String();
			    if ( cell != null && subid != null ) cell.resetContents ( strx[0], subid.first(2), this, cache );
			    return;
			  }		
			}
			else {
			  boolean currentState = getSelected();
			  boolean b = false;
			  
			  if (!(values==null)  &&  !(values[0] == null )  &&  values[0].indexOf("SELECTED") >= 0) { 
			    b = true;
			  }
			  setRecommended();
			  cache.processFact(this,false);
			  if ( !(getSelected() == b) ) // unequal states
			    setSelected(b);
			  cache.processFact(this,true);
			  setRecommended();
			  if (!(currentState == getSelected())){}
			  return;
			}
		} 
		catch (Exception e) {
			throw new cciException(e);
		}


	}

	/**
	 * Appends addresses column by column without clearing, so 2 columns and 2 rows add A1, A2, B1
	 * and B2; toXML clears the list first.
	 */
	public void updateVarNames ( ) {
		for ( int i = 0; i < cols; i++) {
			for ( int j = 0; j < rows; j++ ) {
				varNames.add(colId(i) + (j+1));
			}
		}
	}
	
	/**
	 * Maps 0 to 21 onto the letters A to V; any other index, including 22 or a negative one, gives
	 * "", so such a cell's address is just its row number, for example "3".
	 */
	public static String colId( int i ) {
		switch (i) {
			case 0 : return "A";
			case 1 : return "B";
			case 2 : return "C";
			case 3 : return "D";
			case 4 : return "E";
			case 5 : return "F";
			case 6 : return "G";
			case 7 : return "H";
			case 8 : return "I";
			case 9 : return "J";
			case 10 : return "K";
			case 11 : return "L";
			case 12 : return "M";
			case 13 : return "N";
			case 14 : return "O";
			case 15 : return "P";
			case 16 : return "Q";
			case 17 : return "R";
			case 18 : return "S";
			case 19 : return "T";
			case 20 : return "U";
			case 21 : return "V";
			default : return "";
		}
	}

	/**
	 * Concatenates each cell's generated source in row-major order with its address and ends the
	 * result with " return null;", so the result is never null.
	 */
	private String generateSource()
	{
		StringBuffer ret = new StringBuffer(10000);
		int col = 1;
		int row = 1;
		String stemp = null;
		ListIterator i = cells.listIterator();
		while ( i.hasNext() ) 
		{
			
			col = 1;
			ListIterator j = ((List)i.next()).listIterator();
			while ( j.hasNext() ) 
			{
				cciSheetCell cell = (cciSheetCell)j.next();
				stemp = colId(col-1) + row;
				ret.append(cell.generateSource( this, getId(), stemp, varNames ));
				col++;
			}
			row++;
		}
		
		return ret.append(" return null;").toString();
	}

	/**
	 * Clears and rebuilds both the lookup map and the queue. A cell at B2 named "total" gets keys
	 * "B2" and "total"; a cell with an empty name maps "" to itself when "" is still free, and
	 * every cell whose getResolved is false is queued by address.
	 */
	private void createMappings()
	{
		varMappings.clear();
		pendingCells.clear();
		int col = 1;
		int row = 1;
		String stemp = null;
		ListIterator i = cells.listIterator();
		while ( i.hasNext() ) 
		{
			col = 1;
			ListIterator j = ((List)i.next()).listIterator();
			while ( j.hasNext() ) 
			{
				cciSheetCell cell = (cciSheetCell)j.next();
				stemp = colId(col-1) + row;
				varMappings.put(stemp,cell);
				if ( !cell.getResolved() ) pendingCells.add( stemp );
				stemp = cell.getName();
				if ( varMappings.get(stemp) == null ) varMappings.put( stemp, cell );
				col++;
			}
			row++;
		}
	}
	
	/**
	 * Adds each colon-separated name under the given XREF key, skipping names already queued; an
	 * unknown key changes nothing.
	 */
	public void addPending(String s)
	{
		String x = (String)xRefs.get(s);
		if ( x != null )
		{
			StringTokenizer st = new StringTokenizer( x, ":" );
			while ( st.hasMoreTokens() )
			{
				String ss = st.nextToken();
				if ( pendingCells.indexOf( ss ) < 0 )
					pendingCells.add(ss);
			}
		}
	}

	/**
	 * Matches only on cell names, not on addresses, and prints a line to standard output before
	 * returning null on a miss.
	 */
	public cciSheetCell getCell (String name) {
	/*  Searches through the matrix which is stored as a List of List objects.
	 *  Each of the elements of this matrix is a cciSheetCell which has its
	 *  name as a datum.  The retrieval is based on that name.
	 *  If there is no cell with that name, the method returns null.
	 *  The caller must check this condition.
	 */
	  cciSheetCell x;
	  Iterator it = getCells().iterator();
	  while (it.hasNext()) {
	    Iterator xit = ((List)it.next()).iterator();
	    while (xit.hasNext()) {
		x = (cciSheetCell) xit.next();
		if (x.getName().equals(name)) return x;
	    }
	  }
	  System.out.println ("No cell found for name "+name);
	  return null;
	}

}
