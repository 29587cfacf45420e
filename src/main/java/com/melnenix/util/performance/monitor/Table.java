package com.melnenix.util.performance.monitor;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 *
 * Represents the data in the GraphModel in a tabular format.
 * The table is built dynamically based on the data in the GraphModel.
 * Calling updateView will update the table with any new information
 * within the model. In addition, clicking a row toggles the selection
 * state of its corresponding series.
 *
 */
public class Table extends Panel {

    private static final long serialVersionUID = -2921359124436394713L;

    /**
     * Maps a series name to its row cells. Cell 0 is always the colour indicator and the rest are
     * model-managed fields. Its size is compared with rowCount to decide on a rebuild.
     */
    private final HashMap<String, Vector<Label>> seriesRows = new HashMap<String, Vector<Label>>();

    private final HashMap<Container, Series> rowToSeriesMapping = new HashMap<Container, Series>();

    private int rowHeight = 30;

    private int CELL_WIDTH = 50;

    private int tableWidth = 575;

    private int rowCount = 0;

    private Panel selectedRow = null;

    private GraphModel model;

    /**
     * Creates a table that sizes every cell to the same size.
     * @param graphModel the model underlying this View 
     */
    public Table(GraphModel graphModel) {
        super(new GridBagLayout());
        model = graphModel;
    }

    /**
     * Creates a table that sizes every cell to the same size.
     * @param graphModel the model underlying this View 
     * @param tableWidth the width of the table
     */
    public Table(GraphModel graphModel, int tableWidth) {
        this(graphModel);
        this.tableWidth = tableWidth;
    }

    /**
     * Creates a row for the table corresponding to the supplied series name.
     * 
     * @param seriesName the name of the series of the row's new data
     * @return the row of data
     */
    private Vector<Label> addRow(String seriesName) {
        Vector<Label> newRow = new Vector<Label>();
        seriesRows.put(seriesName, newRow);
        setSize(getMinimumSize());

        return newRow;
    }

    /**
     * Adds or refreshes data to the table based on the
     * contents of the model.
     */
    private void refreshFromModel() {
        Iterator<String> seriesKeys = model.getAllSeriesNames().iterator();
        int fieldCount = model.getTableFieldCount();
        while (seriesKeys.hasNext()) {
            String seriesName = seriesKeys.next();
            Series theSeries = model.getSeries(seriesName);
            if (theSeries.hasData()) {
                // create a row for the series
                if (seriesRows.get(seriesName) == null) {
                    // Rows are created once per series name and keep the field count read at
                    // creation. A later change in the field count does not resize them.
                    Vector<Label> newRow = addRow(seriesName);
                    addSeriesIndicatorCell(theSeries, newRow);

                    // add the fields to the row
                    for (int i = 0; i < fieldCount; i++) {
                        Label cell = new Label();
                        cell.setAlignment(Label.LEFT);
                        // Only field cells get the click listener. The indicator cell and the
                        // header labels do not react to clicks.
                        newRow.add(addMouseListenerToLabel(cell));
                    }
                }

                // place data into the row
                try {
                    String[] rowData = model.getTableData(seriesName);
                    Iterator<Label> cells = getModelManagedCells(seriesName);

                    // data items correspond 1:1 with the managed cells
                    for (int i = 0; i < rowData.length && cells.hasNext(); i++) {
                        cells.next().setText(rowData[i]);
                    }
                } catch (ModelException me) {
                    // A failing series is skipped so the remaining series still refresh.
                    me.printStackTrace();
                }
            }
        }
    }

    /**
     * Retrieves the cells of a row that can be auto-populated by the <code>refreshFromModel</code>
     * method.
     * 
     * @param seriesName the name of the series to retrieve the cells
     * @return managed cells related to the series
     * @see {@link #refreshFromModel()}
     */
    private Iterator<Label> getModelManagedCells(String seriesName) {
        Vector<Label> row = seriesRows.get(seriesName);

        // filter out the series indicator cell
        Iterator<Label> filteredIterator = row.iterator();
        // Skips the colour indicator, which every row gets as its first cell. On an empty row this
        // call would throw NoSuchElementException.
        filteredIterator.next();

        return filteredIterator;
    }

