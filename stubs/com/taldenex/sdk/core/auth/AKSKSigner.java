// Stand-in for the com.taldenex.sdk.core SDK's AK/SK signer. It signs for real: an HMAC-SHA256,
// keyed by sk, over the method, the endpoint's path, the request's headers with a timestamp, and
// a SHA-256 of the body.
package com.taldenex.sdk.core.auth;

import com.taldenex.sdk.core.http.HttpRequest;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AKSKSigner {
    public static final String TIMESTAMP_HEADER = "X-Date";
    public static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String ALGORITHM = "HMAC-SHA256";
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");

    /**
     * Returns the headers to add to the request: the timestamp and the authorization. A request
     * that already carries a timestamp header, as one a server checks, is signed at that time.
     */
    public static Map<String, String> sign(HttpRequest request, AbstractCredentials credentials)
            throws GeneralSecurityException {
        Map<String, String> headers = new TreeMap<>();
        request.getHeaders().forEach((name, value) -> headers.put(name.toLowerCase(Locale.ROOT), value.trim()));
        String timestamp = headers.computeIfAbsent(TIMESTAMP_HEADER.toLowerCase(Locale.ROOT),
                name -> ZonedDateTime.now(ZoneOffset.UTC).format(TIMESTAMP_FORMAT));
        String signedHeaders = String.join(";", headers.keySet());
        String canonicalRequest = request.getMethod() + "\n"
                + URI.create(request.getEndpoint()).getPath() + "\n"
                + headers.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue() + "\n").collect(Collectors.joining())
                + signedHeaders + "\n"
                + sha256Hex(request.getBodyAsString());
        String stringToSign = ALGORITHM + "\n" + timestamp + "\n" + sha256Hex(canonicalRequest);

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(credentials.getSk().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String signature = HexFormat.of().formatHex(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));

        Map<String, String> result = new LinkedHashMap<>();
        result.put(TIMESTAMP_HEADER, timestamp);
        result.put(AUTHORIZATION_HEADER, ALGORITHM + " Access=" + credentials.getAk() + ", SignedHeaders=" + signedHeaders
                + ", Signature=" + signature);
        return result;
    }

    private static String sha256Hex(String text) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(digest);
    }
}
