// Stand-in of the host platform's API: receives what a reader finds in the sheets of a workbook.
package kd.bos.impt;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.poi.xssf.model.CommentsTable;

import com.alibaba.fastjson.JSONObject;

/**
 * The rows (cell texts and styles by column index), the column properties of the sheet being
 * read, its list validations and its comments.
 */
public abstract class SheetHandler {
    private final ColHolder colHolder = new ColHolder();
    private boolean interrupt;

    public abstract void handleRow(ParsedRow row);

    public void handleDataValidation(Set<CellValidation> cellValidations) {
    }

    public void handleSheetComments(Map<String, CommentsTable> comments) {
    }

    public ColHolder getColHolder() {
        return colHolder;
    }

    /** Whether reading is to stop. */
    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    /** The properties (such as "colWidth") of the columns of the sheet being read, by column index. */
    public static class ColHolder {
        private final Map<Integer, Map<String, Object>> colProperty = new HashMap<>();

        public Map<Integer, Map<String, Object>> getColProperty() {
            return colProperty;
        }
    }

    /** One row of a sheet: cell texts and cell styles by column index. */
    public static class ParsedRow {
        private final String sheetName;
        private final int rowNum;
        private final Map<Integer, String> data;
        private final Map<Integer, JSONObject> styles;

        public ParsedRow(String sheetName, int rowNum, Map<Integer, String> data, Map<Integer, JSONObject> styles) {
            this.sheetName = sheetName;
            this.rowNum = rowNum;
            this.data = data;
            this.styles = styles;
        }

        public String getSheetName() {
            return sheetName;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public Map<Integer, JSONObject> getStyles() {
            return styles;
        }
    }

    /** A list validation of a sheet: the cell range ("B5:B100 D5") and its formula. */
    public static class CellValidation {
        private final String sheetName;
        private final String range;
        private final String validation;

        public CellValidation(String sheetName, String range, String validation) {
            this.sheetName = sheetName;
            this.range = range;
            this.validation = validation;
        }

        public String getSheetName() {
            return sheetName;
        }

        public String getRange() {
            return range;
        }

        public String getValidation() {
            return validation;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof CellValidation)) {
                return false;
            }
            CellValidation that = (CellValidation) other;
            return Objects.equals(sheetName, that.sheetName) && Objects.equals(range, that.range)
                    && Objects.equals(validation, that.validation);
        }

        @Override
        public int hashCode() {
            return Objects.hash(sheetName, range, validation);
        }
    }
}
