/*
 * Holds what one SQL execution produced: statement text, an optional list of batched SQL strings,
 * optional bind-parameter sets and the elapsed duration. ScLogger fills a fresh instance per call
 * and hands it to log4j as the message object, so toString supplies the logged text. A non-null
 * SQL list marks the record as a batch.
 */
package com.melnenix.util.sqlcap.logging;

public class ExecutedStatementMetadata
        implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Static fields are excluded from serialization whether or not they are transient. The value
     * is read once from the line.separator system property.
     */
    private static final transient java.lang.String newline = System.getProperty("line.separator");
    private long duration;
    private java.util.List<String> sqlBatch;
    private java.util.List<String[]> params;
    private String stmt;

    public ExecutedStatementMetadata() {
        super();
        // Starts at -1 so an unset duration can be told apart from a real zero.
        duration = -1;
        stmt = null;
    }

    public long getDuration() {
        return duration;
    }

    public java.util.List<String> getSqls() {
        return sqlBatch;
    }

    public boolean isBatch() {
        return sqlBatch != null;
    }

    public java.util.List<String[]> getParameters() {
        return params;
    }

    public String getStatement() {
        return stmt;
    }

    public void setSqls(final java.util.List<String> statements) {
        sqlBatch = statements;
    }

    public void setDuration(final long duration) {
        this.duration = duration;
    }

    public void setParameters(final java.util.List<String[]> params) {
        this.params = params;
    }

    public void setStatement(final String stmt) {
        this.stmt = stmt;
    }

    public String toString() {
        StringBuilder sb = null;
        if (isBatch()) {
            sb = new StringBuilder("Statement: [")
                    .append(stmt)
                    .append("]  Duration: [").append(duration).append("]");

            // Batch SQL strings are appended only when there is no statement text, each followed
            // by a newline and placed directly after the closing bracket; e.g. batch ["A","B"]
            // with duration 5 renders as Statement: [null]  Duration: [5]A<nl>B<nl>.
            if ((stmt == null) && (sqlBatch != null)) {
                for (String sql : sqlBatch) {
                    sb.append(sql).append(newline);
                }
            }
        } else {
            sb = new StringBuilder("SQL: [")
                    .append(stmt)
                    .append("]  Duration: [").append(duration).append("]");
        }

        // Each parameter set gets its own line, e.g. {"1","x"} becomes bind => [1, x].
        if (params != null) {
            for (String[] paramSet : params) {
                sb.append(newline).append("bind => ").append(java.util.Arrays.toString(paramSet));
            }
        }

        return sb.toString();
    }
}
