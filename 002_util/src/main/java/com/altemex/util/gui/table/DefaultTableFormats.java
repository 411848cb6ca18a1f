/*
 * Turns table cell values into display text and Swing renderer components, picking a format from
 * each column's ColumnType hint. stringify gives the text form, and RenderableSummaryLineRenderer
 * builds the matching on-screen component: zebra-striped background, red negatives, progress bars,
 * and dates from epoch millis. setDefaultRenderers installs shared static renderer instances on a
 * table. All tables set up this way share the same renderer objects and the same DateFormat and
 * NumberFormat instances. A change to one of them, such as setFont, shows in every such table.
 */
package com.altemex.util.gui.table;

import com.altemex.util.Formats;
import com.altemex.util.model.table.RenderableTableModel;
import com.altemex.util.model.table.RenderableTableModel.ColumnType;
import com.altemex.util.model.table.XDualValue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

public class DefaultTableFormats {

	/**
	 * Shared static formatters used by stringify and by the renderers. Changing a pattern here
	 * changes every column of the matching ColumnType.
	 */
	public static final DateFormat uglyTimeFormat   = new SimpleDateFormat( "HH:mm:ss.SSS" );
	public static final DateFormat simpleTimeFormat   = new SimpleDateFormat( "HH:mm:ss" );
	public static final DateFormat simpleDateFormat   = new SimpleDateFormat( "MM/dd/yyyy" );
	public static final DateFormat simpleDateTimeFormat   = new SimpleDateFormat( "MM/dd/yyyy HH:mm:ss" );
	/**
	 * Each static block pins minimum and maximum fraction digits to the same count, so a value
	 * always shows exactly that many places. For example, fourPlaceNF prints 1.5 with four places.
	 * All four formats come from the default locale.
	 */
	public static final java.text.NumberFormat sixPlaceNF = java.text.NumberFormat.getInstance();
	static {
		sixPlaceNF.setMinimumFractionDigits( 6 );
		sixPlaceNF.setMaximumFractionDigits( 6 );		
	}
	public static final java.text.NumberFormat fourPlaceNF = java.text.NumberFormat.getInstance();
	static {
		fourPlaceNF.setMinimumFractionDigits( 4 );
		fourPlaceNF.setMaximumFractionDigits( 4 );		
	}
	public static final java.text.NumberFormat twoPlaceNF = java.text.NumberFormat.getInstance();
	static {
		twoPlaceNF.setMinimumFractionDigits( 2 );
		twoPlaceNF.setMaximumFractionDigits( 2 );
		twoPlaceNF.setGroupingUsed( true );
	}
	public static final java.text.NumberFormat zeroPlaceNF = java.text.NumberFormat.getInstance();
	static {
		zeroPlaceNF.setMinimumFractionDigits( 0 );
		zeroPlaceNF.setMaximumFractionDigits( 0 );
		zeroPlaceNF.setGroupingUsed( true );
	}
	/**
	 * Shared renderer instances: every table that uses them gets the same objects, so per-call
	 * state must be reset on each call.
	 */
	public static final TwoPlaceNumberRenderer twoPlaceNumberRenderer = new TwoPlaceNumberRenderer();
	/**
	 * Only the summary variant bolds row 0; the tick size is passed to Cents formatting in the
	 * body renderer.
	 */
	public static final RenderableSummaryLineRenderer renderableSummaryLineRenderer = new RenderableSummaryLineRenderer( true, 0.01 );
	public static final RenderableSummaryLineRenderer renderableLineRenderer = new RenderableSummaryLineRenderer( false, 0.01 );
	/**
	 * 0.03125 is 1/32, used as the Cents tick size instead of 0.01.
	 */
	public static final RenderableSummaryLineRenderer thirtySecondsLineRenderer = new RenderableSummaryLineRenderer( false, 0.03125 );
	public static final SimpleDateFormatRenderer simpleTimeFormatRenderer = new SimpleDateFormatRenderer( simpleTimeFormat );
	public static final SimpleDateFormatRenderer simpleDateFormatRenderer = new SimpleDateFormatRenderer( simpleDateFormat );
	public static final SimpleDateFormatRenderer uglyTimeFormatRenderer = new SimpleDateFormatRenderer( uglyTimeFormat );
	public static final SimpleDateFormatRenderer simpleDateTimeFormatRenderer = new SimpleDateFormatRenderer( simpleDateTimeFormat );
	
