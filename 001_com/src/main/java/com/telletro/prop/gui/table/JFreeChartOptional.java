/*
 * Looks up JFreeChart classes, a histogram factory method, a chart panel constructor, plot and
 * dataset methods, and the two orientation constants by reflection, so other code can build
 * histogram charts without referring to the library at compile time. The constructor does every
 * lookup inside one try block. If any lookup fails, it resets every field to null, so callers see
 * either a full set of handles or none. Callers should test isAvailable before invoking any
 * handle, because each one is null when the library is missing.
 */
package com.telletro.prop.gui.table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class JFreeChartOptional {
	/**
	 * These class handles are null when the library could not be loaded.
	 */
	public Class<?> JFreeChart;       // org.jfree.chart.JFreeChart
	public Class<?> ChartPanel;       // org.jfree.chart.ChartPanel
	public Class<?> ChartFactory;     // org.jfree.chart.ChartFactory
	public Class<?> Plot;             // org.jfree.chart.plot.Plot
	public Class<?> XYPlot;           // org.jfree.chart.plot.XYPlot
	public Class<?> HistogramDataset; // org.jfree.data.statistics.HistogramDataset 
	public Class<?> XYDataset;        // org.jfree.data.xy.XYDataset
	public Class<?> IntervalXYDataset;// org.jfree.data.xy.IntervalXYDataset
	public Class<?> PlotOrientation;  // org.jfree.chart.plot.PlotOrientation
	/**
	 * The method handles are resolved against the Class fields above, so the constructor must fill
	 * them after those fields.
	 */
	public Method createHistogram; // org.jfree.chart.ChartFactory.createHistogram(String, String, String, IntervalXYDataset, PlotOrientation, boolean, boolean, boolean);
	public Method getPlot;         // org.jfree.chart.JFreeChart.getPlot (); 
	public Method addSeries;       // org.jfree.data.statistics.HistogramDataset.addSeries (Comparable, double[], int)
	public Method setDataset;      // org.jfree.chart.plot.XYPlot.setDataset(org.jfree.data.xy.XYDataset)
	/**
	 * Holds the ChartPanel constructor that takes a JFreeChart and a boolean.
	 */
	public Constructor<?> ctorChartPanel;
	/**
	 * These hold the enum values read from PlotOrientation's static fields and are meant as the
	 * orientation argument of createHistogram.
	 */
	public Object PlotOrientationHORIZONTAL;
	public Object PlotOrientationVERTICAL;

	public JFreeChartOptional() {
		try {
			JFreeChart = Class.forName("org.jfree.chart.JFreeChart");
			ChartPanel = Class.forName("org.jfree.chart.ChartPanel");
			ChartFactory = Class.forName("org.jfree.chart.ChartFactory");
			Plot = Class.forName("org.jfree.chart.plot.Plot");
			XYPlot = Class.forName("org.jfree.chart.plot.XYPlot");
			HistogramDataset = Class.forName("org.jfree.data.statistics.HistogramDataset");
			XYDataset = Class.forName("org.jfree.data.xy.XYDataset");
			IntervalXYDataset = Class.forName("org.jfree.data.xy.IntervalXYDataset");
			PlotOrientation = Class.forName("org.jfree.chart.plot.PlotOrientation");
			// getMethod needs exact parameter types, e.g. boolean.class rather than Boolean.class;
			// any mismatch throws NoSuchMethodException and sends every field to null.
			createHistogram = ChartFactory.getMethod("createHistogram", new Class[] {String.class, String.class, String.class, IntervalXYDataset, PlotOrientation, boolean.class, boolean.class, boolean.class} );
			getPlot = JFreeChart.getMethod("getPlot", new Class[] {});
			ctorChartPanel = ChartPanel.getConstructor(new Class[] {JFreeChart, boolean.class});
			addSeries = HistogramDataset.getMethod("addSeries", new Class[] {Comparable.class, double[].class, int.class});
			setDataset = XYPlot.getMethod("setDataset", new Class[] {XYDataset});
			// Passing null to get reads a static field, so no instance of PlotOrientation is
			// needed.
			PlotOrientationHORIZONTAL = PlotOrientation.getField("HORIZONTAL").get(null);
			PlotOrientationVERTICAL = PlotOrientation.getField("VERTICAL").get(null);
			
		} catch (Throwable t) {
			System.out.println("JFreeChart NOT available: " + t);
			// Fields set before the failing step are cleared as well, so a partly loaded state
			// never survives construction.
			JFreeChart = null;       // org.jfree.chart.JFreeChart
			ChartPanel = null;       // org.jfree.chart.ChartPanel
			ChartFactory = null;     // org.jfree.chart.ChartFactory
			Plot = null;             // org.jfree.chart.plot.Plot
			XYPlot = null;           // org.jfree.chart.plot.XYPlot
			HistogramDataset = null; // org.jfree.data.statistics.HistogramDataset
			XYDataset = null;        // org.jfree.data.xy.XYDataset
			IntervalXYDataset = null;// org.jfree.data.xy.IntervalXYDataset
			PlotOrientation = null;  // org.jfree.chart.plot.PlotOrientation
			createHistogram = null;  // org.jfree.chart.ChartFactory.createHistogram(String, String, String, IntervalXYDataset, PlotOrientation, boolean, boolean, boolean);
			getPlot = null;          // org.jfree.chart.JFreeChart.getPlot ()
			ctorChartPanel = null;
			addSeries = null;        // org.jfree.data.statistics.HistogramDataset.addSeries (Comparable, double[], int);
			setDataset = null;       // org.jfree.chart.plot.XYPlot.setDataset(org.jfree.data.xy.XYDataset)
			PlotOrientationHORIZONTAL = null;
			PlotOrientationVERTICAL = null;
			
			
		}	
	}

	/**
	 * Checking only JFreeChart is enough because the constructor either completes every lookup or
	 * clears all fields.
	 */
	public boolean isAvailable() {
		if (JFreeChart != null) {
			return true;
		}
		return false;
	}
	
	
}
