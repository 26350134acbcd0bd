package com.pelmenix.orch.components;

import com.pelmenix.orch.auxilliary.cciId;
import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntity;
import com.pelmenix.orch.cciEntityGroup;
import com.pelmenix.orch.cciInstance;
import com.pelmenix.orch.cciLoadable;
import com.pelmenix.orch.cciStatusManager;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.parser.ElementNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Lays out text and objects in a grid of rows and columns that is rendered as
 * an HTML table. The rows can be repeated for each member of a composite.
 */
public class cciPage extends cciEntity {
    private static final String BORDERCOLOR = "\"#7A6993\"";
    private static final String HEADINGCOLOR = "\"#AD9CC6\"";
    private static final String CELLCOLOR = "SILVER";
    private static final String HEADINGFONTCOLOR = "\"#222222\"";
    private String width = "";
    private String cellPadding = "";
    private String cellSpacing = "";
    private int cols = 0;
    private int rows = 0;
    private java.util.List rowHeadings;
    private java.util.List colHeadings;
    private java.util.List cells;
    /**
     * An empty value renders each row once without looping.
     */
    private String loopComposite = "";
    /**
     * The rendering branches handle ROW, COL, SPECIFIC and AGGREGATE. Any other value, with a loop
     * composite set, renders an empty table.
     */
    private String repeatBy = "ROW";
    /**
     * -1 means no composite has been chosen yet, 9999 selects the aggregate view, and other values
     * index the loop composite's list.
     */
    int compositeIndex = -1;
    boolean showAggregate = false;

    private cciNavigationManager navigationManager = null;

    /**
     * Constructor for the cciPage object
     */
    public cciPage() {
        rowHeadings = new ArrayList<>();
        colHeadings = new ArrayList<>();
        cells = new ArrayList<>();
    }

    /**
     * Gets the width attribute of the cciPage object
     * 
     * @return The width value
     */
    public String getWidth() {
        return width;
    }

    /**
     * Gets the cellPadding attribute of the cciPage object
     * 
     * @return The cellPadding value
     */
    public String getCellPadding() {
        return cellPadding;
    }

    /**
     * Gets the cellSpacing attribute of the cciPage object
     * 
     * @return The cellSpacing value
     */
    public String getCellSpacing() {
        return cellSpacing;
    }

    /**
     * Gets the colHeadings attribute of the cciPage object, padded with
     * empty strings up to the column count
     * 
     * @return The colHeadings value
     */
    public java.util.List getColHeadings() {
        // Padding changes the stored list, so after a call its size is at least cols.
        while (colHeadings.size() < cols) {
            colHeadings.add("");
        }
        return colHeadings;
    }

    /**
     * Gets the rowHeadings attribute of the cciPage object, padded with
     * empty strings up to the row count
     * 
     * @return The rowHeadings value
     */
    public java.util.List getRowHeadings() {
        while (rowHeadings.size() < rows) {
            rowHeadings.add("");
        }
        return rowHeadings;
    }

    /**
     * Gets the colHeading attribute of the cciPage object, padding the
     * headings with empty strings up to the column count
     * 
     * @param i
     *            The column index
     * @return The colHeading value
     */
    public String getColHeading(int i) {
        while (colHeadings.size() < cols) {
            colHeadings.add("");
        }
        return (String) colHeadings.get(i);
    }

    /**
     * Gets the rowHeading attribute of the cciPage object, padding the
     * headings with empty strings up to the row count
     * 
     * @param i
     *            The row index
     * @return The rowHeading value
     */
    public String getRowHeading(int i) {
        while (rowHeadings.size() < rows) {
            rowHeadings.add("");
        }
        return (String) rowHeadings.get(i);
    }

    /**
     * Gets the cells attribute of the cciPage object
     * 
     * @return The cells value
     */
    public java.util.List getCells() {
        return cells;
    }

    /**
     * Gets the rows attribute of the cciPage object
     * 
     * @return The rows value
     */
    public int getRows() {
        return rows;
    }

    /**
     * Gets the loopComposite attribute of the cciPage object
     * 
     * @return The loopComposite value
     */
    public String getLoopComposite() {
        return loopComposite;
    }

    /**
     * Gets the repeatBy attribute of the cciPage object
     * 
     * @return The repeatBy value
     */
    public String getRepeatBy() {
        return repeatBy;
    }

