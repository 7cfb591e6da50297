/*
 * Copies the parsed rows of an imported workbook into a streaming SXSSF workbook and blanks
 * configured columns in the data rows. handleRow creates each output sheet the first time its name
 * appears. It also sets flags for whether that sheet is the data sheet or the hidden dropdown
 * sheet, and these flags stay set until the next new sheet, so rows of one sheet are expected to
 * arrive together. On the data sheet, row index 2 holds field keys that decide which columns to
 * blank, and row index 3 holds titles that are styled, sized and kept; later rows are blanked in
 * the chosen columns. handleDataValidation and handleSheetComments then rebuild list validations
 * and title comments on the sheets that handleRow created, so they depend on handleRow having run
 * first.
 */
package kd.sys.ricc.business.impt;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.plugin.impt.ImportHelper;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.common.util.StringUtils;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;

@SuppressWarnings("unused")
public class BillCoverSheetHandler extends SheetHandler {

    /**
     * Style JSON key for the font colour index, which getCellStyle reads back.
     */
    private static final String KEY_COLOR = "color";

    /**
     * Zero-based row indexes on the data sheet: index 2 carries field keys such as
     * "creator.number" and index 3 the visible titles; rows up to index 3 are never blanked.
     */
    private static final int FIELDTITLE_ROW_INDEX = 3;
    private static final int FIELDNAME_ROW_INDEX = 2;
    //表头所在行索引
    private static final int HEAD_ROW_INDEX = 0;
    private static final int FIRSTDATA_ROW_INDEX = 4;
    /**
     * Only the sheet with exactly this name gets title styling, column blanking and comment
     * copying.
     */
    private static final String DATA_SHEET_NAME = "sheet1";
    private static final String DROPDOWN_ITEMS_SHEET_NAME = "dropdown_items_sheet";
    private static final Log log = LogFactory.getLog(BillCoverSheetHandler.class);
    /**
     * Last zero-based column index of an .xlsx sheet; validation ranges are clipped to it.
     */
    private static final int MAX_COL_COUNT = 16383;
    /**
     * Field keys whose columns are blanked in data rows, compared with the part of each row-2 key
     * before the first dot.
     */
    private final List<String> coverProps;
    /**
     * Filled once from row index 2 of the data sheet and read by cover for every later row.
     */
    private final Set<Integer> needCoverCols = new HashSet<>();
    private final String entityNumber;
    /**
     * Output sheet for each source sheet name; a name missing here tells handleRow to create the
     * sheet.
     */
    private final Map<String, SXSSFSheet> sheets = new HashMap<>();
    /**
     * Styles cached under the key built in getCellStyle, so cells with the same format, fill, font
     * colour and alignment share one CellStyle instead of creating one per cell.
     */
    private final Map<String, CellStyle> styles = new HashMap<>();
    /**
     * Title row (index 3) for each sheet name, kept so handleSheetComments can attach comments
     * after all rows are written.
     */
    private final Map<String, SXSSFRow> nameRows = new HashMap<>();
    private SXSSFWorkbook book;
    /**
     * These flags describe the sheet that initSheet created most recently, not necessarily the
     * sheet of the current row.
     */
    private boolean isDropdownItemsSheet = false;
    private boolean isDataSheet = false;
    /**
     * Row being handled, shared with the handle*Sheet helpers instead of being passed to them.
     */
    private ParsedRow currentParsedRow;


    /**
     * A null book is allowed; initSheet then creates one on first use.
     */
    public BillCoverSheetHandler(final SXSSFWorkbook book, final List<String> coverProps,
            final String entityNumber) {
        this.book = book;
        this.coverProps = coverProps;
        this.entityNumber = entityNumber;
        super.setInterrupt(false);
    }

