package com.google.integration;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.sheets.v4.Sheets;
import com.google.auth.Credentials;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.ServiceAccountCredentials;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Provides methods to obtain OAuth2 and Service Account credentials for Google APIs.
 * <p>
 * This class encapsulates credential creation for both Service Accounts and user OAuth2 flows,
 * and provides utility methods to build {@link Sheets} or {@link Gmail} service instances.
 * </p>
 */
public class GoogleAuthentication {

    /**
     * Global JSON factory used for API communication.
     */
    private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

    /**
     * Application name to be used with Google API client.
     */
    private static final String APPLICATION_NAME = "My Google App";

    /**
     * Directory path to store OAuth2 tokens received from the user consent flow.
     */
    private static final String TOKENS_DIRECTORY_PATH = "tokens";

    /**
     * OAuth2 scopes required by the library.
     */
    private static final List<String> SCOPES = Arrays.asList(
            "https://www.googleapis.com/auth/spreadsheets",
            "https://www.googleapis.com/auth/gmail.readonly",
            "https://www.googleapis.com/auth/gmail.send",
            "https://www.googleapis.com/auth/gmail.labels",
            "https://www.googleapis.com/auth/gmail.compose",
            "https://www.googleapis.com/auth/gmail.insert",
            "https://www.googleapis.com/auth/gmail.modify",
            "https://www.googleapis.com/auth/gmail.metadata",
            "https://www.googleapis.com/auth/gmail.settings.basic",
            "https://www.googleapis.com/auth/gmail.settings.sharing"
    );

    /**
     * Builds and returns a {@link Sheets} service instance using a Base64-encoded Service Account JSON.
     *
     * @param serviceAccountJsonBase64 the Base64 string of the Service Account JSON
     * @return a Sheets service instance
     * @throws GeneralSecurityException if a cryptographic error occurs
     * @throws IOException              if an I/O error occurs
     * @throws IllegalArgumentException if the provided Base64 string is null or empty
     */
    public static Sheets buildSheetsServiceWithServiceAccountBase64(String serviceAccountJsonBase64)
            throws GeneralSecurityException, IOException {
        // Each builder call creates its own transport; newTrustedTransport is the source of the
        // declared GeneralSecurityException.
        final NetHttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();
        Credentials credentials = getServiceAccountCredentialsFromBase64(serviceAccountJsonBase64);

        // The google-auth Credentials must be wrapped in HttpCredentialsAdapter to act as a
        // request initializer for the Sheets client. The OAuth2 builders below pass Credential
        // directly because it already is one.
        return new Sheets.Builder(httpTransport, JSON_FACTORY, new HttpCredentialsAdapter(credentials))
                .setApplicationName(APPLICATION_NAME)
                .build();
    }

    /**
     * Builds and returns a {@link Sheets} service instance using a file path to the Service Account JSON.
     *
     * @param serviceAccountFilePath the file path to the Service Account JSON
     * @return a Sheets service instance
     * @throws GeneralSecurityException if a cryptographic error occurs
     * @throws IOException              if an I/O error occurs
     * @throws IllegalArgumentException if the provided file path is null or empty
     */
    public static Sheets buildSheetsServiceWithServiceAccountFilePath(String serviceAccountFilePath)
            throws GeneralSecurityException, IOException {
        final NetHttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();
        Credentials credentials = getServiceAccountCredentialsFromFilePath(serviceAccountFilePath);

        return new Sheets.Builder(httpTransport, JSON_FACTORY, new HttpCredentialsAdapter(credentials))
                .setApplicationName(APPLICATION_NAME)
                .build();
    }

    /**
     * Builds and returns a {@link Gmail} service instance using a Base64-encoded Service Account JSON and user email for impersonation.
     *
     * @param serviceAccountJsonBase64 the Base64 string of the Service Account JSON
     * @param userEmail                the email of the user to impersonate; if null or empty, no delegation is used
     * @return a Gmail service instance
     * @throws GeneralSecurityException if a cryptographic error occurs
     * @throws IOException              if an I/O error occurs
     * @throws IllegalArgumentException if the provided Base64 string is null or empty
     */
    public static Gmail buildGmailServiceWithServiceAccountBase64(String serviceAccountJsonBase64, String userEmail)
            throws GeneralSecurityException, IOException {
        final NetHttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();
        Credentials credentials = getServiceAccountCredentialsFromBase64(serviceAccountJsonBase64, userEmail);

        return new Gmail.Builder(httpTransport, JSON_FACTORY, new HttpCredentialsAdapter(credentials))
                .setApplicationName(APPLICATION_NAME)
                .build();
    }

