package com.sylatix.enterprise.application.security.core.validation;

/**
 * The status codes of the validation of a request.
 */
public enum SecurityValidationStatusCode {

    /** The request is valid. */
    VALID,

    /** The security policy is not available. */
    POLICY_NOT_AVAILABLE,

    /** The validation keys are not available. */
    VALIDATION_KEY_NOT_AVAILABLE,

    /** The token is not signed by a known validation key. */
    UNKNOWN_VALIDATION_KEY,

    /** The token could not be read or verified. */
    INVALID_TOKEN,

    /** The request could not be processed. */
    PROCESSING_EXCEPTION,

    /** The token signature is invalid. */
    INVALID_SIGNATURE,

    /** A claim of the token has no value. */
    INVALID_SCHEMA,

    /** The thumbprint of the token does not match its validation key. */
    INVALID_THUMBPRINT,

    /** The token was issued for another audience. */
    INVALID_AUDIENCE,

    /** The token does not have exactly one audience. */
    INVALID_AUDIENCE_NUMBER,

    /** The token has expired. */
    EXPIRED,

    /** The token cannot be used yet. */
    INVALID_USAGE_TIME,

    /** The token was issued for another HTTP method. */
    INVALID_ACTION,

    /** The client certificate does not match the consumer of the token. */
    UNKNOWN_CONSUMER,

    /** The token was not issued by a valid issuer. */
    INVALID_ISSUER,

    /** The token was issued for another endpoint. */
    INVALID_ENDPOINT,

    /** The consumer is not a member of a group granted the endpoint. */
    NOT_MEMBER,

    /** A request without a token to an endpoint that is not public. */
    INVALID_PUBLIC_REQUEST,

    /** No identity token is present on the request. */
    IDENTITY_TOKEN_NOT_PRESENT
}