    /**
     * 只调用一次
     *
     * @param fieldNameRow 字段的标识信息
     */
    private void loadNeedCoverColIndexes(final Row fieldNameRow) {
        // Uses the last cell number as the upper bound, so a gap in the row leaves later columns
        // read; a missing cell is skipped.
        for (int colIndex = 0; colIndex < fieldNameRow.getLastCellNum(); colIndex++) {
            Cell cell = fieldNameRow.getCell(colIndex);
            if (cell == null) {
                continue;
            }
            // The key row is read as text. A dotted key is matched on its first part. Example:
            // with coverProps ["creator"] and keys "billno", "creator.number", "creator" in
            // columns 0 to 2, columns 1 and 2 are marked. A key made only of dots splits to an
            // empty array, and the length check skips it.
            String fieldName = cell.getStringCellValue();
            if (fieldName.contains(".")) {
                String[] fieldNameSplits = fieldName.split("\\.");
                if (fieldNameSplits.length > 0) {
                    markNeedCoverCol(coverProps, colIndex, fieldNameSplits[0]);
                }
            } else {
                markNeedCoverCol(coverProps, colIndex, fieldName);
            }
        }
    }

    /**
     * needCoverCols is a set, so a name repeated in coverProps still marks the column once; an
     * empty coverProps marks nothing.
     */
    private void markNeedCoverCol(final List<String> coverProps, final int colIndex, final String colFieldName) {
        for (String coverProp : coverProps) {
            if (colFieldName.equals(coverProp)) {
                needCoverCols.add(colIndex);
            }
        }
    }

    /**
     * Writes the cells first, then lets coverBillCreateInfo read or blank them. The order matters:
     * the key row must already exist in the output before its keys are loaded, and data cells must
     * exist before they can be blanked.
     */
    @Override
    public void handleRow(final ParsedRow row) {
        SXSSFSheet sheet = sheets.get(row.getSheetName());
        if (sheet == null) {
            sheet = initSheet(row.getSheetName());
        }

        this.currentParsedRow = row;
        int currRowNum = this.currentParsedRow.getRowNum();
        if (isDataSheet) {
            handleDataSheet(sheet, currRowNum);
            coverBillCreateInfo(sheet, currRowNum);
        } else if (isDropdownItemsSheet) {
            handleDropdownSheet(sheet, currRowNum);
        } else {
            handleOtherSheet(sheet, currRowNum);
        }
    }

    /**
     * Creates the output sheet and resets both flags from its name. A workbook made here keeps
     * 3000 rows per sheet in memory and flushes older ones. Only the first sheet created gets
     * column 0 set to 10000 units of 1/256 character, about 39 characters.
     */
    private SXSSFSheet initSheet(final String sheetName) {
        if (book == null) {
            book = new SXSSFWorkbook(3000);
        }
        SXSSFSheet sheet = book.createSheet(sheetName);
        if (sheets.isEmpty()) {
            sheet.setColumnWidth(0, 10000);
        }
        isDropdownItemsSheet = DROPDOWN_ITEMS_SHEET_NAME.equals(sheetName);
        if (isDropdownItemsSheet) {
            // The sheet is hidden rather than left out because the validation formulas handled
            // below refer to it by name.
            int sheetIndex = book.getSheetIndex(DROPDOWN_ITEMS_SHEET_NAME);
            sheet.getWorkbook().setSheetHidden(sheetIndex, true);
        }
        isDataSheet = DATA_SHEET_NAME.equals(sheetName);
        sheets.put(sheetName, sheet);
        return sheet;
    }