    /**
     * Gets the compositeIndex attribute of the cciPage object
     * 
     * @return The compositeIndex value
     */
    public int getCompositeIndex() {
        return compositeIndex;
    }

    /**
     * Gets the showAggregate attribute of the cciPage object
     * 
     * @return The showAggregate value
     */
    public boolean getShowAggregate() {
        return showAggregate;
    }

    /**
     * Sets showAggregate from "TRUE" or "FALSE" in any case; other values are
     * ignored.
     * 
     * @param s
     *            The new showAggregate value
     */
    public void setShowAggregate(String s) {
        // null, or any value other than "TRUE" or "FALSE", leaves showAggregate unchanged.
        if (s == null) {
            return;
        }

        if (s.toUpperCase().equals("TRUE")) {
            showAggregate = true;
        }
        if (s.toUpperCase().equals("FALSE")) {
            showAggregate = false;
        }
    }

    /**
     * Sets the width attribute of the cciPage object
     * 
     * @param s
     *            The new width value
     */
    public void setWidth(String s) {
        width = s;
    }

    /**
     * Sets the cellPadding attribute of the cciPage object
     * 
     * @param s
     *            The new cellPadding value
     */
    public void setCellPadding(String s) {
        cellPadding = s;
    }

    /**
     * Sets the cellSpacing attribute of the cciPage object
     * 
     * @param s
     *            The new cellSpacing value
     */
    public void setCellSpacing(String s) {
        cellSpacing = s;
    }

    /**
     * Sets the rows attribute of the cciPage object
     * 
     * @param i
     *            The new rows value
     */
    public void setRows(int i) {
        rows = i;
    }

    /**
     * Gets the cols attribute of the cciPage object
     * 
     * @return The cols value
     */
    public int getCols() {
        return cols;
    }

    /**
     * Sets the cols attribute of the cciPage object
     * 
     * @param i
     *            The new cols value
     */
    public void setCols(int i) {
        cols = i;
    }

    /**
     * Sets the loopComposite attribute of the cciPage object
     * 
     * @param s
     *            The new loopComposite value
     */
    public void setLoopComposite(String s) {
        loopComposite = s;
    }

    /**
     * Sets the repeatBy attribute of the cciPage object
     * 
     * @param s
     *            The new repeatBy value
     */
    public void setRepeatBy(String s) {
        repeatBy = s;
    }

    /**
     * Sets the compositeIndex attribute of the cciPage object
     * 
     * @param i
     *            The new compositeIndex value
     */
    public void setCompositeIndex(int i) {
        compositeIndex = i;
    }

    /**
     * Inserts a row of empty cells at the given index.
     * 
     * @param i
     *            The row index
     */
    public void addRow(int i) {
        java.util.List l = new ArrayList<>();

        // getRowHeadings pads to the current row count before the insert, so i may range from 0 to
        // rows.
        getRowHeadings().add(i, "");
        getCells().add(i, l);

        // The new row gets one empty cell per current column.
        for (int j = 0; j < getCols(); j++) {
            l.add(new cciPageColumn());
        }
        rows++;
    }

    /**
     * Inserts a column of empty cells at the given index.
     * 
     * @param i
     *            The column index
     */
    public void addCol(int i) {

        // Headings are padded to the old column count before the insert and cols is increased
        // afterwards, so the heading count matches cols.
        getColHeadings().add(i, "");
        // Only existing rows get the new cell.
        java.util.ListIterator j = getCells().listIterator();
        while (j.hasNext()) {
            ((java.util.List) j.next()).add(i, new cciPageColumn());
        }

        cols++;
    }

    /**
     * Removes the row at the given index.
     * 
     * @param i
     *            The row index
     */
    public void deleteRow(int i) {
        // Padding in getRowHeadings keeps any index below rows valid for the headings list.
        getRowHeadings().remove(i);
        getCells().remove(i);
        rows--;
    }

    /**
     * Removes the column at the given index.
     * 
     * @param i
     *            The column index
     */
    public void deleteCol(int i) {

        getColHeadings().remove(i);
        java.util.ListIterator j = getCells().listIterator();
        while (j.hasNext()) {
            ((java.util.List) j.next()).remove(i);
        }
        cols--;
    }

    /**
     * Gets the navigationManager attribute of the cciPage object
     * 
     * @return The navigationManager value
     */
    public cciNavigationManager getNavigationManager() {
        return navigationManager;
    }

