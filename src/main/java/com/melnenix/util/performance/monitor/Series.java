package com.melnenix.util.performance.monitor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class represents an individual Series (monitored queue.) This class
 * cannot be instantiated directly. Implementations of <b>GraphModel</b> are
 * capable of accessing the <b>Series</b> and setting values within.
 */
public class Series {
	 /**
	  * At most 100 points are kept, and values run from 0 to 100, until setDomain or setRange
	  * change these.
	  */
	 protected int MAX_DOMAIN = 100;

	    protected long MAX_RANGE = 100;

	    protected Color GRAPH_COLOR = new Color(247, 255, 8);

	    /**
	     * Captures the initial yellow at construction. A later GRAPH_COLOR assignment, as in
	     * GraphModel.addSeries, does not change it.
	     */
	    protected final Color STRING_COLOR = GRAPH_COLOR;

	    protected Stroke SELECTED_STROKE = new BasicStroke(3);

	    protected boolean isSelected = false;

	    /**
	     * xUnit is pixels per sample, and yUnit is pixels per unit of range.
	     */
	    protected double xUnit, yUnit;

	    protected CastPointFactory pointFactory;

	    LinkedList<CastPoint> points = new LinkedList<CastPoint>();

	    // This is set to false at object instantiation, but will be set to true
	    // by the system.
	    protected boolean domainSet = false;

	    // This is set to false at object instantiation, but will be set to true
	    // by the system.
	    protected boolean rangeSet = false;

	    // This will be set for the user to false at object instantiation and set by
	    // receipt of point data.
	    protected boolean gotSample = false;

	    protected String name = null;

	    /**
	     * Constructor.
	     * <p>
	     * NOTE: Objects of this type are NOT instantiable by the user.
	     */
	    protected Series() {
	    }

	    /**
	     * Constructor that is called by this package only.
	     * 
	     * @param name
	     *                Name of the series - which will be displayed in the info
	     *                panel.
	     */
	    protected Series(String name) {
	        setName(name);
	    }

	    /**
	     * Return a synopsis of the state of the underlying data. If the <i>points</i> list
	     * does not have any entries, then the series will be empty of all data.
	     * 
	     * @return <b>true</b> if this series is currently non-empty of data; <b>false</b>
	     *          otherwise.
	     */
	    protected boolean hasData() {
	        return points.size() > 0;
	    }

	    /**
	     * Returns the average of the samples, ignoring error samples.
	     * 
	     * @return The current average value of the series.
	     */
	    protected double getAverage() {
	        // Error samples are left out of both the sum and the count. With no good samples this
	        // is 0 / 0, which gives NaN.
	        synchronized (points) {
	            double sum = 0;
	            int badSamples = 0;

	            for (Iterator<CastPoint> samples = points.iterator(); samples.hasNext();) {
	                double sample = samples.next().realPoint.y;

	                if (sample != Monitor.SAMPLE_ERROR)
	                    sum += sample;
	                else
	                    badSamples++;
	            }

	            // Samples 10, -1 and 30 give 40 / 2 = 20.
	            return sum / (points.size() - badSamples);
	        }
	    }

	    /**
	     * Return the name of this series; which will also be used for graph legends.
	     * 
	     * @return This series' name.
	     */
	    protected String getName() {
	        return name;
	    }

	    /**
	     * Set this object's name.
	     */
	    protected void setName(String name) {
	        this.name = name;
	    }

	    /**
	     * Re-calculates the <i>y</i> co-ordinates based on the new range boundary.
	     * 
	     * @param range
	     *                The new range boundary.
	     * 
	     * @see GraphModel#setRange(String, long, boolean)
	     */
	    protected void setRange(double yBound, long range) {
	        setRange(yBound, range, false);
	    }

	    /**
	     * Re-calculates the <i>y</i> co-ordinates based on the new range boundary.
	     * 
	     * @param range
	     *                The new range boundary.
	     * 
	     * @see GraphModel#setRange(String, long, boolean)
	     */
	    synchronized protected void setRange(double yBound, long range, boolean rescale) {
	        MAX_RANGE = range;
	        // yBound 200 with range 50 gives 4 pixels per unit.
	        yUnit = yBound / MAX_RANGE;

	        // Without rescale, or on the first call, existing points keep the positions from the
	        // old range. Only points created afterwards use the new factory.
	        final double _yBound = yBound;
	        final double rangeUnit = yUnit;
	        CastFunction castFunction = new CastFunction() {
	            @Override
	            public Point2D.Double castPoint(Point2D.Double p) {
	                // Flips y so that 0 lands on the bottom edge and MAX_RANGE on the top. With
	                // the numbers above, y 25 maps to 200 - 100 = 100.
	                return new Point2D.Double(p.x, _yBound - (p.y * (rangeUnit)));
	            }
	        };

	        // Rescale the point y-components...
	        if (rangeSet && rescale)
	            rescale(castFunction);

	        // Set a new function.
	        pointFactory = new CastPointFactory(castFunction);
	        rangeSet = true;
	    }

	    /**
	     * Re-calculates the cast points from the <i>real</i> points using the
	     * supplied function, keeping their current <i>x</i> positions.
	     * 
	     * @param func
	     *                The function mapping a <i>real</i> point to its rendered
	     *                position.
	     */
	    protected void rescale(CastFunction func) {
	        for (Iterator<CastPoint> existingPoints = points.iterator(); existingPoints.hasNext();) {
	            CastPoint oldPoint = existingPoints.next();

	            double oldX = oldPoint.castPoint.x;

	            oldPoint.castPoint = func.castPoint(oldPoint.realPoint);
	            // x is kept because it comes from Graph.positionX, not from the cast function.
	            oldPoint.castPoint.x = oldX;
	        }
	    }

	    abstract private class CastFunction {
	        public abstract Point2D.Double castPoint(Point2D.Double point);
	    }

	    protected static class CastPoint {
	        protected Point2D.Double realPoint;
	        protected Point2D.Double castPoint;

	        /**
	         * The cast position is computed once here and changes only through rescale or
	         * positionX.
	         */
	        protected CastPoint(CastFunction func, double x, double y) {
	            realPoint = new Point2D.Double(x, y);
	            castPoint = func.castPoint(realPoint);
	        }
	    }

	    protected static class CastPointFactory {
	        CastFunction function;

	        public CastPointFactory(CastFunction function) {
	            this.function = function;
	        }

	        public CastPoint getPoint(double x, double y) {
	            return new CastPoint(function, x, y);
	        }
	    }

}
