package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * STAND-IN, not Google's service: a small in-memory replacement for the Google Sheets API v4 and
 * for the token endpoint that a service-account key names as its {@code token_uri}. It serves on
 * localhost exactly the calls that {@code Spreadsheet} and {@code GoogleAuthentication} make:
 * <ul>
 *     <li>POST /token: the service-account grant; answers a new bearer token (the assertion's
 *     signature is not checked);</li>
 *     <li>GET /v4/spreadsheets/{id}: the sheets' properties;</li>
 *     <li>GET, PUT and POST :clear on /v4/spreadsheets/{id}/values/{range};</li>
 *     <li>POST /v4/spreadsheets/{id}:batchUpdate with insertDimension on ROWS.</li>
 * </ul>
 * Every /v4/ request must carry a token that this stand-in issued. Values are kept as the text
 * that was written, which is what the real API returns as formatted values for plain input.
 * Run by itself with {@code main(port, spreadsheetId, sheetName...)}.
 */
public class SheetsStandIn {

    private static final String JWT_GRANT = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    private static final Pattern CELL = Pattern.compile("([A-Z]+)([1-9][0-9]*)");
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Book> books = new ConcurrentHashMap<>();

    /** One spreadsheet: its sheets by title in order, each sheet's rows of cells (null = empty). */
    private static final class Book {
        final Map<String, Integer> sheetIds = new LinkedHashMap<>();
        final Map<Integer, List<List<String>>> rows = new HashMap<>();
        int nextSheetId;
    }