	/**
	 * Returns one of the shared formats, or null for a null type and for non-numeric types.
	 * Progress, DateTime and PcTime reach the default label and also give null. Callers must not
	 * reconfigure the returned instance, since every other user shares it.
	 */
	public static final java.text.NumberFormat getNumberFormat( ColumnType t ) {
		if( t == null ) {
			return null;
		}
		switch( t ) {
		default:
		case Unknown:
		case String:
		case Date:
		case Time:
		case Boolean:
		case Percentage:
			return null;
		case Dollars:
		case Quantity:
			return zeroPlaceNF;
		case Cents:
			return twoPlaceNF;
		case AvgPrice:
			return fourPlaceNF;
		case Fraction:
			return sixPlaceNF;
		}
	}
	
	/**
	 * columnType must be non-null, because switching on a null enum throws NullPointerException.
	 * Any case that cannot format the value breaks out to the toString fallback at the end.
	 */
	public final static String stringify( Object value, ColumnType columnType ) {
		switch( columnType ) {
		
		// Progress values must be Doubles, since the cast throws otherwise. A negative value is
		// shown as empty text, and 0.5 becomes formatDecimal(50.0, 0) plus "%".
		case Progress: {
			double progress = ((Double) value).doubleValue();
			if( progress < 0.0 ) {
				return "";
			} else {				
				return (com.altemex.util.Formats.formatDecimal( 100.0*progress, 0 )) + "%";
			}
		}
		case Dollars:
		case Cents:
		case Quantity:
		case Percentage:
		case AvgPrice:
		case Fraction: {
			// A non-Number in a numeric column, such as a String, breaks out and is shown with
			// toString. Unlike the renderer, the sign is kept here.
			if( value instanceof java.lang.Number ) {
				final java.lang.Number n = (java.lang.Number) value;
				double v = n.doubleValue();
				switch( columnType ) {
				case Dollars:
				case Quantity:
					return Formats.formatDecimal( v, 0 );
				case Cents:
					// Cents always uses a 0.01 tick here, whatever tick the renderer uses.
					return Formats.formatDecimal( v, 2, 0.01 );
				case Percentage:
					return (com.altemex.util.Formats.formatDecimal( 100.0*v, 2 )) + "%";
				case AvgPrice:
					return Formats.formatDecimal( v, 4 );
				case Fraction:
					return Formats.formatDecimal( v, 6 );
				default:
					break;
				}
				break;
			} else {
				break;
			}
		}
		// The date and time cases accept epoch millis as a Long or a Date. Any other value falls
		// back to toString.
		case Date: {
			if( value instanceof java.lang.Long ) {
				return simpleDateFormat.format( new java.util.Date( ((Long) value).longValue()) );
			} else if( value instanceof java.util.Date ) {
				return simpleDateFormat.format( value );
			} else {
				break;
			}
		}
		case Time: {
			if( value instanceof java.lang.Long ) {
				return simpleTimeFormat.format( new java.util.Date( ((Long) value).longValue()) );
			} else if( value instanceof java.util.Date ) {
				return simpleTimeFormat.format( value );
			} else {
				break;
			}
		}	
		case DateTime: {
			if( value instanceof java.lang.Long ) {
				return simpleDateTimeFormat.format( new java.util.Date( ((Long) value).longValue()) );
			} else if( value instanceof java.util.Date ) {
				return simpleDateTimeFormat.format( value );
			} else {
				break;
			}
		}
		case PcTime: {
			if( value instanceof java.lang.Long ) {
				return uglyTimeFormat.format( new java.util.Date( ((Long) value).longValue()) );
			} else if( value instanceof java.util.Date ) {
				return uglyTimeFormat.format( value );
			} else {
				break;
			}
		}
		// Without a break, a non-Boolean value falls into default and then to toString.
		case Boolean: {
			if( value instanceof java.lang.Boolean ) { 
				return (((java.lang.Boolean) value).booleanValue()) ? "True" : "False";
			} 
		}		
		default:
			break;
		}
		
		// Null gives the text "null", not an empty string.
		if( value != null ) {
			return value.toString();
		} else {			
			return "null";
		}		
	}
	
	
	/**
	 * Static holder; not meant to be instantiated.
	 */
	private DefaultTableFormats() {
	}
		
