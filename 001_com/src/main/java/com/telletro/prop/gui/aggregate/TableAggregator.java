/*
 * Holds one Aggregate per table column and uses them to collapse table rows into grouped summary
 * rows. Columns holding a GroupByAggregate feed makeKey, which builds the group key, while
 * aggregateRow folds each column of a row into a running row, and objectifyRow turns a single row
 * into aggregated form. Static factories map integer style codes and display strings to Aggregate
 * instances. setColumnCount must size the column array before any row yields values, and reset
 * forwards to every column's aggregate.
 */
package com.telletro.prop.gui.aggregate;

import com.telletro.prop.model.table.ObjectArrayFactory;
import com.telletro.prop.model.table.XDualValue;
import com.telletro.prop.util.Formats;

import javax.swing.table.TableModel;

public class TableAggregator {

	/**
	 * Style codes are matched by exact equality in styleToAggregate, not tested as bits, so
	 * AGG_STDEV (0xf000) is a code of its own even though it covers the bits of the four abs
	 * codes.
	 */
	public static final int AGG_GROUP_BY = 0x01;
	public static final int AGG_SUM = 0x02;
	public static final int AGG_FIRST = 0x04;
	public static final int AGG_COUNT = 0x08;
	public static final int AGG_MIN = 0x10;
	public static final int AGG_MAX = 0x20;
	public static final int AGG_LAST = 0x40;
	public static final int AGG_COUNT_UNIQUE = 0x80;
	public static final int AGG_AVERAGE = 0x100;
	public static final int AGG_ONE_OR_MANY = 0x200;
	public static final int AGG_NONE = 0x400;
	public static final int AGG_PROGRESS = 0x800;
	public static final int AGG_SUM_ABS = 0x1000;
	public static final int AGG_AVG_ABS = 0x2000;
	public static final int AGG_MIN_ABS = 0x4000;
	public static final int AGG_MAX_ABS = 0x8000;
	public static final int AGG_STDEV = 0xf000;
	public static final int AGG_STDEV_ABS = 0x10000;

	// use none to specify don't aggregate this column
	public static final String NONE_STR = "None";
	/**
	 * Some factories return one shared instance while count, count unique, average, abs average,
	 * progress, stdev and abs stdev build a new one on each call, so only those give each column
	 * its own object for reset to act on.
	 */
	private static final NoneAggregate _noneAggregate = new NoneAggregate();
	public static final NoneAggregate noneAggregate() {
		return _noneAggregate;
	}

	public static final String ONE_OR_MANY_STR = "One Or Many";
	private static final OneOrManyAggregate _oneOrManyAggregate = new OneOrManyAggregate();
	public static final OneOrManyAggregate oneOrManyAggregate() {
		return _oneOrManyAggregate;
	}

	public static final String COUNT_UNIQUE_STR = "Count Unique";
	public static final CountUniqueAggregate countUniqueAggregate() {
		return new CountUniqueAggregate();
	}

	public static final String AVERAGE_STR = "Average";
	public static final AverageAggregate averageAggregate() {
		return new AverageAggregate();
	}

	public static final String MAX_STR = "Maximum";
	private static final MaxAggregate _maxAggregate = new MaxAggregate();
	public static final MaxAggregate maxAggregate() {
		return _maxAggregate;
	}

	public static final String MIN_STR = "Minimum";
	private static final MinAggregate _minAggregate = new MinAggregate();
	public static final MinAggregate minAggregate() {
		return _minAggregate;
	}

	public static final String COUNT_STR = "Count";
	public static final CountAggregate countAggregate() {
		return new CountAggregate();
	}

	public static final String GROUP_BY_STR = "Group By";
	private static final GroupByAggregate _groupByAggregate = new GroupByAggregate();
	public static final GroupByAggregate groupByAggregate() {
		return _groupByAggregate;
	}

	public static final String SUM_STR = "Sum";
	private static final SumAggregate _sumAggregate = new SumAggregate();
	public static final SumAggregate sumAggregate() {
		return _sumAggregate;
	}

	public static final String MIN_ABS_STR = "Abs Min";
	private static final MinAbsAggregate _minAbsAggregate = new MinAbsAggregate();
	public static final MinAbsAggregate minAbsAggregate() {
		return _minAbsAggregate;
	}