    /**
     * Builds and returns a {@link Gmail} service instance using a file path to the Service Account JSON and user email for impersonation.
     *
     * @param serviceAccountFilePath the file path to the Service Account JSON
     * @param userEmail              the email of the user to impersonate; if null or empty, no delegation is used
     * @return a Gmail service instance
     * @throws GeneralSecurityException if a cryptographic error occurs
     * @throws IOException              if an I/O error occurs
     * @throws IllegalArgumentException if the provided file path is null or empty
     */
    public static Gmail buildGmailServiceWithServiceAccountFilePath(String serviceAccountFilePath, String userEmail)
            throws GeneralSecurityException, IOException {
        final NetHttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();
        Credentials credentials = getServiceAccountCredentialsFromFilePath(serviceAccountFilePath, userEmail);

        return new Gmail.Builder(httpTransport, JSON_FACTORY, new HttpCredentialsAdapter(credentials))
                .setApplicationName(APPLICATION_NAME)
                .build();
    }

    /**
     * Builds and returns a {@link Sheets} service instance using a Base64-encoded OAuth2 JSON.
     *
     * @param credentialsBase64 the Base64 string of the OAuth2 JSON
     * @return a Sheets service instance
     * @throws GeneralSecurityException if a cryptographic error occurs
     * @throws IOException              if an I/O error occurs
     * @throws IllegalArgumentException if the provided Base64 string is null or empty
     */
    public static Sheets buildSheetsServiceWithOAuth2Base64(String credentialsBase64)
            throws GeneralSecurityException, IOException {
        final NetHttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();
        Credential credential = getOAuth2CredentialsFromBase64(credentialsBase64, httpTransport);

        // Credential is already a request initializer, so no adapter is needed here, unlike the
        // service account builders.
        return new Sheets.Builder(httpTransport, JSON_FACTORY, credential)
                .setApplicationName(APPLICATION_NAME)
                .build();
    }

    /**
     * Builds and returns a {@link Sheets} service instance using a file path to the OAuth2 JSON.
     *
     * @param credentialsFilePath the file path to the OAuth2 JSON
     * @return a Sheets service instance
     * @throws GeneralSecurityException if a cryptographic error occurs
     * @throws IOException              if an I/O error occurs
     * @throws IllegalArgumentException if the provided file path is null or empty
     */
    public static Sheets buildSheetsServiceWithOAuth2FilePath(String credentialsFilePath)
            throws GeneralSecurityException, IOException {
        final NetHttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();
        Credential credential = getOAuth2CredentialsFromFilePath(credentialsFilePath, httpTransport);

        return new Sheets.Builder(httpTransport, JSON_FACTORY, credential)
                .setApplicationName(APPLICATION_NAME)
                .build();
    }

    /**
     * Builds and returns a {@link Gmail} service instance using a Base64-encoded OAuth2 JSON.
     *
     * @param credentialsBase64 the Base64 string of the OAuth2 JSON
     * @return a Gmail service instance
     * @throws GeneralSecurityException if a cryptographic error occurs
     * @throws IOException              if an I/O error occurs
     * @throws IllegalArgumentException if the provided Base64 string is null or empty
     */
    public static Gmail buildGmailServiceWithOAuth2Base64(String credentialsBase64)
            throws GeneralSecurityException, IOException {
        final NetHttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();
        Credential credential = getOAuth2CredentialsFromBase64(credentialsBase64, httpTransport);

        return new Gmail.Builder(httpTransport, JSON_FACTORY, credential)
                .setApplicationName(APPLICATION_NAME)
                .build();
    }

    /**
     * Builds and returns a {@link Gmail} service instance using a file path to the OAuth2 JSON.
     *
     * @param credentialsFilePath the file path to the OAuth2 JSON
     * @return a Gmail service instance
     * @throws GeneralSecurityException if a cryptographic error occurs
     * @throws IOException              if an I/O error occurs
     * @throws IllegalArgumentException if the provided file path is null or empty
     */
    public static Gmail buildGmailServiceWithOAuth2FilePath(String credentialsFilePath)
            throws GeneralSecurityException, IOException {
        final NetHttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();
        Credential credential = getOAuth2CredentialsFromFilePath(credentialsFilePath, httpTransport);

        return new Gmail.Builder(httpTransport, JSON_FACTORY, credential)
                .setApplicationName(APPLICATION_NAME)
                .build();
    }

    // === Private Helper Methods for Service Account ===

