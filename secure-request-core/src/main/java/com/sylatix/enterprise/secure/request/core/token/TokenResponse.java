package com.sylatix.enterprise.secure.request.core.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;

/**
 * Model class to hold the response to a request to get a token
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenResponse implements Serializable {
    /**
     * Defaults to DECLINED, so a response whose JSON omits the decision still reads as declined.
     */
    private Decision decision = Decision.DECLINED;
    private String token;
    private String comments;
    private long maxAge;
    private long checkSum;
}
