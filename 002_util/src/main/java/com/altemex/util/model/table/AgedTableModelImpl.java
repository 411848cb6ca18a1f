/*
 * Wraps a TableModel and records, for each cell, the System.currentTimeMillis time of the last
 * event that touched it, in a list of per-row long arrays that follows row inserts and deletes.
 * nolockTableChanged updates those times before handing each event to the superclass. modelSet
 * rebuilds the grid with all zeros for the new model. lastUpdate returns 0 for cells never touched
 * or outside the grid.
 */
package com.altemex.util.model.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

public class AgedTableModelImpl extends XAbstractTableModel implements
		AgedTableModel {
	
	private List<long []> updateTimes;
	
	/**
	 * summaryRow is not used; updateTimes is built by modelSet, not by this constructor.
	 */
	public AgedTableModelImpl(TableModel model, boolean summaryRow) {
		super(model);
	}

	private void init()
	{
		init(getModel());
	}
	
	private void init(TableModel model)
	{
		if(model != null)
		{
			int rowCount = model.getRowCount();
			int colCount = model.getColumnCount();
			updateTimes=new ArrayList<long []>(model.getRowCount());
			for(int i=0;i<rowCount;i++)
				updateTimes.add(new long[colCount]);
		}else{
			updateTimes=null;
		}
	}

	@Override
	protected boolean nolockTableChanged(TableModelEvent e) {
		// Events of type -2 go straight to the superclass without touching the times.
		if(e.getType()==-2)
		{
			return super.nolockTableChanged(e);
		}
			
		// A header-row event rebuilds the whole grid, which resets every time to 0.
		if(e.getFirstRow() == TableModelEvent.HEADER_ROW || e.getLastRow() == TableModelEvent.HEADER_ROW)
		{
			init();
		}else{
			long now = System.currentTimeMillis();
			switch(e.getType())
			{
			case TableModelEvent.DELETE:
				// Removes at firstRow once per deleted row, since each removal shifts the next row
				// down: rows 3..5 remove index 3 three times.
				for(int i = 0;i<e.getLastRow()-e.getFirstRow()+1;i++)
					updateTimes.remove(e.getFirstRow());
				break;
			case TableModelEvent.UPDATE:
				// Stops at the list size, so updates past the tracked rows are ignored.
				for(int row = e.getFirstRow();row<=e.getLastRow() && row<updateTimes.size();row++)
				{
					if(e.getColumn()==TableModelEvent.ALL_COLUMNS)
					{
						for(int col=0;col<getColumnCount();col++)
							updateTimes.get(row)[col]=now;
					}else{
						updateTimes.get(row)[e.getColumn()]=now;
					}					
				}				
				break;
			case TableModelEvent.INSERT:
				long [] rowTimes = new long[getColumnCount()];
				for(int i=0;i<rowTimes.length;i++)
					rowTimes[i]=now;
				for(int i=0;i<e.getLastRow()-e.getFirstRow()+1;i++)
				{
					// Inserting at firstRow each time still yields the right count; later rows get
					// copies so that no two rows share one array.
					updateTimes.add(e.getFirstRow(),i==0?rowTimes:Arrays.copyOf(rowTimes,rowTimes.length));
				}
				break;				
			}
		}
		return super.nolockTableChanged(e);
	}

	@Override
	protected void modelSet(TableModel model, boolean structChanged) {
		init(model);
	}

	public long lastUpdate(int row, int column) {
		// A local copy, so a concurrent init swapping the list cannot change it during this read.
		List<long []> updateTimes = this.updateTimes;
		if(updateTimes==null)
			return 0;
		if(row<updateTimes.size())
		{
			long [] rowTimes = updateTimes.get(row);
			if(column < rowTimes.length)
			{
				return rowTimes[column];
			}
			return 0;
		}
		return 0;					
	}

	

}
