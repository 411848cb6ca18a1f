package com.telletro.prop.gui.table;

import com.telletro.prop.model.table.DetachedEventTableModel;
import com.telletro.prop.model.table.DetachedEventTableModelImpl;
import com.telletro.prop.model.table.XTableModelEvent;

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

/**
 * DetachedEventEditor is a swing component which can be used to modify
 * the activity of the {@link com.telletro.prop.model.table.DetachedEventTableModel}
 *
 * This component currently allows the following operations:
 * <ol>
 *     <li>Pause/Resume</li>
 *     <li>Modify Interval</li>
 *     <li>Modify Reap Interval</li>
 *     <li>Modify Max Events</li>
 * </ol>
 *
 * <p>
 * DetachedEventEditor listens to the {@link TableModelEvent} of the {@link DetachedEventTableModel} and
 * is able to update its state accordingly.
 */
public class DetachedEventEditor extends JPanel implements TableModelListener {

    /**
     * Shared by both editors in main; null after the window closes, which turns refresh into a
     * no-op.
     */
    private DetachedEventTableModel model;          // model holding the current properties
    private JSlider interval;                       // interval slider
    private JCheckBox intervalDisable;              // disable check box for interval
    private JSlider reapInterval;                   // reap interval slider
    private JCheckBox reapIntervalDisable;          // disable check box for reap interval
    private JSlider maxEvents;                      // max events slider
    private JCheckBox maxEventsDisable;             // disable check box for max events
    private JButton pauseResume;                    // pause or resume button

