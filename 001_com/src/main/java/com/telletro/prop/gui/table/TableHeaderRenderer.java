package com.telletro.prop.gui.table;

import com.telletro.prop.model.table.FilteredTableModel;
import com.telletro.prop.model.table.SortedTableModel;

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
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.table.TableCellRenderer;

/**
 * Renders table columns with appropriate look-and-feel
 * and draws the sort-indicator arrows in the header button per column.
 * The key to the sort-indicator arrows is that they must reflect the column sort order.
 * This class relies on the {@link SortedTableModel} to know what sort order a column has.
 * To use this renderer, do the following:
 * <pre>
 * JTableHeader header = jtable.getTableHeader(); header.setReorderingAllowed(true);
 * header.setDefaultRenderer(new TableHeaderRenderer(0));
 * </pre>
 * <p>
 * {@link TableHeaderRenderer} also takes a starting character index:
 * capital letters before that index do not start a new part.
 * </p>
 * Columns are parsed so that a vector of parts can be displayed.
 * In this manner each camel case part is displayed as a newline section of the column header.
 * For example, the header "originalCamelCase" when parsed would display 3 lines:
 * <pre>
 * original
 * Camel
 * Case
 * </pre>
 * A header containing an underscore is instead split into the parts before and after it.
 */
public class TableHeaderRenderer extends JList implements TableCellRenderer
{
    /**
     * Icons used to display column sort order.
     */
    protected Icon mAscending=new AscendingIcon(),mDescending=new DescendingIcon(),mNull=new NullIcon();

    /**
     * Icon that reflects the column sort order.
     */
    protected Icon currentIcon=null;
    
    /**
     * Whether currently filtered.
     */
    protected boolean filtered;
    
    /**
     * Character index at which to start looking for capital letters.
     */
    protected int startColumn=0;
    
    /**
     * Color to use for column headers AFTER a column has been filtered.
     */
    protected Color filterColor;
    
    /**
     * Create a table header cell renderer.
     * Create the list, setup its look-n-feel.  Add a custom cell renderer.
     *
     * @param pStartColumn    character index at which to start splitting on capital letters
     */
    public TableHeaderRenderer(int pStartColumn)
    {
        // Capital letters at indexes below this one never start a new part, so a leading prefix
        // stays on the first line.
        startColumn=pStartColumn;
        setOpaque(true);
        setLayout(new BorderLayout());
        setForeground(UIManager.getColor("TableHeader.foreground"));
        setBackground(UIManager.getColor("TableHeader.background"));
        // Computed once from the header background, so a later look-and-feel change does not
        // update the filtered shade.
        filterColor=getBackground().darker();
        Border border=new EtchedBorder();
        setBorder(border);
        MyCellRenderer renderer=new MyCellRenderer();
        renderer.setHorizontalAlignment(DefaultListCellRenderer.CENTER);
        renderer.setHorizontalTextPosition(DefaultListCellRenderer.LEFT);
        setCellRenderer(renderer);
    }

    /**
     * Draw the list when element is recycled.  {@inheritDoc}
     */
    public Component getTableCellRendererComponent(JTable pTable,Object pValue,boolean pSelected,boolean pHasFocus,int pRow,int pColumn)
    {
        setFont(pTable.getFont());
        // A null value becomes empty text, which still yields one empty part below.
        String text=(pValue==null)?"":pValue.toString();
        // Only the first underscore splits: "a_b_c" gives "a" and "b_c", and camel case is then
        // ignored.
        int xidx=text.indexOf('_');
        // One renderer instance serves every header cell, so the parts from the previous column
        // must be dropped first.
        parts.clear();
        if (xidx<0)
            {
            int previous=0;
            // split on capital letters
            for (int i=startColumn;i<text.length();i++)
            {
                if (Character.isUpperCase(text.charAt(i)))
                    {
                    parts.addElement(text.substring(previous,i));
                    previous=i;
                }
            }
            // The trailing part is always added, so the list never has zero lines.
            parts.addElement(text.substring(previous,text.length()));
        }
        else
        {
            parts.addElement(text.substring(0,xidx));
            parts.addElement(text.substring(xidx+1,text.length()));
        }
        setListData(parts);

        // get the column sort to show
        pColumn=pTable.getColumnModel().getColumn(pColumn).getModelIndex();
        // set the icon we want
        if (pTable.getModel() instanceof SortedTableModel)
        {
            SortedTableModel model=(SortedTableModel)pTable.getModel();
            switch (model.getSort(pColumn))
            {
                case None      :currentIcon=mNull;break;
                // The Abs variants draw the same arrows as the plain directions.
                case AbsAscending:
                case Ascending :currentIcon=mAscending;break;
                case AbsDescending:
                case Descending:currentIcon=mDescending;break;
                default:break;
            }
        }
        else
            currentIcon=mNull;

        // The filtered flag is read by MyCellRenderer when the list cells paint, so it must be set
        // before this method returns.
        if (pTable.getModel() instanceof FilteredTableModel)
        {
            FilteredTableModel ftm=(FilteredTableModel)pTable.getModel();
            filtered=ftm.isFiltered(pColumn);
        }
        else
            filtered=false;

        return this;
    }

