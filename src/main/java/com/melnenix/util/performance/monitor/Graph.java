package com.melnenix.util.performance.monitor;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.text.DecimalFormat;
import java.util.Iterator;

public class Graph extends Canvas {
    private static final long serialVersionUID = 9115301887916583398L;
    private static final double GRIDLINE_PERCENTAGE = 0.1;
    /**
     * Pixel spacing between horizontal gridlines, 10% of the height, truncated. A 200-pixel graph
     * gets a line every 20 pixels.
     */
    private int gridlineUnits;
    private static final int DEFAULT_GRAPH_WIDTH = 575;
    private static final int DEFAULT_GRAPH_HEIGHT = 200;
    private final Color BACKGROUND_COLOR = new Color(19, 59, 12);
    private final Color GRID_COLOR = Color.gray;
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("###,##0.##");
    GraphModel model;
    private Image bufferImage;

    public Graph(GraphModel model) {
        this(model, DEFAULT_GRAPH_WIDTH, DEFAULT_GRAPH_HEIGHT);
    }

    public Graph(GraphModel model, int width, int height) {
        // setDomain and setRange later read these bounds to size each series' units, so the bounds
        // must be set before any series is configured.
        this.model = model;

        setBackground(BACKGROUND_COLOR);

        // Set graph boundaries.
        model.xBound = width;
        model.yBound = height;
        // The preferred size is read from the bounds just set.
        setSize(preferredSize());

        gridlineUnits = (int) (model.yBound * GRIDLINE_PERCENTAGE);
    }

    @Override
    public void paint(Graphics g) {
        paint(g, false);
    }

    /**
     * Redraws every series at its stored positions, using the component's current Graphics.
     */
    public void refresh() {
        paint(getGraphics(), true);
    }

    /**
     * Draws into one off-screen image, created on first use at the model's bounds and reused
     * afterwards, then copies it to g. With repaint false, every series that has had a sample is
     * drawn and its x positions are recomputed. With repaint true, every series is drawn where it
     * already is.
     */
    private void paint(Graphics g, boolean repaint) {
        // For naming each graph and determining color.
        Iterator<String> seriesIterator = model.getAllSeriesNames().iterator();
        Graphics2D bufferGraphics;

        if (bufferImage == null)
            bufferImage = createImage((int) model.xBound, (int) model.yBound);
        bufferGraphics = (Graphics2D) bufferImage.getGraphics();

        // Clear graph area.
        clear(bufferGraphics);

        // Draw grid.
        drawGrid(bufferGraphics);

        while (seriesIterator.hasNext()) {
            String seriesName = seriesIterator.next();
            Series theSeries = model.getSeries(seriesName);
            Stroke defaultStroke = bufferGraphics.getStroke();

            // The stroke is restored at the end of each iteration, so the selected stroke never
            // carries over to the next series.
            if (theSeries.isSelected)
                bufferGraphics.setStroke(theSeries.SELECTED_STROKE);

            // Don't draw if we don't have any sample data.
            if (theSeries.gotSample || repaint) {
                // Set color.
                Color tmp = bufferGraphics.getColor();
                bufferGraphics.setColor(theSeries.GRAPH_COLOR);

                Series.CastPoint lastPoint = null;
                Series.CastPoint[] pointArray = theSeries.points.toArray(new Series.CastPoint[0]);

                for (int i = 0; i < pointArray.length; i++) {
                    Series.CastPoint p = pointArray[i];

                    if (!repaint)
                        positionX(seriesName, p, i);
                    // Error samples (negative values) break the line.
                    if (lastPoint != null && lastPoint.realPoint.y >= 0 && p.realPoint.y >= 0)
                        bufferGraphics.draw(new Line2D.Double(lastPoint.castPoint.x, lastPoint.castPoint.y,
                                p.castPoint.x, p.castPoint.y));

                    lastPoint = p;
                }

                bufferGraphics.setColor(tmp);
            }

            bufferGraphics.setStroke(defaultStroke);
        }

        g.drawImage(bufferImage, 0, 0, this);
        bufferGraphics.dispose();
    }

    private void clear(Graphics g) {
        int width, height;
        height = getHeight();
        width = getWidth();
        Color tmp = g.getColor();
        g.setColor(BACKGROUND_COLOR);
        g.clearRect(0, 0, width, height);
        // Clears and fills using the component's size, not the buffer's.
        g.fillRect(0, 0, width, height);
        g.setColor(tmp);
    }

    private void drawGrid(Graphics2D g2d) {
        Color tmp = g2d.getColor();

        g2d.setColor(GRID_COLOR);

        for (int i = 0; i <= model.yBound; i += gridlineUnits) {
            g2d.draw(new Line2D.Double(0, i, model.xBound, i));
            // Labels count down from the top. With yBound 200, the line at i = 20 reads 90%.
            g2d.drawString(DECIMAL_FORMAT.format(100 - (100 * i / model.yBound)) + "%", 5, i - 5);
        }

        g2d.setColor(tmp);
    }

    private void positionX(String seriesName, Series.CastPoint p, int samplePosition) {
        // The newest point (index 0) sits at the right edge. With xBound 575 and xUnit 5.75, index
        // 2 lands at x 563.5. Both the real and the cast x are overwritten.
        p.realPoint.x = p.castPoint.x = model.xBound - (model.getSeries(seriesName).xUnit * samplePosition);
    }

    protected void updateView() {
        paint(getGraphics());
    }

    @Override
    public Dimension preferredSize() {
        return minimumSize();
    }

    @Override
    public synchronized Dimension minimumSize() {
        return new Dimension((int) model.xBound, (int) model.yBound);
    }
}
