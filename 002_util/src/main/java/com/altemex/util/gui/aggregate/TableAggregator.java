/*
 * Keeps one Aggregate per column and uses them to collapse table rows that share a key: makeKey
 * builds a string from the group-by columns, objectifyRow seeds a result row from a model row, and
 * aggregateRow folds a further row into it column by column. The static part maps style codes and
 * display strings to Aggregate objects. It returns shared singletons for most kinds but a new
 * instance on each call for Count, Count Unique, Average, Progress and StDev. The column array
 * starts empty, so setColumnCount has to run before rows are processed.
 */
package com.altemex.util.gui.aggregate;

import com.altemex.util.Formats;
import com.altemex.util.model.table.ObjectArrayFactory;
import com.altemex.util.model.table.XDualValue;

import javax.swing.table.TableModel;

public class TableAggregator
{
	/**
	 * Style codes are matched by exact value in styleToAggregate and returned by each aggregate's
	 * getStyle; most of them are single bits.
	 */
	public static final int AGG_GROUP_BY = 0x00000001;

	public static final int AGG_SUM = 0x00000002;
	public static final int AGG_FIRST = 0x00000004;
	public static final int AGG_COUNT = 0x00000008;
	public static final int AGG_MIN = 0x00000010;
	public static final int AGG_MAX = 0x00000020;
	public static final int AGG_LAST = 0x00000040;
	public static final int AGG_COUNT_UNIQUE = 0x00000080;
	public static final int AGG_AVERAGE = 0x00000100;
	public static final int AGG_ONE_OR_MANY = 0x00000200;
	public static final int AGG_NONE = 0x00000400;
	public static final int AGG_PROGRESS = 0x00000800;
	
    public static final int AGG_SUM_ABS = 0x00001000;
    
    public static final int AGG_AVG_ABS = 0x00002000;
    
    public static final int AGG_MIN_ABS = 0x00004000;
    
    public static final int AGG_MAX_ABS = 0x00008000;
    
    /**
     * This value equals the four Abs codes above combined, so it is distinct only as a whole code
     * and cannot be tested as a separate bit.
     */
    public static final int AGG_STDEV = 0x0000F000;
    
    public static final int AGG_STDEV_ABS = 0x00010000;
	
	public static final String NONE_STR= "None";

	/**
	 * Kinds held in static fields are shared by every column and every TableAggregator that asks
	 * for them.
	 */
	private static final NoneAggregate _noneAggregate = new NoneAggregate();
	public static final NoneAggregate noneAggregate() { return _noneAggregate; }

	public static final String ONE_OR_MANY_STR= "One Or Many";

	private static final OneOrManyAggregate _oneOrManyAggregate = new OneOrManyAggregate();
	public static final OneOrManyAggregate oneOrManyAggregate() { return _oneOrManyAggregate; }

	public static final String COUNT_UNIQUE_STR= "Count Unique";

	/**
	 * Built fresh on each call, so each column that requests Count Unique gets its own object.
	 */
	public static final CountUniqueAggregate countUniqueAggregate() { return new CountUniqueAggregate(); }

	public static final String AVERAGE_STR= "Average";

	public static final AverageAggregate averageAggregate() { return new AverageAggregate(); }

	public static final String MAX_STR= "Maximum";


	private static final MaxAggregate _maxAggregate = new MaxAggregate();
	public static final MaxAggregate maxAggregate() { return _maxAggregate; }

	public static final String MIN_STR= "Minimum";

	private static final MinAggregate _minAggregate = new MinAggregate();
	public static final MinAggregate minAggregate() { return _minAggregate; }

	public static final String COUNT_STR= "Count";

	public static final CountAggregate countAggregate() { return new CountAggregate(); }

	public static final String GROUP_BY_STR= "Group By";

	private static final GroupByAggregate _groupByAggregate = new GroupByAggregate();
	public static final GroupByAggregate groupByAggregate() { return _groupByAggregate; }

	public static final String SUM_STR= "Sum";

	private static final SumAggregate _sumAggregate = new SumAggregate();
	public static final SumAggregate sumAggregate() { return _sumAggregate; }

	public static final String MIN_ABS_STR= "Abs Min";

	private static final MinAbsAggregate _minAbsAggregate = new MinAbsAggregate();
	public static final MinAbsAggregate minAbsAggregate() { return _minAbsAggregate; }

	public static final String MAX_ABS_STR= "Abs Max";

