/*
 * Writes a Swing TableModel out as an HTML table. It writes a header row of column names first.
 * Then, for a summarizing model whose getIncludeHeaderRow() is false, it writes the summary
 * model's rows in bold. The model's own rows come last. Names given to addColumn pick which
 * columns appear, and an empty set means all of them. In a RenderableTableModel, a column whose
 * hint has a number format is written as right-aligned absolute values, red when negative; every
 * cell value goes through escapeHtml.
 */
package com.telletro.prop.model.table.html;

import com.telletro.prop.gui.table.DefaultTableFormats;
import com.telletro.prop.model.table.RenderableTableModel;
import com.telletro.prop.model.table.SummarizingTableModel;

import java.io.IOException;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Set;

import javax.swing.table.TableModel;

public class TableModelHTMLAdapter {

	private TableModel model;
	/**
	 * Columns are matched by name, so two columns that share a name are shown or hidden together.
	 */
	private final Set<String> columns = new HashSet<String>();

	public TableModelHTMLAdapter() {
	}

	public TableModelHTMLAdapter(TableModel model) {
		setModel(model);
	}

	public void setModel(TableModel model) {
		this.model = model;
	}

	public void addColumn(String name) {
		columns.add(name);
	}

	/**
	 * A model must be set first, since this reads the model's column count and names.
	 */
	public void addAllColumns() {
		for (int i = 0; i < this.model.getColumnCount(); i++) {
			addColumn(model.getColumnName(i));
		}
	}

	public void render(Writer writer) throws IOException {
		RenderableTableModel rmodel = model instanceof RenderableTableModel ? (RenderableTableModel) model
				: null;
		// When getIncludeHeaderRow() returns true, no separate bold summary section is written.
		TableModel summaryModel = model instanceof SummarizingTableModel
				&& !((SummarizingTableModel) model).getIncludeHeaderRow() ? ((SummarizingTableModel) model)
				.getSummaryTableModel()
				: null;
		// a null mask means every column is written
		boolean[] mask = columns.isEmpty() ? null : new boolean[model
				.getColumnCount()];
		if (this.model != null) {
			writer.write("<table border=\"1\">");
			writer.write("<tr>");
			for (int i = 0; i < model.getColumnCount(); i++) {
				// The mask is filled while the header is written, so writeTable later skips the
				// same column indexes in both the summary rows and the data rows.
				if (mask != null)
					mask[i] = columns.contains(model.getColumnName(i));
				if (mask == null || mask[i]) {
					writer.write("<td>");
					writer.write(model.getColumnName(i));
					writer.write("</td>");
				}
			}
			writer.write("</tr>");
			if (summaryModel != null) {
				writeTable(summaryModel, writer, mask, true);
			}
			writeTable(model, writer, mask, false);
			writer.write("</table>");
		}
	}

	/**
	 * Replaces the five HTML-special characters with entities, e.g. a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;.
	 */
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static void writeTable(TableModel model, Writer writer,
			boolean[] mask, boolean bold) throws IOException {
		RenderableTableModel rmodel = model instanceof RenderableTableModel ? (RenderableTableModel) model
				: null;
		for (int i = 0; i < model.getRowCount(); i++) {
			writer.write("<tr>");
			for (int j = 0; j < model.getColumnCount(); j++) {
				// A null mask lets every column through.
				if (mask != null && !mask[j]) {
					continue;
				}
				writer.write("<td");
				Object o = model.getValueAt(i, j);
				if (rmodel != null) {
					RenderableTableModel.ColumnType ct = rmodel.getRenderingHint(j);
					NumberFormat nf = DefaultTableFormats.getNumberFormat(ct);
					if (nf != null) {
						// A value of -12.5 gets the color red and is then written as the formatted
						// 12.5, so the sign shows only as color; non-numbers stay black and
						// unformatted.
						String color = o instanceof Number ? ((Number) o)
								.doubleValue() < 0 ? "red" : "black" : "black";
						o = o instanceof Number? Math.abs(((Number) o).doubleValue()) : o;
						o = o instanceof Number ? nf.format(o) : o;
						writer.write(" style='text-align:right;color:"+color+"'");
					}
				}
				writer.write(">");
				if (bold)
					writer.write("<b>");
				writer.write(o == null ? "" : escapeHtml(o.toString()));
				if (bold)
					writer.write("</b>");
				writer.write("</td>");
			}
			writer.write("</tr>");
		}
	}

}
