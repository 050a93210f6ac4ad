package com.sylatix.enterprise.error.handling.core.http.errors;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.skyscreamer.jsonassert.JSONAssert;
import org.skyscreamer.jsonassert.JSONCompareMode;

class ErrorResponseTest {

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void serialisesErrorsUnderErrorsError() throws Exception {
        ErrorResponse single = ErrorResponse.of(Error.of("svc", "unauthorized", "Token expired", false, null));
        ErrorResponse list = ErrorResponse.of(Arrays.asList(
                Error.of("svc", "a", "first", true, "/path"), Error.of("svc", "b", "second", false, "")));

        JSONAssert.assertEquals("{\"Errors\":{\"Error\":[{\"Source\":\"svc\",\"ReasonCode\":\"unauthorized\","
                + "\"Description\":\"Token expired\",\"Recoverable\":false}]}}",
                mapper.writeValueAsString(single), JSONCompareMode.STRICT);
        String json = mapper.writeValueAsString(list);
        JSONAssert.assertEquals("{\"Errors\":{\"Error\":[{\"Source\":\"svc\",\"ReasonCode\":\"a\",\"Description\":\"first\","
                + "\"Recoverable\":true,\"Details\":\"/path\"},{\"Source\":\"svc\",\"ReasonCode\":\"b\","
                + "\"Description\":\"second\",\"Recoverable\":false}]}}", json, JSONCompareMode.STRICT);
        assertThat(mapper.readValue(json, ErrorResponse.class).getErrors().getError())
                .extracting(Error::getReasonCode).containsExactly("a", "b");
    }
}
