/*
 * A Swing form that collects a new virtual column's name, type and expression, then passes the raw
 * text to a VirtualColumnPanelListener when OK is pressed. The expression field offers predictive
 * completion from two sources: fixed function templates, and, for an ObjectListTableModel, dotted
 * chains of the row class's no-argument methods. The panel does no parsing or validation of its
 * own.
 */
package com.altemex.util.model.table;

import com.altemex.util.gui.XTextField;
import com.altemex.util.model.table.RenderableTableModel.ColumnType;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.TableModel;

public class VirtualColumnPanel extends JPanel {

	private XTextField name;
	private JComboBox columnType;
	private XTextField expression;
	private JButton button;
	/**
	 * Each template is added whole to the completion dictionary.
	 */
	private static final String[] completions = {
			"Pnl(EndPrice, StartPrice, SignedQuantity, ValueIfNull)",
			"PerUnit(Numerator, Denominator, ValueIfNull)",
			"Add(Column1, Column2, ...)", "Multiply(Column1, Column2, ...)",
			"Subtract(Column1, Column2, ...)", "Avg(Column1, Column2, ...)",
			"SlidingWindow(Column, Buckets, TimePeriod)" };

	/**
	 * Adds every public no-argument method name with the dotted path so far as a prefix, including
	 * inherited ones such as getClass. It then recurses into the return type. With maxDepth 3,
	 * chains reach three names, as in "getA.getB.getC": depths 0, 1 and 2 add names, and depth 3
	 * returns. The recursion does not descend into String or Object return types. Cycles between
	 * types are bounded only by maxDepth.
	 */
	private static void addMethods(String prefix, XTextField field,
			Class<?> clazz, int depth, int maxDepth) {

		if (depth == maxDepth)
			return;
		for (Method m : clazz.getMethods()) {
			if (m.getParameterTypes().length == 0) {
				field.addDictionaryWord(prefix + m.getName());
				if ((!String.class.equals(m.getReturnType())&&(!Object.class.equals(m.getReturnType())))) {
				addMethods(prefix + m.getName() + ".", field, m.getReturnType(),
						depth + 1, maxDepth);
				}
			}
		}
	}

	public VirtualColumnPanel(final VirtualColumnPanelListener listener,
			TableModel model) {

		this.setLayout(new BorderLayout());

		// Two parallel four-row grids, with labels on the west and inputs in the centre, so each
		// label lines up with its input. The blank label pairs with the button.
		JPanel labels = new JPanel(new GridLayout(4, 1));
		JPanel buttons = new JPanel(new GridLayout(4, 1));


		labels.add(new JLabel("Name"));
		name = new XTextField(30);
		buttons.add(name);

		labels.add(new JLabel("Type"));
		columnType = new JComboBox(ColumnType.values());
		buttons.add(columnType);

		labels.add(new JLabel("Value"));
		expression = new XTextField(30);
		expression.setPredictiveEntry(true);
		for (String s : completions) {
			expression.addDictionaryWord(s);
		}
		// Method-name completion is offered only when the model exposes its row class.
		if (model instanceof ObjectListTableModel) {
			addMethods("", expression,
					((ObjectListTableModel) model).getObjectClass(), 0,
					3);
		}

		buttons.add(expression);

		labels.add(new JLabel(""));
		button = new JButton("OK");
		buttons.add(button);

		this.add(labels, BorderLayout.WEST);
		this.add(buttons, BorderLayout.CENTER);

		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				listener.createColumn(name.getText(),
						(ColumnType) columnType.getSelectedItem(),
						expression.getText());
			}
		});
	}

	/**
	 * Gives the demo a row type, so its getter appears among the completions.
	 */
	interface Test extends ListenableObject {
		String getImportantInformation();
	}

	/**
	 * Demo that shows the panel with a listener that does nothing.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame("TEST");
		frame.getContentPane().add(
				new VirtualColumnPanel(
						new VirtualColumnPanelListener() {
							@Override
							public void createColumn(String name,
									ColumnType columnType, String expression) {
							}
						}, new ObjectListTableModelImpl<Test>(Test.class)));
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}
}
