/*
 * Formats rows as CSV text and writes each row to the wrapped Writer. A field is wrapped in
 * escapeChar on both sides when quoting is forced or the field needs it, and inside a field that
 * needs quotes each special character is prefixed with quoteChar. With the defaults (comma, double
 * quote for both characters, and \n), the field a"b becomes "a""b". Null fields stay empty and
 * unquoted.
 */
package csv;

import java.io.IOException;
import java.io.Writer;

public class CsvWriter extends AbstractCsvWriter {

    protected final char quoteChar;
    protected final char escapeChar;
    protected final char separator;

    public CsvWriter(Writer writer) {
        // Defaults to a comma separator, and the chained constructors add double quotes and a \n
        // line end.
        this(writer, ',');
    }

    private void appendEscape(boolean alwaysQuote, Appendable appendable, Boolean needsQuote) throws IOException {
        // Appends the enclosing character when quoting is forced or the field requires it, unless
        // escapeChar is the null character.
        if (alwaysQuote || needsQuote) {
            if (escapeChar != '\0')
                appendable.append(escapeChar);
        }
    }

    protected void appendChar(Appendable appendable, char ch) throws IOException {
        // A quoteChar of '\0' disables the prefix.
        if (quoteChar != '\0' && isSpecialChar(ch)) appendable.append(quoteChar);
        appendable.append(ch);
    }

    protected void appendEscaped(String line, Appendable appendable) throws IOException {
        for (int j = 0; j < line.length(); j++) {
            char nextChar = line.charAt(j);
            appendChar(appendable, nextChar);
        }
    }

    protected boolean requiresQuotes(String data) {
        // A field needs quotes if it contains escapeChar, quoteChar, the separator, \n or \r.
        return data.indexOf(escapeChar) != -1 ||
                data.indexOf(quoteChar) != -1 ||
                data.indexOf(separator) != -1 ||
                data.contains("\n") ||
                data.contains("\r");
    }

    @Override
    protected void writeRow(String[] line, boolean writeEscaped, Appendable appenderable) throws IOException {
        // A null row writes nothing, not even a line end.
        if (line == null) return;

        for (int i = 0; i < line.length; i++) {
            // The separator goes before every field except the first, so a null field still
            // occupies its slot: {"a", null, "b"} with forced quoting gives "a",,"b".
            if (i != 0) appenderable.append(separator);
            String nextElement = line[i];

            if (nextElement == null) {
                continue;
            }

            Boolean requiresQuote = requiresQuotes(nextElement);
            appendEscape(writeEscaped, appenderable, requiresQuote);
            if (requiresQuote) {
                appendEscaped(nextElement, appenderable);
            } else {
                appenderable.append(nextElement);
            }

            appendEscape(writeEscaped, appenderable, requiresQuote);
        }
        appenderable.append(this.newline);
        // Writes the appendable's entire contents, so it must hold only this row when writeRow is
        // called.
        writer.write(appenderable.toString());
    }

    protected boolean isSpecialChar(char nextChar) {
        // With escapeChar '\0', the separator, '\0' and \n also count as special; otherwise only
        // escapeChar and quoteChar do.
        return escapeChar == '\0' ?
                (nextChar == escapeChar || nextChar == quoteChar || nextChar == separator || nextChar == '\n') :
                (nextChar == escapeChar || nextChar == quoteChar);
    }

    @Deprecated
    public CsvWriter(Writer writer, char separatorChar) {
        this(writer, separatorChar, '"');
    }

    @Deprecated
    public CsvWriter(Writer writer, char separatorChar, char escapeChar) {
        this(writer, separatorChar, escapeChar, '"');
    }


    @Deprecated
    public CsvWriter(Writer writer, char separatorChar, char escapeChar, char quoteChar) {
        this(writer, separatorChar, escapeChar, quoteChar, "\n");
    }
    
    public CsvWriter(Writer writer, char separator, char escapeChar, char quoteChar, String lineEnd) {
        super(writer, lineEnd);
        this.quoteChar = quoteChar;
        this.escapeChar = escapeChar;
        this.separator = separator;
    }

}