    /**
     * Sets the navigationManager attribute of the cciPage object, on the
     * instance copy of this page
     * 
     * @param cache
     *            The cache holding the instance
     * @param manager
     *            The new navigationManager value
     */
    public void setNavigationManager(cciCache cache, cciNavigationManager manager) throws cciException {
        // Outside an instance cache the manager is not stored.
        if (!cache.isInstance())
            return;
        // When the instance cache has no copy of this page yet, a clone is added and the manager
        // is set on that clone instead of on this object.
        if (!cache.isPresent(this.getId())) {
            ((cciPage) (this.addClone(cache))).setNavigationManager(cache, manager);
            return;
        }

        navigationManager = manager;
    }

    /**
     * Renders the page as an HTML table. The returned map holds the markup
     * under "Text" and the '|'-separated ids of the rendered objects under
     * "Id".
     */
    public Object generateHtml(cciCache cache, HashMap params) throws cciException {

        try {

            // A non-null hide output replaces the rendering and is returned before the cache is
            // checked.
            HashMap retMap = getHideOutput();
            if (retMap != null)
                return retMap;
            if (!cache.isInstance())
                return null;
            // As in setNavigationManager, rendering goes through the clone added to the instance
            // cache.
            if (!cache.isPresent(this.getId()))
                return ((cciPage) (this.addClone(cache))).generateHtml(cache, params);

            retMap = new HashMap<>();
            StringBuffer ids = new StringBuffer(512);
            StringBuffer ret = new StringBuffer(8192);

            ret.append("<TABLE ");

            // An empty width, spacing or padding omits that attribute.
            if (!this.getWidth().equals(""))
                ret.append(" width=\"" + this.getWidth() + "\"");
            if (!this.getCellSpacing().equals(""))
                ret.append(" cellspacing=\"" + this.getCellSpacing() + "\"");
            if (!this.getCellPadding().equals(""))
                ret.append(" cellpadding=\"" + this.getCellPadding() + "\"");
            ret.append(" >");

            // With no loop composite, each row is rendered once with no holder.
            if (getLoopComposite().equals("")) {
                for (int rowNumber = 0; rowNumber < this.getRows(); rowNumber++) {
                    ret.append("<TR>");
                    HashMap hm = this.generatePageBody(cache, params, null, rowNumber);
                    ret.append((String) hm.get("Text"));
                    ids.append((String) hm.get("Id"));
                    ret.append("</TR>");
                }
            } else if (this.getRepeatBy().equals("ROW")) {
                cciEntity entity = cache.getEntity("name", loopComposite);
                // An unknown name, or an entity that is not a cciComposite, yields an empty table.
                if (entity != null && entity instanceof cciComposite) {
                    // The composites come from the result of addDefaultComposites, not from the
                    // entity found by name.
                    cciComposite thisComposite = ((cciComposite) entity).addDefaultComposites(cache);
                    java.util.List compositeList = thisComposite.getComposites();
                    if (this.getShowAggregate()) {
                        // 9999 marks the aggregate view. The aggregate row is rendered with no
                        // holder and only from row 0, ahead of the rows of each composite.
                        compositeIndex = 9999;
                        ret.append("<TR>");
                        HashMap hm = this.generatePageBody(cache, params, null, 0);
                        ret.append((String) hm.get("Text"));
                        ids.append((String) hm.get("Id"));
                        ret.append("</TR>");
                        compositeIndex = 0;
                    }
                    // Reset to 0 so that while a holder's rows are rendered, compositeIndex equals
                    // that holder's position in compositeList. It is advanced after each holder.
                    compositeIndex = 0;

                    java.util.ListIterator i = compositeList.listIterator();
                    while (i.hasNext()) {
                        cciCompositeHolder holder = (cciCompositeHolder) i.next();

                        for (int rowNumber = 0; rowNumber < this.getRows(); rowNumber++) {
                            ret.append("<TR>");
                            HashMap hm = this.generatePageBody(cache, params, holder, rowNumber);
                            ret.append((String) hm.get("Text"));
                            ids.append((String) hm.get("Id"));
                            ret.append("</TR>");
                        }

                        compositeIndex++;

                    }
                }
            } else if (this.getRepeatBy().equals("COL")) {
                cciEntity entity = cache.getEntity("name", loopComposite);
                if (entity != null && entity instanceof cciComposite) {
                    cciComposite thisComposite = ((cciComposite) entity).addDefaultComposites(cache);
                    java.util.List compositeList = thisComposite.getComposites();

                    for (int rowNumber = 0; rowNumber < this.getRows(); rowNumber++) {

                        ret.append("<TR>");
                        // In COL mode each table row holds the aggregate cells (when there is at
                        // least one composite), then one full set of cells per composite. With 2
                        // columns, 3 composites and the aggregate shown, a TR carries up to 8 TDs.
                        if (this.getShowAggregate() && compositeList.size() > 0) {
                            compositeIndex = 9999;
                            HashMap hm = this.generatePageBody(cache, params, null, rowNumber);
                            ret.append((String) hm.get("Text"));
                            ids.append((String) hm.get("Id"));
                            compositeIndex = 0;
                        }
                        compositeIndex = 0;

                        java.util.ListIterator i = compositeList.listIterator();
                        while (i.hasNext()) {
                            HashMap hm = this.generatePageBody(cache, params, (cciCompositeHolder) i.next(), rowNumber);
                            ret.append((String) hm.get("Text"));
                            ids.append((String) hm.get("Id"));
                            compositeIndex++;
                        }
                        ret.append("</TR>");
                    }
                }
            } else if (this.getRepeatBy().equals("SPECIFIC") || this.getRepeatBy().equals("AGGREGATE")) {
                cciEntity entity = cache.getEntity("name", loopComposite);
                // AGGREGATE mode forces the aggregate view on every render and leaves
                // showAggregate true for good, so any index set by process is overridden here.
                if (this.getRepeatBy().equals("AGGREGATE")) {
                    compositeIndex = 9999;
                    this.setShowAggregate("TRUE");
                }
                if (entity != null && entity instanceof cciComposite) {
                    cciComposite thisComposite = ((cciComposite) entity).addDefaultComposites(cache);
                    java.util.List compositeList = thisComposite.getComposites();
                    // -1 means no composite has been chosen yet. The first render picks the
                    // aggregate view or the first composite and reports that choice to the
                    // navigation manager.
                    if (compositeIndex == -1) {
                        if (getShowAggregate()) {
                            compositeIndex = 9999;
                        } else {
                            compositeIndex = 0;
                        }
                        if (navigationManager != null)
                            navigationManager.setCurrentPage(getId(), compositeIndex + "");
                    }

                    // The aggregate view is rendered through the first composite holder. With an
                    // empty list it falls through to the else branch, where the index drops to -1
                    // and no rows are rendered.
                    if (compositeIndex == 9999 && compositeList.size() > 0) {
                        cciCompositeHolder holder = (cciCompositeHolder) compositeList.get(0);
                        if (holder != null) {
                            for (int rowNumber = 0; rowNumber < this.getRows(); rowNumber++) {
                                ret.append("<TR>");
                                HashMap hm = this.generatePageBody(cache, params, holder, rowNumber);
                                ret.append((String) hm.get("Text"));
                                ids.append((String) hm.get("Id"));
                                ret.append("</TR>");
                            }
                        }
                    } else {
                        // An index past the end is clamped to the last composite, e.g. index 7
                        // with 3 composites becomes 2. An empty list gives -1.
                        if (compositeIndex >= compositeList.size())
                            compositeIndex = compositeList.size() - 1;
                        cciCompositeHolder holder = null;
                        // A negative index leaves holder null, so the table is emitted without
                        // rows.
                        if (compositeIndex >= 0) {
                            holder = (cciCompositeHolder) compositeList.get(compositeIndex);
                        }
                        if (holder != null) {
                            for (int rowNumber = 0; rowNumber < this.getRows(); rowNumber++) {
                                ret.append("<TR>");
                                HashMap hm = this.generatePageBody(cache, params, holder, rowNumber);
                                ret.append((String) hm.get("Text"));
                                ids.append((String) hm.get("Id"));
                                ret.append("</TR>");
                            }
                        }
                    }
                }
            }
            ret.append("</TABLE>");
            // When the proposal is locked, only the ids of always-active entities are reported.
            if (!isProposalLocked(cache)) {
                retMap.put("Id", ids.toString());
            } else {

                retMap.put("Id", selectActive(ids.toString(), cache));
            }

            retMap.put("Text", ret.toString());

            return retMap;

        } catch (Exception e) {
            // Every failure, including a cciException from a cell, is wrapped in a new
            // cciException.
            throw new cciException(e);
        }
    }