    /**
     * Creates {@link ServiceAccountCredentials} from a Base64-encoded Service Account JSON string.
     *
     * @param base64 the Base64 string of the Service Account JSON
     * @return the ServiceAccountCredentials instance
     * @throws IOException              if an I/O error occurs
     * @throws IllegalArgumentException if the provided Base64 string is null or empty
     */
    private static Credentials getServiceAccountCredentialsFromBase64(String base64) throws IOException {
        // This check runs before decoding. Malformed Base64 passes it, and the basic decoder then
        // throws IllegalArgumentException. That decoder also rejects line breaks and URL-safe
        // characters.
        if (base64 == null || base64.isEmpty()) {
            throw new IllegalArgumentException("Base64-encoded Service Account JSON must be provided.");
        }

        // Decode Base64 string to bytes
        byte[] decodedBytes = Base64.getDecoder().decode(base64);

        // Create an InputStream from the decoded bytes
        try (InputStream credentialsStream = new ByteArrayInputStream(decodedBytes)) {
            // Every service account credential asks for the full SCOPES list, whether it ends up
            // in a Sheets or a Gmail client.
            return ServiceAccountCredentials.fromStream(credentialsStream)
                    .createScoped(SCOPES);
        }
    }

    /**
     * Creates {@link ServiceAccountCredentials} from a Service Account JSON file path.
     *
     * @param filePath the file path to the Service Account JSON
     * @return the ServiceAccountCredentials instance
     * @throws IOException              if an I/O error occurs
     * @throws IllegalArgumentException if the provided file path is null or empty
     */
    private static Credentials getServiceAccountCredentialsFromFilePath(String filePath) throws IOException {
        if (filePath == null || filePath.isEmpty()) {
            throw new IllegalArgumentException("Service Account JSON file path must be provided.");
        }

        File file = new File(filePath);
        // A missing file gets a message that names the path. A directory passes this check and
        // fails when FileInputStream opens it.
        if (!file.exists()) {
            throw new FileNotFoundException("Service Account JSON file not found: " + filePath);
        }

        // The stream is closed by try-with-resources as soon as fromStream has parsed it.
        try (InputStream credentialsStream = new FileInputStream(file)) {
            return ServiceAccountCredentials.fromStream(credentialsStream)
                    .createScoped(SCOPES);
        }
    }

    /**
     * Creates {@link ServiceAccountCredentials} from a Base64-encoded Service Account JSON string
     * and a user email for impersonation.
     *
     * @param base64    the Base64 string of the Service Account JSON
     * @param userEmail the email of the user to impersonate; if null or empty, no delegation is used
     * @return the ServiceAccountCredentials instance, delegated if a user email was given
     * @throws IOException              if an I/O error occurs
     * @throws IllegalArgumentException if the provided Base64 string is null or empty
     */
    private static Credentials getServiceAccountCredentialsFromBase64(String base64, String userEmail) throws IOException {
        // Null and empty are both treated as "no impersonation" and give the plain scoped
        // credentials.
        if (userEmail == null || userEmail.isEmpty()) {
            // If user email not provided, create credentials without delegation
            return getServiceAccountCredentialsFromBase64(base64);
        }

        // The cast relies on the one-argument helper returning a ServiceAccountCredentials
        // instance. Delegation is applied after scoping, so the delegated credentials keep SCOPES.
        ServiceAccountCredentials sac = (ServiceAccountCredentials) getServiceAccountCredentialsFromBase64(base64);
        return sac.createDelegated(userEmail);
    }

    /**
     * Creates {@link ServiceAccountCredentials} from a Service Account JSON file path and
     * a user email for impersonation.
     *
     * @param filePath  the file path to the Service Account JSON
     * @param userEmail the email of the user to impersonate; if null or empty, no delegation is used
     * @return the ServiceAccountCredentials instance, delegated if a user email was given
     * @throws IOException              if an I/O error occurs
     * @throws IllegalArgumentException if the provided file path is null or empty
     */
    private static Credentials getServiceAccountCredentialsFromFilePath(String filePath, String userEmail) throws IOException {
        if (userEmail == null || userEmail.isEmpty()) {
            // If user email not provided, create credentials without delegation
            return getServiceAccountCredentialsFromFilePath(filePath);
        }

        // Same order as the Base64 variant: load, scope, then delegate. The cast has the same
        // dependency on the concrete type returned.
        ServiceAccountCredentials sac = (ServiceAccountCredentials) getServiceAccountCredentialsFromFilePath(filePath);
        return sac.createDelegated(userEmail);
    }

    // === Private Helper Methods for OAuth2 ===