    /**
     * The title row's style JSON is changed before writing: it gets a grey 25% fill, and a red
     * font when the title starts with "*". getCellStyle then builds or reuses a style that
     * includes these values.
     */
    private void handleDataSheet(final SXSSFSheet sheet, final int currRowNum) {
        SXSSFRow curRow = getRow(sheet, currRowNum);
        for (Map.Entry<Integer, String> entry : this.currentParsedRow.getData().entrySet()) {
            JSONObject styleObj = this.currentParsedRow.getStyles().get(entry.getKey());
            int cellIndex = entry.getKey();
            SXSSFCell cell = curRow.createCell(cellIndex);
            if (currRowNum == FIELDTITLE_ROW_INDEX) {  //第四行
                styleObj.put("bg", IndexedColors.GREY_25_PERCENT.getIndex());
                if (entry.getValue().startsWith("*")) {
                    styleObj.put(KEY_COLOR, IndexedColors.RED.getIndex());
                }
                // The configured colWidth is used only when it parses as a number. A missing
                // property or text such as "auto" leaves 0, which is passed to
                // ImportHelper.calcColumnWidth together with the title text.
                Map<String, Object> colProperty = this.getColHolder().getColProperty().get(cellIndex);
                double colWidth = 0;
                if (colProperty != null && NumberUtils.isParsable(String.valueOf(colProperty.get("colWidth")))) {
                    colWidth = Double.parseDouble(String.valueOf(colProperty.get("colWidth")));
                }
                sheet.setColumnWidth(cellIndex,
                        ImportHelper.calcColumnWidth(entry.getValue(), 0, colWidth));
            }
            setCellVal(cell, entry.getValue(), styleObj);
        }
    }

    /**
     * Acts by row position: rows after the title row are blanked in the marked columns, the title
     * row is stored for comments, and the key row fills needCoverCols. Rows 0 and 1 pass through.
     * If no key row has been handled before a data row, the set is still empty and nothing is
     * blanked.
     */
    private void coverBillCreateInfo(SXSSFSheet sheet, int currRowNum) {
        SXSSFRow sxssfRow = getRow(sheet, currRowNum);
        if (currRowNum > FIELDTITLE_ROW_INDEX) {
            this.cover(sxssfRow);
            return;
        }

        if (currRowNum == FIELDTITLE_ROW_INDEX) {
            nameRows.put(sheet.getSheetName(), sxssfRow);
        }

        if (currRowNum == FIELDNAME_ROW_INDEX) {
            loadNeedCoverColIndexes(sxssfRow);
        }

    }

    /**
     * Dropdown values are written as plain strings without styles, so an item such as "001" keeps
     * its text form.
     */
    private void handleDropdownSheet(SXSSFSheet sheet, int currRowNum) {
        for (Map.Entry<Integer, String> entry : this.currentParsedRow.getData().entrySet()) {
            SXSSFCell cell = getRow(sheet, currRowNum).createCell(entry.getKey());
            cell.setCellType(CellType.STRING);
            cell.setCellValue(entry.getValue());
        }
    }

    /**
     * Sheets other than the data and dropdown sheets are copied cell by cell with their styles,
     * with no title handling or blanking.
     */
    private void handleOtherSheet(SXSSFSheet sheet, int currRowNum) {
        for (Map.Entry<Integer, String> entry : this.currentParsedRow.getData().entrySet()) {
            Integer key = entry.getKey();
            JSONObject styleObj = this.currentParsedRow.getStyles().get(key);
            SXSSFCell cell = getRow(sheet, currRowNum).createCell(key);
            String value = entry.getValue();
            setCellVal(cell, value, styleObj);
        }
    }