    /**
     * Renders the cells of one row as TD elements, honouring each cell's
     * column span, alignment and background colour.
     */
    public HashMap generatePageBody(cciCache cache, HashMap params, cciCompositeHolder holder, int currentRow)
            throws cciException {

        HashMap retMap = new HashMap<>();
        StringBuffer ret = new StringBuffer(8192);
        StringBuffer ids = new StringBuffer(512);

        int i = currentRow;
        int remainingCols = 0;
        for (int j = 0; j < this.getCols(); j++) {

            if (remainingCols > 0) {
                remainingCols--;
            }

            else {
                // Each row's cell list must hold at least getCols() entries; a shorter row makes
                // List.get throw IndexOutOfBoundsException.
                cciPageColumn pageColumn = (cciPageColumn) ((java.util.List) this.getCells().get(i)).get(j);
                int colSpan = pageColumn.getColSpan();
                String align = pageColumn.getAlign();
                String bgColor = pageColumn.getBgColor();
                // A span below 1 counts as 1, and a span running past the last column is cut to
                // the columns left. With 4 columns, a span of 5 starting at column 2 becomes 2.
                if (colSpan < 1)
                    colSpan = 1;
                if ((getCols() - j) < colSpan)
                    colSpan = getCols() - j;
                // The next remainingCols columns are covered by this TD and are skipped without
                // reading their cells.
                remainingCols = colSpan - 1;

                ret.append("<TD COLSPAN=" + colSpan);
                if (!align.equals(""))
                    ret.append(" ALIGN=\"" + align + "\"");
                if (!bgColor.equals(""))
                    ret.append(" BGCOLOR=\"" + bgColor + "\"");
                ret.append(">");

                HashMap hm = pageColumn.getValue(this, cache, params, holder);
                if (hm != null) {
                    if (hm.get("Text") != null)
                        ret.append((String) hm.get("Text"));
                    if (hm.get("Id") != null)
                        ids.append("|" + (String) hm.get("Id"));
                }
                ret.append("</TD>");
            }

        }

        retMap.put("Text", ret.toString());
        retMap.put("Id", ids.toString());
        return retMap;

    }

