/*
 * Swing panel to configure, start and then watch a SimClock. Before start, the slider sets redux
 * live on the clock, and the text field holds the starting date. Start parses that date, locks the
 * controls, starts the clock, and schedules a repeating task on a timer driven by the simulated
 * clock. That task queues run() on the Swing thread to refresh the field.
 */
package com.telletro.prop.time;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SimClockPanel extends JPanel implements Runnable {
	private final SimClock clock;
	private final Date date = new Date();
	private JTextField timeField;

	public SimClockPanel(SimClock clock) {
		this.clock = clock;
		this.date.setTime(clock.getBaseSimulationTime());
		init();
	}

	/**
	 * Positive slider values give fractions and negative ones give whole numbers: 3 gives 1/3, -3
	 * gives 3, and 0 gives 1. Because SimClock divides real time by redux, 3 makes simulation time
	 * run three times faster.
	 */
	public static final double reduxFromSlider(int i) {
		double r = 1.0;
		if (i == 0) {
			r = 1.0;
		} else if (i > 0) {
			r = 1.0 / (double) (Math.abs(i));
		} else {
			r = (double) (Math.abs(i));
		}
		return r;
	}

	/**
	 * Label text matching reduxFromSlider, e.g. -2 gives "2/1" and 4 gives "1/4".
	 */
	public static final String reduxStringFromSlider(int i) {
		if (i == 0) {
			return "1/1";
		} else if (i > 0) {
			return "1/" + Math.abs(i);
		} else {
			return "" + Math.abs(i) + "/1";
		}
	}

	private void init() {
		final JButton startButton = new JButton("Start");
		this.timeField = new JTextField(date.toString());
		// The range -5 to 5 covers redux from 5 down to 1/5.
		final JSlider redux = new JSlider(-5, 5, 0);
		final JLabel reduxLabel = new JLabel("1/1");
		redux.setMajorTickSpacing(5);
		redux.setMinorTickSpacing(1);
		startButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Date.parse accepts the Date.toString text the field starts with; unparseable
				// text throws IllegalArgumentException.
				date.setTime(Date.parse(timeField.getText()));
				double r = SimClockPanel.reduxFromSlider(redux.getValue());
				timeField.setEditable(false);
				startButton.setEnabled(false);
				// The slider is disabled before start because its listener calls setRedux, which
				// throws once the clock has started.
				redux.setEnabled(false);
				clock.start(date.getTime(), r);
				Timer t = new TimerImpl("SimClockPanelTimer", true, clock);
				t.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run(Timer timer) {
						SwingUtilities.invokeLater(SimClockPanel.this);
					}
				}, 0L, 1000L);
			}
		});
		redux.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				reduxLabel.setText(SimClockPanel.reduxStringFromSlider(redux
						.getValue()));
				clock.setRedux(SimClockPanel.reduxFromSlider(redux.getValue()));
			}
		});
		add(startButton);
		add(timeField);
		add(redux);
		add(reduxLabel);
	}

	public static void main(String[] args) {
		JFrame frame = new JFrame("TEST");
		frame.getContentPane().add(new SimClockPanel(new SimClock()));
		frame.setSize(new Dimension(300, 100));
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}

	/**
	 * Runs on the Swing event thread via invokeLater and shows the simulated time.
	 */
	public void run() {
		this.date.setTime(this.clock.currentTimeMillis());
		this.timeField.setText(this.date.toString());
	}
}
