package example;

import com.google.api.services.sheets.v4.Sheets;
import com.google.integration.GoogleAuthentication;
import com.google.integration.Spreadsheet;

import java.util.List;

/**
 * Writes a few rows into a worksheet, inserts a blank row and prints what the server then holds,
 * using the library as a caller does.
 * <p>
 * Arguments: the service-account key file, the spreadsheet ID, the sheet name and, when the
 * server is not Google's own (the stand-in in stubs/, say), its root URL.
 * </p>
 */
public class SpreadsheetExample {

    /**
     * Runs the example.
     *
     * @param args key file, spreadsheet ID, sheet name and an optional root URL
     * @throws Exception if the client cannot be built or a request fails
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: SpreadsheetExample KEY_FILE SPREADSHEET_ID SHEET_NAME [ROOT_URL]");
            System.exit(2);
        }
        Sheets sheets = GoogleAuthentication.buildSheetsServiceWithServiceAccountFilePath(args[0]);
        if (args.length > 3) {
            // Same transport and credentials, another server.
            sheets = new Sheets.Builder(sheets.getRequestFactory().getTransport(), sheets.getJsonFactory(),
                    sheets.getRequestFactory().getInitializer())
                    .setApplicationName(sheets.getApplicationName())
                    .setRootUrl(args[3])
                    .build();
        }
        Spreadsheet.initializeService(sheets);

        Spreadsheet.Sheet sheet = Spreadsheet.openById(args[1]).getSheetByName(args[2]);
        sheet.getRange("A1:B3").setValues(List.of(
                List.of("Fruit", "Count"),
                List.of("apples", "3"),
                List.of("pears", "5")));
        sheet.addRows(2, 1);

        System.out.println("Rows: " + sheet.getAllRows());
        System.out.println("Last row: " + sheet.getLastRow());
        System.out.println("Last column: " + sheet.getLastColumn());
    }
}
