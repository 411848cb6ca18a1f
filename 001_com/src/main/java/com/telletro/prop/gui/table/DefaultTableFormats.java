/*
 * Turns table cell values into text and Swing components so that the program's tables look alike.
 * Shared static date and number formats back two paths: stringify, which turns a value into a
 * string by its ColumnType, and RenderableSummaryLineRenderer, which applies the same rules and
 * also picks alignment, colors, borders or a progress bar. That renderer asks a
 * RenderableTableModel for a per-column hint and relies on SummaryLineRenderer for the base label,
 * which shows plain numbers with two places and bolds row 0 when built as a summary renderer. The
 * setDefaultRenderers methods install the shared instances on table bodies and header tables, so
 * every table that uses them also shares their state and font.
 */
package com.telletro.prop.gui.table;

import com.telletro.prop.model.table.RenderableTableModel;
import com.telletro.prop.model.table.RenderableTableModel.ColumnType;
import com.telletro.prop.model.table.XDualValue;
import com.telletro.prop.util.Formats;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Common table renderers and number/date formats for a uniform presentation.
 * Also provides helpers to turn cell values into readable strings according
 * to their column type.
 * */
public class DefaultTableFormats {
	/**
	 * Millisecond-precision time; stringify and the renderer use it for PcTime columns.
	 */
	public static final DateFormat uglyTimeFormat = new SimpleDateFormat(
			"HH:mm:ss.SSS");
	public static final DateFormat simpleTimeFormat = new SimpleDateFormat(
			"HH:mm:ss");
	public static final DateFormat simpleDateFormat = new SimpleDateFormat(
			"MM/dd/yyyy");
	public static final DateFormat simpleDateTimeFormat = new SimpleDateFormat(
			"MM/dd/yyyy HH:mm:ss");

	/**
	 * Each NumberFormat gets equal minimum and maximum fraction digits in the static block, so
	 * values are padded or rounded to exactly that many places.
	 */
	public static final NumberFormat sixPlaceNF = NumberFormat.getInstance();
	public static final NumberFormat fourPlaceNF;
	public static final NumberFormat twoPlaceNF;
	public static final NumberFormat zeroPlaceNF;

	static {
		sixPlaceNF.setMinimumFractionDigits(6);
		sixPlaceNF.setMaximumFractionDigits(6);
		// four places for avg prices and such
		fourPlaceNF = NumberFormat.getInstance();
		fourPlaceNF.setMinimumFractionDigits(4);
		fourPlaceNF.setMaximumFractionDigits(4);
		twoPlaceNF = NumberFormat.getInstance();
		twoPlaceNF.setMinimumFractionDigits(2);
		twoPlaceNF.setMaximumFractionDigits(2);
		// Grouping is set explicitly on the two- and zero-place formats; the six- and four-place
		// ones keep the locale default.
		twoPlaceNF.setGroupingUsed(true);
		zeroPlaceNF = NumberFormat.getInstance();
		zeroPlaceNF.setMinimumFractionDigits(0);
		zeroPlaceNF.setMaximumFractionDigits(0);
		zeroPlaceNF.setGroupingUsed(true);
	}

	/**
	 * Maps a column type to one of the shared formats: Dollars and Quantity share the zero-place
	 * format, Cents uses two, AvgPrice four and Fraction six. Every other type, including
	 * Percentage and Progress, yields null, as does a null type.
	 */
	public static final NumberFormat getNumberFormat(final ColumnType type) {
		if (type == null)
			return null;
		switch (type) {
		case Dollars:
		case Quantity:
			return zeroPlaceNF;
		case Cents:
			return twoPlaceNF;
		case AvgPrice:
			return fourPlaceNF;
		case Fraction:
			return sixPlaceNF;
		default:
			return null;
		}
	}

