package kz.zalvivo.plugins.metrics.models.events;

/**
 * A cell edited by hand in a data grid: the table, the column, the row's id and both values.
 */
public class DBManualCellChange {
    private String table;
    private String columnName;
    private String recordId;
    private String oldCellValue;
    private String newCellValue;

    public void setTable(String table) {
        this.table = table;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getOldCellValue() {
        return oldCellValue;
    }

    public void setOldCellValue(String oldCellValue) {
        this.oldCellValue = oldCellValue;
    }

    public String getNewCellValue() {
        return newCellValue;
    }

    public void setNewCellValue(String newCellValue) {
        this.newCellValue = newCellValue;
    }
}
