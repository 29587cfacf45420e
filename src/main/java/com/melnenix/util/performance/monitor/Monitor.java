/*
 * An applet that lays out a Graph above a scrolling Table, both drawing from one shared
 * GraphModel, and passes series setup and samples on to that model. init must run first, because
 * it creates both views and stores the drawing bounds in the model. Each series name must be added
 * before its domain, range or samples are used, since the model looks the series up by name.
 * updateView redraws both views from the model's current data.
 */
package com.melnenix.util.performance.monitor;

import java.applet.Applet;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.ScrollPane;

/**
 * This class represents the "Monitor" applet. This applet is a series monitor,
 * and will provide graphical/tabular representations of all the series provided
 * to it through the interface exposed by the concrete applet.
 * 
 * @see Graph
 * @see Table
 * @see GraphModel
 * @see Series
 */
public class Monitor extends Applet {
	private static final long serialVersionUID = -6092099656441943336L;
    GraphModel model = new GraphModel();
	private Graph graphArea;
    private Table infoArea;
    protected static final String TABLE = "monitor.table", GRAPH = "monitor.graph";
    /**
     * A sample equal to this value counts as an error: the table shows N/A for it, the average
     * skips it, and the graph leaves a gap in the line there.
     */
    public static final int SAMPLE_ERROR = -1;

    @Override
    public void init() {
        LayoutManager layout = new GridBagLayout();

        setLayout(layout);

        // Create the graph panel & add the graph area to it.
        int graphHeight = (int) ((double) 2 * getHeight() / 3);
        // The graph gets two thirds of the applet height and the table scroller gets the rest. For
        // example, a height of 300 gives 200 and 100.
        int infoScrollerHeight = getHeight() - graphHeight;

        // The Graph constructor writes width and height into the model's bounds. setDomain and
        // setRange divide by these bounds, so they should only be called after init has run.
        graphArea = new Graph(model, getWidth(), graphHeight);
        infoArea = new Table(model, 0);

        Panel graphPanel = new Panel();

        graphPanel.add(graphArea);

        GridBagConstraints graphConstraints = new GridBagConstraints();

        graphConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        graphConstraints.fill = GridBagConstraints.BOTH;
        graphConstraints.gridheight = 1;
        graphConstraints.gridwidth = GridBagConstraints.REMAINDER;
        graphConstraints.gridx = 0;
        graphConstraints.gridy = 0;
        graphConstraints.insets = new Insets(0, 0, 0, 0);
        graphConstraints.weighty = 1;
        graphConstraints.weightx = 1;
        add(graphPanel, graphConstraints);

        // Add the info area to a scroller, so that the monitor can track more
        // queues than are visible.
        ScrollPane infoScroller = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);

        infoScroller.setSize(getWidth(), infoScrollerHeight);
        // Set to one table row height, so each click on the vertical scrollbar moves by one row.
        infoScroller.getVAdjustable().setUnitIncrement(infoArea.getRowHeight());
        infoScroller.getHAdjustable().setUnitIncrement(10);
        infoScroller.add(infoArea);

        GridBagConstraints scrollerConstraints = new GridBagConstraints();

        scrollerConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        scrollerConstraints.fill = GridBagConstraints.BOTH;
        scrollerConstraints.gridheight = 2;
        scrollerConstraints.gridwidth = 3;
        scrollerConstraints.gridx = 0;
        scrollerConstraints.gridy = 2;
        scrollerConstraints.insets = new Insets(0, 0, 0, 0);
        scrollerConstraints.weighty = 1;
        scrollerConstraints.weightx = 1;
        add(infoScroller, scrollerConstraints);

        // Registers both views in the model's attribute map, so code that holds only the model can
        // look them up by these keys.
        model.setAttribute(TABLE, infoArea);
        model.setAttribute(GRAPH, graphArea);

        // Rendering
       validate();
    }

    /**
     * Redraws the graph, recomputing each point's x position from its place in the list, and then
     * refreshes the table.
     */
    public void updateView() {
        graphArea.updateView();
        infoArea.updateView();
    }

    /**
     * A name that is already present keeps its color and its first domain. Its range is replaced,
     * and the stored points are not rescaled to the new range.
     */
    public void newSeries(String seriesName, int domain, long range) {
        model.addSeries(seriesName);
        model.setDomain(seriesName, domain);
        model.setRange(seriesName, range, false);
    }

    /**
     * Adds the series only. It starts with a domain of 100, but a range must be set before
     * sendSample, because setRange creates the point factory that samples use.
     */
    public void newSeries(String seriesName) {
        model.addSeries(seriesName);
    }

    /**
     * With rescale true, the y positions of points already stored are recomputed for the new
     * range, but only if a range had been set earlier.
     */
    public void setRange(String seriesName, long range, boolean rescale) {
        model.setRange(seriesName, range, rescale);
    }

    public void setRange(String seriesName, long range) {
        model.setRange(seriesName, range, false);
    }

    /**
     * Only the first call for each series has any effect; later calls are ignored.
     */
    public void setDomain(String seriesName, int domain) {
        model.setDomain(seriesName, domain);
    }

    /**
     * The sample becomes the newest point in the series. Once the point count goes past the
     * domain, the oldest point is dropped.
     */
    public void sendSample(String seriesName, double sampleVal) {
        model.sendSample(seriesName, sampleVal);
    }
}