    /**
     * Adds a small cell representing the series color.
     * 
     * @param series the series whose color is shown
     * @param row to which the series indicator cell will be added
     */
    private void addSeriesIndicatorCell(Series series, Vector<Label> row) {
        Label indicator = new Label();
        indicator.setForeground(series.GRAPH_COLOR);
        indicator.setBackground(series.GRAPH_COLOR);
        row.add(indicator);
    }

    /**
     * Order matters here. The reset drops the old row panels and the row-to-series mapping. The
     * refresh makes sure every series with data has cells. The header goes in first so it is
     * component 0 for getRowHeight. The cell labels are reused and move into the new row panels.
     */
    private synchronized void buildTable() {

        // remove the current table
        resetTable();

        // add any data from the model not already present
        refreshFromModel();

        // add the header row
        addHeaderRow();

        // add rows
        synchronized (seriesRows) {
            String[] sortedKeys = model.getOrderedSeriesKeys();

            for (int i = 0; i < sortedKeys.length; i++) {
                // A fresh panel is built for each row. The click listener finds the series through
                // this panel, so the mapping is refilled together with the panels.
                Container rowContainer = buildTableRowContainer();
                String seriesName = sortedKeys[i];
                rowToSeriesMapping.put(rowContainer, model.getSeries(seriesName));
                // A selected series stays selected in its rebuilt row; its cells keep their colours.
                if (model.getSeries(seriesName).isSelected) {
                    selectedRow = (Panel) rowContainer;
                    rowContainer.setBackground(Color.blue);
                }
                // Every key from getOrderedSeriesKeys must already have a row created by
                // refreshFromModel.
                Iterator<Label> cells = seriesRows.get(seriesName).iterator();
                while (cells.hasNext()) {
                    Component aCell = cells.next();
                    aCell.setSize(CELL_WIDTH, rowHeight);
                    rowContainer.add(aCell);
                }
                add(rowContainer, setConstraints());
            }
        }
    }

    private void resetTable() {
        // remove the current table
        removeAll();

        setBackground(Color.black);

        // make sure the table is at maximum size to display everything
        setSize(getMinimumSize());


        selectedRow = null;

        rowToSeriesMapping.clear();
    }

    /** 
     * Updates the data in the table based on the model.  If no rows have been
     * added since the last update, the table is not rebuilt, only data is simply
     * updated.
     */
    protected void updateView() {
        // just update the current data if the table is unchanged from the previous view
        if (seriesRows.keySet().size() == rowCount) {
            // Rows for series that have just gained data are created here; seriesRows then outgrows
            // rowCount, so the table is rebuilt below in the same call.
            refreshFromModel();
        }
        if (seriesRows.keySet().size() != rowCount) { // rebuild the table
            synchronized (this) {
                // The table is hidden while its components are replaced. buildTable locks the same
                // monitor, which the same thread may enter again.
                setVisible(false);

                buildTable();

                rowCount = seriesRows.keySet().size();

                adjustSize();

                setVisible(true);
            }
        }
    }

    private void adjustSize() {
        // The first validate lays out the rows so getRowHeight reads a real header height. The
        // second validate applies the new size. The table must already be inside a parent
        // container.
        getParent().validate();
        // make sure the table is at maximum size to display everything
        setSize(getPreferredSize());
        getParent().validate();
    }

    /**
     * Builds the table header.
     */
    private void addHeaderRow() {
        Container headerRow = buildTableRowContainer();

        headerRow.setBackground(Color.gray);
        headerRow.setForeground(Color.white);

        String[] headerRowFields = model.getTableHeader();

        // add first blank field
        headerRow.add(new Label());

        // add all data fields
        for (int i = 0; i < headerRowFields.length; i++) {
            headerRow.add(new Label(headerRowFields[i]));
        }

        add(headerRow, setConstraints());
    }

    private GridBagConstraints setConstraints() {
        GridBagConstraints constraints = new GridBagConstraints();
        // REMAINDER puts each row on its own grid line. The 1-pixel bottom inset lets the black
        // table background show as a line between rows.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.FIRST_LINE_START;
        constraints.weightx = 1.0;
        constraints.weighty = 0;
        constraints.insets = new Insets(0, 0, 1, 0);

        return constraints;
    }