	/**
	 * Body cells get the plain renderer, and the column-header tables of both the main and the
	 * row-header parts get the summary renderer. Column classes that JTable maps itself, such as
	 * Boolean or Date, keep JTable's own renderers.
	 */
	public static void setDefaultRenderers( final FixedColumnTable table ) {
		// Object catches any column class without its own entry. Number overrides JTable's
		// built-in Number renderer.
		table.setDefaultRenderer( Object.class, renderableLineRenderer );
		table.setDefaultRenderer( String.class, renderableLineRenderer );
		table.setDefaultRenderer( Number.class, renderableLineRenderer );

		// Header tables use the summary variant, so their row 0 is bold.
		table.getMainTable().getColumnHeaderTable().setDefaultRenderer( Object.class, renderableSummaryLineRenderer );
		table.getMainTable().getColumnHeaderTable().setDefaultRenderer( String.class, renderableSummaryLineRenderer );
		table.getMainTable().getColumnHeaderTable().setDefaultRenderer( Number.class, renderableSummaryLineRenderer );

		table.getRowHeaderTable().getColumnHeaderTable().setDefaultRenderer( Object.class, renderableSummaryLineRenderer );
		table.getRowHeaderTable().getColumnHeaderTable().setDefaultRenderer( String.class, renderableSummaryLineRenderer );
		table.getRowHeaderTable().getColumnHeaderTable().setDefaultRenderer( Number.class, renderableSummaryLineRenderer );
	}
	
	/**
	 * Same as the FixedColumnTable overload for a plain JTable. A column-header table gets the
	 * summary renderer only when the table is an XTable.
	 */
	public static void setDefaultRenderers( final JTable table ) {
		table.setDefaultRenderer( Object.class, renderableLineRenderer );
		table.setDefaultRenderer( String.class, renderableLineRenderer );
		table.setDefaultRenderer( Number.class, renderableLineRenderer );

		if( table instanceof XTable ) {
			final XTable xtable = (XTable) table;
			xtable.getColumnHeaderTable().setDefaultRenderer( Object.class, renderableSummaryLineRenderer );
			xtable.getColumnHeaderTable().setDefaultRenderer( String.class, renderableSummaryLineRenderer );
			xtable.getColumnHeaderTable().setDefaultRenderer( Number.class, renderableSummaryLineRenderer );
		}
	}

	/**
	 * Renders by ColumnType hint from a RenderableTableModel. It adds alternating row colours, a
	 * rounded focus border on labels, and red text for negative numbers.
	 */
	public static class RenderableSummaryLineRenderer extends SummaryLineRenderer {
		
		/**
		 * Rounding step for Cents values, passed to the three-argument formatDecimal.
		 */
		private final double tickSize;
		
		/**
		 * One progress bar is reused for every Progress cell. It is reconfigured on each call
		 * because Swing only paints the returned component before the next call.
		 */
		private final JProgressBar progressBar = new JProgressBar( 0, 100 );
		
		private final Color blue = new Color( 0, 0, 128 );
		private final Color lightBlue = new Color( 224, 255, 255 );
		private final Color selectedColor = new Color( 204, 204, 255 );
		private final Color darkGray = new Color( 220, 220, 220 );
		private final Color staleBlack = new Color( 0,   0,   0,   128 ); 
		private final Color staleRed   = new Color( 255, 0,   0,   128 );
		
		private final Border focusBorder = new javax.swing.border.LineBorder( selectedColor.darker(), 1, true );
		private final Border emptyBorder = new javax.swing.border.EmptyBorder( 0, 0, 0, 0 ); 
		
		/**
		 * Reused Date for Long millis values. It is overwritten on every call, so it is only valid
		 * for the cell being rendered.
		 */
		private final java.util.Date datebuf = new java.util.Date();
		
		public RenderableSummaryLineRenderer( boolean summary, double tickSize ) {
			super( summary );
			this.tickSize = tickSize;
		}
		
