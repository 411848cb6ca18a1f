/*
 * Computes each cell of a virtual column from one binary arithmetic expression over two peer
 * columns. Writing a cell parses text such as "a+b" into a SimpleExpression shared by every row of
 * the column. Reading a row evaluates it against that row and stores the double next to the
 * expression text in a single XDefaultDualValue, which it returns. With no parsed expression each
 * row yields 1.0.
 */
package com.telletro.prop.model.table;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.table.TableModel;

public class ExpressionVirtualColumn extends AbstractVirtualColumn implements
		VirtualColumn {

	/**
	 * Holds two peer operands and an operator; both operands must yield Numbers, and division
	 * follows double rules, so dividing by 0 gives Infinity or NaN.
	 */
	private static class SimpleExpression {

		boolean interestedIn(int index, VirtualColumn vc) {

			if (one.matches(index, vc) || two.matches(index, vc)) {
				return true;
			}

			return false;
		}

		PeerVirtualColumn one;
		PeerVirtualColumn two;
		enum Operation {
			Addition, Subtraction, Multiplication, Division
		};

		Operation operation;

		SimpleExpression(PeerVirtualColumn one, PeerVirtualColumn two,
				Operation operation) {
			this.one = one;
			this.two = two;
			this.operation = operation;
		}

		/**
		 * Any text other than the four operator symbols throws, which setExpression catches.
		 */
		static final Operation fromString(String s) {

			if ("+".equals(s)) {
				return Operation.Addition;
			} else if ("-".equals(s)) {
				return Operation.Subtraction;
			} else if ("*".equals(s)) {
				return Operation.Multiplication;
			} else if ("/".equals(s)) {
				return Operation.Division;
			} else {
				throw new RuntimeException("No such operation " + s);
			}

		}

		SimpleExpression(PeerVirtualColumn one, PeerVirtualColumn two,
				String operation) {
			this.one = one;
			this.two = two;
			this.operation = fromString(operation);
		}

		Object result(TableModel model, Map<String, VirtualColumn> peers,
				int rowIndex) {
			double one = ((Number) this.one.getValueAt(model, peers, rowIndex))
					.doubleValue();
			double two = ((Number) this.two.getValueAt(model, peers, rowIndex))
					.doubleValue();

			switch (operation) {
			case Addition:
				return one + two;
			case Subtraction:
				return one - two;
			case Multiplication:
				return one * two;
			case Division:
				return one / two;
			default:
				throw new RuntimeException("No such operation " + operation);
			}
		}
	}

	/**
	 * The copy keeps name, class and rendering hint but starts with no expression and a fresh dual
	 * value.
	 */
	@Override
	public VirtualColumn clone() throws CloneNotSupportedException {
		return new ExpressionVirtualColumn(getColumnName(), getColumnClass(), getRenderingHint());
	}

	public ExpressionVirtualColumn(String name, Class cls, RenderableTableModel.ColumnType renderingHint) {
		super(name, cls, renderingHint);
	}

	private final XDefaultDualValue dualValue = new XDefaultDualValue();

	/**
	 * Each match is a run of non-operator characters plus an optional operator, so spaces stay
	 * inside symbols: "a + b" yields "a " and " b".
	 */
	private static final Pattern delimiter = java.util.regex.Pattern
			.compile("([^\\+\\-\\/\\*]+)([\\+\\-\\/\\*]?)");

	public boolean interestedIn(int index, VirtualColumn vc) {
		return simpleExpression == null ? false : simpleExpression
				.interestedIn(index, vc);
	}

	protected String getExpression() {
		return dualValue.getEditValue() == null ? null : dualValue
				.getEditValue().toString();
	}

	protected Object getResult() {
		return dualValue.getRenderValue();
	}

	protected void setExpression(String exp, TableModel model,
			Map<String, VirtualColumn> peers) {

		Matcher m = delimiter.matcher(exp);

		String lastOperator = "";
		String lastSymbol = "";
		simpleExpression = null;

		System.err.println(exp);
		try {
			// For "a+b" the first match gives "a" and "+", and the second builds a+b from the
			// remembered symbol. For "a+b*c" a third match replaces it with b*c, so only the last
			// pair is kept.
			while (m.find()) {
				String symbol = m.group(1);
				String operator = m.group(2);
				System.err.println("Symbol:" + symbol);
				System.err.println("Operation:" + operator);

				if (lastOperator != null && !"".equals(lastOperator)) {

					simpleExpression = new SimpleExpression(
							new PeerVirtualColumn(model, peers, lastSymbol),
							new PeerVirtualColumn(model, peers, symbol),
							lastOperator);

					System.err.println("Set expression!");

				}

				lastSymbol = symbol;
				lastOperator = operator;
			}
		} catch (Exception e) {
			e.printStackTrace();
			simpleExpression = null;
		}

		dualValue.setEditValue(exp);
	}

	protected void setResult(Object result) {
		dualValue.setRenderValue(result);
	}

	protected Object calcResult(TableModel model,
			Map<String, VirtualColumn> peers, int rowIndex) {
		if (simpleExpression != null) {
			return simpleExpression.result(model, peers, rowIndex);
		}
		return 1.0;
	}

	private SimpleExpression simpleExpression;

	/**
	 * Returns the same dual value each time, so a caller holding it sees its render value change
	 * when a later row is read.
	 */
	public Object getValueAt(TableModel model,
			Map<String, VirtualColumn> peers, int rowIndex) {
		setResult(calcResult(model, peers, rowIndex));
		return dualValue;
	}

	@Override
	public void setValueAt(TableModel model,
			Map<String, VirtualColumn> peers, int rowIndex, Object value) {
		setExpression(value == null ? null : value.toString(), model, peers);
	}

	@Override
	public boolean isCellEditable(Map<String, VirtualColumn> peers, int rowIndex) {
		return true;
	}

	public static void main(String[] args) {

	}

}
