/*
 * Renders a table header cell as a small list whose rows are pieces of the column title, with a
 * sort-direction triangle on the first piece and a darker background for filtered columns.
 * getTableCellRendererComponent splits the title, maps the view column to its model index, and
 * stores the sort icon and filter flag in fields. The inner MyCellRenderer reads those fields as
 * the list paints, so the one renderer instance is reconfigured on every header cell call.
 */
package com.altemex.util.gui.table;

import com.altemex.util.model.table.FilteredTableModel;
import com.altemex.util.model.table.SortedTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.table.TableCellRenderer;

public class TableHeaderRenderer extends JList implements TableCellRenderer
{
	protected Icon mAscending = new AscendingIcon();
	protected Icon mDescending = new DescendingIcon();
	protected Icon mNull = new NullIcon();
	protected Icon currentIcon = null;
	protected boolean filtered;

	/**
	 * Index from which the camel-case scan looks for upper-case letters; a capital before it never
	 * starts a new piece.
	 */
	protected int startColumn = 0;

	protected Color filterColor;
	
	public TableHeaderRenderer(int startColumn)
	{
		this.startColumn = startColumn;

		setOpaque(true);

		setLayout(new BorderLayout());
		setForeground(UIManager.getColor("TableHeader.foreground"));
	    setBackground(UIManager.getColor("TableHeader.background"));

		filterColor = getBackground().darker();

		Border	border;

		border = new EtchedBorder();
		setBorder(border);

		MyCellRenderer	cellRenderer;
		// NOTE: the following constants are defined by the SwingConstants interface
		cellRenderer = new MyCellRenderer();
		cellRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		cellRenderer.setHorizontalTextPosition(SwingConstants.LEFT);
		setCellRenderer(cellRenderer);

	}

	private Vector<String> headerParts = new Vector<String>();