	/**
	 * Text form of a value for its column type, mirroring the renderer's formatting but without
	 * colors and keeping the sign. The type must not be null, since a switch on a null enum
	 * throws. Any value that no case formats falls through to toString(), or to the literal
	 * "null".
	 */
	public static final String stringify(final Object value,
			final ColumnType type) {
		switch (type) {
		// Progress values must be Doubles holding a fraction; a negative value means "no progress"
		// and gives an empty string, while 0.25 becomes formatDecimal(25.0, 0) followed by "%".
		case Progress: {
			final double progress;
			if ((progress = ((Double) value).doubleValue()) < 0)
				return "";
			return new StringBuilder().append(
					Formats.formatDecimal(100.0 * progress, 0)).append("%")
					.toString();
		}
		case Cents:
		case Dollars:
		case Percentage:
		case Quantity:
		case AvgPrice:
		case Fraction:
			// Only Number values are formatted; anything else in a numeric column leaves the
			// switch and is shown with toString(). Cents rounds with a fixed 0.01 step, and
			// Percentage scales by 100 before appending "%".
			if (value instanceof Number) {
				final double v = ((Number) value).doubleValue();
				switch (type) {
				case Cents:
					return Formats.formatDecimal(v, 2, 0.01);
				case Percentage:
					return new StringBuilder().append(
							Formats.formatDecimal(100.0 * v, 2)).append("%")
							.toString();
				case AvgPrice:
					return Formats.formatDecimal(v, 4);
				case Fraction:
					return Formats.formatDecimal(v, 6);
				default:
					return Formats.formatDecimal(v, 0);
				}
			}
			// Each date-like case accepts either epoch milliseconds as a Long or a Date; other
			// types reach the toString() fallback.
			break;
		case Date:
			if (value instanceof Long)
				return simpleDateFormat.format(new Date((Long) value));
			else if (value instanceof Date)
				return simpleDateFormat.format(value);
			break;
		case Time:
			if (value instanceof Long)
				return simpleTimeFormat.format(new Date((Long) value));
			else if (value instanceof Date)
				return simpleTimeFormat.format(value);
			break;
		case DateTime:
			if (value instanceof Long)
				return simpleDateTimeFormat.format(new Date((Long) value));
			else if (value instanceof Date)
				return simpleDateTimeFormat.format(value);
			break;
		case PcTime:
			if (value instanceof Long)
				return uglyTimeFormat.format(new Date((Long) value));
			else if (value instanceof Date)
				return uglyTimeFormat.format(value);
			break;
		case Boolean:
			if (value instanceof Boolean)
				return ((Boolean) value).booleanValue() ? "True" : "False";
			break;
		default:
			break;
		}
		if (value != null)
			return value.toString();
		return "null";
	}

	/**
	 * Only static members are used, so no instances are created.
	 */
	private DefaultTableFormats() {
	}

	/**
	 * Shared renderer instances: Swing calls one renderer for many cells, so these objects are
	 * reused for every cell of every table they are installed on.
	 */
	public static final TwoPlaceNumberRenderer twoPlaceNumberRenderer = new TwoPlaceNumberRenderer();
	/**
	 * The first argument turns on bolding of row 0, and the second is the tick size used when
	 * showing Cents columns.
	 */
	public static final RenderableSummaryLineRenderer renderableSummaryLineRenderer = new RenderableSummaryLineRenderer(
			true, 0.01);
	public static final RenderableSummaryLineRenderer renderableLineRenderer = new RenderableSummaryLineRenderer(
			false, 0.01);
	/**
	 * Same as the line renderer, but Cents values are passed a tick of one thirty-second instead
	 * of 0.01.
	 */
	public static final RenderableSummaryLineRenderer thirtySecondsLineRenderer = new RenderableSummaryLineRenderer(
			false, 1.0 / 32);

	/**
	 * Installs renderers on every part of a FixedColumnTable: the shared line renderer on the body
	 * and the summary renderer on the column-header tables of both the main and the row-header
	 * parts.
	 */
	public static void setDefaultRenderers(final FixedColumnTable fct) {
		fct.setDefaultRenderer(Object.class, renderableLineRenderer);
		fct.setDefaultRenderer(String.class, renderableLineRenderer);
		fct.setDefaultRenderer(Number.class, renderableLineRenderer);
		// Header tables use the summary renderer, so their first row is drawn bold.
		fct.getMainTable().getColumnHeaderTable().setDefaultRenderer(Object.class,
				renderableSummaryLineRenderer);
		fct.getMainTable().getColumnHeaderTable().setDefaultRenderer(String.class,
				renderableSummaryLineRenderer);
		fct.getMainTable().getColumnHeaderTable().setDefaultRenderer(Number.class,
				renderableSummaryLineRenderer);
		fct.getRowHeaderTable().getColumnHeaderTable().setDefaultRenderer(Object.class,
				renderableSummaryLineRenderer);
		fct.getRowHeaderTable().getColumnHeaderTable().setDefaultRenderer(String.class,
				renderableSummaryLineRenderer);
		fct.getRowHeaderTable().getColumnHeaderTable().setDefaultRenderer(Number.class,
				renderableSummaryLineRenderer);
	}
	
