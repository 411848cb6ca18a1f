package com.altemex.util.gui.aggregate;

/**
 * Folds column values per group key. Implementations may keep per-key state, and reset clears that
 * state.
 */
public interface Aggregate {
	
				public Object aggregate(final Object basecase, final Object add, final Object key);
				
				
				public Object deAggregate(final Object basecase, final Object oldAdd, final Object key);
				
				/**
				 * @return The class of the values this aggregate produces.
				 */
				public Class resultClass();
				
				/**
				* Reset the state of the aggregate.
				*/
				public void reset();
				
				public int getStyle();
				
				public String toString();

}
