/*
 * Turns the HTTP reply to a token request into a TokenResponse. handleResponse first filters the
 * status code, then throws server errors for 503 and 502. For 200, 201 and 401 it parses the JSON
 * body and lets a Cache-Control max-age override maxAge through getMaxAge. A 401 reply is logged
 * as a warning but still returned as a normal result.
 */
package com.sylatix.enterprise.secure.request.core.token;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpServerErrorException;

/**
 * ResponseHandler to extract important data like the token and decision
 */
@Slf4j
public class TokenResponseHandler implements ResponseHandler<TokenResponse> {
    /**
     * One static mapper is shared by all calls; TokenResponse ignores unknown JSON properties, so
     * extra fields in the body do not make parsing fail.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public TokenResponse handleResponse(HttpResponse response) throws IOException {

        final int statusCode = response.getStatusLine().getStatusCode();
        // Only 200, 201, 401, 502 and 503 get past this check; any other code throws
        // TokenException before the body is read.
        if (statusCode != 201 && statusCode != 200 && statusCode != 401 && statusCode != 503 && statusCode != 502) {
            String message = "AF-ASR-0002: Error retrieving token. Received response code ["+statusCode+"] with message [" + response + "]. If you are trying to call a protected endpoint of an API, the call will be declined with a 401 response.";
            log.error(message);
            throw new TokenException(message);
        }

        // The body is read into a string once, so it can be both logged and parsed below.
        final String responseString = EntityUtils.toString(response.getEntity());
        
        if (statusCode == 503) {
            log.error("AF-ASR-0002: Request was sent to Secure Access Token API for a token, but the service is unavailable and the call failed with a response code of [{}] with message [{}].", statusCode, responseString);
            throw HttpServerErrorException.create(HttpStatus.SERVICE_UNAVAILABLE, response.getStatusLine().getReasonPhrase(), new HttpHeaders(), responseString.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        }

        if (statusCode == 502) {
            log.error("AF-ASR-0002: Request was sent to Secure Access Token API for a token, but the call failed with a response code of [{}] with message [{}].", statusCode, responseString);
            throw HttpServerErrorException.create(HttpStatus.BAD_GATEWAY, response.getStatusLine().getReasonPhrase(), new HttpHeaders(), responseString.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        }

        // A 401 body is parsed too; if it carries no decision, the field keeps its DECLINED
        // default.
        TokenResponse tokenResponse = MAPPER.readValue(responseString, TokenResponse.class);

        // if there is a 'Cache-Control' header with a max-age, set the token's max-age to it
        if (response.containsHeader("Cache-Control")) {
            // The header value replaces any maxAge from the body, and a header without a max-age
            // directive sets it to 0.
            tokenResponse.setMaxAge(getMaxAge(response.getFirstHeader("Cache-Control").getValue()));
        }

        if (statusCode == 401) {
            log.warn("AF-ASR-0002: Request was sent to Secure Access Token API for a token, but was declined with a response code of [{}] with message [{}].", statusCode, responseString);
        }

        return tokenResponse;
    }

    /**
     * Return the max age from a Cache-Control header, if any
     * @param cc the value from the cache-control header
     * @return the number of seconds, if any
     */
    public long getMaxAge(String cc) {
        if (null != cc && !cc.isEmpty()) {
        String []ccArray = Arrays.stream(cc.split(",")).map(String::trim).toArray(String[]::new);
            for (String s : ccArray) {
                if (s.contains("max-age")) {
                    String []nameAndValue = Arrays.stream(s.split("=")).map(String::trim).toArray(String[]::new);
                    // For "no-cache, max-age=3600" the second directive splits into "max-age" and
                    // "3600", giving 3600.
                    return Long.parseLong(nameAndValue[1]);
                }
            }
        }
        // A null or empty header, or one with no max-age directive, yields 0.
        return 0;
    }
}
