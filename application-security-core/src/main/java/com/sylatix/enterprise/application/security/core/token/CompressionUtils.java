/*
 * Converts tokens between Base64 text and plain text, gzip-compressing on the way out and
 * decompressing on the way in only when the decoded bytes start with the gzip magic header.
 * encodeCompress and decodeDecompress are inverse paths over the same private helpers, while
 * getPlainToken accepts input that may be plain, Base64 only, or Base64 plus gzip. I/O failures
 * are logged rather than thrown, so callers get null from encodeCompress and decodeDecompress, or
 * the unchanged input from getPlainToken.
 */
package com.sylatix.enterprise.application.security.core.token;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.bind.DatatypeConverter;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Base64;

@Slf4j
public class CompressionUtils {

    private CompressionUtils() {
    }

    /**
     * Given a token decode it and decompress if required.
     *
     * @param token Token base64 encoded.
     * @return Plain token.
     */
    public static String getPlainToken(String token) {
        String plainToken = token;
        // Only text made up of Base64 characters is decoded; anything else is returned unchanged.
        if (Base64.isBase64(token)) {

            byte[] decodedToken = Base64.decodeBase64(token);
            if (isCompressed(decodedToken)) {
                try {
                    plainToken = byteArrayToString(decodedToken);
                } catch (IOException ex) {
                    log.error("Exception while attempting to decode SAML token.", ex);
                }
            } else {
                plainToken = new String(decodedToken, StandardCharsets.UTF_8);
            }
        }

        return plainToken;
    }

    /**
     * Decode and decompress an encoded, compressed input.
     *
     * @param encodedSaml saml token
     * @return plainTextToken
     */
    public static String decodeDecompress(String encodedSaml) {

        String processed = null;
        try {
            // Returns null if decompression fails; decoded bytes without the gzip header come back
            // as UTF-8 text without decompression.
            processed = byteArrayToString(decodedToken(encodedSaml));
        } catch (IOException ex) {
            log.error("Exception while attempting to decode SAML token.", ex);
        }
        return processed;

    }

    /**
     * Compress and encode a provided input.
     *
     * @param clearToken unencoded saml token
     * @return encodedToken
     */
    public static String encodeCompress(final String clearToken) {
        String processed = null;
        try {
            processed = encodeToken(compress(clearToken));
        } catch (IOException ex) {
            log.error("Exception while attempting to encode SAML token.", ex);
        }

        return processed;
    }

    private static byte[] decodedToken(final String encodedToken) {

        return DatatypeConverter.parseBase64Binary(encodedToken);
    }

    private static String byteArrayToString(final byte[] byteArray) throws IOException {

        if (byteArray == null || byteArray.length == 0) {
            return "";
        }

        String result = "";
        if (isCompressed(byteArray)) {
            result = compressedByteArrayToString(byteArray);
        } else {
            result = new String(byteArray, StandardCharsets.UTF_8);
        }

        return result;
    }

    private static String compressedByteArrayToString(final byte[] compressedByteArray) throws IOException {
        try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressedByteArray));
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(gis, StandardCharsets.UTF_8))) {
            // readLine strips line terminators, so lines are rejoined with \n: "a\r\nb\n" comes
            // back as "a\nb", with CRLF normalized and the trailing newline dropped.
            final StringJoiner outStr = new StringJoiner("\n");
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                outStr.add(line);
            }
            return outStr.toString();
        }
    }

    /**
     * Test to see if the input is GZIP'ed content.
     * Valid GZIP content will be identified with the Gzip Magic number bytes.
     *
     * @param compressed byte array to test
     * @return true if GZIP resource
     */
    public static boolean isCompressed(final byte[] compressed) {
        // The gzip magic 0x8b1f is stored low byte first, so byte 0 must be 0x1f and byte 1 must
        // be 0x8b; arrays shorter than two bytes count as uncompressed, and the array must not be
        // null.
        return compressed.length >= 2
                && (compressed[0] == (byte) (GZIPInputStream.GZIP_MAGIC))
                && (compressed[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8));
    }

    private static String encodeToken(final byte[] decodedData) {
        return DatatypeConverter.printBase64Binary(decodedData);
    }

    private static byte[] compress(final String decompressed) throws IOException {
        // Null or empty input produces zero bytes, so encodeCompress returns empty output rather
        // than a gzip stream holding nothing.
        if (decompressed == null || decompressed.isEmpty()) {
            return new byte[0];
        }

        try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream()) {
            GZIPOutputStream gzip = new GZIPOutputStream(byteStream);
            gzip.write(decompressed.getBytes(StandardCharsets.UTF_8));
            gzip.flush();
            // close must come before toByteArray: flush alone does not finish the deflater, and
            // close writes the remaining compressed data plus the CRC and length trailer, without
            // which the output cannot be decompressed.
            gzip.close();
            return byteStream.toByteArray();
        }
    }
}
