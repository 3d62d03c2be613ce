/*
 * Holds three boxed counters about a line and the cursor, each null until its setter is called, so
 * callers can fill them one at a time.
 */
package kz.zalvivo.plugins.metrics.models;

public class LineStatistics {
    private Integer lineCount;
    private Integer lineNumber;
    private Integer cursorPosition;

    public LineStatistics() {

    }

    /**
     * True only when all three setters have been given non-null values; for example, after
     * setLineCount(10) and setLineNumber(3) alone it returns false.
     */
    public boolean isAllFieldsNotNull() {
        return lineCount != null && lineNumber != null && cursorPosition != null;
    }

    public Integer getLineCount() {
        return lineCount;
    }

    public Integer getLineNumber() {
        return lineNumber;
    }

    public Integer getCursorPosition() {
        return cursorPosition;
    }

    public void setLineCount(Integer lineCount) {
        this.lineCount = lineCount;
    }

    public void setLineNumber(Integer lineNumber) {
        this.lineNumber = lineNumber;
    }

    public void setCursorPosition(Integer cursorPosition) {
        this.cursorPosition = cursorPosition;
    }
}