    /**
     * Like generateHtml, but collects only the changed values of the cells,
     * without any table markup.
     */
    public Object generateTransientHtml(cciCache cache, HashMap params) throws cciException {

        try {

            HashMap retMap = getHideOutput();
            if (retMap != null)
                return retMap;
            if (!cache.isInstance())
                return null;
            if (!cache.isPresent(this.getId()))
                return ((cciPage) (this.addClone(cache))).generateTransientHtml(cache, params);

            retMap = new HashMap<>();
            StringBuffer ids = new StringBuffer(512);
            StringBuffer ret = new StringBuffer(8192);

            // Same looping as generateHtml but without TABLE or TR markup, so the output of all
            // rows runs together.
            if (getLoopComposite().equals("")) {
                for (int rowNumber = 0; rowNumber < this.getRows(); rowNumber++) {

                    HashMap hm = this.generateTransientPageBody(cache, params, null, rowNumber);
                    ret.append((String) hm.get("Text"));
                    ids.append((String) hm.get("Id"));
                }
            } else if (this.getRepeatBy().equals("ROW")) {
                cciEntity entity = cache.getEntity("name", loopComposite);
                if (entity != null && entity instanceof cciComposite) {
                    cciComposite thisComposite = ((cciComposite) entity).addDefaultComposites(cache);
                    java.util.List compositeList = thisComposite.getComposites();
                    if (this.getShowAggregate()) {
                        compositeIndex = 9999;

                        HashMap hm = this.generateTransientPageBody(cache, params, null, 0);
                        ret.append((String) hm.get("Text"));
                        ids.append((String) hm.get("Id"));

                        compositeIndex = 0;
                    }
                    compositeIndex = 0;

                    java.util.ListIterator i = compositeList.listIterator();
                    while (i.hasNext()) {
                        cciCompositeHolder holder = (cciCompositeHolder) i.next();

                        for (int rowNumber = 0; rowNumber < this.getRows(); rowNumber++) {

                            HashMap hm = this.generateTransientPageBody(cache, params, holder, rowNumber);
                            ret.append((String) hm.get("Text"));
                            ids.append((String) hm.get("Id"));

                        }

                        compositeIndex++;

                    }
                }
            } else if (this.getRepeatBy().equals("COL")) {

                cciEntity entity = cache.getEntity("name", loopComposite);
                if (entity != null && entity instanceof cciComposite) {
                    cciComposite thisComposite = ((cciComposite) entity).addDefaultComposites(cache);
                    java.util.List compositeList = thisComposite.getComposites();

                    for (int rowNumber = 0; rowNumber < this.getRows(); rowNumber++) {

                        if (this.getShowAggregate() && compositeList.size() > 0) {
                            compositeIndex = 9999;
                            HashMap hm = this.generateTransientPageBody(cache, params, null, rowNumber);
                            ret.append((String) hm.get("Text"));
                            ids.append((String) hm.get("Id"));
                            compositeIndex = 0;
                        }
                        compositeIndex = 0;

                        java.util.ListIterator i = compositeList.listIterator();
                        while (i.hasNext()) {
                            HashMap hm = this.generateTransientPageBody(cache, params, (cciCompositeHolder) i.next(),
                                    rowNumber);
                            ret.append((String) hm.get("Text"));
                            ids.append((String) hm.get("Id"));
                            compositeIndex++;
                        }
                    }
                }
            } else if (this.getRepeatBy().equals("SPECIFIC") || this.getRepeatBy().equals("AGGREGATE")) {
                cciEntity entity = cache.getEntity("name", loopComposite);
                if (this.getRepeatBy().equals("AGGREGATE")) {
                    compositeIndex = 9999;
                    this.setShowAggregate("TRUE");
                }
                if (entity != null && entity instanceof cciComposite) {
                    cciComposite thisComposite = ((cciComposite) entity).addDefaultComposites(cache);
                    java.util.List compositeList = thisComposite.getComposites();
                    if (compositeIndex == -1) {
                        if (getShowAggregate()) {
                            compositeIndex = 9999;
                        } else {

                            compositeIndex = 0;
                        }
                        if (navigationManager != null)
                            navigationManager.setCurrentPage(getId(), compositeIndex + "");
                    }

                    if (compositeIndex == 9999 && compositeList.size() > 0) {
                        cciCompositeHolder holder = (cciCompositeHolder) compositeList.get(0);

                        if (holder != null) {

                            for (int rowNumber = 0; rowNumber < this.getRows(); rowNumber++) {

                                HashMap hm = this.generateTransientPageBody(cache, params, holder, rowNumber);
                                ret.append((String) hm.get("Text"));
                                ids.append((String) hm.get("Id"));

                            }
                        }
                    } else {
                        if (compositeIndex >= compositeList.size())
                            compositeIndex = compositeList.size() - 1;
                        cciCompositeHolder holder = null;
                        if (compositeIndex >= 0) {
                            holder = (cciCompositeHolder) compositeList.get(compositeIndex);
                        }
                        if (holder != null) {
                            for (int rowNumber = 0; rowNumber < this.getRows(); rowNumber++) {
                                HashMap hm = this.generateTransientPageBody(cache, params, holder, rowNumber);
                                ret.append((String) hm.get("Text"));
                                ids.append((String) hm.get("Id"));
                            }
                        }
                    }
                }
            }

            if (!isProposalLocked(cache)) {
                retMap.put("Id", ids.toString());
            } else {

                retMap.put("Id", selectActive(ids.toString(), cache));
            }

            retMap.put("Text", ret.toString());

            return retMap;

        } catch (Exception e) {
            throw new cciException(e);
        }
    }

