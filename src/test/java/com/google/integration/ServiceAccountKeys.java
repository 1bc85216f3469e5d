package com.google.integration;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Makes service-account key files for the tests, each with a new RSA key, so that no key is
 * committed for them.
 */
final class ServiceAccountKeys {

    private ServiceAccountKeys() {
    }

    /**
     * Returns a service-account key in the JSON form that Google issues.
     *
     * @param tokenUri the token endpoint that the credentials are to ask for access tokens
     * @return the key file's JSON text
     */
    static String json(String tokenUri) throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String pem = "-----BEGIN PRIVATE KEY-----\\n"
                + Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "\\n-----END PRIVATE KEY-----\\n";
        return "{\"type\": \"service_account\", \"project_id\": \"test-project\","
                + " \"private_key_id\": \"test-key\", \"private_key\": \"" + pem + "\","
                + " \"client_email\": \"robot@test-project.iam.gserviceaccount.com\","
                + " \"client_id\": \"1234567890\", \"token_uri\": \"" + tokenUri + "\"}";
    }

    /** @return {@link #json(String)} encoded as Base64, as the Base64 builders take it */
    static String base64(String tokenUri) throws NoSuchAlgorithmException {
        return Base64.getEncoder().encodeToString(json(tokenUri).getBytes(StandardCharsets.UTF_8));
    }
}