    /**
     * Starts the stand-in on localhost.
     *
     * @param port the port to listen on; 0 for a free one
     * @throws IOException if the port cannot be bound
     */
    public SheetsStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the stand-in by itself with one spreadsheet whose sheets are named in the arguments.
     *
     * @param args the port, the spreadsheet ID, then one or more sheet names
     * @throws IOException if the port cannot be bound
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: SheetsStandIn PORT SPREADSHEET_ID SHEET_NAME...");
            System.exit(2);
        }
        SheetsStandIn standIn = new SheetsStandIn(Integer.parseInt(args[0]));
        List<String> names = List.of(args).subList(2, args.length);
        standIn.createSpreadsheet(args[1], names.toArray(new String[0]));
        System.out.println("Sheets stand-in on " + standIn.rootUrl() + " serving spreadsheet "
                + args[1] + " with sheets " + names + "; token endpoint " + standIn.rootUrl() + "token");
    }

    /** @return the root URL to hand to {@code Sheets.Builder.setRootUrl}, ending in "/" */
    public String rootUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** Stops serving. */
    public void stop() {
        server.stop(0);
    }

    /**
     * Creates (or replaces) a spreadsheet with empty sheets.
     *
     * @param spreadsheetId the spreadsheet's ID
     * @param sheetNames    the sheets' titles, in order
     */
    public synchronized void createSpreadsheet(String spreadsheetId, String... sheetNames) {
        Book book = new Book();
        books.put(spreadsheetId, book);
        for (String name : sheetNames) {
            addSheet(spreadsheetId, name);
        }
    }

    /**
     * Adds an empty sheet to a spreadsheet, as a change made outside the caller.
     *
     * @param spreadsheetId the spreadsheet's ID
     * @param title         the new sheet's title
     * @return the new sheet's ID
     */
    public synchronized int addSheet(String spreadsheetId, String title) {
        Book book = books.get(spreadsheetId);
        int sheetId = book.nextSheetId++;
        book.sheetIds.put(title, sheetId);
        book.rows.put(sheetId, new ArrayList<>());
        return sheetId;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/token") && method.equals("POST")) {
                token(exchange);
                return;
            }
            if (!path.startsWith("/v4/spreadsheets/")) {
                error(exchange, 404, "NOT_FOUND", "No such method: " + path);
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !issuedTokens.contains(auth.substring(7))) {
                error(exchange, 401, "UNAUTHENTICATED", "Request had invalid authentication credentials.");
                return;
            }
            spreadsheets(exchange, method, path.substring("/v4/spreadsheets/".length()));
        } catch (IllegalArgumentException e) {
            error(exchange, 400, "INVALID_ARGUMENT", e.getMessage());
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : readBody(exchange).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (!JWT_GRANT.equals(form.get("grant_type")) || form.get("assertion") == null) {
            send(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String token = "stand-in-" + UUID.randomUUID();
        issuedTokens.add(token);
        send(exchange, 200, "{\"access_token\":\"" + token + "\",\"expires_in\":3600,\"token_type\":\"Bearer\"}");
    }

    private void spreadsheets(HttpExchange exchange, String method, String rest) throws IOException {
        int slash = rest.indexOf('/');
        String idPart = slash < 0 ? rest : rest.substring(0, slash);
        boolean batchUpdate = slash < 0 && idPart.endsWith(":batchUpdate");
        if (batchUpdate) {
            idPart = idPart.substring(0, idPart.length() - ":batchUpdate".length());
        }
        String spreadsheetId = decode(idPart);
        Book book = books.get(spreadsheetId);
        if (book == null) {
            error(exchange, 404, "NOT_FOUND", "Requested entity was not found.");
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("spreadsheetId", spreadsheetId);
        if (slash < 0 && !batchUpdate && method.equals("GET")) {
            JsonArray sheets = new JsonArray();
            int index = 0;
            for (Map.Entry<String, Integer> sheet : book.sheetIds.entrySet()) {
                JsonObject properties = new JsonObject();
                properties.addProperty("sheetId", sheet.getValue());
                properties.addProperty("title", sheet.getKey());
                properties.addProperty("index", index++);
                JsonObject wrapper = new JsonObject();
                wrapper.add("properties", properties);
                sheets.add(wrapper);
            }
            reply.add("sheets", sheets);
        } else if (batchUpdate && method.equals("POST")) {
            batchUpdate(book, JsonParser.parseString(readBody(exchange)).getAsJsonObject(), reply);
        } else if (slash >= 0 && rest.startsWith("values/", slash + 1)) {
            String rangePart = rest.substring(slash + 1 + "values/".length());
            boolean clear = rangePart.endsWith(":clear");
            String range = decode(clear ? rangePart.substring(0, rangePart.length() - ":clear".length()) : rangePart);
            values(exchange, book, method, clear, range, reply);
        } else {
            error(exchange, 404, "NOT_FOUND", "No such method: " + method + " " + rest);
            return;
        }
        send(exchange, 200, GSON.toJson(reply));
    }

    private void values(HttpExchange exchange, Book book, String method, boolean clear, String range,
                        JsonObject reply) throws IOException {
        // A range is a bare sheet name (the whole sheet from A1) or Name!A1 or Name!A1:C3.
        int bang = range.lastIndexOf('!');
        String title = bang < 0 ? range : range.substring(0, bang);
        if (title.length() > 1 && title.startsWith("'") && title.endsWith("'")) {
            title = title.substring(1, title.length() - 1).replace("''", "'");
        }
        Integer sheetId = book.sheetIds.get(title);
        if (sheetId == null) {
            throw new IllegalArgumentException("Unable to parse range: " + range);
        }
        List<List<String>> rows = book.rows.get(sheetId);
        // Bounds as {top, left, bottom, right}, 0-based and inclusive.
        int[] box = {0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE};
        if (bang >= 0) {
            String[] cells = range.substring(bang + 1).split(":", -1);
            if (cells.length > 2) {
                throw new IllegalArgumentException("Unable to parse range: " + range);
            }
            int[] first = cell(cells[0], range);
            int[] last = cells.length == 2 ? cell(cells[1], range) : first;
            box = new int[]{first[0], first[1], last[0], last[1]};
        }
        if (method.equals("GET")) {
            reply.addProperty("range", range);
            reply.addProperty("majorDimension", "ROWS");
            List<List<String>> found = new ArrayList<>();
            for (int r = box[0]; r < rows.size() && r <= box[2]; r++) {
                List<String> row = rows.get(r);
                List<String> out = new ArrayList<>();
                for (int c = box[1]; c < row.size() && c <= box[3]; c++) {
                    out.add(row.get(c) == null ? "" : row.get(c));
                }
                trimEnd(out);
                found.add(out);
            }
            while (!found.isEmpty() && found.get(found.size() - 1).isEmpty()) {
                found.remove(found.size() - 1);
            }
            if (!found.isEmpty()) {
                reply.add("values", GSON.toJsonTree(found));
            }
        } else if (method.equals("PUT") && !clear) {
            JsonElement values = JsonParser.parseString(readBody(exchange)).getAsJsonObject().get("values");
            JsonArray given = values == null ? new JsonArray() : values.getAsJsonArray();
            for (int i = 0; i < given.size() && box[0] + i <= box[2]; i++) {
                JsonArray row = given.get(i).getAsJsonArray();
                for (int j = 0; j < row.size() && box[1] + j <= box[3]; j++) {
                    // A null leaves the cell as it is; an empty string empties it.
                    if (!row.get(j).isJsonNull()) {
                        String text = row.get(j).getAsString();
                        put(rows, box[0] + i, box[1] + j, text.isEmpty() ? null : text);
                    }
                }
            }
            reply.addProperty("updatedRange", range);
        } else if (method.equals("POST") && clear) {
            for (int r = box[0]; r < rows.size() && r <= box[2]; r++) {
                List<String> row = rows.get(r);
                for (int c = box[1]; c < row.size() && c <= box[3]; c++) {
                    row.set(c, null);
                }
            }
            reply.addProperty("clearedRange", range);
        } else {
            throw new IllegalArgumentException("Unsupported values call: " + method);
        }
    }

    private void batchUpdate(Book book, JsonObject body, JsonObject reply) {
        JsonArray replies = new JsonArray();
        for (JsonElement element : body.getAsJsonArray("requests")) {
            JsonObject insert = element.getAsJsonObject().getAsJsonObject("insertDimension");
            if (insert == null) {
                throw new IllegalArgumentException("Only insertDimension is served by this stand-in.");
            }
            JsonObject range = insert.getAsJsonObject("range");
            List<List<String>> rows = book.rows.get(range.has("sheetId") ? range.get("sheetId").getAsInt() : 0);
            if (rows == null || !"ROWS".equals(range.get("dimension").getAsString())) {
                throw new IllegalArgumentException("Invalid insertDimension range: " + range);
            }
            int start = range.has("startIndex") ? range.get("startIndex").getAsInt() : 0;
            int end = range.get("endIndex").getAsInt();
            if (start < 0 || end <= start) {
                throw new IllegalArgumentException("Invalid insertDimension range: " + range);
            }
            // Rows past the data need no shifting: they are blank already.
            for (int r = start; r < end && start < rows.size(); r++) {
                rows.add(start, new ArrayList<>());
            }
            replies.add(new JsonObject());
        }
        reply.add("replies", replies);
    }

    /** Parses a cell such as "C2" to a 0-based {row, column}. */
    private static int[] cell(String text, String range) {
        Matcher m = CELL.matcher(text.toUpperCase());
        if (!m.matches()) {
            throw new IllegalArgumentException("Unable to parse range: " + range);
        }
        int column = 0;
        for (char ch : m.group(1).toCharArray()) {
            column = column * 26 + (ch - 'A' + 1);
        }
        return new int[]{Integer.parseInt(m.group(2)) - 1, column - 1};
    }

    private static void put(List<List<String>> rows, int r, int c, String value) {
        while (rows.size() <= r) {
            rows.add(new ArrayList<>());
        }
        List<String> row = rows.get(r);
        while (row.size() <= c) {
            row.add(null);
        }
        row.set(c, value);
    }

    private static void trimEnd(List<String> row) {
        while (!row.isEmpty() && row.get(row.size() - 1).isEmpty()) {
            row.remove(row.size() - 1);
        }
    }

    /** Decodes a path segment, where "+" stands for itself. */
    private static String decode(String text) {
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        // The Google client gzips request bodies.
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void error(HttpExchange exchange, int code, String status, String message) throws IOException {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        error.put("status", status);
        send(exchange, code, GSON.toJson(Collections.singletonMap("error", error)));
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
