/*
 * A plain mutable holder for one report's contents: a title, names, footer, a string table, user
 * rows, asset, location, check-in and result record arrays, an alias summary, four asset lists and
 * paging counters. It has no logic; each setter stores the reference it receives and the matching
 * getter returns that same reference, so the caller and this object share any list or array passed
 * in. Object fields stay null until set, so readers must check for null.
 */
package app.sync2;

import app.asset.AssetRecord;
import app.asset.CheckInRecord;
import app.asset.LocationRecord;
import app.asset.PAliasList;
import app.asset.ResultRecord;
import app.asset.UserRecord;

import java.util.ArrayList;

public class ReportData {

    private String title;
    private String[] names;
    /**
     * Written only by setRows2 and read only by getRows, despite the differing names.
     */
    private ArrayList<UserRecord> rows2;
    /**
     * Array of asset records exposed through getCells and setCells.
     */
    private AssetRecord[] cells;
    private LocationRecord[] columns;
    private CheckInRecord[] sections;
    private String footer;
    private ResultRecord[] filters;
    private PAliasList summary;
    private String[][] table;
    /**
     * Explicitly false, which is also Java's default for a boolean field.
     */
    private boolean enabled = false;
    /**
     * Paging and size counters with no checked ranges; any int, negative included, is stored as
     * given.
     */
    private int count, page, rowCount, columnCount, offset;

    /**
     * Four separate asset lists kept side by side; nothing here moves records between them or
     * checks for duplicates.
     */
    private ArrayList<AssetRecord> selected;
    private ArrayList<AssetRecord> archived;
    private ArrayList<AssetRecord> pending;
    private ArrayList<AssetRecord> history;

    /**
     * Sets page, rowCount, columnCount and offset to 0, the same as Java's default for int fields;
     * count is left at its default of 0.
     */
    public ReportData() {

        this.page = 0;
        this.rowCount = 0;
        this.columnCount = 0;
        this.offset = 0;

    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to it show up through
     * getRows.
     */
    public void setRows2(ArrayList<UserRecord> rows) {
        this.rows2 = rows;
    }

    public void setHistory(ArrayList<AssetRecord> history) {
        this.history = history;
    }

    public void setTitle(String t) { this.title = t; }

    public void setColumns(LocationRecord[] columns) {
        this.columns = columns;
    }

    public void setPending(ArrayList<AssetRecord> pending) {
        this.pending = pending;
    }

    public void setSelected(ArrayList<AssetRecord> selected) {
        this.selected = selected;
    }

    public void setNames(String[] names) { this.names = names; }

    public void setFooter(String footer) { this.footer = footer; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public void setFilters(ResultRecord[] filters) { this.filters = filters; }

    public void setSections(CheckInRecord[] sections) { this.sections = sections;   }

    public void setArchived(ArrayList<AssetRecord> archived) {
        this.archived = archived;
    }

    public void setTable(String[][] table) { this.table = table; }

    public void setSummary(PAliasList summary) { this.summary = summary; }

    public AssetRecord[] getCells() {
        return cells;
    }

    public int getCount() { return count; }

    public int getRowCount() {
        return rowCount;
    }

    public int getPage() {
        return page;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Returns the list given to setRows2, or null if it was never set.
     */
    public ArrayList<UserRecord> getRows() {
        return rows2;
    }

    public ArrayList<AssetRecord> getHistory() {
        return history;
    }

    public String getTitle() {return title; }

    public LocationRecord[] getColumns() {
        return columns;
    }

    public ArrayList<AssetRecord> getPending() {
        return pending;
    }

    public ArrayList<AssetRecord> getSelected() {
        return selected;
    }

    public String[] getNames() { return names; }

    public String getFooter() { return footer; }

    public ResultRecord[] getFilters() { return filters; }

    public CheckInRecord[] getSections() {    return sections;  }

    public ArrayList<AssetRecord> getArchived() {
        return archived;
    }

    /**
     * Returns the stored two-dimensional array itself, so edits by the caller change this object's
     * table.
     */
    public String[][] getTable() { return table; }

    public PAliasList getSummary() { return summary; }

    public boolean isEnabled() {
        return enabled;
    }

    public void setCells(AssetRecord[] cells) {
        this.cells = cells;
    }

    public void setCount(int count) { this.count = count; }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

}