    private Container buildTableRowContainer() {
        Panel rowContainer = new Panel();
        rowContainer.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        // A default GridLayout has a single row, so every cell gets an equal share of the row
        // width.
        LayoutManager layout = new GridLayout();
        rowContainer.setBackground(Color.white);
        rowContainer.setLayout(layout);
        rowContainer.setSize(tableWidth, rowHeight);

        return rowContainer;
    }

    private final MouseListener TABLE_CELL_CLICK_LISTENER = new MouseListener() {
        
        @Override
        public void mouseClicked(MouseEvent me) {
            Iterator<Label> rowCells;

            // The old highlight and selection are cleared first. Clicking the selected row again
            // therefore leaves it unselected, which gives the toggle.
            if (selectedRow != null) {
                rowCells = getModelManagedCells(rowToSeriesMapping.get(selectedRow).getName());
                while (rowCells.hasNext()) {
                    Label cell = rowCells.next();
                    if (Color.blue.equals(cell.getBackground())) {
                        cell.setBackground(Color.white);
                        cell.setForeground(Color.black);
                    }
                }

                selectedRow.setBackground(Color.white);

                doUnselect(selectedRow);
            }

            // Only field labels carry this listener, and their parent is a row panel, so both
            // casts hold.
            Label clickedCell = (Label) me.getComponent();
            Panel parent = (Panel) clickedCell.getParent();

            rowCells = getModelManagedCells(rowToSeriesMapping.get(parent).getName());
            if (!parent.equals(selectedRow)) {
                while (rowCells.hasNext()) {
                    Label cell = rowCells.next();
                    // Only cells that are currently white turn blue. Cells with any other
                    // background keep it.
                    if (Color.white.equals(cell.getBackground())) {
                        cell.setBackground(Color.blue);
                        cell.setForeground(Color.white);
                    }
                }

                selectedRow = parent;
                selectedRow.setBackground(Color.blue);

                doSelect(selectedRow);
            } else {
                selectedRow.setBackground(Color.white);
                selectedRow = null;
            }
            ((Graph) model.getAttribute(Monitor.GRAPH)).refresh();
            me.consume();
        }

        private void doSelect(Panel row) {
            Series s = rowToSeriesMapping.get(row);
            s.isSelected = true;
        }

        private void doUnselect(Panel row) {
            Series s = rowToSeriesMapping.get(row);
            s.isSelected = false;
        }

        @Override
        public void mousePressed(MouseEvent me) {
        }

        @Override
        public void mouseReleased(MouseEvent me) {
        }

        @Override
        public void mouseExited(MouseEvent me) {
        }

        @Override
        public void mouseEntered(MouseEvent me) {
        }
    };

    private Label addMouseListenerToLabel(Label label) {
        label.addMouseListener(TABLE_CELL_CLICK_LISTENER);
        return label;
    }

    @Override
    public Dimension getPreferredSize() {
        return getMinimumSize();
    }

    @Override
    public Dimension getMinimumSize() {
        // Height is one row per series plus the header, plus one pixel per series. With 3 series
        // and 30-pixel rows that is 3 + 4 * 30 = 123.
        return new Dimension(tableWidth, seriesRows.size() + (seriesRows.size() + 1) * getRowHeight());
    }

    protected int getRowHeight() {
        // Once the table is built, component 0 is the header row. Its laid-out height replaces the
        // stored default of 30, so later size estimates follow the real layout.
        Component[] rows = getComponents();
        if (rows.length >= 1) {
            rowHeight = rows[0].getHeight();
        }

        return rowHeight;
    }

    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("###,##0.00");


    protected static String getPrettyNumericalText(double value) {
        long dec = (long) value;
        // A value with a fractional part keeps two decimals with grouping, e.g. 1234.5 gives
        // "1,234.50" in an English locale. A whole value drops the decimals, e.g. 1234.0 gives
        // "1,234".
        return value - dec > 0 ? DECIMAL_FORMAT.format(value) : getPrettyNumericalText(dec);
    }

    protected static String getPrettyNumericalText(long value) {
        return DecimalFormat.getIntegerInstance().format(value);
    }
}