		@Override
		public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {
			// Selected rows use the selection colour, even rows white and odd rows light blue. For
			// example, unselected row 3 gives 3 % 2 = 1, so it is light blue.
			Color backgroundColor = isSelected ? selectedColor : ((row%2) == 0) ? Color.white : lightBlue;
			boolean stale = false;
			final Border b = hasFocus ? focusBorder : emptyBorder;
			
			Component c;
			// Null skips all type handling, so a null cell gets no per-type alignment or colour.
			if( value == null ) {
				c = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
			} else {
				// Dual values are unwrapped first, so every branch below sees the value meant for
				// display.
				if( value instanceof XDualValue ) {
					value = ((XDualValue) value).getRenderValue();
				}
				// Arrays are turned into their Arrays.toString text. As a result, a numeric column
				// holding an array takes the non-Number branch below.
				if( value.getClass().isArray() ) {
					Class<?> clz = value.getClass().getComponentType();
					if( clz.equals( boolean.class ) ) {
						value = Arrays.toString( (boolean[]) value );
					} else if( clz.equals( float.class ) ) {
						value = Arrays.toString( (float[]) value );
					} else if( clz.equals( double.class ) ) {
						value = Arrays.toString( (double[]) value );	
					} else if( clz.equals( int.class ) ) {
						value = Arrays.toString( (int[]) value );					
					} else if( clz.equals( long.class ) ) {
						value = Arrays.toString( (long[]) value );					
					} else if( clz.equals( byte.class ) ) {
						value = Arrays.toString( (byte[]) value );					
					} else if( clz.equals( char.class ) ) {
						value = Arrays.toString( (char[]) value );					
					} else if( clz.equals( Boolean.class ) ) {
						value = Arrays.toString( (Boolean[]) value );
					} else if( clz.equals( Float.class ) ) {
						value = Arrays.toString( (Float[]) value );
					} else if( clz.equals( Double.class ) ) {
						value = Arrays.toString( (Double[]) value );	
					} else if( clz.equals( Integer.class ) ) {
						value = Arrays.toString( (Integer[]) value );					
					} else if( clz.equals( Long.class ) ) {
						value = Arrays.toString( (Long[]) value );					
					} else if( clz.equals( Byte.class ) ) {
						value = Arrays.toString( (Byte[]) value );
					} else if( clz.equals( Character.class ) ) {
						value = Arrays.toString( (Character[]) value );
					} else if( clz.equals( String.class ) ) {
						value = Arrays.toString( (String[]) value );
					} else {
						// Any other object array uses the Object[] overload. Primitive arrays need
						// the casts above because each primitive type has its own overload.
						value = Arrays.toString( (Object[]) value );
					}					
				}
				

				// The view column index is converted to the model index, so the hint still matches
				// after the user drags columns around. Models without hints render as Unknown.
				ColumnType columnType = table.getModel() instanceof RenderableTableModel ? ((RenderableTableModel) table.getModel()).getRenderingHint( table.convertColumnIndexToModel( column ) ) : ColumnType.Unknown; 
				columnType = (columnType == null) ? ColumnType.Unknown : columnType;
				switch( columnType ) {
				case Progress: {
					// These settings are reapplied on every call because the bar instance is
					// shared across cells.
					progressBar.setBorderPainted( false );
					progressBar.setBorder( BorderFactory.createEmptyBorder() );
					progressBar.setForeground( blue );
					double progress = ((Double) value).doubleValue();
					// negative progress is drawn as an empty bar on a gray background
					if( progress < 0.0 ) {
						progressBar.setStringPainted( false );
						progressBar.setValue( 0 );
						backgroundColor = darkGray;
					} else {
						progressBar.setStringPainted( true );
						// The bar position truncates while the text goes through formatDecimal, so
						// the two can differ. For example, 0.999 sets the bar to 99.
						progressBar.setValue( (int) (100*progress) );
						progressBar.setString( (com.altemex.util.Formats.formatDecimal( 100.0*progress, 0 )) + "%" );
					}
					c = progressBar;
					break;
				}
				case Dollars:
				case Cents:
				case Quantity:
				case Percentage:
				case AvgPrice:
				case Fraction: {
					if( value instanceof java.lang.Number ) {
						final java.lang.Number n = (java.lang.Number) value;
						double v = n.doubleValue();
						// The sign is shown by colour only: the text is formatted from the
						// absolute value. For example, -12.5 in a Cents column shows red text from
						// formatDecimal(12.5, 2, tickSize).
						boolean negative = v < 0;
						v = Math.abs( v );
						// The superclass sets a two-place text for a Number first; the switch
						// below replaces it.
						final JLabel label = (JLabel) super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
						label.setHorizontalAlignment( SwingConstants.RIGHT );
						if( negative ) {
							label.setForeground( stale ? staleRed : Color.RED );																	
						} else {
							label.setForeground( stale ? staleBlack : Color.BLACK );																	
						}
						
						// Same formats as stringify, except that Cents uses this renderer's
						// tickSize.
						switch( columnType ) {
						case Dollars:
						case Quantity:
							label.setText( Formats.formatDecimal( v, 0 ) );
							break;
						case Cents:
							label.setText( Formats.formatDecimal( v, 2, tickSize ) );
							break;
						case Percentage:
							label.setText( (com.altemex.util.Formats.formatDecimal( 100.0*v, 2 )) + "%" );
							break;
						case AvgPrice:
							label.setText( Formats.formatDecimal( v, 4 ) );
							break;
						case Fraction:
							label.setText( Formats.formatDecimal( v, 6 ) );
							break;
						default:
							break;
						}
						c = label;									
					} else {
						c = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
						final JLabel label = (JLabel) c;
						label.setHorizontalAlignment( SwingConstants.LEFT );
						label.setForeground( stale ? staleBlack : Color.BLACK );

					}
					break;
				}
				// A Long is treated as epoch millis and loaded into the shared datebuf. Non-date
				// values are passed through unformatted with the superclass's styling.
				case Date: {
					if( value instanceof java.lang.Long ) {
						datebuf.setTime( (Long) value );
						value = datebuf;
					}
					if( value instanceof java.util.Date ) {
						c = super.getTableCellRendererComponent( table, simpleDateFormat.format( value ), isSelected, hasFocus, row, column );
						final JLabel label = (JLabel) c;
						label.setHorizontalAlignment( SwingConstants.LEFT );
						label.setForeground( stale ? staleBlack : Color.BLACK );
						break;
					} else {
						c = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
						break;
					}
				}
				case Time: {
					if( value instanceof java.lang.Long ) {
						datebuf.setTime( (Long) value );
						value = datebuf;
					}
					if( value instanceof java.util.Date ) {
						c = super.getTableCellRendererComponent( table, simpleTimeFormat.format( value ), isSelected, hasFocus, row, column );
						final JLabel label = (JLabel) c;
						label.setHorizontalAlignment( SwingConstants.LEFT );
						label.setForeground( stale ? staleBlack : Color.BLACK );
						break;
					} else {
						c = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
						break;
					}
				}
				case DateTime: {
					if( value instanceof java.lang.Long ) {
						datebuf.setTime( (Long) value );
						value = datebuf;
					}
					if( value instanceof java.util.Date ) {
						c = super.getTableCellRendererComponent( table, simpleDateTimeFormat.format( value ), isSelected, hasFocus, row, column );
						final JLabel label = (JLabel) c;
						label.setHorizontalAlignment( SwingConstants.LEFT );
						label.setForeground( stale ? staleBlack : Color.BLACK );
						break;
					} else {
						c = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
						break;
					}
				}
				case PcTime: {
					if( value instanceof java.lang.Long ) {
						datebuf.setTime( (Long) value );
						value = datebuf;
					}
					if( value instanceof java.util.Date ) {
						c = super.getTableCellRendererComponent( table, uglyTimeFormat.format( value ), isSelected, hasFocus, row, column );
						final JLabel label = (JLabel) c;
						label.setHorizontalAlignment( SwingConstants.LEFT );
						label.setForeground( stale ? staleBlack : Color.BLACK );
						break;
					} else {
						c = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
						break;
					}
				}
				// There is no break on purpose: the "True"/"False" text, or any non-Boolean value,
				// continues into the String case for left alignment.
				case Boolean: {
					if( value instanceof java.lang.Boolean ) {
						value = (((java.lang.Boolean) value).booleanValue()) ? "True" : "False";
					}
				}
				case String: {
					if( value != null ) {
						value = value.toString();
					}
					c = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
					final JLabel label = (JLabel) c;
					label.setHorizontalAlignment( SwingConstants.LEFT );
					label.setForeground( stale ? staleBlack : Color.BLACK );
					c = label;
					break;		
				}
				// Unknown and other hints go to the superclass, which still shows Numbers with two
				// decimal places.
				default: {
					c = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
					c.setForeground( stale ? staleBlack : Color.BLACK );
					break;
				}
				}
			}
			
			
			// The background is applied last, so it overrides whatever the superclass set,
			// including the grey chosen for negative progress.
			c.setBackground( backgroundColor );
			// Only labels get the focus border, so a focused progress bar shows none.
			if( c instanceof JLabel ) {
				((JLabel) c).setBorder( b );
			}
			return c;
		}
	}
	
