package com.pelmenix.orch.auxilliary;

/**
 * A cell placed on a grid. The row and column capacities give how much room it asks for, and the
 * occupancy methods take its position as a rowcol int array.
 */
public interface cciCell {
	/**
	 * @return	int the maximum number of cells requested upwards or columnwise (col,thiscell.getCol)
	 */
	public int getRowCapacity();

	/**
	 * @return	int returns the maximum number of cells requested across or rowwise (thiscell.getRow,row)
	 */
	public int getColumnCapacity();
	
	/**
	 * @return returns the horizontal coordinate for this cell in a grid system.
	 */
	public int getCol();

	/**
	 * @return		int The vertical coordinate of this cell in a grid system
	 */
	public int getRow();

	/**
	 * Set the horizontal coordinate for this cell in a grid system
	 * @param c int
	 */
	public void setCol(int c);

	/**
	 * Set the vertical coordinate for this cell in a grid system
	 * @param r int
	 */
	public void setRow(int r);

	/**
	 * @return	String the textual representation of the contents of this cell.
	 */
	public String getCellLabel();

	/**
	 * @return	String A short title for the content of this cell
	 */
	public String getHelpText();

	/**
	 * @return	String An HTML representation of the cell's content.
	 */
	public String getCellHtml();

	/**
	 * Marks the cells starting at (row,col) as OCCUPIED
	 * @param rowcol - starting cell
	 */
	public void setOccupiedRowCol(int[] rowcol);

	/**
	 * Checks if the cells allocating requested space for this cell are all available
	 * @param rowcol int[] 
	 * @return boolean
	 */
	public boolean isRowColAvailable(int[] rowcol);

	/**
	 * Returns the coordinates of the next available slot.
	 * @param rowcol int[] the coordinates to start looking for next available slot.
	 * @return int[] the coordinates of an available slot or null if no slots are available. 
	 */
	public int[] getNextAvailableRowCol(int[] rowcol);

}
