/*
 * Swing panel that edits a DetachedEventTableModel's interval, reap interval, event limit and
 * paused state. Each slider writes to the model when a drag ends. The checkbox beside each slider
 * swaps the model value for its type's MAX_VALUE, which the editor treats as "off". The editor
 * listens to the model, and when an extended change event carries a DetachedEventEvent it rereads
 * every setting on the Swing event thread and updates the widgets to match. setModel moves that
 * listener from one model to another, and frameMe wraps the panel in a window that detaches it
 * from the model on close.
 */
package com.altemex.util.gui.table;

import com.altemex.util.model.table.DetachedEventTableModel;
import com.altemex.util.model.table.DetachedEventTableModelImpl;
import com.altemex.util.model.table.XTableModelEvent;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class DetachedEventEditor extends JPanel implements TableModelListener {
	/**
	 * The model being edited, or null; refresh leaves the widgets untouched while it is null.
	 */
	private DetachedEventTableModel model;
	private JSlider interval;
	private JCheckBox intervalDisable;
	private JSlider reapInterval;
	private JCheckBox reapIntervalDisable;
	private JSlider maxEvents;
	private JCheckBox maxEventsDisable;
	private JButton pauseResume;

	private void init() {
		// Four rows: interval, reap interval and max events, each a slider plus its off checkbox
		// in one panel, then the pause button.
		GridLayout layout = new GridLayout(4, 1);
		setLayout(layout);

		interval = new JSlider(0, 10000);
		interval.setPaintTicks(true);
		interval.setMajorTickSpacing(1000);
		interval.setBorder(BorderFactory.createTitledBorder("Interval (seconds)"));
		interval.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Commits only once the drag ends, so a drag makes one model update rather than
				// one per step.
				if (!interval.getValueIsAdjusting()) {
					getModel().setInterval(interval.getValue());
				}
			}
		});

		JPanel p = new JPanel();
		p.add(interval);

		intervalDisable = new JCheckBox();
		intervalDisable.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Checked stores Long.MAX_VALUE, which refresh reads back as a checked box and a
				// greyed slider; unchecked restores whatever value the slider currently shows.
				if (intervalDisable.isSelected()) {
					getModel().setInterval(Long.MAX_VALUE);
				} else {
					getModel().setInterval(interval.getValue());
				}
			}
		});
		p.add(intervalDisable);
		add(p);

		reapInterval = new JSlider(0, 10000);
		reapInterval.setPaintTicks(true);
		reapInterval.setMajorTickSpacing(1000);
		reapInterval.setBorder(BorderFactory.createTitledBorder("Reap Interval (seconds)"));
		reapInterval.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (!reapInterval.getValueIsAdjusting()) {
					getModel().setReapInterval(reapInterval.getValue());
				}
			}
		});

		p = new JPanel();
		p.add(reapInterval);

		reapIntervalDisable = new JCheckBox();
		reapIntervalDisable.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (reapIntervalDisable.isSelected()) {
					getModel().setReapInterval(Long.MAX_VALUE);
				} else {
					getModel().setReapInterval(reapInterval.getValue());
				}
			}
		});
		p.add(reapIntervalDisable);
		add(p);

		maxEvents = new JSlider(0, 10000);
		maxEvents.setPaintTicks(true);
		// Unlike the two interval sliders, this one paints numeric labels, one every 2000 events.
		maxEvents.setPaintLabels(true);
		maxEvents.setMajorTickSpacing(2000);
		maxEvents.setMinorTickSpacing(500);
		maxEvents.setBorder(BorderFactory.createTitledBorder("Max Events"));
		maxEvents.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (!maxEvents.getValueIsAdjusting()) {
					getModel().setMaxEvents(maxEvents.getValue());
				}
			}
		});

		p = new JPanel();
		p.add(maxEvents);

		maxEventsDisable = new JCheckBox();
		maxEventsDisable.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (maxEventsDisable.isSelected()) {
					// Same off rule as the intervals, but this limit is an int, so the marker is
					// Integer.MAX_VALUE.
					getModel().setMaxEvents(Integer.MAX_VALUE);
				} else {
					getModel().setMaxEvents(maxEvents.getValue());
				}
			}
		});
		p.add(maxEventsDisable);
		add(p);

		pauseResume = new JButton("");
		pauseResume.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The label picks the action, and refresh sets it from isPaused: "Pause" pauses,
				// and any other text resumes, including the empty label shown before the first
				// refresh runs.
				if ("Pause".equals(pauseResume.getText())) {
					getModel().pauseEvents();
				}else {
					getModel().resumeEvents();
				}
			}
		});
		add(pauseResume);

	}

	/**
	 * Returns a packed but hidden window holding this panel, and the caller must show it. Closing
	 * the window detaches the editor from its model through setModel(null).
	 */
	public JFrame frameMe() {
		JFrame frame = new JFrame("Detached Event Editor");
		frame.getContentPane().add(this);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				setModel(null);
				super.windowClosing(e);
			}
		});
		frame.pack();
		return frame;
	}

	public DetachedEventEditor(DetachedEventTableModel model) {
		// init must come first, because setModel registers this listener and queues refresh, and
		// both use the widget fields.
		init();
		setModel(model);
	}

	/**
	 * Unhooks from the old model before switching, so a replaced model no longer drives this
	 * panel, then updates the widgets from the new one; null is accepted.
	 */
	public void setModel(DetachedEventTableModel model) {
		if (this.model != null) {
			this.model.removeTableModelListener(this);
		}
		this.model = model;
		if (this.model != null) {
			this.model.addTableModelListener(this);
		}
		refresh();
	}

	public DetachedEventTableModel getModel() {
		return model;
	}

	public void tableChanged(TableModelEvent e) {
		// -2 marks an extended event that carries an extra payload
		if (e.getType() == -2) {
			Object o = ((XTableModelEvent) e).getExtra();
			if (o instanceof DetachedEventTableModel.DetachedEventEvent) {
				refresh();
			}
		}
	}

	public void refresh() {
		// Queued on the Swing event thread so the widgets change there whatever thread calls
		// refresh; the model is read when the task runs, not when it is queued.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				DetachedEventTableModel model = getModel();
				if (model != null) {
					pauseResume.setText(model.isPaused() ? "Resume" : "Pause");
					long interval = model.getInterval();
					long reapInterval = model.getReapInterval();
					int maxEvents = model.getMaxEvents();
					if (interval == Long.MAX_VALUE) {
						intervalDisable.setSelected(true);
						DetachedEventEditor.this.interval.setEnabled(false);
					} else {
						intervalDisable.setSelected(false);
						// When the value differs, setValue fires the slider's listener, which
						// writes the same value back to the model.
						DetachedEventEditor.this.interval.setValue((int) interval);
						DetachedEventEditor.this.interval.setEnabled(true);
					}
					if (reapInterval == Long.MAX_VALUE) {
						reapIntervalDisable.setSelected(true);
						DetachedEventEditor.this.reapInterval.setEnabled(false);
					} else {
						reapIntervalDisable.setSelected(false);
						DetachedEventEditor.this.reapInterval.setValue((int) reapInterval);
						DetachedEventEditor.this.reapInterval.setEnabled(true);
					}
					if (maxEvents == Integer.MAX_VALUE) {
						maxEventsDisable.setSelected(true);
						DetachedEventEditor.this.maxEvents.setEnabled(false);
					} else {
						maxEventsDisable.setSelected(false);
						DetachedEventEditor.this.maxEvents.setValue(maxEvents);
						DetachedEventEditor.this.maxEvents.setEnabled(true);
					}
				}
			}
		});
	}

	public static void main(String args[]) {
		// Demo: two editors share one model, so each window can follow settings changed in the
		// other whenever the model reports them.
		final DetachedEventTableModel model = new DetachedEventTableModelImpl(null, false);
		final JFrame frame = new DetachedEventEditor(model).frameMe();
		// Only the first window ends the program on close; the second keeps DISPOSE_ON_CLOSE from
		// frameMe.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		final JFrame frame2 = new DetachedEventEditor(model).frameMe();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.setVisible(true);
				frame.pack();
				frame2.setVisible(true);
				frame2.pack();
			}
		});
	}
}