	/**
	 * Same setup for a plain JTable. Registering for String and Number as well as Object lets
	 * these classes resolve to the shared renderer instead of another one registered for a more
	 * specific class.
	 */
	public static void setDefaultRenderers(JTable table) {
		table.setDefaultRenderer(Object.class, renderableLineRenderer);
		table.setDefaultRenderer(String.class, renderableLineRenderer);
		table.setDefaultRenderer(Number.class, renderableLineRenderer);
		// Only an XTable has its own column-header table to equip with the summary renderer.
		if (table instanceof XTable) {
			final XTable xt = (XTable) table;
			xt.getColumnHeaderTable().setDefaultRenderer(Object.class, renderableSummaryLineRenderer);
			xt.getColumnHeaderTable().setDefaultRenderer(String.class, renderableSummaryLineRenderer);
			xt.getColumnHeaderTable().setDefaultRenderer(Number.class, renderableSummaryLineRenderer);
		}
	}

	/**
	 * Writes two sample values into a byte buffer with the ASCII formatters and prints them to
	 * stderr.
	 */
	public static void main(final String[] args) {
		final byte[] b = new byte[20];
		// The returned length is used as the number of bytes of b to turn into a String.
		int len = Formats.formatAsciiInteger(b, 0L, 0, 20, 0);
		System.err.println(new String(b, 0, len));
		len = Formats.formatAsciiDecimal(b, -0.38231862701767727, 6, 0, 20, 0);
		System.err.println(new String(b, 0, len));
		final double d = 2.1474936470999E09;
	}

	/**
	 * Changes only the shared body renderer, so the new font shows in every table using it; header
	 * renderers keep theirs.
	 */
	public static void setFont(final Font f) {
		renderableLineRenderer.setFont(f);
	}