	public Component getTableCellRendererComponent(
		JTable pTable, Object	pValue, boolean pSelected, boolean pHasFocus, int pRow, int pColumn)
	{
		// The receiver itself is returned as the rendering component

		// Set the font as a way to ensure the header is drawn with the same
		// font as that of the table.
		setFont(pTable.getFont());

		String	text;
		text = (pValue == null) ? "" : pValue.toString();

		int ind = text.indexOf('_');

		headerParts.clear();

		// Split the header at the underscore, or else before each upper case letter
		if (ind < 0)
		{
			// With startColumn 1, TotalNetValue splits into Total, Net and Value; with startColumn
			// 0 the capital at index 0 would first add an empty piece.
			int previous = 0;
			for (int i = startColumn; i < text.length(); i++)
			{
				if (Character.isUpperCase(text.charAt(i)))
				{
					headerParts.addElement(text.substring(previous, i));
					previous = i;
				}
			}
			headerParts.addElement(text.substring(previous, text.length()));
		}
		else
		{
			// Only the first underscore counts, so a_b_c gives a and b_c.
			headerParts.addElement(text.substring(0, ind));
			headerParts.addElement(text.substring(ind + 1, text.length()));
		}

		setListData(headerParts);

		// NOTE: we must figure out the column data from the pColumn
		// information. This is essential because the user may reorder
		// columns freely, thus messing with our original idea of the data
		// column.
		pColumn = pTable.getColumnModel().getColumn(pColumn).getModelIndex();

		// Ascending and AbsAscending share the up triangle and the two descending kinds share the
		// down one; models without sorting get the blank icon.
		if (pTable.getModel() instanceof SortedTableModel)
		{
			SortedTableModel	itm;
			itm = (SortedTableModel) pTable.getModel();

			switch (itm.getSort(pColumn))
			{
				case None:
					currentIcon = mNull;
					break;
				case Ascending:
				case AbsAscending:
					currentIcon = mAscending;
					break;
				case Descending:
				case AbsDescending:
					currentIcon = mDescending;
					break;
			}
		}
		else
		{
			currentIcon = mNull;
		}

		if (pTable.getModel() instanceof FilteredTableModel)
		{
			FilteredTableModel ftm = (FilteredTableModel)pTable.getModel();
			filtered = ftm.isFiltered(pColumn);
		}
		else
		{
			filtered = false;
		}
		return this;
	}

	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		
		return d;
	}
	
	/**
	 * Returns 1 - pBright when pNeed is set, else pBright unchanged.
	 */
	float invertAsNeed(float pBright, boolean pNeed)
	{
		return pNeed ? 1 - pBright : pBright;
	}

	/**
	 * A 6 by 6 icon that paints nothing; it reserves the space of the sort triangle, and both
	 * triangle icons inherit its size.
	 */
	public class NullIcon implements Icon
	{
		public int getIconHeight()
		{
			return 6;
		}

		public int getIconWidth()
		{
			return 6;
		}

		public void paintIcon(Component	pComponent, Graphics pGraphics, int pX, int pY)
		{
		}
	}

	public class AscendingIcon extends NullIcon
	{
		public void paintIcon(Component	pComponent, Graphics pGraphics, int pX, int pY)
		{
			// simple triangle pointing upwards defined as a
			// polygon that is then painted

			int		xx[] = new int[]{pX, pX + 3, pX + 6};
			// Points (x, y+6), (x+3, y), (x+6, y+6) put the apex at the top centre of the 6 by 6
			// box.
			int		yy[] = new int[]{pY + 6, pY, pY + 6};

			// Colors come from the graphics' current color in HSB. A dark color (brightness below
			// 0.5) is mirrored, scaled and mirrored back: for black, brightness 0 becomes 1, the
			// outline gets 1 - 0.7 = 0.3 and the fill 1 - 0.35 = 0.65; for white they are 0.7 and
			// 0.35.
			Color c = pGraphics.getColor();
			float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
			boolean need = hsb[2] < .5f;
			hsb[2] = invertAsNeed(hsb[2], need);
			Color top = Color.getHSBColor(hsb[0], hsb[1], invertAsNeed(hsb[2] * .7f,need));
			Color bottom = Color.getHSBColor(hsb[0], hsb[1], invertAsNeed(hsb[2] * .35f,need));
			pGraphics.setColor(bottom);
			pGraphics.fillPolygon(xx, yy, 3);
			pGraphics.setColor(top);
			pGraphics.drawPolygon(xx, yy, 3);
		}
	}

	public class DescendingIcon extends NullIcon
	{
		public void paintIcon(Component	pComponent, Graphics pGraphics, int pX, int pY)
		{
			// simple triangle pointing downwards defined as a
			// polygon that is then painted

			int		xx[] = new int[]{pX, pX + 3, pX + 6};
			// Mirror of the ascending triangle, with the apex at (x+3, y+6); colors are derived
			// the same way.
			int		yy[] = new int[]{pY, pY + 6, pY + 0};

			Color c = pGraphics.getColor();
			float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
			boolean need = hsb[2] < .5f;
			hsb[2] = invertAsNeed(hsb[2], need);
			Color top = Color.getHSBColor(hsb[0], hsb[1], invertAsNeed(hsb[2] * .7f,need));
			Color bottom = Color.getHSBColor(hsb[0], hsb[1], invertAsNeed(hsb[2] * .35f,need));
			pGraphics.setColor(bottom);
			pGraphics.fillPolygon(xx, yy, 3);
			pGraphics.setColor(top);
			pGraphics.drawPolygon(xx, yy, 3);

		}
	}
	
	/**
	 * Paints each title piece, taking background and icon from the fields set by the last
	 * getTableCellRendererComponent call.
	 */
	class MyCellRenderer extends DefaultListCellRenderer implements ListCellRenderer<Object>
	{
		public Component getListCellRendererComponent(
			JList pList, Object	pValue, int	pIndex, boolean	pIsSelected, boolean pCellHasFocus)
		{
			pValue = (pValue == null) ? "" : pValue;
			String text = pValue.toString();
            setText(text);

			if (filtered)
			{
				setBackground(filterColor);
			}
			else
			{
				setBackground(UIManager.getColor("TableHeader.background"));
			}
		
			// Only the first piece carries the sort icon; later pieces get the blank 6 by 6 icon
			// instead.
			setIcon((pIndex > 0) ? mNull : currentIcon);
            		
			setEnabled(pList.isEnabled());
			setFont(pList.getFont());
			setOpaque(true);
		
			return this;
		}
	}
	
}