	private static final MaxAbsAggregate _maxAbsAggregate = new MaxAbsAggregate();
	public static final MaxAbsAggregate maxAbsAggregate() { return _maxAbsAggregate; }

	public static final String AVG_ABS_STR= "Abs Avg";

	private static final AvgAbsAggregate _avgAbsAggregate = new AvgAbsAggregate();
	public static final AvgAbsAggregate avgAbsAggregate() { return _avgAbsAggregate; }

	public static final String SUM_ABS_STR="Abs Sum";

	private static final SumAbsAggregate _sumAbsAggregate = new SumAbsAggregate();
	public static final SumAbsAggregate sumAbsAggregate() { return _sumAbsAggregate; }

	public static final String FIRST_STR="First";

	private static final FirstAggregate _firstAggregate = new FirstAggregate();
	public static final FirstAggregate firstAggregate() { return _firstAggregate; }

	public static final String LAST_STR="Last";

	private static final LastAggregate _lastAggregate = new LastAggregate();
	public static final LastAggregate lastAggregate() { return _lastAggregate; }

	public static final String PROGRESS_STR="Progress";

	public static final ProgressAggregate progressAggregate() { return new ProgressAggregate(); }

    public static final StdevAggregate stdevAggregate() { return new StdevAggregate(); }
    public static final String STDEV_STR="StDev";
    
    private static final StdevAbsAggregate _stdevAbsAggregate = new StdevAbsAggregate();
    public static final StdevAbsAggregate stdevAbsAggregate() { return _stdevAbsAggregate; }
    public static final String STDEV_ABS_STR="Abs StDev";
	
	/**
	 * Display names in a fixed order for every style except None; the list below is the same but
	 * drops Group By.
	 */
	public static final String[] aggregates_strings = {
															GROUP_BY_STR,
															SUM_STR,
															FIRST_STR,
															LAST_STR,
															COUNT_STR,
															MIN_STR,
															MAX_STR,
															COUNT_UNIQUE_STR,
															AVERAGE_STR,
															ONE_OR_MANY_STR,
															PROGRESS_STR,
															STDEV_STR,
													        SUM_ABS_STR,
													        AVG_ABS_STR,
													        MIN_ABS_STR,
													        MAX_ABS_STR,
													        STDEV_ABS_STR
														};

	public static final String[] aggregates_strings_no_key = {
															SUM_STR,
															FIRST_STR,
															LAST_STR,
															COUNT_STR,
															MIN_STR,
															MAX_STR,
															COUNT_UNIQUE_STR,
															AVERAGE_STR,
															ONE_OR_MANY_STR,
															PROGRESS_STR,
															STDEV_STR,
															SUM_ABS_STR,
													        AVG_ABS_STR,
													        MIN_ABS_STR,
													        MAX_ABS_STR,
													        STDEV_ABS_STR
														};

	/**
	 * Maps a style code to its aggregate by exact match; for example, 0x00001000 yields the shared
	 * Abs Sum aggregate, and any unlisted value, such as AGG_SUM | AGG_FIRST, throws
	 * IllegalArgumentException.
	 */
	public static final Aggregate styleToAggregate(int style)
	{
		switch ( style )
		{
			case AGG_AVERAGE:
				return averageAggregate();
			case AGG_COUNT:
				return countAggregate();
			case AGG_COUNT_UNIQUE:
				return countUniqueAggregate();
			case AGG_FIRST:
				return firstAggregate();
			case AGG_GROUP_BY:
				return groupByAggregate();
			case AGG_LAST:
				return lastAggregate();
			case AGG_MAX:
				return maxAggregate();
			case AGG_MIN:
				return minAggregate();
			case AGG_NONE:
				return noneAggregate();
			case AGG_ONE_OR_MANY:
				return oneOrManyAggregate();
			case AGG_SUM:
				return sumAggregate();
			case AGG_PROGRESS:
				return progressAggregate();
			case AGG_MIN_ABS:
			    return minAbsAggregate();
			case AGG_MAX_ABS:
			    return maxAbsAggregate();
			case AGG_AVG_ABS:
			    return avgAbsAggregate();
			case AGG_SUM_ABS:
			    return sumAbsAggregate();
			case AGG_STDEV:
			    return stdevAggregate();
			case AGG_STDEV_ABS:
			    return stdevAbsAggregate();
			default:
				throw new IllegalArgumentException("I can't resolve aggregation style code " + style);
		}
	}

