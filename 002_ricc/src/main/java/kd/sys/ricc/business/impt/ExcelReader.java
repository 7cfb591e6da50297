/*
 * Streams an xlsx workbook through SAX so that rows reach a SheetHandler without loading whole
 * sheets into memory. read opens the package and loads the workbook-wide shared strings and
 * styles. It then parses each sheet with a fresh SheetXmlHandler, which turns elements into column
 * widths, ParsedRow objects and list-type data validations. Validations from all sheets are
 * collected in one set and the comment tables in one map, and both are handed over only after
 * every sheet is done. Cell text is read from the raw XML, so values stay as stored: for example,
 * numbers and date serials are not formatted.
 */
package kd.sys.ricc.business.impt;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import kd.bos.impt.SheetHandler;

import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.XMLHelper;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.Comments;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStrings;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 以流的方式读取xlsx，逐行交给 SheetHandler 处理。
 * <p>
 * 每个工作表先给出列宽（SheetHandler 的 colHolder，列索引从0开始，值 colWidth），再逐行给出 ParsedRow
 * （行号、列索引从0开始，单元格原始文本及样式：fmt 数字格式、bg 填充色、color 字体色、align 对齐）；
 * 全部工作表读完后给出下拉列表的数据有效性及各工作表的批注。
 */
public class ExcelReader {