    /**
     * Rebuilds each list validation on its output sheet. A validation with no formula is skipped,
     * and so is one whose formula ends with the dropdown sheet name plus "!#REF!", the marker for
     * a broken reference. The range text may hold several areas separated by spaces. For example,
     * "b5:c10 d7" becomes rows 4-9 in columns 1-2, and row 6 in column 3.
     */
    @Override
    public void handleDataValidation(final Set<CellValidation> cellValidations) {
        for (CellValidation validation : cellValidations) {
            // The sheet must have been created by handleRow; validations are looked up only among
            // those sheets.
            SXSSFSheet sheet = sheets.get(validation.getSheetName());
            DataValidationHelper helper = sheet.getDataValidationHelper();
            String refValidation = validation.getValidation();
            if (refValidation != null && !refValidation.endsWith(DROPDOWN_ITEMS_SHEET_NAME + "!#REF!")) {
                String[] rangeStrs = validation.getRange().toUpperCase().split(" ");
                if (rangeStrs.length > 0) {
                    for (String rg : rangeStrs) {
                        List<Integer> ranges = splitRange(rg.split(":"));
                        int rangeSize = ranges.size();
                        //避免创建cell range address时，索引出现负数
                        CellRangeAddressList addressList = null;
                        // Rows are converted from 1-based text to 0-based indexes, while columns
                        // are already 0-based. A list of any other size, such as 1 or 3 after a
                        // parse failure, leaves addressList null and the area is skipped.
                        if (!ranges.contains(-1)) {
                            if (rangeSize == 2) {
                                addressList = new CellRangeAddressList(
                                        ranges.get(1) - 1,
                                        ranges.get(1) - 1,
                                        ranges.get(0),
                                        Math.min(MAX_COL_COUNT, ranges.get(0)));
                            } else if (rangeSize == 4) {
                                addressList = new CellRangeAddressList(
                                        ranges.get(1) - 1,
                                        ranges.get(3) - 1,
                                        ranges.get(0),
                                        Math.min(MAX_COL_COUNT, ranges.get(2)));
                            }
                            if (addressList != null) {
                                // The constraint reuses the source formula text unchanged.
                                DataValidationConstraint constraint = helper.createFormulaListConstraint(validation.getValidation());
                                DataValidation dataValidation = helper.createValidation(constraint, addressList);
                                if (dataValidation instanceof XSSFDataValidation) {
                                    dataValidation.setSuppressDropDownArrow(true);
                                    dataValidation.setShowErrorBox(true);
                                } else {
                                    dataValidation.setSuppressDropDownArrow(false);
                                }
                                sheet.addValidationData(dataValidation);
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Copies source comments onto the data sheet's title row only. A sheet without a stored title
     * row is skipped. Within a sheet, a comment is copied only when it sits on row index 3 and the
     * output title row has a cell in its column. The caller's map is emptied at the end, except
     * when it was empty from the start.
     */
    @Override
    public void handleSheetComments(final Map<String, CommentsTable> comments) {
        if (comments.isEmpty()) {
            return;
        }
        for (Map.Entry<String, CommentsTable> entry : comments.entrySet()) {
            final String sheetName = entry.getKey();
            final SXSSFSheet sheet = book.getSheet(sheetName);
            final SXSSFRow row = nameRows.get(entry.getKey());
            if (row == null) {
                continue;
            }
            final SXSSFDrawing p = sheet.createDrawingPatriarch();
            final CommentsTable commentsTable = entry.getValue();
            final Iterator<CellAddress> cellAddresses = commentsTable.getCellAddresses();
            while (cellAddresses.hasNext()) {
                final CellAddress addr = cellAddresses.next();
                final Cell cell = row.getCell(addr.getColumn());
                if (cell == null) {
                    continue;
                }
                final XSSFComment comment = commentsTable.findCellComment(addr);
                //只处理标题行的comment
                if (comment.getRow() != FIELDTITLE_ROW_INDEX) {
                    continue;
                }
                // The anchor spans from the comment's column to two columns to the right and from
                // row 3 to row 5. For example, a comment in column 4 is anchored from column 4,
                // row 3 to column 6, row 5.
                final Comment temp = p
                        .createCellComment(
                                new XSSFClientAnchor(0, 0, 0, 0, (short) comment.getColumn(), FIELDTITLE_ROW_INDEX,
                                        (short) comment.getColumn() + 2, FIELDTITLE_ROW_INDEX + 2));
                temp.setString(comment.getString());
                cell.setCellComment(temp);
            }
        }

        comments.clear();
    }

    /**
     * Splits each reference such as "AB12" into the 0-based column from its leading letters (27)
     * and the 1-based row after them (12). Scanning starts at index 1 because the first character
     * is taken as a letter. On any failure the error is logged and the numbers gathered so far are
     * returned. For example, "$A$1" yields only [-1], which the caller rejects.
     */
    private List<Integer> splitRange(String[] subRanges) {
        List<Integer> ranges = new ArrayList<>();
        try {
            for (String subRange : subRanges) {
                int j = 0;
                int k = 1;
                int len = subRange.length();
                for (; k < len; k++) {
                    char c = subRange.charAt(k);
                    if (c >= 'A' && c <= 'Z') {
                        continue;
                    }
                    break;
                }
                ranges.add(charsToNumber(subRange.substring(j, k)));
                ranges.add(Integer.parseInt(subRange.substring(k)));
            }

        } catch (Throwable e) {
            log.error("splitRange 发生异常", e);
        }
        return ranges;
    }

    /**
     * Returns -1 for null, empty or non-letter input, and once the value passes Integer.MAX_VALUE.
     * Lowercase letters are accepted. For example, "C" gives 2 and "AA" gives 26, since 1*26 + 1 -
     * 1 = 26.
     */
    private int charsToNumber(final String letter) {

        if (letter == null || letter.isEmpty()) {
            return -1;
        }
        String upperLetter = letter.toUpperCase();

        if (!upperLetter.matches("[A-Z]+")) {
            return -1;
        }

        //列字母按双射26进制换算，返回从0开始的列索引
        long num = 0;
        long base = 1;
        for (int i = upperLetter.length() - 1; i >= 0; i--) {
            char ch = upperLetter.charAt(i);
            num += (ch - 'A' + 1) * base;
            base *= 26;
            if (num > Integer.MAX_VALUE) {
                return -1;
            }
        }
        return (int) (num - 1);
    }

    /**
     * When the style JSON has a non-blank fmt, the text is parsed with BigDecimal and stored as a
     * double: "1234.50" becomes 1234.5, while "1,234" fails, is logged and is stored as text.
     * Without fmt the value stays text, which matches the "@" format that getCellStyle uses by
     * default.
     */
    private void setCellVal(final SXSSFCell cell, final String val, final JSONObject styleObj) {
        cell.setCellStyle(getCellStyle(styleObj));
        //设置了格式时按数字写入，无法转换则按文本写入
        String fmt = styleObj.getString("fmt");
        if (StringUtils.isNotBlank(fmt)) {
            try {
                cell.setCellValue(new BigDecimal(val).doubleValue());
            } catch (Throwable e) {
                log.error("setCellVal发生异常", e);
                cell.setCellValue(val);
            }
        } else {
            cell.setCellValue(val);
        }
    }

    /**
     * Returns the existing row or creates it, so handleDataSheet and coverBillCreateInfo work on
     * the same SXSSFRow for one row index.
     */
    public SXSSFRow getRow(SXSSFSheet sheet, int r){
        SXSSFRow row=sheet.getRow(r);
        if(row==null){
            row=sheet.createRow(r);
            return row;
        }
        return row;
    }

    private CellStyle getCellStyle(JSONObject style ) {
        String fmt = (String)style.getOrDefault("fmt","@");
        String align=style.getString("align");
        Short bg =style.getShort("bg");
        Short color=style.getShort("color");

        String styleStr=String.format("%s_-_%d_-_%d_-_%s",fmt,bg,color,align);
        CellStyle cellStyle =styles.get(styleStr);
        if(cellStyle==null){
            cellStyle=book.createCellStyle();
            styles.put(styleStr,cellStyle);
            cellStyle.setDataFormat(book.createDataFormat().getFormat(fmt));

            if(bg!=null){
                cellStyle.setFillForegroundColor(bg);
                cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            }
            if(color!=null){
                Font font = book.createFont();
                font.setColor(color);
                cellStyle.setFont(font);
            }
            cellStyle.setAlignment(getAlignment(align));
        }
        return cellStyle;
    }

    /**
     * Maps names such as "left" or "center" to HorizontalAlignment; a null or unknown name is
     * logged and falls back to GENERAL.
     */
    private HorizontalAlignment getAlignment(String align) {
        try {
            return HorizontalAlignment.valueOf(align.toUpperCase());
        } catch (Throwable e) {
            log.error("getAlignment发生异常", e);
            return HorizontalAlignment.GENERAL;
        }
    }

    /**
     * Clears the value of each marked column in a data row while keeping the cell and its style; a
     * column the row never had stays absent.
     */
    private void cover(SXSSFRow curRow) {
        for (int col : this.needCoverCols) {
            Cell cell = curRow.getCell(col);
            if (cell != null) {
                cell.setBlank();
            }
        }
    }


}