	// renders numbers right-aligned with two decimal places
	private static class TwoPlaceNumberRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(final JTable table,
				final Object value, final boolean isSelected,
				final boolean hasFocus, final int row, final int column) {
			// A Number is passed to super as null so the default toString text is not set; the
			// two-place text replaces it below.
			final JLabel label = (JLabel) super
					.getTableCellRendererComponent(table, value instanceof Number ? null
							: value, isSelected, hasFocus, row, column);
			if (value instanceof Number) {
				label.setText(Formats.formatDecimal(
						((Number) value).doubleValue(), 2));
			}
			// Right alignment applies to every value, numeric or not.
			label.setHorizontalAlignment(SwingConstants.RIGHT);
			return label;
		}
	}

	/**
	 * Main cell renderer: chooses text, alignment, foreground, background and border from the
	 * column's rendering hint. Base label work is done by SummaryLineRenderer, so summary
	 * instances still bold row 0 inside this logic.
	 */
	public static class RenderableSummaryLineRenderer extends
			SummaryLineRenderer {
		/**
		 * Rounding step passed to formatDecimal for Cents columns only.
		 */
		private final double tickSize;
		/**
		 * One progress bar is reused for all Progress cells, so each call must reset its value,
		 * string and painting flags.
		 */
		private final JProgressBar progressBar = new JProgressBar(0, 100);
		/**
		 * Colors used for selection, alternating rows, progress-bar fill and empty-progress
		 * background. The translucent variants apply only when stale is true.
		 */
		private final Color blue = new Color(0, 0, 128),
				lightBlue = new Color(224, 255, 255),
				selectedColor = new Color(204, 204, 255),
				darkGray = new Color(220, 220, 220),
				staleBlack = new Color(0, 0, 0, 128),
				staleRed = new Color(255, 0, 0, 128);
		/**
		 * Rounded one-pixel border in a darker shade of the selection color marks the focused
		 * cell.
		 */
		private final Border focusBorder = new LineBorder(selectedColor
				.darker(), 1, true);
		private final Border emptyBorder = new EmptyBorder(0, 0, 0, 0);
		/**
		 * Reused Date for Long timestamps; each call overwrites it with setTime before formatting,
		 * so nothing keeps the previous cell's time.
		 */
		private final Date datebuf = new Date();

		/**
		 * Summary selects bolding of row 0 in the superclass; tickSize controls Cents rounding as
		 * above.
		 */
		public RenderableSummaryLineRenderer(final boolean summary,
				final double tickSize) {
			super(summary);
			this.tickSize = tickSize;
		}

		@Override
		public Component getTableCellRendererComponent(final JTable table,
				Object value, final boolean isSelected, final boolean hasFocus,
				final int row, final int column) {
			// Selected cells take the selection color; otherwise even view rows are white and odd
			// ones light blue, so row 3 is light blue.
			Color backgroundColor = isSelected ? selectedColor
					: row % 2 == 0 ? Color.white : lightBlue;
			// Fixed at false, so the opaque black and red foregrounds are the ones applied.
			final boolean stale = false;
			// The border is chosen now but applied at the end, and only to JLabel results.
			final Border b = hasFocus ? focusBorder : emptyBorder;
			final Component c;
			// Null skips all type handling and gets the superclass's default label.
			if (value == null)
				c = super.getTableCellRendererComponent(table, value,
						isSelected, hasFocus, row, column);
			else {
				// A dual value is replaced by the value meant for display before any type checks.
				if (value instanceof XDualValue)
					value = ((XDualValue) value).getRenderValue();
				// Arrays become readable text. Primitive arrays need their own Arrays.toString
				// overload because they cannot be cast to Object[], and any other reference array,
				// including nested arrays, uses the Object[] branch.
				if (value.getClass().isArray()) {
					final Class<?> clz = value.getClass().getComponentType();
					if (boolean.class.equals(clz))
						value = Arrays.toString((boolean[]) value);
					else if (float.class.equals(clz))
						value = Arrays.toString((float[]) value);
					else if (double.class.equals(clz))
						value = Arrays.toString((double[]) value);
					else if (int.class.equals(clz))
						value = Arrays.toString((int[]) value);
					else if (long.class.equals(clz))
						value = Arrays.toString((long[]) value);
					else if (byte.class.equals(clz))
						value = Arrays.toString((byte[]) value);
					else if (char.class.equals(clz))
						value = Arrays.toString((char[]) value);
					else if (Boolean.class.equals(clz))
						value = Arrays.toString((Boolean[]) value);
					else if (Float.class.equals(clz))
						value = Arrays.toString((Float[]) value);
					else if (Double.class.equals(clz))
						value = Arrays.toString((Double[]) value);
					else if (Integer.class.equals(clz))
						value = Arrays.toString((Integer[]) value);
					else if (Long.class.equals(clz))
						value = Arrays.toString((Long[]) value);
					else if (Byte.class.equals(clz))
						value = Arrays.toString((Byte[]) value);
					else if (Character.class.equals(clz))
						value = Arrays.toString((Character[]) value);
					else if (String.class.equals(clz))
						value = Arrays.toString((String[]) value);
					else
						value = Arrays.toString((Object[]) value);
				}
				// The hint is looked up by model column index, so columns the user has reordered
				// keep their type. Models that are not RenderableTableModel get Unknown.
				final ColumnType type = table.getModel() instanceof RenderableTableModel ? ((RenderableTableModel) table
						.getModel()).getRenderingHint(table
						.convertColumnIndexToModel(column))
						: ColumnType.Unknown;
				// A null hint is treated as Unknown, which reaches the default branch.
				ColumnType columnType = type == null ? ColumnType.Unknown : type;
				switch (columnType) {
				case Progress: {
					progressBar.setBorderPainted(false);
					progressBar.setBorder(BorderFactory
							.createEmptyBorder());
					progressBar.setForeground(blue);
					// Progress cells must hold a Double fraction.
					final double progress = ((Double) value).doubleValue();
					// A negative value draws an empty bar without text on a dark gray background.
					if (progress < 0) {
						progressBar.setStringPainted(false);
						progressBar.setValue(0);
						backgroundColor = darkGray;
					} else {
						progressBar.setStringPainted(true);
						// The bar value truncates: 0.257 gives 25, while the text uses
						// formatDecimal of 25.7 with zero places.
						progressBar.setValue((int) (100.0 * progress));
						progressBar.setString(new StringBuilder().append(
								Formats.formatDecimal(100.0 * progress, 0))
								.append("%").toString());
					}
					c = progressBar;
					break;
				}
				case Cents:
				case Dollars:
				case Percentage:
				case Quantity:
				case AvgPrice:
				case Fraction: {
					// Numbers are shown as their absolute value, with red text marking negatives;
					// for example -12.5 in a Cents column is formatted from 12.5 and drawn in red.
					if (value instanceof Number) {
						double v = ((Number) value).doubleValue();
						final boolean negative = v < 0;
						v = Math.abs(v);
						final JLabel label = (JLabel) super
								.getTableCellRendererComponent(table, value,
										isSelected, hasFocus, row, column);
						label.setHorizontalAlignment(SwingConstants.RIGHT);
						if (negative)
							label.setForeground(stale ? staleRed : Color.RED);
						else
							label.setForeground(stale ? staleBlack : Color.BLACK);
						// Cents uses this renderer's tickSize, Percentage scales by 100 and adds
						// "%", and Dollars and Quantity get zero places.
						switch (columnType) {
						case Cents:
							label.setText(Formats.formatDecimal(v, 2, tickSize));
							break;
						case Percentage:
							label.setText(new StringBuilder().append(
									Formats.formatDecimal(100.0 * v, 2))
									.append("%").toString());
							break;
						case AvgPrice:
							label.setText(Formats.formatDecimal(v, 4));
							break;
						case Fraction:
							label.setText(Formats.formatDecimal(v, 6));
							break;
						default:
							label.setText(Formats.formatDecimal(v, 0));
							break;
						}
						c = label;
						break;
					}
					// A non-numeric value in a numeric column is shown left-aligned as plain text.
					c = super.getTableCellRendererComponent(table, value,
							isSelected, hasFocus, row, column);
					final JLabel label = (JLabel) c;
					label.setHorizontalAlignment(SwingConstants.LEFT);
					label.setForeground(stale ? staleBlack : Color.BLACK);
					break;
				}
				// Unknown and any hint without its own case get the superclass label with a black
				// foreground and no alignment change.
				default:
					c = super.getTableCellRendererComponent(table, value,
							isSelected, hasFocus, row, column);
					c.setForeground(stale ? staleBlack : Color.BLACK);
					break;
				// The four date-like cases share one pattern: a Long is turned into the reused
				// Date, a Date is formatted with the matching shared format, and anything else is
				// rendered as is.
				case Date: {
					if (value instanceof Long) {
						datebuf.setTime((Long) value);
						value = datebuf;
					}
					if (value instanceof Date) {
						final JLabel label = (JLabel) super
								.getTableCellRendererComponent(table,
										simpleDateFormat.format(value),
										isSelected, hasFocus, row, column);
						label.setHorizontalAlignment(SwingConstants.LEFT);
						label.setForeground(stale ? staleBlack : Color.BLACK);
						c = label;
					} else
						c = super.getTableCellRendererComponent(table, value,
								isSelected, hasFocus, row, column);
					break;
				}
				case Time: {
					if (value instanceof Long) {
						datebuf.setTime((Long) value);
						value = datebuf;
					}
					if (value instanceof Date) {
						final JLabel label = (JLabel) super
								.getTableCellRendererComponent(table,
										simpleTimeFormat.format(value),
										isSelected, hasFocus, row, column);
						label.setHorizontalAlignment(SwingConstants.LEFT);
						label.setForeground(stale ? staleBlack : Color.BLACK);
						c = label;
					} else
						c = super.getTableCellRendererComponent(table, value,
								isSelected, hasFocus, row, column);
					break;
				}
				case DateTime: {
					if (value instanceof Long) {
						datebuf.setTime((Long) value);
						value = datebuf;
					}
					if (value instanceof Date) {
						final JLabel label = (JLabel) super
								.getTableCellRendererComponent(table,
										simpleDateTimeFormat.format(value),
										isSelected, hasFocus, row, column);
						label.setHorizontalAlignment(SwingConstants.LEFT);
						label.setForeground(stale ? staleBlack : Color.BLACK);
						c = label;
					} else
						c = super.getTableCellRendererComponent(table, value,
								isSelected, hasFocus, row, column);
					break;
				}
				case PcTime: {
					if (value instanceof Long) {
						datebuf.setTime((Long) value);
						value = datebuf;
					}
					if (value instanceof Date) {
						final JLabel label = (JLabel) super
								.getTableCellRendererComponent(table,
										uglyTimeFormat.format(value),
										isSelected, hasFocus, row, column);
						label.setHorizontalAlignment(SwingConstants.LEFT);
						label.setForeground(stale ? staleBlack : Color.BLACK);
						c = label;
					} else
						c = super.getTableCellRendererComponent(table, value,
								isSelected, hasFocus, row, column);
					break;
				}
				// Booleans become "True" or "False" and then share the String branch for
				// left-aligned black text.
				case Boolean:
					if (value instanceof Boolean)
						value = ((Boolean) value).booleanValue() ? "True"
								: "False";
					// falls through to plain left-aligned text
				case String: {
					if (value != null)
						value = value.toString();
					c = super.getTableCellRendererComponent(table, value,
							isSelected, hasFocus, row, column);
					final JLabel label = (JLabel) c;
					label.setHorizontalAlignment(SwingConstants.LEFT);
					label.setForeground(stale ? staleBlack : Color.BLACK);
					break;
				}
				}
			}
			// The background is set last so it overrides whatever the superclass or the progress
			// bar left behind.
			c.setBackground(backgroundColor);
			// A JProgressBar keeps the empty border set above; only labels get the focus border.
			if (c instanceof JLabel)
				((JLabel) c).setBorder(b);
			return c;
		}
	}

	/**
	 * Base label renderer: numbers show with two decimal places, and when summary is true row 0 is
	 * bold. The focus flag is always passed to super as false, so the default focus border is
	 * never drawn here.
	 */
	public static class SummaryLineRenderer extends DefaultTableCellRenderer {
		private boolean summary;

		SummaryLineRenderer(final boolean summary) {
			this.summary = summary;
		}

		@Override
		public Component getTableCellRendererComponent(final JTable table,
				final Object value, final boolean isSelected,
				final boolean hasFocus, final int row, final int column) {
			// summary renderers show the first row in bold
			final JLabel component = (JLabel) super
					.getTableCellRendererComponent(table,
							(value instanceof Number ? null : value),
							isSelected, false, row, column);
			// The Number was passed to super as null, so the text is set here instead of the
			// default toString.
			if (value instanceof Number)
				component.setText(Formats.formatDecimal(((Number) value)
						.doubleValue(), 2));
			// deriveFont builds a bold copy of the current font; other rows keep the font super
			// set.
			if (summary && row == 0)
				component.setFont(component.getFont().deriveFont(Font.BOLD));
			return component;
		}
	}

	/**
	 * Date renderers built on the shared date formats, one for each format.
	 */
	public static final SimpleDateFormatRenderer simpleDateFormatRenderer = new SimpleDateFormatRenderer(
			simpleDateFormat), simpleTimeFormatRenderer = new SimpleDateFormatRenderer(
			simpleTimeFormat), uglyTimeFormatRenderer = new SimpleDateFormatRenderer(
			uglyTimeFormat), simpleDateTimeFormatRenderer = new SimpleDateFormatRenderer(
			simpleDateTimeFormat);

	/**
	 * Formats Date values with the given format and renders everything else unchanged; a Long is
	 * not converted here, unlike in RenderableSummaryLineRenderer.
	 */
	private static class SimpleDateFormatRenderer extends
			DefaultTableCellRenderer {
		private final DateFormat df;

		public SimpleDateFormatRenderer(final DateFormat df) {
			this.df = df;
		}

		@Override
		public Component getTableCellRendererComponent(final JTable table,
				final Object value, final boolean isSelected,
				final boolean hasFocus, final int row, final int column) {
			if (value instanceof Date)
				return super.getTableCellRendererComponent(table, df
						.format((Date) value), isSelected,
						hasFocus, row, column);
			return super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);
		}
	}
}