	public static final String MAX_ABS_STR = "Abs Max";
	private static final MaxAbsAggregate _maxAbsAggregate = new MaxAbsAggregate();
	public static final MaxAbsAggregate maxAbsAggregate() {
		return _maxAbsAggregate;
	}

	public static final String AVG_ABS_STR = "Abs Avg";
	public static final AvgAbsAggregate avgAbsAggregate() {
		return new AvgAbsAggregate();
	}

	public static final String SUM_ABS_STR = "Abs Sum";
	private static final SumAbsAggregate _sumAbsAggregate = new SumAbsAggregate();
	public static final SumAbsAggregate sumAbsAggregate() {
		return _sumAbsAggregate;
	}

	public static final String FIRST_STR = "First";
	private static final FirstAggregate _firstAggregate = new FirstAggregate();
	public static final FirstAggregate firstAggregate() {
		return _firstAggregate;
	}

	public static final String LAST_STR = "Last";
	private static final LastAggregate _lastAggregate = new LastAggregate();
	public static final LastAggregate lastAggregate() {
		return _lastAggregate;
	}

	public static final String PROGRESS_STR = "Progress";
	public static final ProgressAggregate progressAggregate() {
		return new ProgressAggregate();
	}

	public static final String STDEV_STR = "StDev";
	public static final StdevAggregate stdevAggregate() {
		return new StdevAggregate();
	}

	public static final String STDEV_ABS_STR = "Abs StDev";
	public static final StdevAbsAggregate stdevAbsAggregate() {
		return new StdevAbsAggregate();
	}

	/**
	 * NONE_STR is in neither list, and stringToAggregate has no branch for it, so passing "None"
	 * there throws.
	 */
	public static final String[] aggregates_strings = new String[]{
		GROUP_BY_STR ,
		SUM_STR,
		FIRST_STR, 
		LAST_STR,
		COUNT_STR ,
		MIN_STR ,
		MAX_STR ,
		COUNT_UNIQUE_STR ,
		AVERAGE_STR ,
		ONE_OR_MANY_STR ,
		PROGRESS_STR ,
		STDEV_STR,
		SUM_ABS_STR ,
		AVG_ABS_STR ,
		MIN_ABS_STR ,
		MAX_ABS_STR,
		STDEV_ABS_STR
	};

	// version of above array that doesn't have group by
	public static final String[] aggregates_strings_no_key = new String[]{
		SUM_STR,
		FIRST_STR, 
		LAST_STR,
		COUNT_STR ,
		MIN_STR ,
		MAX_STR ,
		COUNT_UNIQUE_STR ,
		AVERAGE_STR ,
		ONE_OR_MANY_STR ,
		PROGRESS_STR ,
		STDEV_STR,
		SUM_ABS_STR ,
		AVG_ABS_STR ,
		MIN_ABS_STR ,
		MAX_ABS_STR,
		STDEV_ABS_STR
	};

	/**
	 * Maps a style code to an aggregate, e.g. 0x02 returns the shared SumAggregate; any code not
	 * listed, including 0 or a sum of two codes, throws IllegalArgumentException.
	 */
	public static final Aggregate styleToAggregate(final int style){
		switch(style){
		case AGG_GROUP_BY: return groupByAggregate(); 
		case AGG_SUM: return sumAggregate(); 
		case AGG_FIRST: return firstAggregate();
		case AGG_COUNT: return countAggregate();
		case AGG_MIN: return minAggregate();
		case AGG_MAX: return maxAggregate();
		case AGG_LAST: return lastAggregate();
		case AGG_COUNT_UNIQUE: return countUniqueAggregate(); 
		case AGG_AVERAGE: return averageAggregate();
		case AGG_ONE_OR_MANY: return oneOrManyAggregate(); 
		case AGG_NONE: return noneAggregate(); 
		case AGG_PROGRESS: return progressAggregate();
		case AGG_SUM_ABS: return sumAbsAggregate(); 
		case AGG_AVG_ABS: return avgAbsAggregate(); 
		case AGG_MIN_ABS: return minAbsAggregate(); 
		case AGG_MAX_ABS: return maxAbsAggregate();
		case AGG_STDEV: return stdevAggregate();
		case AGG_STDEV_ABS: return stdevAbsAggregate();
		}
		throw new IllegalArgumentException("I can't resolve aggregation style code "+style);
	}