    /**
     * Collects the changed values of the cells of one row, skipping the
     * columns covered by a column span.
     */
    public HashMap generateTransientPageBody(cciCache cache, HashMap params, cciCompositeHolder holder, int currentRow)
            throws cciException {

        HashMap retMap = new HashMap<>();
        StringBuffer ret = new StringBuffer(8192);
        StringBuffer ids = new StringBuffer(512);

        int i = currentRow;
        int remainingCols = 0;
        for (int j = 0; j < this.getCols(); j++) {

            if (remainingCols > 0) {
                remainingCols--;
            }

            else {
                cciPageColumn pageColumn = (cciPageColumn) ((java.util.List) this.getCells().get(i)).get(j);
                int colSpan = pageColumn.getColSpan();
                pageColumn.getAlign();
                pageColumn.getBgColor();
                if (colSpan < 1)
                    colSpan = 1;
                // Same span rules as generatePageBody, so both methods visit the same cells.
                if ((getCols() - j) < colSpan)
                    colSpan = getCols() - j;
                remainingCols = colSpan - 1;

                // No TD markup is produced; only the changed values and ids of the cells are
                // collected.
                HashMap hm = pageColumn.getChangedValue(this, cache, params, holder);

                if (hm != null) {

                    if (hm.get("Text") != null)
                        ret.append((String) hm.get("Text"));
                    if (hm.get("Id") != null)
                        ids.append("|" + (String) hm.get("Id"));
                }

            }

        }

        retMap.put("Text", ret.toString());
        retMap.put("Id", ids.toString());
        return retMap;

    }