	/**
	 * Matches a display string exactly and case-sensitively; None has no branch here, so both
	 * "None" and null end in the exception.
	 */
	public static final Aggregate stringToAggregate(String stylestr)
	{
		if ( GROUP_BY_STR.equals(stylestr))
			return groupByAggregate();
		if ( SUM_STR.equals(stylestr))
			return sumAggregate();
		if ( FIRST_STR.equals(stylestr))
			return firstAggregate();
		if ( COUNT_STR.equals(stylestr))
			return countAggregate();
		if ( MIN_STR.equals(stylestr))
			return minAggregate();
		if ( MAX_STR.equals(stylestr))
			return maxAggregate();
		if ( LAST_STR.equals(stylestr))
			return lastAggregate();
		if ( COUNT_UNIQUE_STR.equals(stylestr))
			return countUniqueAggregate();
		if ( AVERAGE_STR.equals(stylestr))
			return averageAggregate();
		if ( ONE_OR_MANY_STR.equals(stylestr))
			return oneOrManyAggregate();
		if ( PROGRESS_STR.equals(stylestr))
			return progressAggregate();
		if ( SUM_ABS_STR.equals(stylestr))
			return sumAbsAggregate();
		if ( AVG_ABS_STR.equals(stylestr))
			return avgAbsAggregate();
		if ( MIN_ABS_STR.equals(stylestr))
			return minAbsAggregate();
		if ( MAX_ABS_STR.equals(stylestr))
			return maxAbsAggregate();
		if ( STDEV_STR.equals(stylestr))
			return stdevAggregate();
                if ( STDEV_ABS_STR.equals(stylestr))
                        return stdevAbsAggregate();
		
		throw new IllegalArgumentException("I don't understand the string "
											+ stylestr + " as an aggregate identifier.");
	}
	
	/**
	 * Holds the aggregate types by column
	 */
	private Aggregate[] columnAggregates = new Aggregate[0];

	/**
	 * Combines two rows into a new array using each column's aggregate; both rows need at least as
	 * many entries as there are aggregates, and columns with no aggregate come out null.
	 */
	public Object[] aggregateRow(Object[] row1, Object[] row2, Object rowKey)
	{
		Object[] result = new Object[columnAggregates.length];
		for ( int i = 0; i < columnAggregates.length; ++i )
			if ( columnAggregates[i] != null )
				result[i] = columnAggregates[i].aggregate(row1[i], row2[i], rowKey);
			else
				result[i] = null;

		return result;
	} 

	/**
	 * Works like the two-row version, but the second value of column i is read from the model at
	 * rowNum, so model column indexes must line up with the aggregate indexes.
	 */
	public Object[] aggregateRow(Object[] row1, TableModel model, int rowNum, Object rowKey)
	{
	    Object[] result = ObjectArrayFactory.alloc(columnAggregates.length);
		for ( int i = 0; i < columnAggregates.length; ++i )
			if ( columnAggregates[i] != null )
				result[i] = columnAggregates[i].aggregate(row1[i], model.getValueAt(rowNum,i),rowKey);
			else
				result[i] = null;
		return result;
	} 

	/**
	 * Reused by both makeKey methods instead of creating a builder per row; it is cleared at the
	 * start of each call and toString copies the result out, so calls on one instance must not
	 * overlap.
	 */
	private final StringBuilder keyBuilder = new StringBuilder(500);
	
	/**
	 * Returns a hash-able key made up from the group by columns
	 */
	public Object makeKey(Object[] row)
	{
		keyBuilder.delete(0,keyBuilder.length());
		for ( int i = 0; i < columnAggregates.length; ++i )
			if ( columnAggregates[i] instanceof GroupByAggregate)
			{
				Object val = row[i];
				String s = null;
				// Numbers are keyed by their formatted double value with 2 as the decimal
				// argument, so Integer 5 and Double 5.0 give the same key text; a null cell
				// becomes the text null, the same key part as the String "null".
				if ( val instanceof Number)
					s = Formats.formatDecimal(((Number)val).doubleValue(),2);
				else
					s = val == null ? "null" : val.toString();

				keyBuilder.append(s);
				// Each part is followed by a dash, so group-by values A and B give the key A-B-.
				keyBuilder.append("-");
			}

		// With no group-by columns the key is empty, so every row falls into one group.
		return keyBuilder.toString();
	} 