	/**
	 * Shows Numbers with two decimal places and, when summary is set, bolds row 0.
	 * DefaultTableCellRenderer resets the font from the table on each call, so the bold face does
	 * not carry over to other rows.
	 */
	public static class SummaryLineRenderer extends DefaultTableCellRenderer {
		
		private boolean summary;
		
		SummaryLineRenderer( boolean summary ) {
			this.summary = summary;
		}
		
		@Override
		public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {
			// Numbers are passed as null so the superclass does not write their toString text
			// before the formatted text is set. hasFocus is forced to false so the superclass
			// draws no focus styling; the subclass adds its own border.
			final JLabel component = (JLabel) super.getTableCellRendererComponent( table, ((value instanceof java.lang.Number) ? null : value), isSelected, false, row, column );
			if( value instanceof java.lang.Number ) {
				component.setText( Formats.formatDecimal( ((java.lang.Number) value).doubleValue(), 2 ) );
			}
			if( summary && (row == 0) ) {
				component.setFont( component.getFont().deriveFont( Font.BOLD ) );
			}
			return component;
		}
	}

	/**
	 * Formats Date values with the given DateFormat. Unlike stringify, it does not convert Long
	 * millis, which are shown as they are.
	 */
	private static class SimpleDateFormatRenderer extends DefaultTableCellRenderer {		
		private final DateFormat df;
		
