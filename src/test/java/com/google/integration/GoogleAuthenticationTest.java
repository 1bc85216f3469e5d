package com.google.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.googleapis.services.AbstractGoogleClient;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.sheets.v4.Sheets;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.ServiceAccountCredentials;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1-3: the clients that GoogleAuthentication builds, and the input it refuses. */
class GoogleAuthenticationTest {

    private static final String TOKEN_URI = "http://localhost:1/token";

    @TempDir
    Path dir;

    private static ServiceAccountCredentials credentials(AbstractGoogleClient client) {
        HttpCredentialsAdapter adapter = (HttpCredentialsAdapter) client.getRequestFactory().getInitializer();
        return (ServiceAccountCredentials) adapter.getCredentials();
    }

    @SuppressWarnings("unchecked")
    private static List<String> codeScopes() throws Exception {
        Field field = GoogleAuthentication.class.getDeclaredField("SCOPES");
        field.setAccessible(true);
        return (List<String>) field.get(null);
    }

    private Path keyFile() throws Exception {
        return Files.writeString(dir.resolve("key.json"), ServiceAccountKeys.json(TOKEN_URI));
    }

    @Test
    void sheetsFromServiceAccountKeyIsNamedAndScoped() throws Exception {
        List<Sheets> clients = List.of(
                GoogleAuthentication.buildSheetsServiceWithServiceAccountBase64(ServiceAccountKeys.base64(TOKEN_URI)),
                GoogleAuthentication.buildSheetsServiceWithServiceAccountFilePath(keyFile().toString()));
        for (Sheets sheets : clients) {
            assertEquals("My Google App", sheets.getApplicationName());
            ServiceAccountCredentials credentials = credentials(sheets);
            assertEquals(codeScopes(), new ArrayList<>(credentials.getScopes()));
            assertEquals("robot@test-project.iam.gserviceaccount.com", credentials.getClientEmail());
            assertNull(credentials.getServiceAccountUser());
        }
    }

    @Test
    void gmailFromServiceAccountKeyIsDelegatedOnlyWithAUser() throws Exception {
        String base64 = ServiceAccountKeys.base64(TOKEN_URI);
        String path = keyFile().toString();
        for (Gmail gmail : List.of(
                GoogleAuthentication.buildGmailServiceWithServiceAccountBase64(base64, "ann@example.com"),
                GoogleAuthentication.buildGmailServiceWithServiceAccountFilePath(path, "ann@example.com"))) {
            assertEquals("ann@example.com", credentials(gmail).getServiceAccountUser());
            assertEquals(codeScopes(), new ArrayList<>(credentials(gmail).getScopes()));
        }
        for (Gmail gmail : List.of(
                GoogleAuthentication.buildGmailServiceWithServiceAccountBase64(base64, null),
                GoogleAuthentication.buildGmailServiceWithServiceAccountFilePath(path, ""))) {
            assertNull(credentials(gmail).getServiceAccountUser());
            assertEquals(codeScopes(), new ArrayList<>(credentials(gmail).getScopes()));
        }
    }

    @Test
    void oauth2ClientsReuseTheStoredUserToken() throws Exception {
        File tokens = new File("tokens");
        assertTrue(!tokens.exists(), "a tokens directory is already in the working directory");
        try {
            StoredCredential stored = new StoredCredential()
                    .setAccessToken("stored-access-token")
                    .setRefreshToken("stored-refresh-token")
                    .setExpirationTimeMilliseconds(System.currentTimeMillis() + 3_600_000L);
            StoredCredential.getDefaultDataStore(new FileDataStoreFactory(tokens)).set("user", stored);
            String secrets = "{\"installed\": {\"client_id\": \"id.apps.example\", \"client_secret\": \"secret\","
                    + " \"redirect_uris\": [\"http://localhost\"],"
                    + " \"auth_uri\": \"http://localhost:1/auth\", \"token_uri\": \"http://localhost:1/token\"}}";
            String base64 = Base64.getEncoder().encodeToString(secrets.getBytes(StandardCharsets.UTF_8));
            String path = Files.writeString(dir.resolve("secrets.json"), secrets).toString();

            for (AbstractGoogleClient client : List.of(
                    GoogleAuthentication.buildSheetsServiceWithOAuth2Base64(base64),
                    GoogleAuthentication.buildSheetsServiceWithOAuth2FilePath(path),
                    GoogleAuthentication.buildGmailServiceWithOAuth2Base64(base64),
                    GoogleAuthentication.buildGmailServiceWithOAuth2FilePath(path))) {
                Credential credential = (Credential) client.getRequestFactory().getInitializer();
                assertEquals("stored-access-token", credential.getAccessToken());
                assertEquals("stored-refresh-token", credential.getRefreshToken());
            }
        } finally {
            try (Stream<Path> files = Files.walk(tokens.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    @Test
    void refusesMissingEmptyAndMalformedInput() {
        assertThrows(IllegalArgumentException.class,
                () -> GoogleAuthentication.buildSheetsServiceWithServiceAccountBase64(null));
        assertThrows(IllegalArgumentException.class,
                () -> GoogleAuthentication.buildGmailServiceWithServiceAccountFilePath("", "ann@example.com"));
        assertThrows(IllegalArgumentException.class,
                () -> GoogleAuthentication.buildGmailServiceWithOAuth2Base64(""));
        assertThrows(IllegalArgumentException.class,
                () -> GoogleAuthentication.buildSheetsServiceWithOAuth2FilePath(null));

        String missing = dir.resolve("missing.json").toString();
        FileNotFoundException e = assertThrows(FileNotFoundException.class,
                () -> GoogleAuthentication.buildSheetsServiceWithServiceAccountFilePath(missing));
        assertTrue(e.getMessage().contains(missing), e.getMessage());
        e = assertThrows(FileNotFoundException.class,
                () -> GoogleAuthentication.buildGmailServiceWithOAuth2FilePath(missing));
        assertTrue(e.getMessage().contains(missing), e.getMessage());

        assertThrows(IllegalArgumentException.class,
                () -> GoogleAuthentication.buildGmailServiceWithServiceAccountBase64("not base64!", null));
        assertThrows(IllegalArgumentException.class,
                () -> GoogleAuthentication.buildSheetsServiceWithOAuth2Base64("not base64!"));
    }
}
