/*
 * Builds a window with one row per column of a grouped table model: the column name, a combo box
 * of aggregate labels preselected from the model's current aggregation, and, outside summary mode,
 * a Collapse button. Collapse and Reset only change selections; nothing reaches the model until
 * OK, which passes every column's selected label to the model between startSetAggregation and
 * doneSetAggregation and then disposes the frame.
 */
package com.telletro.prop.gui.aggregate;

import com.telletro.prop.model.table.GroupedByTableModel;
import com.telletro.prop.model.table.GroupedByTableModelImpl;
import com.telletro.prop.model.table.SummarizingTableModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class AggregationEditor extends JFrame {
	private static final long serialVersionUID = 1L;
	/**
	 * Read when the rows are built and written only when OK is pressed.
	 */
	GroupedByTableModel model;
	/**
	 * One combo box per column, indexed by column number.
	 */
	JComboBox<String> [] comboBoxes;
	/**
	 * Collapse buttons by column; in summary mode none are created, so every entry stays null.
	 */
	JButton [] buttons;
	boolean summary;

	/**
	 * Shows the editor over a three-row, two-column table of strings wrapped in a non-summary
	 * grouped model.
	 */
	public static final void main(String [] args) {
		TableModel t = new DefaultTableModel(new Object [][] { { "A" , "1" } , { "B", "2" } , { "C", "3" } } , new Object [] { "Name", "Value"});
		GroupedByTableModel m = new GroupedByTableModelImpl(t,false);
		JFrame f = new AggregationEditor(m);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setVisible(true);
	}
	/**
	 * Makes its column the only Group By column: each other column gets Sum if its class is a
	 * Number type, otherwise One Or Many. A label missing from a box's list leaves that box's
	 * selection unchanged.
	 */
	private class ButtonPusher implements ActionListener {
		private int index;
		ButtonPusher(int index) {
			this.index=index;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			for (int i=0;i<model.getColumnCount();i++) {
				if (index==i) comboBoxes[i].setSelectedItem("Group By");
				else {
					if (Number.class.isAssignableFrom(model.getColumnClass(i))) comboBoxes[i].setSelectedItem("Sum");
					else comboBoxes[i].setSelectedItem("One Or Many");
				}
			}
		}
	}
    public AggregationEditor(SummarizingTableModel smodel) {
    	// Edits the summary table model, so the summary-mode label list and layout are used.
    	this(smodel.getSummaryTableModel(),true);
    }
    public AggregationEditor(GroupedByTableModel model) {
    	this(model,false);
    }
    protected AggregationEditor(GroupedByTableModel model, boolean summary) {
	super("Aggregation Editor");
	this.model = model;
	this.summary=summary;
	JPanel mainPanel = new JPanel();
	GridBagLayout layout = new GridBagLayout();
	GridBagConstraints gbc = new GridBagConstraints();
	mainPanel.setLayout(layout);
	comboBoxes = new JComboBox[model.getColumnCount()];
	buttons = new JButton[model.getColumnCount()];
	for (int i=0; i<model.getColumnCount(); i++) {
	    gbc.gridx = 0;
	    gbc.gridy = i;
	    gbc.anchor = GridBagConstraints.LINE_START;
	    JLabel l = new JLabel(model.getColumnName(i));
	    layout.setConstraints(l, gbc);
	    mainPanel.add(l);
	    
	    gbc.gridx = 1;
	    gbc.gridy = i;
	    gbc.anchor = GridBagConstraints.LINE_END;
	    // Summary mode and grouped mode draw on two different label lists from TableAggregator.
	    comboBoxes[i] = new JComboBox((summary?TableAggregator.aggregates_strings_no_key:TableAggregator.aggregates_strings));
	    Aggregate agg = model.getAggregation(i);
	    // Preselects by label, so the aggregate's toString must match an entry in the list; with
	    // no aggregation the box keeps its first entry.
	    if (agg!=null) comboBoxes[i].setSelectedItem(agg.toString());
	    layout.setConstraints(comboBoxes[i], gbc);
	    mainPanel.add(comboBoxes[i]);
	    
	    if (!summary) {
		    gbc.gridx = 2;
		    gbc.gridy = i;
		    gbc.anchor = GridBagConstraints.LINE_END;
		    buttons[i] = new JButton("Collapse");
		    buttons[i].addActionListener(new ButtonPusher(i));
		    layout.setConstraints(buttons[i], gbc);
		    mainPanel.add(buttons[i]);
	    }
	}
	JButton okButton = new JButton("OK");
	gbc.gridx = 0;
	// Placed below all the column rows.
	gbc.gridy = model.getColumnCount() + 1;
	gbc.gridwidth = 1;
	gbc.anchor = GridBagConstraints.LINE_START;
	layout.setConstraints(okButton, gbc);
	okButton.addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Every column is set, not only changed ones, inside the start/done pair around the
			// updates.
			AggregationEditor.this.model.startSetAggregation();
			for (int i=0; i < comboBoxes.length; i++)
				AggregationEditor.this.model.setAggregation(i, comboBoxes[i].getSelectedItem().toString());
			AggregationEditor.this.model.doneSetAggregation();
			AggregationEditor.this.setVisible(false);
			AggregationEditor.this.dispose();
		}
	    });
	mainPanel.add(okButton);
	JButton resetButton = new JButton("Reset");
	gbc.gridx = 2;
	gbc.gridy = model.getColumnCount() + 1;
	gbc.anchor = GridBagConstraints.LINE_START;
	layout.setConstraints(resetButton, gbc);
	mainPanel.add(resetButton);
	resetButton.addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			for (int i=0; i < comboBoxes.length; i++)
				comboBoxes[i].setSelectedItem(AggregationEditor.this.summary?"One Or Many":"Group By");
		}
	    });
	getContentPane().add(new JScrollPane(mainPanel));
	pack();
    }
}