	/**
	 * Matches display strings with case-sensitive equals; a null or unknown string falls through
	 * every test and throws IllegalArgumentException.
	 */
	public static final Aggregate stringToAggregate(final String style){
		if( GROUP_BY_STR.equals(style) ) return groupByAggregate(); 
		if( SUM_STR.equals(style) ) return sumAggregate(); 
		if( FIRST_STR.equals(style) ) return firstAggregate(); 
		if( COUNT_STR.equals(style) ) return countAggregate(); 
		if( MIN_STR.equals(style) ) return minAggregate(); 
		if( MAX_STR.equals(style) ) return maxAggregate();
		if( LAST_STR.equals(style) ) return lastAggregate(); 
		if( COUNT_UNIQUE_STR.equals(style) ) return countUniqueAggregate(); 
		if( AVERAGE_STR.equals(style) ) return averageAggregate();
		if( ONE_OR_MANY_STR.equals(style) ) return oneOrManyAggregate(); 
		if( PROGRESS_STR.equals(style) ) return progressAggregate(); 
		if( SUM_ABS_STR.equals(style) ) return sumAbsAggregate(); 
		if( AVG_ABS_STR.equals(style) ) return avgAbsAggregate(); 
		if( MIN_ABS_STR.equals(style) ) return minAbsAggregate(); 
		if( MAX_ABS_STR.equals(style) ) return maxAbsAggregate();
		if( STDEV_STR.equals(style) ) return stdevAggregate();
		if( STDEV_ABS_STR.equals(style) ) return stdevAbsAggregate();
		throw new IllegalArgumentException("I don't understand the string "+style+" as an aggregate identifier.");
	}

	public TableAggregator(){}

	/**
	 * One entry per column; a null entry leaves that column out of aggregation. It starts empty,
	 * so until setColumnCount runs, aggregateRow returns an empty array.
	 */
	private Aggregate[] columnAggregates = new Aggregate[0];

	/**
	 * Folds row into prev column by column, passing key through to every aggregate. Both arrays
	 * need at least as many entries as there are column aggregates; on a first row prev may hold
	 * nulls, and sum then returns the row value unchanged.
	 */
	public Object[] aggregateRow(final Object[] prev,final Object[] row,final Object key) {
		final Object[] aggregates = new Object[ columnAggregates.length ];
		for(int i=0;i<columnAggregates.length;i++)
			if( columnAggregates[i]!=null )
				aggregates[i]=columnAggregates[i].aggregate( prev[i] , row[i] , key ); // aggregate columns this table knows how to
			else
				aggregates[i]=null; // columns without an aggregate stay empty
		return aggregates;
	}
	
	/**
	 * Same fold as above, but reads the new values from the model at the given row and allocates
	 * the result through ObjectArrayFactory.
	 */
	public Object[] aggregateRow(final Object[] prev,final TableModel model,final int row,final Object key) {
		final Object[] aggregates = ObjectArrayFactory.alloc( columnAggregates.length );
		for(int i=0;i<columnAggregates.length;i++)
			if( columnAggregates[i]!=null )
				aggregates[i]=columnAggregates[i].aggregate( prev[i] , model.getValueAt(row,i) , key ); // aggregate columns this table knows how to
			else
				aggregates[i]=null; // columns without an aggregate stay empty
		return aggregates;
	}	
	
	/**
	 * Reused by both makeKey methods; each call clears it first and returns a new String, so keys
	 * already returned stay unchanged.
	 */
	private final StringBuilder keyBuilder = new StringBuilder( 500 );

	/**
	 * Joins the group-by columns, each followed by "-", e.g. "EUR" then null gives "EUR-null-".
	 * Numbers go through Formats.formatDecimal with 2 as the second argument, so numbers that
	 * format alike share a key. With no group-by column the key is the empty string.
	 */
	public Object makeKey(final Object[] row) {
		keyBuilder.delete( 0 , keyBuilder.length() );
		for(int i=0;i<columnAggregates.length;i++) {
			if( columnAggregates[i] instanceof GroupByAggregate ){
				Object val = row[i];
				String s = null;
				if( val instanceof Number )
					s = Formats.formatDecimal( ((Number)val).doubleValue() , 2 );
				else
					s = (val==null)?("null"):val.toString();
				keyBuilder.append( s );
				keyBuilder.append( "-" );
			}
		}
		return keyBuilder.toString();
	}
	
