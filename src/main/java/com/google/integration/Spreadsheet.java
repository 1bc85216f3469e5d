package com.google.integration;

import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest;
import com.google.api.services.sheets.v4.model.ClearValuesRequest;
import com.google.api.services.sheets.v4.model.DimensionRange;
import com.google.api.services.sheets.v4.model.InsertDimensionRequest;
import com.google.api.services.sheets.v4.model.Request;
import com.google.api.services.sheets.v4.model.ValueRange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages a Google Spreadsheet, providing methods to open, refresh, and manipulate its content.
 * <p>
 * Use {@link #initializeService(Sheets)} once to set up the Sheets service. Then call
 * {@link #openById(String)} to open a specific spreadsheet.
 * </p>
 */
public class Spreadsheet {

    /**
     * The Google Sheets service instance used for all spreadsheet operations.
     */
    private static Sheets sheetService;

    /**
     * The ID of the active spreadsheet.
     */
    private final String spreadsheetId;

    /**
     * The spreadsheet model as returned by the API. Useful for retrieving sheet metadata.
     */
    private com.google.api.services.sheets.v4.model.Spreadsheet spreadsheet;

    /**
     * Constructs a new {@code Spreadsheet} instance.
     * <p>
     * The constructor is private; use {@link #openById(String)} to get a spreadsheet instance.
     * </p>
     *
     * @param spreadsheetId the ID of the spreadsheet
     * @param spreadsheet   the Google Sheets model representing the spreadsheet
     */
    private Spreadsheet(String spreadsheetId, com.google.api.services.sheets.v4.model.Spreadsheet spreadsheet) {
        this.spreadsheetId = spreadsheetId;
        this.spreadsheet = spreadsheet;
    }

    /**
     * Initializes the Google Sheets service. Call this method once before using {@link #openById(String)}.
     *
     * @param service a {@link Sheets} service instance created with valid credentials
     */
    public static void initializeService(Sheets service) {
        // The service is static and read at call time, so calling this again changes the service
        // used by every existing Spreadsheet, Sheet and Range.
        sheetService = service;
    }

    /**
     * Opens a spreadsheet by its ID and returns a new {@code Spreadsheet} instance.
     *
     * @param spreadsheetId the Google Spreadsheet ID
     * @return a {@code Spreadsheet} instance representing the specified spreadsheet
     * @throws RuntimeException if the service is not initialized or the spreadsheet cannot be accessed
     */
    public static Spreadsheet openById(String spreadsheetId) {
        // openById needs the service before it can fetch, so calling it before initializeService
        // fails here rather than with a NullPointerException.
        if (sheetService == null) {
            throw new IllegalStateException("Sheets service is not initialized. Call initializeService() first.");
        }

        // Every failure, runtime exceptions included, is rethrown as an unchecked RuntimeException
        // that carries the ID, so callers need no checked handling.
        try {
            com.google.api.services.sheets.v4.model.Spreadsheet fetchedSpreadsheet =
                    sheetService.spreadsheets().get(spreadsheetId).execute();
            return new Spreadsheet(spreadsheetId, fetchedSpreadsheet);
        } catch (Exception e) {
            throw new RuntimeException("Failed to open spreadsheet with ID: " + spreadsheetId, e);
        }
    }

    /**
     * Returns this spreadsheet's ID.
     *
     * @return the spreadsheet ID
     */
    public String getSpreadsheetId() {
        return spreadsheetId;
    }

    /**
     * Retrieves a worksheet by name and returns a {@code Sheet} object to interact with it.
     *
     * @param sheetName the name of the worksheet
     * @return a {@code Sheet} instance for further operations
     * @throws IOException              if an I/O error occurs
     * @throws IllegalArgumentException if no worksheet with the specified name is found
     */
    public Sheet getSheetByName(String sheetName) throws IOException {
        // This searches the metadata captured at open or at the last refresh(). Sheets added or
        // renamed since then are not found until refresh() is called.
        List<com.google.api.services.sheets.v4.model.Sheet> sheets = spreadsheet.getSheets();
        for (com.google.api.services.sheets.v4.model.Sheet s : sheets) {
            // Titles are compared exactly and case-sensitively, and the first match wins.
            if (s.getProperties().getTitle().equals(sheetName)) {
                int sheetId = s.getProperties().getSheetId();
                return new Sheet(sheetId, sheetName);
            }
        }
        throw new IllegalArgumentException("No sheet found with name: " + sheetName);
    }

    /**
     * Retrieves a worksheet by its numeric ID and returns a {@code Sheet} object to interact with it.
     *
     * @param sheetId the ID of the worksheet
     * @return a {@code Sheet} instance for further operations
     * @throws IOException              if an I/O error occurs
     * @throws IllegalArgumentException if no worksheet with the specified ID is found
     */
    public Sheet getSheetById(Integer sheetId) throws IOException {
        List<com.google.api.services.sheets.v4.model.Sheet> sheets = spreadsheet.getSheets();
        for (com.google.api.services.sheets.v4.model.Sheet s : sheets) {
            // A null sheetId never matches, so it ends in the IllegalArgumentException below
            // rather than a NullPointerException.
            if (s.getProperties().getSheetId().equals(sheetId)) {
                String sheetName = s.getProperties().getTitle();
                return new Sheet(sheetId, sheetName);
            }
        }
        throw new IllegalArgumentException("No sheet found with ID: " + sheetId);
    }

    /**
     * Retrieves all sheets in the spreadsheet and wraps them in {@code Sheet} objects.
     *
     * @return a list of {@code Sheet} instances representing all worksheets
     */
    public List<Sheet> getAllSheets() {
        // This builds new Sheet wrappers on every call, so each one starts with an empty row
        // cache.
        List<com.google.api.services.sheets.v4.model.Sheet> sheets = spreadsheet.getSheets();
        List<Sheet> sheetWrappers = new ArrayList<>();
        for (com.google.api.services.sheets.v4.model.Sheet s : sheets) {
            int sheetId = s.getProperties().getSheetId();
            String sheetName = s.getProperties().getTitle();
            sheetWrappers.add(new Sheet(sheetId, sheetName));
        }
        return sheetWrappers;
    }

    /**
     * Refreshes the local spreadsheet metadata, fetching the latest data from the server.
     * <p>
     * Call this if changes in the spreadsheet are made outside your application.
     * </p>
     *
     * @throws RuntimeException if the service is not initialized or an error occurs during refresh
     */
    public void refresh() {
        if (sheetService == null) {
            throw new IllegalStateException("Sheets service is not initialized. Call initializeService() first.");
        }
        try {
            // This replaces only the metadata. Sheet objects created earlier keep their ID, name
            // and cached rows.
            this.spreadsheet = sheetService.spreadsheets().get(spreadsheetId).execute();
        } catch (IOException e) {
            throw new RuntimeException("Failed to refresh spreadsheet with ID: " + spreadsheetId, e);
        }
    }

    /**
     * Represents a specific worksheet in the spreadsheet, offering methods for reading/writing data.
     */
    public class Sheet {
        /**
         * The ID of this sheet within the spreadsheet.
         */
        private final int sheetId;

        /**
         * The name (title) of this sheet.
         */
        private final String sheetName;

        /**
         * Cache of all rows, if already fetched from the server to minimize API calls.
         */
        private List<List<Object>> cachedRows;

        /**
         * Constructs a new {@code Sheet} instance with a given ID and name.
         *
         * @param sheetId   the worksheet ID
         * @param sheetName the worksheet name
         */
        public Sheet(int sheetId, String sheetName) {
            this.sheetId = sheetId;
            this.sheetName = sheetName;
        }

        /**
         * Gets all rows in this sheet, fetching them from the server if not already cached.
         *
         * @return a list of rows, where each row is a list of objects (often strings)
         * @throws IOException if an I/O error occurs
         */
        public List<List<Object>> getAllRows() throws IOException {
            // Only addRows clears this cache. Writes or clears made through Range, or edits made
            // elsewhere, are not reflected until a new Sheet object is obtained.
            if (cachedRows != null) {
                return cachedRows;
            }

            // The bare sheet name as the range fetches the whole used area of the sheet.
            ValueRange response = sheetService.spreadsheets().values()
                    .get(spreadsheetId, sheetName)
                    .execute();
            // The API returns null values for a sheet with no data. Caching null means the next
            // call fetches again, because the check above only looks for non-null.
            List<List<Object>> values = response.getValues();
            cachedRows = values;
            return values;
        }

        /**
         * Retrieves the number of the last row that contains data in this sheet.
         *
         * @return the last row index (1-based), or 0 if none
         * @throws IOException if an I/O error occurs
         */
        public int getLastRow() throws IOException {
            List<List<Object>> allRows = getAllRows();
            // Returns 0 for an empty sheet. Otherwise this is the number of rows the API returned,
            // which ends at the last row with data.
            return (allRows == null) ? 0 : allRows.size();
        }

        /**
         * Determines the last column that contains data among all rows.
         *
         * @return the last column index (1-based), or 0 if no columns
         * @throws IOException if an I/O error occurs
         */
        public int getLastColumn() throws IOException {
            List<List<Object>> allRows = getAllRows();
            if (allRows == null || allRows.isEmpty()) {
                return 0;
            }
            int lastColumn = 0;
            // Rows can differ in length because trailing empty cells are left out per row, so the
            // widest row sets the column count.
            for (List<Object> row : allRows) {
                if (row.size() > lastColumn) {
                    lastColumn = row.size();
                }
            }
            return lastColumn;
        }

        /**
         * Inserts new blank rows at the specified location in this sheet.
         *
         * @param startRow the 1-based row index where new rows will be inserted
         * @param numRows  the number of rows to insert
         * @throws IOException if an I/O error occurs
         */
        public void addRows(int startRow, int numRows) throws IOException {
            // Converts the 1-based row to the API's 0-based, end-exclusive range. For example,
            // startRow 3 and numRows 2 give startIndex 2 and endIndex 4, which inserts new rows 3
            // and 4.
            Request insertRowsRequest = new Request()
                    .setInsertDimension(
                            new InsertDimensionRequest()
                                    .setRange(
                                            new DimensionRange()
                                                    .setSheetId(sheetId)
                                                    .setDimension("ROWS")
                                                    .setStartIndex(startRow - 1)
                                                    .setEndIndex(startRow - 1 + numRows)
                                    )
                    );

            BatchUpdateSpreadsheetRequest batchRequest = new BatchUpdateSpreadsheetRequest()
                    .setRequests(List.of(insertRowsRequest));

            sheetService.spreadsheets().batchUpdate(spreadsheetId, batchRequest).execute();
            // The cache is dropped only after the insert succeeds. If execute throws, the old
            // cache stays in place.
            cachedRows = null;
        }

        /**
         * Returns a {@code Range} object for a given A1 Notation (e.g., "A1:C3").
         *
         * @param a1Notation the A1 notation string
         * @return a {@code Range} instance bound to the specified A1 Notation
         */
        public Range getRange(String a1Notation) {
            return new Range(a1Notation);
        }

        /**
         * Returns a {@code Range} object given starting row/column and row/column count,
         * converting to A1 notation internally.
         *
         * @param startRow    the starting row (1-based)
         * @param startCol    the starting column (1-based)
         * @param numOfRows   the number of rows in the range
         * @param numOfColumns the number of columns in the range
         * @return a {@code Range} instance bound to the specified range
         */
        public Range getRange(int startRow, int startCol, int numOfRows, int numOfColumns) {
            // For example, row 2, column 3, 4 rows and 2 columns give "C2:D5". Counts below 1 give
            // an end cell before the start cell.
            String a1Notation = toA1Notation(startRow, startCol, numOfRows, numOfColumns);
            return new Range(a1Notation);
        }

        /**
         * Converts numeric row/column parameters into an A1 notation string.
         *
         * @param startRow     the 1-based row index
         * @param startCol     the 1-based column index
         * @param numOfRows    the number of rows
         * @param numOfCols    the number of columns
         * @return the A1 notation string (e.g., "A1:C3")
         */
        private String toA1Notation(int startRow, int startCol, int numOfRows, int numOfCols) {
            // A column of 0 or less yields no letters, so the cell becomes just the row number.
            String startCell = columnIndexToLetter(startCol) + startRow;
            String endCell = columnIndexToLetter(startCol + numOfCols - 1)
                    + (startRow + numOfRows - 1);
            return startCell + ":" + endCell;
        }

        /**
         * Converts a 1-based column index to its letter equivalent (e.g., 1->A, 2->B, etc.).
         *
         * @param colIndex the 1-based column index
         * @return the column letter(s)
         */
        private String columnIndexToLetter(int colIndex) {
            StringBuilder sb = new StringBuilder();
            while (colIndex > 0) {
                // Columns use base 26 with no zero digit, so the index is decremented before each
                // digit. For example, 27 becomes "AA", 26 becomes "Z" and 52 becomes "AZ".
                colIndex--;
                sb.insert(0, (char) ('A' + (colIndex % 26)));
                colIndex /= 26;
            }
            return sb.toString();
        }

        /**
         * Represents a specific cell range in the spreadsheet, backed by A1 Notation.
         * Provides methods to read, write, and clear its values.
         */
        public class Range {
            /**
             * The A1-notation string for this range, without the sheet name (e.g. "A1:C3").
             */
            private final String a1Notation;

            /**
             * Private constructor, used by the parent Sheet class.
             *
             * @param a1Notation the A1 notation for the range
             */
            private Range(String a1Notation) {
                this.a1Notation = a1Notation;
            }

            /**
             * Fetches the cell values for this range from the spreadsheet.
             *
             * @return a list of rows, each row a list of cell objects
             * @throws IOException if an I/O error occurs
             */
            public List<List<Object>> getValues() throws IOException {
                // This always reads from the server and never uses or updates the Sheet's row
                // cache. The result is null when the range holds no data.
                String fullRange = sheetName + "!" + a1Notation;
                ValueRange response = sheetService.spreadsheets().values()
                        .get(spreadsheetId, fullRange)
                        .execute();
                return response.getValues();
            }

            /**
             * Sets the cell values for this range.
             *
             * @param values a list of rows, each row a list of values
             * @throws IOException if an I/O error occurs
             */
            public void setValues(List<List<Object>> values) throws IOException {
                String fullRange = sheetName + "!" + a1Notation;
                ValueRange body = new ValueRange().setValues(values);
                // USER_ENTERED makes the values parse as if typed into the sheet, so strings
                // beginning with "=" become formulas and numeric or date-like text is converted.
                // The Sheet's row cache is left unchanged.
                sheetService.spreadsheets().values()
                        .update(spreadsheetId, fullRange, body)
                        .setValueInputOption("USER_ENTERED")
                        .execute();
            }

            /**
             * Clears all cell values within this range.
             *
             * @throws IOException if an I/O error occurs
             */
            public void clear() throws IOException {
                String fullRange = sheetName + "!" + a1Notation;
                ClearValuesRequest requestBody = new ClearValuesRequest();
                // This clears values only; formatting stays. The Sheet's row cache is not cleared.
                sheetService.spreadsheets().values()
                        .clear(spreadsheetId, fullRange, requestBody)
                        .execute();
            }

            /**
             * Returns the A1 notation for this range.
             *
             * @return the A1 notation string
             */
            public String getA1Notation() {
                return a1Notation;
            }
        }
    }
}