    /**
     * Creates a {@link Credential} from a Base64-encoded OAuth2 JSON string.
     *
     * @param credentialsBase64 the Base64 string of the OAuth2 JSON
     * @param httpTransport     the NetHttpTransport to use for authorization
     * @return the Credential instance
     * @throws IOException              if an I/O error occurs
     * @throws IllegalArgumentException if the provided Base64 string is null or empty
     */
    private static Credential getOAuth2CredentialsFromBase64(String credentialsBase64, NetHttpTransport httpTransport)
            throws IOException {
        // Invalid Base64 is not caught here; the decoder throws IllegalArgumentException for it.
        if (credentialsBase64 == null || credentialsBase64.isEmpty()) {
            throw new IllegalArgumentException("Base64-encoded OAuth2 JSON must be provided.");
        }

        // Decode Base64 string to bytes
        byte[] decodedBytes = Base64.getDecoder().decode(credentialsBase64);

        // Create an InputStream from the decoded bytes
        try (InputStream clientSecretStream = new ByteArrayInputStream(decodedBytes)) {
            return buildOAuth2Credential(clientSecretStream, httpTransport);
        }
    }

    /**
     * Creates a {@link Credential} from an OAuth2 JSON file path.
     *
     * @param credentialsFilePath the file path to the OAuth2 JSON
     * @param httpTransport       the NetHttpTransport to use for authorization
     * @return the Credential instance
     * @throws IOException              if an I/O error occurs
     * @throws IllegalArgumentException if the provided file path is null or empty
     */
    private static Credential getOAuth2CredentialsFromFilePath(String credentialsFilePath, NetHttpTransport httpTransport)
            throws IOException {
        if (credentialsFilePath == null || credentialsFilePath.isEmpty()) {
            throw new IllegalArgumentException("OAuth2 JSON file path must be provided.");
        }

        File file = new File(credentialsFilePath);
        if (!file.exists()) {
            throw new FileNotFoundException("OAuth2 JSON file not found: " + credentialsFilePath);
        }

        // The caller closes the stream after buildOAuth2Credential returns, which includes any
        // interactive authorization it waits for.
        try (InputStream clientSecretStream = new FileInputStream(file)) {
            return buildOAuth2Credential(clientSecretStream, httpTransport);
        }
    }

    /**
     * Builds a {@link Credential} using an InputStream of OAuth2 client secrets.
     *
     * @param clientSecretStream the InputStream containing OAuth2 JSON
     * @param httpTransport      the NetHttpTransport to use for authorization
     * @return the Credential instance
     * @throws IOException if an I/O error occurs or user authorization fails
     */
    private static Credential buildOAuth2Credential(InputStream clientSecretStream, NetHttpTransport httpTransport)
            throws IOException {
        // The client secrets are read as UTF-8. The reader is not closed here; the caller's
        // try-with-resources closes the underlying stream.
        GoogleClientSecrets clientSecrets = GoogleClientSecrets.load(
                JSON_FACTORY,
                new InputStreamReader(clientSecretStream, StandardCharsets.UTF_8)
        );

        // Build the authorization flow with a file-backed token store.
        GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
                httpTransport, JSON_FACTORY, clientSecrets, SCOPES)
                .setDataStoreFactory(new FileDataStoreFactory(new File(TOKENS_DIRECTORY_PATH)))
                .setAccessType("offline")
                .build();

        // Attempt to load existing credentials
        Credential credential = flow.loadCredential("user");
        // Stored tokens live in the "tokens" directory, resolved against the working directory,
        // under the single key "user". They are reused whichever client secrets or SCOPES are
        // passed in. Deleting that directory forces a new consent.
        if (credential == null) {
            // If no existing credentials, initiate new authorization flow
            LocalServerReceiver receiver = new LocalServerReceiver.Builder()
                    .setPort(8888)
                    .build();
            // This blocks until the user finishes consent in a browser, with the redirect caught
            // on local port 8888. If that port is taken, authorization fails. Offline access type
            // asks for a refresh token, and the flow stores it under "user".
            credential = new AuthorizationCodeInstalledApp(flow, receiver)
                    .authorize("user");
        } else if (credential.getExpiresInSeconds() != null && credential.getExpiresInSeconds() <= 60) {
            // If the token is about to expire, refresh it
            credential.refreshToken();
        }

        // getExpiresInSeconds is null when the expiry is unknown, and then no refresh is
        // attempted. Values of 60 or less, including negative values for already-expired tokens,
        // trigger an immediate refresh.
        return credential;
    }
}
