package com.google.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.services.sheets.v4.Sheets;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.SheetsStandIn;

/**
 * Jobs 4-8: Spreadsheet, Sheet and Range against the Sheets stand-in, through a client that
 * GoogleAuthentication built from a service-account key whose token endpoint is the stand-in's.
 */
class SpreadsheetTest {

    private static SheetsStandIn server;
    private static Sheets sheets;

    @BeforeAll
    static void startServer() throws Exception {
        server = new SheetsStandIn(0);
        Sheets built = GoogleAuthentication.buildSheetsServiceWithServiceAccountBase64(
                ServiceAccountKeys.base64(server.rootUrl() + "token"));
        sheets = new Sheets.Builder(built.getRequestFactory().getTransport(), built.getJsonFactory(),
                built.getRequestFactory().getInitializer())
                .setApplicationName(built.getApplicationName())
                .setRootUrl(server.rootUrl())
                .build();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void newBook() {
        server.createSpreadsheet("book", "Data", "Empty");
        Spreadsheet.initializeService(sheets);
    }

    private static List<List<Object>> rows(List<?>... rows) {
        @SuppressWarnings("unchecked")
        List<List<Object>> list = (List<List<Object>>) (List<?>) List.of(rows);
        return list;
    }

    @Test
    void opensAndSeesNewSheetsOnlyAfterRefresh() throws Exception {
        Spreadsheet book = Spreadsheet.openById("book");
        assertEquals("book", book.getSpreadsheetId());
        assertEquals(2, book.getAllSheets().size());

        server.addSheet("book", "Later");
        assertThrows(IllegalArgumentException.class, () -> book.getSheetByName("Later"));
        book.refresh();
        assertEquals(3, book.getAllSheets().size());
        assertNull(book.getSheetByName("Later").getAllRows());
    }

    @Test
    void openByIdNeedsAServiceAndAKnownId() {
        Spreadsheet.initializeService(null);
        assertThrows(IllegalStateException.class, () -> Spreadsheet.openById("book"));
        Spreadsheet.initializeService(sheets);
        RuntimeException e = assertThrows(RuntimeException.class, () -> Spreadsheet.openById("no-such-book"));
        assertTrue(e.getMessage().contains("no-such-book"), e.getMessage());
    }

    @Test
    void findsSheetsByNameIdAndAll() throws Exception {
        Spreadsheet book = Spreadsheet.openById("book");
        book.getSheetByName("Empty").getRange("A1").setValues(rows(List.of("in Empty")));
        int emptyId = sheets.spreadsheets().get("book").execute().getSheets().get(1).getProperties().getSheetId();

        // The sheet found by ID reads the data of the sheet with that ID.
        assertEquals(rows(List.of("in Empty")), book.getSheetById(emptyId).getAllRows());
        assertNull(book.getSheetByName("Data").getAllRows());
        assertEquals(rows(List.of("in Empty")), book.getAllSheets().get(1).getAllRows());
        assertEquals(2, book.getAllSheets().size());

        assertThrows(IllegalArgumentException.class, () -> book.getSheetByName("data"));
        assertThrows(IllegalArgumentException.class, () -> book.getSheetById(999));
    }

    @Test
    void readsRowsAndExtent() throws Exception {
        Spreadsheet book = Spreadsheet.openById("book");
        book.getSheetByName("Data").getRange("A1:C3").setValues(rows(
                List.of("a", "b"), List.of("c", "d", "e"), List.of("f")));

        Spreadsheet.Sheet data = book.getSheetByName("Data");
        assertEquals(rows(List.of("a", "b"), List.of("c", "d", "e"), List.of("f")), data.getAllRows());
        assertEquals(3, data.getLastRow());
        assertEquals(3, data.getLastColumn());

        Spreadsheet.Sheet empty = book.getSheetByName("Empty");
        assertNull(empty.getAllRows());
        assertEquals(0, empty.getLastRow());
        assertEquals(0, empty.getLastColumn());
    }

    @Test
    void addRowsInsertsBlankRowsAndDropsTheCache() throws Exception {
        Spreadsheet book = Spreadsheet.openById("book");
        Spreadsheet.Sheet data = book.getSheetByName("Data");
        data.getRange("A1:A3").setValues(rows(List.of("1"), List.of("2"), List.of("3")));
        assertEquals(3, data.getLastRow());

        data.addRows(2, 2);
        assertEquals(rows(List.of("1"), List.of(), List.of(), List.of("2"), List.of("3")), data.getAllRows());
        assertEquals(5, data.getLastRow());
    }

    @Test
    void rangesWriteReadAndClear() throws Exception {
        Spreadsheet.Sheet data = Spreadsheet.openById("book").getSheetByName("Data");
        Spreadsheet.Sheet.Range numeric = data.getRange(2, 3, 4, 2);
        assertEquals("C2:D5", numeric.getA1Notation());
        assertEquals("AA1:AB1", data.getRange(1, 27, 1, 2).getA1Notation());

        numeric.setValues(rows(List.of("x", "y"), List.of("z")));
        assertEquals(rows(List.of("x", "y"), List.of("z")), numeric.getValues());
        assertEquals(rows(List.of(), List.of("", "", "x", "y")), data.getRange("A1:D2").getValues());

        data.getRange("D2:D3").clear();
        assertEquals(rows(List.of("x"), List.of("z")), numeric.getValues());
        numeric.clear();
        assertNull(numeric.getValues());
    }
}