    /**
     * Serializes the page definition and its cells to XML.
     */
    public String toXML(cciCache cache) throws cciException {
        try {
            String ret = "";
            ret += "<HTMLWIZARDPAGE " + super.getXMLProperties();
            ret += ElementNode.attr("ROWS", getRows() + "");
            ret += ElementNode.attr("COLS", getCols() + "");
            ret += ElementNode.attr("WIDTH", getWidth());
            ret += ElementNode.attr("CELLSPACING", getCellSpacing());
            ret += ElementNode.attr("CELLPADDING", getCellPadding());
            ret += ElementNode.attr("LOOPCOMPOSITE", getLoopComposite());
            ret += ElementNode.attr("REPEATBY", getRepeatBy());
            ret += ElementNode.attr("SHOWAGGREGATE", getShowAggregate() + "");
            ret += ">\n";

            final int numHeaders = 0;
            int col = numHeaders + 1;
            int row = 1;

            // Cells are written row by row, in the order load reads them back. Headings are not
            // written.
            java.util.ListIterator i = cells.listIterator();
            while (i.hasNext()) {
                row = 1;
                java.util.ListIterator j = ((java.util.List) (i.next())).listIterator();
                while (j.hasNext()) {
                    cciPageColumn cell = (cciPageColumn) j.next();
                    ret += cell.toXML();
                    row++;
                }
                col++;
            }
            ret += "</HTMLWIZARDPAGE>\n";
            return ret;
        } catch (Exception e) {
            throw new cciException("Unable to generate XML for " + getName() + ":" + getType(), e);
        }
    }

    /**
     * Loads the page definition from XML. The CELL children fill the rows in
     * order, cols cells per row.
     */
    public void load(ElementNode node, cciEntityGroup parent, cciCache cache) throws cciException {
        try {
            super.load(node, parent, cache);
            java.util.List l = null;
            java.util.List elements = node.getChildren();
            // A missing or non-numeric ROWS or COLS attribute makes Integer.parseInt throw, which
            // is reported as an XML format error.
            setRows(Integer.parseInt(node.getAttribute("ROWS")));
            setCols(Integer.parseInt(node.getAttribute("COLS")));
            setWidth(node.getAttribute("WIDTH"));
            setCellSpacing(node.getAttribute("CELLSPACING"));
            setCellPadding(node.getAttribute("CELLPADDING"));
            setLoopComposite(node.getAttribute("LOOPCOMPOSITE"));
            setRepeatBy(node.getAttribute("REPEATBY"));
            // toXML writes SHOWAGGREGATE as "true" or "false", which setShowAggregate accepts in
            // any case.
            setShowAggregate(node.getAttribute("SHOWAGGREGATE"));

            java.util.ListIterator i = elements.listIterator();
            while (i.hasNext()) {
                ElementNode child = (ElementNode) i.next();
                final int k = 1;
                int j = 0;
                // Children other than CELL are skipped.
                if (child.getType().equals("CELL")) {
                    j++;
                    cciPageColumn cell = new cciPageColumn();
                    cell.load(child);
                    // A new row starts when none exists yet or the current one already holds cols
                    // cells. With cols=3, seven CELL children give rows of 3, 3 and 1.
                    if (l == null || l.size() == cols) {
                        j = 0;
                        l = new ArrayList<>();
                        // Rows are appended to the existing cells list, which is not cleared
                        // first. The rows attribute is not checked against the number of rows
                        // read.
                        cells.add(l);
                    }
                    l.add(cell);
                }
            }
        } catch (Exception e) {
            throw new cciException("XML Format Error for Question " + getName(), e);
        }
    }