	/**
	 * Returns a hash-able key made up from the group by columns
	 */
	public Object makeKey(TableModel model, int rowNum)
	{
		keyBuilder.delete(0,keyBuilder.length());
		for ( int i = 0; i < columnAggregates.length; ++i )
		{
			if ( columnAggregates[i] instanceof GroupByAggregate)
			{
				// Reads the cell straight from the model but otherwise builds the key exactly as
				// the row version does.
				Object val = model.getValueAt(rowNum, i);
				String s = null;
				if ( val instanceof Number)
					s = Formats.formatDecimal(((Number)val).doubleValue(),2);
				else
					s = val == null ? "null" : val.toString();

				keyBuilder.append(s);
				keyBuilder.append("-");
			}
		}

		return keyBuilder.toString();
	} 

	protected Object dualSafe(Object value)
	{
		// Returns the render value of an XDualValue and returns any other value, including null,
		// unchanged.
		return ( value instanceof XDualValue) ? ((XDualValue)value).getRenderValue() : value;
	}

	/**
	 * Converts a row with no aggregates to a row with aggregates applied
	 */
	public final Object[] objectifyRow(TableModel model, int rowNum, Object rowKey)
	{
	    // The row is sized by the model's column count while columnAggregates is indexed by the
	    // same counter, so the aggregator needs at least as many columns as the model or this
	    // throws ArrayIndexOutOfBoundsException.
	    Object[] row = ObjectArrayFactory.alloc(model.getColumnCount());
	    for ( int i = 0; i < model.getColumnCount(); ++i )
		{
	    	Aggregate aggregate = columnAggregates[i];
			// Passing null as the second value takes each aggregate's first-value path, which for
			// SumAggregate returns the cell unchanged; columns with no aggregate are left
			// unassigned.
			if ( aggregate != null )
				row[i] = aggregate.aggregate(model.getValueAt(rowNum, i), null, rowKey);
		}
		return row;
	}

	public int getColumnCount()
	{
		if ( columnAggregates == null ) return 0;
		return columnAggregates.length;
	}

	public void setColumnCount(int columnCount)
	{
		// New columns default to Group By.
		setColumnCount(columnCount,AGG_GROUP_BY);
	}

	public void setColumnCount(int columnCount, int defaultAggregate)
	{
		Aggregate[] _columnAggregates = new Aggregate[columnCount];
		// Existing per-column aggregates are kept up to the new size and only added columns get
		// the default; for example, growing from 3 to 5 columns with AGG_SUM keeps columns 0 to 2
		// and gives columns 3 and 4 the shared Sum aggregate.
		System.arraycopy(columnAggregates, 0, _columnAggregates, 0, Math.min(columnAggregates.length, _columnAggregates.length));
		// When shrinking, this loop does not run because the old length is not below the new one;
		// an unknown default style throws here before the field is replaced, which leaves the old
		// array in place.
		for ( int j = columnAggregates.length; j < _columnAggregates.length; ++j )
		{
			_columnAggregates[j] = styleToAggregate(defaultAggregate);
		}
		columnAggregates = _columnAggregates;
	}
	
	/**
	 * Manually sets the type of aggregation for a column
	 */
	public void setColumnAggregate(int column, Aggregate aggregate)
	{
		// The array does not grow here, so column must be below the count set by setColumnCount; a
		// null aggregate makes that column produce null in aggregateRow.
		columnAggregates[column] = aggregate;
	}

	/**
	 * Returns the type of aggregation for a column
	 */
	public Aggregate getColumnAggregate(int column)
	{
		return columnAggregates[column];
	}

	/**
	 * Tells whether the entire table consists of group by columns
	 */
	public boolean isNoAggregation()
	{
		// Compares by identity with the shared Group By singleton; null columns and an empty array
		// both count as no aggregation.
		for ( int i = 0; i < columnAggregates.length; ++i )
			if (( columnAggregates[i] != null) &&
				( columnAggregates[i] != groupByAggregate()))
				return false;
		return true;
	}

	/**
	 * Resets all the aggregate types to the initial states
	 */
	public void reset()
	{
		// A shared singleton used by several columns is reset once per column.
		for ( int i = 0; i < columnAggregates.length; ++i )
			if (( columnAggregates[i] != null))
				columnAggregates[i].reset();
	}

	/**
	 * Resets one aggregate type to the initial states
	 */
	public void resetColumn(int column)
	{
		// Columns without an aggregate are skipped.
		if (( columnAggregates[column] != null))
			columnAggregates[column].reset();
	}
}