		public SimpleDateFormatRenderer( DateFormat df ) {
			this.df = df;
		}
		
		@Override
		public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {
			if( value instanceof Date ) {
				return super.getTableCellRendererComponent( table, df.format( (Date) value ), isSelected, hasFocus, row, column );
			} else {
				return super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
			}						
		}
	}

	
	/**
	 * Right-aligns every value and shows Numbers with two decimal places, using the same
	 * null-passing step as SummaryLineRenderer.
	 */
	private static class TwoPlaceNumberRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {
			final JLabel label = (JLabel) super.getTableCellRendererComponent( table, ((value instanceof java.lang.Number) ? null : value), isSelected, hasFocus, row, column );
			if( value instanceof java.lang.Number ) {
				label.setText( Formats.formatDecimal( ((java.lang.Number) value).doubleValue(), 2 ) );
			}
			label.setHorizontalAlignment( SwingConstants.RIGHT );
			return label;
		}
	}
	
	/**
	 * Writes two numbers into a byte buffer and prints each one to standard error. Each call
	 * returns the length used to build the String.
	 */
	public static void main( String [] args ) {
		final byte [] b = new byte[20];
		int len = Formats.formatAsciiInteger( b, 0L, 0, 20, 0 );
		System.err.println( new String( b, 0, len ) );
		len = Formats.formatAsciiDecimal( b, -0.38231862701767727, 6, 0, 20, 0 );
		System.err.println( new String( b, 0, len ) );
		double d = 2147493647.0999;
	}

	/**
	 * Sets the font on the shared body renderer only, so it reaches every table that uses it but
	 * not the summary or date renderers.
	 */
	public static void setFont( Font font ) {
		renderableLineRenderer.setFont( font );
	}

	
}
