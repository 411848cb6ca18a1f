/*
 * Exposes a table model's contents as tab-separated plain text for the clipboard, streamed through
 * a pipe instead of being built as one string. The constructor links a piped output to a piped
 * input, wraps both ends in a UTF-8 writer and reader, and starts a daemon thread whose run()
 * writes the table into the pipe and then closes the writer. getTransferData hands out the reading
 * end for the single supported flavor. Cell text comes from DefaultTableFormats through fix(),
 * using each column's rendering hint when the model is a RenderableTableModel and Unknown
 * otherwise.
 */
package com.altemex.util.gui.table;

import com.altemex.util.io.PipedInputStream;
import com.altemex.util.io.PipedOutputStream;
import com.altemex.util.model.table.RenderableTableModel;
import com.altemex.util.model.table.SummarizingTableModel;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import javax.swing.table.TableModel;

public class TableClipboardAdapter implements Transferable, ClipboardOwner, Runnable
{
    private final PipedInputStream inputStream;
    private final PipedOutputStream outputStream;
    private final Writer writer;
    private final Reader reader;
    private final TableModel model;

    private final TextType textType = new TextType("text/plain");
    private final Charset charset = new Charset("UTF-8");
    private final TransferType transferType = new TransferType(Reader.class);

    /**
     * The three wrapper objects supply the pieces of the MIME string through toString, so the
     * flavor reads text/plain; charset=UTF-8; class=java.io.Reader.
     */
    private final DataFlavor flavor = new DataFlavor(textType +"; charset=" + charset + "; class=" + transferType, "Text");
    private final DataFlavor[] flavors = {flavor};

    protected static String fix(Object o, RenderableTableModel.ColumnType columnType)
    {
        return DefaultTableFormats.stringify(o, columnType);
    }

	public TableClipboardAdapter(TableModel model) throws IOException
    {
        inputStream = new PipedInputStream();
        outputStream = new PipedOutputStream(inputStream);
        // Charset here is the nested class, so the java.nio one is named in full; using
        // charset.name for both ends keeps the encoding written, read and declared in the flavor
        // the same.
        writer = new OutputStreamWriter(outputStream,java.nio.charset.Charset.forName(charset.name));
        reader = new InputStreamReader(inputStream, java.nio.charset.Charset.forName(charset.name));
        this.model = model;

        System.err.println("ClipboardAdapter created");

        // Writing starts at construction, before anyone asks for the data; as a daemon the thread
        // does not keep the JVM alive if the text is never read.
        Thread t = new Thread(this);
        t.setDaemon(true);
        t.start();
    }

    public void run()
    {
        System.err.println("BEGIN WRITING");

        try
        {
            int j;
            int i;
            int numcols = model.getColumnCount();
            int numrows = model.getRowCount();

            boolean skipARow = false;

            RenderableTableModel rModel = model instanceof RenderableTableModel ? (RenderableTableModel)model : null;

            // A summarizing model gets an extra leading block: one tab-separated line from row 0,
            // then a blank line. When getIncludeHeaderRow is true, that row 0 is the model's own
            // first row; otherwise it is row 0 of the separate summary model. With zero rows only
            // the two newlines are written.
            if (model instanceof SummarizingTableModel)
            {
                SummarizingTableModel summarizingTableModel = (SummarizingTableModel) model;
                skipARow = summarizingTableModel.getIncludeHeaderRow();
                TableModel summarySourceModel = skipARow ? summarizingTableModel : summarizingTableModel.getSummaryTableModel();

                if (numrows > 0)
                {
                    for (j = 0; j < numcols; j++)
                    {
                        writer.write(fix(summarySourceModel.getValueAt(0, j), rModel == null ? RenderableTableModel.ColumnType.Unknown : rModel.getRenderingHint(j)));
                        if (j<numcols-1) writer.write("\t");
                    }
                }
                writer.write("\n");

                writer.write("\n");
            }

            for(i=0;i<numcols;i++)
            {
                writer.write(model.getColumnName(i));
                if (i<numcols-1) writer.write("\t");
            }
            writer.write("\n");

            // Body rows start at 1 when row 0 already went out as the summary line, so it is not
            // written twice.
            for(i=skipARow ? 1 : 0;i<numrows;i++)
            {
                for(j=0;j<numcols;j++)
                {
                    writer.write(TableClipboardAdapter.fix(model.getValueAt(i,j), rModel == null ? RenderableTableModel.ColumnType.Unknown : rModel.getRenderingHint(j)));
                    if (j<numcols-1) writer.write("\t");
                }
                writer.write("\n");
            }

            System.err.println("DONE WRITING");

            // Closing also flushes characters still buffered in the OutputStreamWriter into the
            // pipe; without it the end of the text could stay unwritten.
            writer.close();
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }

    }

    /**
     * Every call returns the same reader object, the reading end of the one pipe; any other flavor
     * is refused.
     */
    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException
    {
        if(flavor.equals(this.flavor))
        {
            return reader;
        }
        else
        {
            throw new UnsupportedFlavorException(flavor);
        }
    }

    public DataFlavor[] getTransferDataFlavors()
    {
        return flavors;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        for(int i=0; i<flavors.length; i++)
        {
            if(flavor.equals(flavors[i]))
            {
                return true;
            }
        }
        return false;
    }

    public void lostOwnership(Clipboard clipboard,
                              Transferable contents)
    {
        System.err.println("LOST OWNERSHIP");
    }

    public static class TextType
    {
        private String type;

        private TextType(String type)
        {
            this.type = type;
        }

        public String toString()
        {
            return type;
        }
    }

    public static class Charset
    {
        private String name;
        private Charset(String name)
        {
            this.name = name;
        }

        public String toString()
        {
            return name;
        }
    }

    public static class TransferType
    {
        private Class dataClass;

        private TransferType(Class streamClass)
        {
            this.dataClass = streamClass;
        }

        public Class getDataClass()
        {
            return dataClass;
        }

        public String toString()
        {
            return dataClass.getName();
        }
    }
}