    /**
     * 读取xlsx
     *
     * @param in      xlsx输入流，读完不关闭
     * @param handler 处理器
     */
    public void read(InputStream in, SheetHandler handler) throws IOException, OpenXML4JException, SAXException,
            ParserConfigurationException {
        // Opening from a stream reads the package into memory, which is why the finally block
        // reverts it rather than closing it.
        OPCPackage pkg = OPCPackage.open(in);
        try {
            XSSFReader reader = new XSSFReader(pkg);
            // Shared strings and styles belong to the whole workbook, so they are read once and
            // passed to every sheet's parser.
            SharedStrings sharedStrings = reader.getSharedStringsTable();
            StylesTable stylesTable = reader.getStylesTable();
            // Validations from all sheets go into one set that keeps insertion order.
            Set<SheetHandler.CellValidation> validations = new LinkedHashSet<>();
            Map<String, CommentsTable> comments = new LinkedHashMap<>();
            // The cast is needed because getSheetsData is declared as a plain Iterator;
            // SheetIterator also gives the name and comments of the sheet just returned.
            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) reader.getSheetsData();
            while (sheets.hasNext()) {
                try (InputStream sheetIn = sheets.next()) {
                    // getSheetName and getSheetComments refer to the sheet from the latest next(),
                    // so both are read before the loop moves on.
                    String sheetName = sheets.getSheetName();
                    // Column widths belong to one sheet; the previous sheet's are dropped.
                    handler.getColHolder().getColProperty().clear();
                    XMLReader parser = XMLHelper.newXMLReader();
                    // A new handler per sheet means row, cell and style-cache state never carries
                    // over from one sheet to the next.
                    parser.setContentHandler(new SheetXmlHandler(sheetName, handler, sharedStrings, stylesTable, validations));
                    parser.parse(new InputSource(sheetIn));
                    Comments sheetComments = sheets.getSheetComments();
                    // Only comments that are a CommentsTable are kept, keyed by sheet name in
                    // sheet order.
                    if (sheetComments instanceof CommentsTable) {
                        comments.put(sheetName, (CommentsTable) sheetComments);
                    }
                }
            }
            // These calls come after the loop, so the handler has received every row of every
            // sheet before any validation or comment.
            handler.handleDataValidation(validations);
            handler.handleSheetComments(comments);
        } finally {
            // The package was read from a stream, so it is closed without writing anything back.
            pkg.revert();
        }
    }

    /**
     * 一个工作表xml的解析：列宽、行、单元格及数据有效性
     */
    private static class SheetXmlHandler extends DefaultHandler {

        private final String sheetName;

        private final SheetHandler handler;

        private final SharedStrings sharedStrings;

        private final StylesTable stylesTable;

        private final Set<SheetHandler.CellValidation> validations;

        /**
         * One style per distinct style index, built on first use; the key "" stands for a cell
         * with no s attribute.
         */
        private final Map<String, JSONObject> styleCache = new HashMap<>(16);

        /**
         * One buffer is shared by v, is, formula1 and sqref, and it is cleared when each of them
         * starts.
         */
        private final StringBuilder text = new StringBuilder();

        /**
         * The row number is zero-based; -1 means no row has been seen yet, so a first row without
         * r becomes 0.
         */
        private int rowNum = -1;

        /**
         * New maps are made for each row, so a ParsedRow handed to the handler is never changed
         * later.
         */
        private Map<Integer, String> rowData;

        private Map<Integer, JSONObject> rowStyles;

        /**
         * The column index is zero-based and reset to -1 at each row, so a first cell without r
         * becomes column 0.
         */
        private int colIndex = -1;

        /**
         * The t attribute: "s" means the text is a shared-string index, and "b" means a boolean 0
         * or 1; any other type keeps its text.
         */
        private String cellType;

        private String cellStyle;

        private String cellValue;

        /**
         * These flags say which element's text is being collected; characters appends only while
         * one of them is set.
         */
        private boolean inValue;

        private boolean inInlineString;

        private boolean inValidation;

        private String validationType;

        private String validationRange;

        private String validationFormula;

        private boolean inFormula1;

        private boolean inSqref;

        SheetXmlHandler(String sheetName, SheetHandler handler, SharedStrings sharedStrings, StylesTable stylesTable,
                        Set<SheetHandler.CellValidation> validations) {
            this.sheetName = sheetName;
            this.handler = handler;
            this.sharedStrings = sharedStrings;
            this.stylesTable = stylesTable;
            this.validations = validations;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            String name = localName(localName, qName);
            switch (name) {
                case "col":
                    putColWidth(attributes);
                    break;
                case "row":
                    String ref = attributes.getValue("r");
                    // The r attribute is one-based, so r="5" gives row 4; without r, the row
                    // follows the previous one.
                    rowNum = ref != null ? Integer.parseInt(ref) - 1 : rowNum + 1;
                    rowData = new LinkedHashMap<>(16);
                    rowStyles = new HashMap<>(16);
                    colIndex = -1;
                    break;
                case "c":
                    String cellRef = attributes.getValue("r");
                    // new CellReference("C5").getCol() gives 2; without r, the cell takes the next
                    // column after the previous cell.
                    colIndex = cellRef != null ? new CellReference(cellRef).getCol() : colIndex + 1;
                    cellType = attributes.getValue("t");
                    cellStyle = attributes.getValue("s");
                    // The value is reset so that a cell with no v or is element produces nothing
                    // in endCell.
                    cellValue = null;
                    break;
                case "v":
                    inValue = true;
                    text.setLength(0);
                    break;
                case "is":
                    inInlineString = true;
                    // All character data inside an inline string, including each nested t run, is
                    // joined into one value.
                    text.setLength(0);
                    break;
                case "dataValidation":
                    inValidation = true;
                    validationType = attributes.getValue("type");
                    // sqref given as an attribute is taken here; a nested sqref element seen later
                    // replaces it.
                    validationRange = attributes.getValue("sqref");
                    validationFormula = null;
                    break;
                case "formula1":
                    // formula1 and sqref are only collected inside a dataValidation and are
                    // ignored anywhere else.
                    if (inValidation) {
                        inFormula1 = true;
                        text.setLength(0);
                    }
                    break;
                case "sqref":
                    if (inValidation) {
                        inSqref = true;
                        text.setLength(0);
                    }
                    break;
                default:
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            String name = localName(localName, qName);
            switch (name) {
                case "v":
                    inValue = false;
                    cellValue = text.toString();
                    break;
                case "is":
                    inInlineString = false;
                    cellValue = text.toString();
                    break;
                case "c":
                    endCell();
                    break;
                case "row":
                    // A row is passed on only if at least one cell had a value, so blank or
                    // style-only rows never reach the handler.
                    if (!rowData.isEmpty()) {
                        handler.handleRow(new SheetHandler.ParsedRow(sheetName, rowNum, rowData, rowStyles));
                    }
                    break;
                case "formula1":
                    if (inFormula1) {
                        inFormula1 = false;
                        validationFormula = text.toString();
                    }
                    break;
                case "sqref":
                    if (inSqref) {
                        inSqref = false;
                        validationRange = text.toString();
                    }
                    break;
                case "dataValidation":
                    inValidation = false;
                    // Only dropdown lists are handed on; they are what the handler rebuilds.
                    if ("list".equals(validationType) && validationFormula != null && validationRange != null) {
                        validations.add(new SheetHandler.CellValidation(sheetName, validationRange, validationFormula));
                    }
                    break;
                default:
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Text outside these four elements, such as a formula in f, is dropped, so a formula
            // cell yields its cached value from v.
            if (inValue || inInlineString || inFormula1 || inSqref) {
                text.append(ch, start, length);
            }
        }

        private void endCell() {
            String value = cellValue;
            if (value != null) {
                // For "s", the text is an index into the shared strings, so "3" gives the fourth
                // string. For "b", "1" becomes TRUE and any other text becomes FALSE.
                if ("s".equals(cellType)) {
                    value = sharedStrings.getItemAt(Integer.parseInt(value)).getString();
                } else if ("b".equals(cellType)) {
                    value = "1".equals(value) ? "TRUE" : "FALSE";
                }
                rowData.put(colIndex, value);
                // A style is recorded only for cells that have a value, so rowData and rowStyles
                // share the same keys.
                rowStyles.put(colIndex, getStyle(cellStyle));
            }
            cellValue = null;
        }

        /**
         * 列宽：col 元素的 min、max 从1开始，覆盖多列
         */
        private void putColWidth(Attributes attributes) {
            String width = attributes.getValue("width");
            String min = attributes.getValue("min");
            String max = attributes.getValue("max");
            if (width == null || min == null || max == null) {
                return;
            }
            // Example: min 2, max 4 and width 12.5 set columns 1, 2 and 3 to "12.5". Each column
            // gets its own map, and the width stays a string.
            for (int col = Integer.parseInt(min); col <= Integer.parseInt(max); col++) {
                Map<String, Object> colProperty = new HashMap<>(2);
                colProperty.put("colWidth", width);
                handler.getColHolder().getColProperty().put(col - 1, colProperty);
            }
        }

        /**
         * Each cell gets its own copy, since the handler changes the style of title cells.
         */
        private JSONObject getStyle(String styleIndex) {
            // Both cells without a style index and cells with one share the cache; the null index
            // is mapped to the key "".
            String key = styleIndex == null ? "" : styleIndex;
            JSONObject style = styleCache.computeIfAbsent(key, k -> buildStyle(styleIndex));
            return (JSONObject) style.clone();
        }

        private JSONObject buildStyle(String styleIndex) {
            JSONObject style = new JSONObject();
            // A cell with no style index, or a workbook with no styles table, gets an empty style.
            if (styleIndex == null || stylesTable == null) {
                return style;
            }
            XSSFCellStyle cellStyleObj = stylesTable.getStyleAt(Integer.parseInt(styleIndex));
            if (cellStyleObj == null) {
                return style;
            }
            // General and text formats are left out; a format makes the handler write a number.
            String fmt = cellStyleObj.getDataFormatString();
            // A format such as "0.00" is kept, while "General" in any letter case and "@" are
            // dropped.
            if (fmt != null && !"General".equalsIgnoreCase(fmt) && !"@".equals(fmt)) {
                style.put("fmt", fmt);
            }
            if (cellStyleObj.getFillPattern() == FillPatternType.SOLID_FOREGROUND) {
                // Only solid fills count, and bg holds the foreground color object of that fill.
                style.put("bg", cellStyleObj.getFillForegroundColor());
            }
            XSSFFont font = cellStyleObj.getFont();
            XSSFColor fontColor = font == null ? null : font.getXSSFColor();
            // Black and automatic are the default text color and need no font of their own.
            if (fontColor != null && fontColor.isIndexed() && fontColor.getIndexed() != IndexedColors.BLACK.getIndex()
                    && fontColor.getIndexed() != IndexedColors.AUTOMATIC.getIndex()) {
                // Only indexed colors are handled; the stored value is the color index number.
                style.put("color", fontColor.getIndexed());
            }
            HorizontalAlignment alignment = cellStyleObj.getAlignment();
            if (alignment != null && alignment != HorizontalAlignment.GENERAL) {
                // The enum name is lower-cased, so CENTER becomes "center", and GENERAL is left
                // out.
                style.put("align", alignment.name().toLowerCase());
            }
            return style;
        }

        /**
         * localName is empty when the parser is not namespace aware. The prefix is then cut from
         * qName, so "x14:dataValidation" is matched as "dataValidation".
         */
        private static String localName(String localName, String qName) {
            if (localName != null && !localName.isEmpty()) {
                return localName;
            }
            int index = qName.indexOf(':');
            return index < 0 ? qName : qName.substring(index + 1);
        }
    }
}