    /**
     * Returns the preferred size of the element.
     * The specified size is just the super-defined size of the {@link JList}. {@inheritDoc}
     */
    public Dimension getPreferredSize()
    {
        return super.getPreferredSize();
    }

    /**
     * Invert something if needed.  Returns complement (1-n) value if needed, otherwise value.
     */
    float invertAsNeed(float pBright,boolean pNeed)
    {
        // Mirrors brightness around 0.5, for example 0.2 becomes 0.8; applied twice it gives back
        // the value.
        return pNeed?(1.0f-pBright):pBright;
    }
    //======================= Internal Classes =======================
    /**
     * Icon that indicates ascending order.
     */
    public class AscendingIcon extends NullIcon
    {
        /**
         * Paint the icon and let the superclass answer the size questions.  {@inheritDoc}
         */
        public void paintIcon(Component pComponent,Graphics pGraphics,int pX,int pY)
        {
            // Apex at the top; the 6 by 6 triangle fills the size that NullIcon reports.
            int[] xx={pX,pX+3,pX+6};
            int[] yy={pY+6,pY,pY+6};

            Color initialColor=pGraphics.getColor();
            float[] initial=
            Color.RGBtoHSB(initialColor.getRed(),
                           initialColor.getGreen(),
                           initialColor.getBlue(),
                           null);
            // Brightness is scaled from the light side of the scale. For a dark colour of 0.2 it
            // becomes 0.8, and inverting back gives a line of 0.44 and a fill of 0.72, both
            // lighter than the colour. For 0.8 the line is 0.56 and the fill 0.28.
            boolean need=initial[2]<0.5f;
            initial[2]=invertAsNeed(initial[2],need);
            Color line=Color.getHSBColor(initial[0],initial[1],invertAsNeed(initial[2]*0.7f,need));
            Color fill=Color.getHSBColor(initial[0],initial[1],invertAsNeed(initial[2]*0.35f,need));
            pGraphics.setColor(fill);
            pGraphics.fillPolygon(xx,yy,3);
            pGraphics.setColor(line);
            pGraphics.drawPolygon(xx,yy,3);
        }
    }

    /**
     * Icon that indicates descending order.
     */
    public class DescendingIcon extends NullIcon
    {
        public DescendingIcon()
        {}

        /**
         * Paint the icon and let the superclass answer the size questions.  {@inheritDoc}
         */
        public void paintIcon(Component pComponent,Graphics pGraphics,int pX,int pY)
        {
            int[] xx={pX,pX+3,pX+6};
            // Same as the ascending triangle with the apex flipped to the bottom.
            int[] yy={pY,pY+6,pY+0};

            Color initialColor=pGraphics.getColor();
            float[] initial=
            Color.RGBtoHSB(initialColor.getRed(),
                           initialColor.getGreen(),
                           initialColor.getBlue(),
                           null);
            boolean need=initial[2]<0.5f;
            initial[2]=invertAsNeed(initial[2],need);
            Color line=Color.getHSBColor(initial[0],initial[1],invertAsNeed(initial[2]*0.7f,need));
            Color fill=Color.getHSBColor(initial[0],initial[1],invertAsNeed(initial[2]*0.35f,need));
            pGraphics.setColor(fill);
            pGraphics.fillPolygon(xx,yy,3);
            pGraphics.setColor(line);
            pGraphics.drawPolygon(xx,yy,3);
        }
    }

    /**
     * Blank icon used when no sort order is shown.
     */
    public class NullIcon implements Icon
    {
        /**
         * Returned as the "null" size of the icon. 
         */
        public int getIconHeight()
        {
            // All three icons report 6 by 6, so the header text does not shift when the sort state
            // changes.
            return 6;
        }

        /**
         * Returned as the "null" size of the icon. 
         */
        public int getIconWidth()
        {
            return 6;
        }
        
        /**
         * Paints nothing.
         */
        public void paintIcon(Component pComponent,Graphics pGraphics,int pX,int pY)
        {

        }
    }
    private Vector<String> parts=new Vector<String>();

    /**
     * Table header rendering version of the list renderer.
     */
    class MyCellRenderer extends DefaultListCellRenderer implements ListCellRenderer<Object>
    {
        /**
         * Call-back for recycled components.
         * Configures the look and feel of the current header cell.  {@inheritDoc}
         */
        public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean cellHasFocus)
        {
            value=(value==null)?"":value;
            String text=value.toString();
            setText(text);
            // Every line of the header shares the shade, so the whole column header marks the
            // filter.
            if (filtered)
                setBackground(filterColor);
            else
                setBackground(UIManager.getColor("TableHeader.background"));
            // Only the first header line carries the sort arrow; the others get the blank icon to
            // keep their text aligned.
            setIcon(index>0?mNull:currentIcon);
            setEnabled(list.isEnabled());
            setFont(list.getFont());
            setOpaque(true);
            return this;
        }

    }
}
