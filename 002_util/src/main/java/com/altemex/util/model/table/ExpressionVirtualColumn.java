/*
 * Computes a virtual column value from two other columns joined by one arithmetic operator.
 * Writing a cell parses the text into a SimpleExpression whose two operands resolve column symbols
 * through PeerVirtualColumn. Reading a cell evaluates that expression on the row as doubles and
 * stores the result in a dual value that also holds the expression text. The whole column shares
 * one expression; it is not kept per row.
 */
package com.altemex.util.model.table;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.table.TableModel;

/**
 * Column computed from a simple binary expression over two peer columns.
 */
public class ExpressionVirtualColumn extends AbstractVirtualColumn implements
		VirtualColumn {

	private static class SimpleExpression {
		PeerVirtualColumn one;

		PeerVirtualColumn two;

		Operation operation;

		/**
		 * Tells whether either operand column matches the given column, that is, whether this
		 * column depends on it.
		 */
		boolean interestedIn(final int index, final VirtualColumn vc) {
			if (one.matches(index, vc) || two.matches(index, vc)) {
				return true;
			}
			return false;
		}

		SimpleExpression(final PeerVirtualColumn one,
				final PeerVirtualColumn two, final Operation operation) {
			this.one = one;
			this.two = two;
			this.operation = operation;
		}

		static final Operation fromString(final String s) {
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

		SimpleExpression(final PeerVirtualColumn one,
				final PeerVirtualColumn two, final String operation) {
			this.one = one;
			this.two = two;
			this.operation = fromString(operation);
		}

		/**
		 * Both operands must yield Number values, or the cast throws ClassCastException. Division
		 * follows double rules, so a zero divisor gives infinity or NaN rather than an exception.
		 */
		Object result(final TableModel model,
				final Map<String, VirtualColumn> peers, final int rowIndex) {
			final double one = ((Number) this.one.getValueAt(model, peers,
					rowIndex)).doubleValue();
			final double two = ((Number) this.two.getValueAt(model, peers,
					rowIndex)).doubleValue();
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

		static enum Operation {
			Addition, Subtraction, Multiplication, Division
		};
	}

	/**
	 * Holds the expression text as its edit value and the latest result as its render value.
	 */
	private final XDefaultDualValue dualValue = new XDefaultDualValue();

	/**
	 * Each match is a run of non-operator characters followed by an optional operator; for a+b it
	 * yields (a, +) and then (b, empty).
	 */
	private static final Pattern delimiter = Pattern
			.compile("([^\\+\\-\\/\\*]+)([\\+\\-\\/\\*]?)");

	private SimpleExpression simpleExpression;

	/**
	 * Copies name, class and rendering hint only, so the clone starts with no expression.
	 */
	public VirtualColumn clone() throws CloneNotSupportedException {
		return new ExpressionVirtualColumn(getColumnName(), getColumnClass(),
				getRenderingHint());
	}

	public ExpressionVirtualColumn(final String name, final Class cls,
			final RenderableTableModel.ColumnType renderingHint) {
		super(name, cls, renderingHint);
	}

	public boolean interestedIn(final int index, final VirtualColumn vc) {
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

	/**
	 * The expression is built when the match after an operator arrives, pairing the previous
	 * symbol with the current one. With three operands, as in a+b*c, the pair b*c replaces a+b, so
	 * only the last pair is evaluated. Symbols are passed on as matched, spaces included. Any
	 * exception while building leaves no expression, yet the text is still stored.
	 */
	protected void setExpression(final String exp, final TableModel model,
			final Map<String, VirtualColumn> peers) {
		final Matcher m = delimiter.matcher(exp == null ? "" : exp);
		simpleExpression = null;
		String lastOperator = "", lastSymbol = "";
		System.err.println(exp);
		try {
			while (m.find()) {
				final String symbol = m.group(1);
				final String operator = m.group(2);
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

	protected void setResult(final Object result) {
		dualValue.setRenderValue(result);
	}

	/**
	 * Without a parsed expression, each row reads 1.0.
	 */
	protected Object calcResult(final TableModel model,
			final Map<String, VirtualColumn> peers, final int rowIndex) {
		if (simpleExpression != null) {
			return simpleExpression.result(model, peers, rowIndex);
		}
		return 1D;
	}

	/**
	 * Returns the same dual value object for each row, overwritten with this row's result, so a
	 * caller that keeps it will later see other rows' results.
	 */
	public Object getValueAt(final TableModel model,
			final Map<String, VirtualColumn> peers, final int rowIndex) {
		setResult(calcResult(model, peers, rowIndex));
		return dualValue;
	}

	/**
	 * Editing any row replaces the expression for the whole column; the row index is not used.
	 */
	public void setValueAt(final TableModel model,
			final Map<String, VirtualColumn> peers, final int rowIndex,
			final Object value) {
		setExpression(value == null ? null : value.toString(), model, peers);
	}

	public boolean isCellEditable(final Map<String, VirtualColumn> peers,
			final int rowIndex) {
		return true;
	}

	public static void main(final String[] args) {
	}

}
