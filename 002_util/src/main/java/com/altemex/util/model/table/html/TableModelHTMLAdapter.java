/*
 * Writes a Swing TableModel as an HTML table to a Writer, optionally limited to chosen column
 * names. The model comes from the constructor or setModel, and columns are picked with addColumn
 * or addAllColumns. render then writes a header row of column names, any summary rows in bold, and
 * then the model's own rows. A boolean mask built while writing the header is passed to the static
 * writeTable, so summary and data rows keep the header's columns.
 */
package com.altemex.util.model.table.html;

import com.altemex.util.gui.table.DefaultTableFormats;
import com.altemex.util.model.table.RenderableTableModel;
import com.altemex.util.model.table.SummarizingTableModel;

import java.io.IOException;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Set;

import javax.swing.table.TableModel;

public class TableModelHTMLAdapter
{

	private TableModel model;
	/**
	 * Column names to include; empty means every column. Matching is by name, so every column
	 * sharing a chosen name is written.
	 */
	private final Set<String> columns = new HashSet<String>();

	public TableModelHTMLAdapter()
	{
		// do nothing
	}

    public TableModelHTMLAdapter( final TableModel model )
    {
        setModel( model );
    }

    public void setModel( final TableModel model )
    {
        this.model = model;
    }
    public void addColumn( final String name )
    {
        this.columns.add( name );
    }

    /**
     * Needs a model set first, since it reads that model's column names at the time of the call.
     */
    public void addAllColumns()
    {
        for ( int i = 0; i < this.model.getColumnCount(); i++ )
        {
            addColumn( this.model.getColumnName( i ) );
        }
    }

    public void render( final Writer writer )
            throws IOException
    {

        final RenderableTableModel rmodel = this.model instanceof RenderableTableModel ? ( RenderableTableModel ) this.model : null;
        // Summary rows are taken only from a SummarizingTableModel whose getIncludeHeaderRow is
        // false.
        final TableModel summaryModel = this.model instanceof SummarizingTableModel && !( ( SummarizingTableModel ) this.model ).getIncludeHeaderRow() ? ( ( SummarizingTableModel ) this.model ).getSummaryTableModel() : null;
        // a null mask means every column is written
        final boolean[] mask = this.columns.isEmpty() || this.model == null ? null : new boolean[ model.getColumnCount() ];

        // With no model nothing is written, not even an empty table tag.
        if ( this.model != null )
        {
            writer.write( "<table border=\"1\">" );
            writer.write( "<tr>" );
            for ( int i = 0; i < this.model.getColumnCount(); i++ )
            {
                if ( mask != null )
                {
                    // The mask is filled here, during the header loop, and writeTable reads it
                    // afterwards, so this loop must run before any rows are written.
                    mask[ i ] = this.columns.contains( this.model.getColumnName( i ) );
                }
                if ( mask == null || mask[ i ] )
                {
                    writer.write( "<td>" );
                    writer.write( this.model.getColumnName( i ) );
                    writer.write( "</td>" );
                }
            }
            writer.write( "</tr>" );

            if ( summaryModel != null )
            {
                // Summary rows sit between the header and the data rows, in bold.
                writeTable( summaryModel, writer, mask, true);
            }

            writeTable( this.model, writer, mask, false );
            writer.write( "</table>" );
        }
    }
    
    /**
     * Writes every row of the given model as a tr element, skipping columns whose mask entry is
     * false; a null mask keeps every column.
     */
    private static void writeTable( final TableModel model, final Writer writer, final boolean[] mask, final boolean bold )
            throws IOException
    {
        final RenderableTableModel rmodel = model instanceof RenderableTableModel ? ( RenderableTableModel ) model : null;

        for ( int i = 0; i < model.getRowCount(); i++ )
        {
            writer.write( "<tr>" );
            for ( int j = 0; j < model.getColumnCount(); j++ )
            {
                if ( mask == null || mask[ j ] )
                {
                    writer.write( "<td" );

                    Object o = model.getValueAt( i, j );
                    if ( rmodel != null )
                    {
                        final RenderableTableModel.ColumnType ct = rmodel.getRenderingHint( j );
                        final NumberFormat nf = DefaultTableFormats.getNumberFormat( ct );
                        // Only columns whose rendering hint has a number format are styled: the
                        // cell is right-aligned and a negative number is shown in red as its
                        // absolute value, so -12.5 is formatted from 12.5 and coloured red. A
                        // value that is not a Number is passed to the format unchanged.
                        if ( nf != null )
                        {
                            final String color = o instanceof Number ? ( ( Number ) o ).doubleValue() < 0 ? "red" : "black" : "black";
                            o = o instanceof Number ? Math.abs( ( ( Number ) o ).doubleValue() ) : o;
                            o = nf.format( o );
                            writer.write( new StringBuilder( " style='text-align:right;color:" ).append( color ).append( "'" ).toString() );
                        }
                    }
                    writer.write( ">" );
                    if (bold)
                    {
                        writer.write( "<b>" );
                    }
                    // Null cells become empty cells.
                    writer.write( o == null ? "" : o.toString() );
                    if (bold)
                    {
                        writer.write( "</b>" );
                    }
                    writer.write( "</td>" );
                }
            }
            writer.write( "</tr>" );
        }
    }
}
