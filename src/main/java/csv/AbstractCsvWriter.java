/*
 * Serves as the base for CSV writers. writeAllRows walks the rows and asks the subclass to format
 * and write each one through a shared StringBuilder, recording an IOException rather than throwing
 * it. flush and close pass through to the wrapped Writer, and close flushes first.
 */
package csv;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractCsvWriter implements Closeable, Flushable {
    /**
     * Holds the IOException that stopped a writeAllRows run and is left unchanged after a
     * successful run; volatile so other threads see the latest value.
     */
    protected volatile IOException error;
    protected final Writer writer;
    protected String newline;

    public AbstractCsvWriter(Writer writer, String newline) {
        this.writer = writer;
        this.newline = newline;
    }

    // An IOException stops writing and is kept in error instead of being thrown.
    public void writeAllRows(Iterable<String[]> rows) {
        // One builder is reused across all rows.
        StringBuilder builder = new StringBuilder(1024);

        try {
            Iterator iterator = rows.iterator();

            while(iterator.hasNext()) {
                String[] row = (String[])iterator.next();
                // Every row is written with quoting forced on.
                this.writeRow(row, true, builder);
                // Cleared after each row because writeRow writes the builder's whole contents;
                // without this, each row would repeat all earlier ones.
                builder.setLength(0);
            }
        } catch (IOException e) {
            this.error = e;
        }

    }

    @Override
    public void close() throws IOException {
        // Flushed first so that buffered text reaches the target before the writer closes.
        this.flush();
        this.writer.close();
    }

    public void writeAll(List<String[]> rows) {
        this.writeAllRows(rows);
    }


    @Override
    public void flush() throws IOException {
        this.writer.flush();
    }

    protected abstract void writeRow(String[] row, boolean alwaysQuote, Appendable appendable) throws IOException;

}