	/**
	 * Builds the same key as makeKey(Object[]), reading each group-by value from the model at the
	 * given row.
	 */
	public Object makeKey(final TableModel model,final int row) {
		keyBuilder.delete( 0 , keyBuilder.length() );
		for(int i=0;i<columnAggregates.length;i++) {
			if( columnAggregates[i] instanceof GroupByAggregate ){
				Object val = model.getValueAt(row,i);
				String s = null;
				if( val instanceof Number )
					s = Formats.formatDecimal( ((Number)val).doubleValue() , 2 );
				else
					s = (val==null)?("null"):val.toString();
				keyBuilder.append( s );
				keyBuilder.append( "-" );
			}
		}
		return keyBuilder.toString();
	}	
	

	/**
	 * Returns the render value of an XDualValue and any other value unchanged, unwrapping a single
	 * level only.
	 */
	protected Object dualSafe(final Object val) {
		if( val instanceof XDualValue )
			return ((XDualValue)val).getRenderValue();
		return val;
	}

	/**
	 * Builds an aggregated row from one model row by aggregating each raw value with a null
	 * element, so sum returns the value as is and abs sum returns its absolute value. The loop
	 * runs over the model's column count, so columnAggregates needs at least that many entries;
	 * columns with no aggregate stay null.
	 */
	public final Object[] objectifyRow(final TableModel model, final int i, final Object key) {
		final Object[] result = ObjectArrayFactory.alloc( model.getColumnCount() );
		for(int j=0;j<model.getColumnCount();j++){
			final Aggregate aggregator = columnAggregates[j];
			if( aggregator==null ) continue;
			result[j] = aggregator.aggregate(
					model.getValueAt( i , j ) , null , key // aggregate the raw value alone
			);
		}

		return result;
	}

	public int getColumnCount(){
		return (columnAggregates==null)?0:columnAggregates.length;
	}

	public void setColumnCount(int cols){
		setColumnCount(cols,AGG_GROUP_BY);
	}

	/**
	 * Keeps the existing aggregates for the first min(old, new) columns and fills only the added
	 * columns with initValue's aggregate, e.g. growing from 3 to 5 keeps columns 0 to 2 and adds
	 * two; shrinking drops the tail. Each added column calls the factory separately, so it gets
	 * its own instance only where that factory builds new ones.
	 */
	public void setColumnCount(int cols,final int initValue){
		Aggregate[] a = new Aggregate[cols];
		System.arraycopy(columnAggregates,0,a,0,Math.min(columnAggregates.length,a.length));
		for(int j=columnAggregates.length;j<a.length;j++)
			a[j] = TableAggregator.styleToAggregate(initValue);
		columnAggregates = a;
	}

	/**
	 * Passing null turns off aggregation for that column; col must be below the current column
	 * count.
	 */
	public void setColumnAggregate(final int col,final Aggregate a) {columnAggregates[col]=a;}
	public Aggregate getColumnAggregate(final int col) {return columnAggregates[col];}

	/**
	 * True when every column is null or the shared group-by instance, including when there are no
	 * columns at all. The test compares identity, so a separately built GroupByAggregate counts as
	 * real aggregation here.
	 */
	public boolean isNoAggregation() {
		for(int i=0;i<columnAggregates.length;i++){
			if( columnAggregates[i]==null || columnAggregates[i] == groupByAggregate() ) continue;
			return false;
		}
		return true;
	}

	/**
	 * Shared instances are reset for every table that uses them, since the same object is called.
	 */
	public void reset() {
		for(int i=0;i<columnAggregates.length;i++) {
            if( columnAggregates[ i ] == null ) continue;
			columnAggregates[ i ].reset();
        }
	}


	/**
	 * Same as reset, but for one column only; i must be within the column count.
	 */
	public void resetColumn(int i) {
            if( columnAggregates[ i ] == null ) return;
			columnAggregates[ i ].reset();
	}
}
