package com.pelmenix.orch.auxilliary;

import com.pelmenix.orch.cciCache;
import com.pelmenix.utils.exceptions.cciException;

import java.util.HashMap;

/**
 * An element that belongs to a display group, keeps its own row and column, and renders itself
 * into an object whose toString gives the output.
 */
public interface cciCellElement {
	/**
	 * returns the logical name of the group that this element belongs to.
	 * @return 	the id of the displaygroup that is the logical 'owner' of this entity.
	 */
	
	public String getdisplaygroupid();

	/**
	 * @return	the column properties of this element
	 */
	public String getcolumnProperties();

	/**
	 * returns an object to be placed at the target coordinates.
	 * @param cc	the cache the element is rendered from
	 * @param pcols	column settings used while rendering
	 * @return	an object that can resolve to a string by using the toString method.
	 * 			One example is to return an HTML table cell.
	 */
	public Object generateHtml(cciCache cc, HashMap pcols) throws cciException;

	/**
	 * @return	the (short) label associated with the element at hand
	 */
	public String getLabel();

	/**
	 * @return	the tooltip associated with the element at hand.
	 */
	public String get_help();

	/**
	 * @return	the original (long/absolute) name associated with the element at hand.
	 */
	public String getName();

	/**
	 * sets the row coordinate of this element
	 * @param o
	 */
	public void setRow(int o);

	/**
	 * @return	the row coordinate of this element
	 */
	public int getRow();

	/**
	 * Sets the column coordinate of this element, the counterpart of setRow.
	 */
	public void setCol(int c);

	public int getCol();

}