    void initializeClone(cciPage q) throws cciException {

    }

    /**
     * Clones this page.
     * 
     * @return The clone
     */
    public cciLoadable clonethis() throws cciException {
        try {
            cciPage q = (cciPage) super.clonethis();
            // q is the clone, and this is passed to it as the source.
            q.initializeClone(this);
            return q;
        } catch (Exception e) {
            throw new cciException("Unable to clone", e);
        }
    }

    /**
     * Handles a selection of the form ..SETCOMPOSITE.._n by switching to
     * composite n, then reports the current composite to the navigation
     * manager.
     */
    public void process(String selections[], cciId subid, cciCache cache, HashMap params) throws cciException {
        try {
            if (selections[0].indexOf("SETCOMPOSITE") >= 0)
                setCompositeIndex(Integer.parseInt(selections[0].substring(selections[0].indexOf("_") + 1)));
            // The navigation manager is told the current index even when no SETCOMPOSITE selection
            // was made.
            if (navigationManager != null)
                navigationManager.setCurrentPage(getId(), getCompositeIndex() + "");
        } catch (Exception e) {
            throw new cciException("Unable to process", e);
        }
    }

    private boolean isProposalLocked(cciCache cache) throws cciException {
        boolean locked = false;
        // Callers reach this only after cache.isInstance() returned true. A cache that is not a
        // cciInstance throws ClassCastException here.
        cciInstance instance = (cciInstance) cache;
        cciStatusManager statusManager = instance.getStatusManager();
        // Without a status manager the proposal counts as unlocked.
        if (statusManager != null)
            locked = statusManager.isLocked(cache);
        return locked;

    }

    /**
     * Keeps from a '|'-separated id list only the ids of always-active
     * entities. An id may carry an "eE" prefix and a "_" suffix after the
     * entity id.
     */
    public String selectActive(String ids, cciCache cach) throws cciException {
        cciEntity entity;
        StringBuffer idsOut = new StringBuffer();
        // StringTokenizer drops empty tokens, so the leading '|' of each id and any doubled
        // separators are ignored.
        StringTokenizer st = new StringTokenizer(ids, "|");
        String id;
        // prefix is reassigned for every token, so one id's prefix never carries over to the next.
        String prefix = "";
        while (st.hasMoreTokens()) {
            id = st.nextToken();
            // If "eE" occurs anywhere in the token, the first two characters are dropped before
            // the lookup and "eE" is put back on output.
            if (id.indexOf("eE") >= 0) {
                id = id.substring(2);
                prefix = "eE";
            } else
                prefix = "";
            entity = cach.getEntity(id);
            if (entity != null) {
                if (entity.isAlwaysActive())
                    idsOut.append("|" + prefix + id);
            } else {
                // When no entity has the full id, the part before the first '_' is looked up
                // instead, e.g. "ab_2" is kept if "ab" is always active. An id with no '_', or
                // starting with '_', is dropped.
                if (id.indexOf("_") > 0) {
                    entity = cach.getEntity(id.substring(0, id.indexOf("_")));
                    if (entity != null && entity.isAlwaysActive())
                        idsOut.append("|" + prefix + id);
                }
            }
        }
        return idsOut.toString();
    }

    /**
     * Serializes the instance state of this page to XML.
     */
    public String toInstanceXML(cciCache cache) throws cciException {
        try {
            String ret = "";
            // Only the base instance properties and rule actions are written; the grid layout and
            // compositeIndex are not part of the instance XML.
            ret += "<ENTITY " + super.getXMLInstanceProperties();
            ret += ">";
            ret += super.getRuleActionsXML();
            ret += "</ENTITY>";
            return ret;
        } catch (Exception e) {
            throw new cciException("Unable to generate Instance XML for " + getName() + ":" + getType(), e);
        }
    }

    /**
     * Loads the instance state of this page from XML, replacing its rule
     * actions.
     */
    public void loadInstanceXML(ElementNode node, cciCache cache) throws cciException {
        try {
            super.loadInstanceXML(node, cache);
            // Rule actions are reset before loading, so the loaded ones replace the current list
            // rather than extend it.
            setRuleActions(new ArrayList<>());
            super.loadRuleActionsXML(node, cache);
        } catch (Exception e) {
            throw new cciException("Unable to load instance XML for " + getName() + ":" + getType(), e);
        }
    }
}
