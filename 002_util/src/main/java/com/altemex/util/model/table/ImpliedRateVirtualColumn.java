/*
 * Derives a read-only Double value for each row from five peer columns: futures, index, index
 * dividend, EFP adjustment and days to expiry. The first getValueAt call turns the five configured
 * names into PeerVirtualColumn objects and calls resolve(). Every later call reuses those objects,
 * and interestedIn reports a dependency on any of them once resolution is done. Each row reads all
 * five peer values, returns null if any is missing, and otherwise applies an annualised log
 * formula.
 */
package com.altemex.util.model.table;

import java.util.Map;

import javax.swing.table.TableModel;

public class ImpliedRateVirtualColumn extends AbstractVirtualColumn implements VirtualColumn {
	private PeerVirtualColumn futuresColumn = null;
	private PeerVirtualColumn indexColumn = null;
	private PeerVirtualColumn indexDivColumn = null;
	private PeerVirtualColumn efpAdjColumn = null;
	private PeerVirtualColumn daysToExpColumn = null;
	/**
	 * Scales the per-day rate from calculate to a yearly figure.
	 */
	private final static double DAYS_PER_YEAR = 365.;
	private String futuresName = null;
	private String indexName = null;
	private String indexDivName = null;
	private String efpAdjName = null;
	private String daysToExpName = null;
	private double futuresValue;
	private double indexValue;
	private double indexDivValue;
	private double efjAdjValue;
	private double daysToExpValue;

	/**
	 * Cloning always fails, so this column cannot be copied through clone.
	 */
	@Override
	public VirtualColumn clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public ImpliedRateVirtualColumn(String name, RenderableTableModel.ColumnType renderingHint,
									String futuresColumn, String indexColumn,
									String indexDivColumn, String efpAdjColumn,
									String daysToExpColumn) {
		super(name, Double.class, renderingHint);
		this.futuresName = futuresColumn;
		this.indexName = indexColumn;
		this.indexDivName = indexDivColumn;
		this.efpAdjName = efpAdjColumn;
		this.daysToExpName = daysToExpColumn;
	}

	@Override
	public boolean interestedIn(int index, VirtualColumn vc) {
		// The peer fields stay null until the first getValueAt, so no dependency exists before
		// then.
		if (!isResolved())
			return false;
		if (futuresColumn != null && futuresColumn.matches(index, vc))
			return true;
		if (indexColumn != null && indexColumn.matches(index, vc))
			return true;
		if (indexDivColumn != null && indexDivColumn.matches(index, vc))
			return true;
		if (efpAdjColumn != null && efpAdjColumn.matches(index, vc))
			return true;
		if (daysToExpColumn != null && daysToExpColumn.matches(index, vc))
			return true;
		return false;
	}

	protected double calculate(double futures, double index, double indexDiv,
			double efpAdj, double daysToExp) {
		// Example: futures 1010, index 1005, dividend 5, adjustment 0 and 30 days give
		// ln(1010/1000) ≈ 0.00995, then 0.00995 × 365 / 30 ≈ 0.121. With zero days, Java double
		// division gives an infinite or NaN result instead of throwing.
		return DAYS_PER_YEAR * Math.log((futures / (index - indexDiv)) - efpAdj) / daysToExp;
	}

	public Object getValueAt(TableModel model,
			Map<String, VirtualColumn> peers, int rowIndex) {
		// Resolution happens only once; resolve() flips isResolved, so later calls skip this
		// block.
		if (!isResolved()) {
			futuresColumn = new PeerVirtualColumn(model, peers, futuresName);
			indexColumn = new PeerVirtualColumn(model, peers, indexName);
			indexDivColumn = new PeerVirtualColumn(model, peers, indexDivName);
			efpAdjColumn = new PeerVirtualColumn(model, peers, efpAdjName);
			daysToExpColumn = new PeerVirtualColumn(model, peers, daysToExpName);
			resolve();
		}
		return getValueAt(model, peers, futuresColumn, indexColumn,
						indexDivColumn, efpAdjColumn, daysToExpColumn, rowIndex);
	}

	protected Object getValueAt(TableModel model,
			Map<String, VirtualColumn> peers, PeerVirtualColumn futuresColumn,
			PeerVirtualColumn indexColumn, PeerVirtualColumn indexDivColumn,
			PeerVirtualColumn efpAdjColumn,
			PeerVirtualColumn daysToExpColumn, int rowIndex) {
		// All five values are read before the null check, so a single missing input makes the
		// whole row null.
		Object futures = futuresColumn.getValueAt(model, peers, rowIndex);
		Object index = indexColumn.getValueAt(model, peers, rowIndex);
		Object indexDiv = indexDivColumn.getValueAt(model, peers, rowIndex);
		Object efpAdj = efpAdjColumn.getValueAt(model, peers, rowIndex);
		Object daysToExp = daysToExpColumn.getValueAt(model, peers, rowIndex);
		if ((futures == null) || (index == null) || (indexDiv == null)
				|| (efpAdj == null) || (daysToExp == null))
			return null;
		// Each value is cast to Number, so a non-numeric peer value throws ClassCastException
		// here.
		return calculate(((Number) futures).doubleValue(), ((Number) index)
				.doubleValue(), ((Number) indexDiv).doubleValue(),
				((Number) efpAdj).doubleValue(), ((Number) daysToExp)
						.doubleValue());
	}

	/**
	 * Writes are ignored because the value is always recomputed from the peer columns.
	 */
	@Override
	public void setValueAt(TableModel model,
			Map<String, VirtualColumn> peers, int rowIndex, Object value) {
		//Can't change the value, its forced from its underlying columns
	}

	@Override
	public boolean isCellEditable(Map<String, VirtualColumn> peers, int rowIndex) {
		return false;
	}
}
