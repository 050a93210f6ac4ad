/*
 * Checks that TokenResponseHandler turns a 5xx token-service reply into HttpServerErrorException
 * with the body preserved, whether that body is HTML or JSON.
 */
package com.sylatix.enterprise.secure.request.core.token;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.web.client.HttpServerErrorException;

class TokenResponseHandlerTest {

    /**
     * '|' is the delimiter because the JSON body contains a comma, which would split the row under
     * the default delimiter.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "503 | <html>Service Unavailable</html>",
        "502 | <html>Bad Gateway</html>",
        "503 | {\"error\":\"unavailable\"}"})
    void serverErrorRaisesServerErrorExceptionWithBody(int status, String body) {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "Error");
        // A stream entity can be read only once, so the body in the exception must come from the
        // handler's single read.
        response.setEntity(new InputStreamEntity(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))));

        assertThatThrownBy(() -> new TokenResponseHandler().handleResponse(response))
            .isInstanceOfSatisfying(HttpServerErrorException.class,
                e -> assertThat(e.getResponseBodyAsString()).isEqualTo(body));
    }
}