    /**
     * Initiates GUI. GUI is comprised of 3 major components (interval, reap interval, max events). Each component
     * is comprised of a slider (to tweak properties), and associated check box (in case the property should be ignored).
     * Also, a pause/resume toggle button is added
     */
    private void init() {

        // each row (interval, reap interval, max events, pause/resume) takes up a quarter of the screen
        GridLayout layout = new GridLayout(4, 1);
        setLayout(layout);

        //interval slider properties
        interval = new JSlider(0, 10000);
        interval.setPaintTicks(true);
        interval.setMajorTickSpacing(1000);
        interval.setBorder(BorderFactory.createTitledBorder("Interval (seconds)"));
        //change interval of model
        interval.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Only the released value is sent, so dragging does not push every intermediate
                // position to the model.
                if (!interval.getValueIsAdjusting())
                    getModel().setInterval(interval.getValue());
            }
        });

        JPanel p = new JPanel();
        p.add(interval);
        intervalDisable = new JCheckBox();
        //enable/disable interval in model
        intervalDisable.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Long.MAX_VALUE marks the interval as disabled; refresh reads it back to tick
                // this box and grey out the slider. Unticking restores whatever the slider
                // currently shows.
                if (intervalDisable.isSelected())
                    getModel().setInterval(Long.MAX_VALUE);
                else
                    getModel().setInterval(interval.getValue());
            }
        });

        p.add(intervalDisable);
        add(p);


        //reap interval slider properties
        reapInterval = new JSlider(0, 10000);
        reapInterval.setPaintTicks(true);
        reapInterval.setMajorTickSpacing(1000);
        reapInterval.setBorder(BorderFactory.createTitledBorder("Reap Interval (seconds)"));
        //change reap interval
        reapInterval.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Same rule as the interval slider: only the final position after release reaches
                // the model.
                if (!reapInterval.getValueIsAdjusting())
                    getModel().setReapInterval(reapInterval.getValue());
            }
        });

        p = new JPanel();
        p.add(reapInterval);
        reapIntervalDisable = new JCheckBox();
        //enable/disable reap interval
        reapIntervalDisable.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Long.MAX_VALUE is the disabled marker for the reap interval as well.
                if (reapIntervalDisable.isSelected())
                    getModel().setReapInterval(Long.MAX_VALUE);
                else
                    getModel().setReapInterval(reapInterval.getValue());
            }
        });



        p.add(reapIntervalDisable);
        add(p);

        //max events slider properties
        maxEvents = new JSlider(0, 10000);
        maxEvents.setPaintTicks(true);
        maxEvents.setPaintLabels(true);
        maxEvents.setMajorTickSpacing(2000);
        maxEvents.setMinorTickSpacing(500);
        maxEvents.setBorder(BorderFactory.createTitledBorder("Max Events"));
        //change max events in model
        maxEvents.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (!maxEvents.getValueIsAdjusting())
                    getModel().setMaxEvents(maxEvents.getValue());
            }
        });

        p = new JPanel();

        p.add(maxEvents);
        maxEventsDisable = new JCheckBox();
        //enable/disable max events in model
        maxEventsDisable.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Max events is an int in the model, so Integer.MAX_VALUE is its disabled marker
                // rather than Long.MAX_VALUE.
                if (maxEventsDisable.isSelected())
                    getModel().setMaxEvents(Integer.MAX_VALUE);
                else
                    getModel().setMaxEvents(maxEvents.getValue());
            }
        });

        p.add(maxEventsDisable);
        add(p);


        // pause/resume properties
        pauseResume = new JButton("");
        // pause/resume events
        pauseResume.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The label is set by refresh from model.isPaused(), so the text names the action
                // a click performs. Before the first refresh runs the label is empty and a click
                // resumes.
                if ("Pause".equals(pauseResume.getText()))
                    getModel().pauseEvents();
                else
                    getModel().resumeEvents();
            }
        });
        add(pauseResume);
    }

    /**
     *
     * @return JFrame containing the properties window
     */
    public JFrame frameMe() {
        JFrame frame = new JFrame("Detached Event Editor");
        frame.getContentPane().add(this);
        // Disposing rather than exiting lets other editor frames keep running; main overrides this
        // for its first frame.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Detaching from the model on close stops the model notifying a disposed editor
                // and holding a reference to it.
                setModel(null);
                super.windowClosing(e);
            }
        });
        // size it according to pref
        frame.pack();
        return frame;
    }

    /**
     * Constructor. Initiates GUI and links it to model
     *
     * @param model will be supplied by the underlying table model
     */
    public DetachedEventEditor(DetachedEventTableModel model) {
        // Components must exist before setModel, since setModel queues a refresh that writes to
        // them.
        init();
        setModel(model);
    }

    /**
     * a new model can be introduced to this screen at any time.
     *
     * @param model new model for this GUI component
     */
    public void setModel(DetachedEventTableModel model) {
        // Unregister from the previous model so events from it no longer reach this editor and
        // repeated calls do not register it twice.
        if (this.model != null)
            this.model.removeTableModelListener(this);

        this.model = model;

        if (this.model != null)
            this.model.addTableModelListener(this);

        // update screen with underlying model
        refresh();
    }


    /**
     *
     * @return current model
     */
    public DetachedEventTableModel getModel() {
        return this.model;
    }

    /**
     * listen to changes to underlying model
     *
     * @param e model event
     */
    public void tableChanged(TableModelEvent e) {
        // model tells me "something changed on you, go check it out" (event type -2)
        if (e.getType() == -2) {
            // Every event of type -2 must be an XTableModelEvent, or this cast throws; other event
            // types are ignored.
            Object o = ((XTableModelEvent)e).getExtra();
            if (o instanceof DetachedEventTableModel.DetachedEventEvent)
                refresh();
        }
    }

    /**
     * update all GUI components with current values
     * 
     */
    public void refresh() {
        // The model may notify from a non-Swing thread, so widget updates are queued on the event
        // dispatch thread. The model is re-read when the task runs, not when it is queued.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                DetachedEventTableModel model = getModel();
                if (model == null)
                    return;

                pauseResume.setText((model.isPaused()) ? "Resume" : "Pause");

                long interval = model.getInterval();
                long reapInterval = model.getReapInterval();
                int  maxEvents    = model.getMaxEvents();

                // if value set to long-max, select the check box and disable the slider
                // otherwise, show the value on the slider
                if (interval == Long.MAX_VALUE) {
                    intervalDisable.setSelected(true);
                    DetachedEventEditor.this.interval.setEnabled(false);
                } else {
                    intervalDisable.setSelected(false);
                    // The slider spans 0..10000, and setValue clamps to that range. A changed
                    // value also fires the slider's change listener, which writes it back to the
                    // model.
                    DetachedEventEditor.this.interval.setValue((int)interval);
                    DetachedEventEditor.this.interval.setEnabled(true);
                }

                // if value set to long-max, select the check box and disable the slider
                // otherwise, show the value on the slider
                if (reapInterval == Long.MAX_VALUE) {
                    reapIntervalDisable.setSelected(true);
                    DetachedEventEditor.this.reapInterval.setEnabled(false);
                } else {
                    reapIntervalDisable.setSelected(false);
                    DetachedEventEditor.this.reapInterval.setValue((int)reapInterval);
                    DetachedEventEditor.this.reapInterval.setEnabled(true);
                }

                // if value set to int-max, select the check box and disable the slider
                // otherwise, show the value on the slider
                if (maxEvents == Integer.MAX_VALUE) {
                    maxEventsDisable.setSelected(true);
                    DetachedEventEditor.this.maxEvents.setEnabled(false);
                } else {
                    maxEventsDisable.setSelected(false);
                    // Same clamping to 0..10000 applies to max events.
                    DetachedEventEditor.this.maxEvents.setValue(maxEvents);
                    DetachedEventEditor.this.maxEvents.setEnabled(true);
                }
            }
        });
    }

    /**
     * test harness which spawns off two DetachedEventEditors based on same model
     * 
     * @param args none needed
     */
    public static void main(String[] args) {
        // Both editors listen to this one model, so a change made in either window shows up in the
        // other through tableChanged.
        DetachedEventTableModel model = new DetachedEventTableModelImpl(null, false);
        final JFrame frame = new DetachedEventEditor(model).frameMe();
        // Closing this frame ends the program; the second frame keeps DISPOSE_ON_CLOSE and only
        // closes itself.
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
