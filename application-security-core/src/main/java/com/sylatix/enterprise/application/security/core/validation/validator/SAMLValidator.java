/*
 * Parses the request's main token as SAML and stores the resulting attributes on the interceptor
 * context. The token specification selects the path: a SAML token is first extracted from the
 * header by TokenReader and parsed as encoded, while a WEBSEAL token goes through
 * CompressionUtils.getPlainToken and is parsed as clear SAML. Any other specification, or either
 * helper returning null, produces INVALID_TOKEN. On success the encoded token is put into the
 * logging MDC and the built attribute wrapper becomes the context's auth SAML attributes. The
 * parser is built once in the constructor, and unlike the identity validator this class never
 * changes its validation flag.
 */
package com.sylatix.enterprise.application.security.core.validation.validator;

import com.sylatix.enterprise.application.security.core.constants.HeaderConstants;
import com.sylatix.enterprise.application.security.core.exception.AuthenticationFilterInitializationException;
import com.sylatix.enterprise.application.security.core.exception.InvalidCertificateException;
import com.sylatix.enterprise.application.security.core.sync.ValidationContext;
import com.sylatix.enterprise.application.security.core.token.CompressionUtils;
import com.sylatix.enterprise.application.security.core.token.TokenSpecification;
import com.sylatix.enterprise.application.security.core.token.saml.CertificateContext;
import com.sylatix.enterprise.application.security.core.token.saml.SAMLHeaderDefaultParser;
import com.sylatix.enterprise.application.security.core.token.saml.SAMLHeaderToken;
import com.sylatix.enterprise.application.security.core.token.saml.SAMLProcessor;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatusCode;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;
import com.sylatix.enterprise.application.security.core.validation.reader.TokenReader;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;

/**
 * SAML validator for validating the SAML token.
 */
@Slf4j
public class SAMLValidator implements ContextValidator {
  /**
   * Returned with INVALID_TOKEN when either read helper yields null; the helpers also log it.
   */
  private static final String SAML_PARSING_ERROR_MESSAGE = "Failed to parse SAML token.";
  /**
   * Built once in the constructor and shared by every isValid call on this instance.
   */
  private final SAMLHeaderDefaultParser samlHeaderDefaultParser;

  public SAMLValidator(CertificateContext certificateContext) {
    try {
      // The overridable factory runs during construction, before subclass fields are initialized,
      // so an override must not rely on them.
      this.samlHeaderDefaultParser = getDefaultParser(certificateContext);
    } catch (InvalidCertificateException e) {
      log.error("Failed to initialize SAML validator.", e);
      // Wrapping the checked certificate exception makes construction fail instead of leaving the
      // parser field unassigned.
      throw new AuthenticationFilterInitializationException(e);
    }
  }

  /**
   * Protected hook that lets a subclass substitute its own parser.
   */
  protected SAMLHeaderDefaultParser getDefaultParser(CertificateContext certificateContext)
      throws InvalidCertificateException {
    return new SAMLHeaderDefaultParser(certificateContext);
  }

  /**
   * Read and parse the SAML token. If parsing is successful
   * then authSamlAttributes will be set on interceptorSecurityContext.
   *
   * @param interceptorSecurityContext - @see {@link InterceptorSecurityContext}
   * @param validationContext          - @see {@link ValidationContext}
   * @return SecurityValidationStatus - {@link SecurityValidationStatus}
   */
  @Override
  public SecurityValidationStatus isValid(
      InterceptorSecurityContext interceptorSecurityContext,
      ValidationContext validationContext) {

    // Assigned exactly once in each of the first two branches; the third branch returns, which
    // satisfies Java's definite assignment for this final local.
    final SAMLHeaderToken tokenHeader;
    // Enum constants are singletons, so the identity comparison is exact; a null specification
    // matches neither test and falls into the error branch.
    if (TokenSpecification.SAML == interceptorSecurityContext.getTokenSpecification()) {
      tokenHeader = readEncodedToken(interceptorSecurityContext.getToken());
    } else if (TokenSpecification.WEBSEAL == interceptorSecurityContext.getTokenSpecification()) {
      // WEBSEAL tokens skip TokenReader extraction; they are converted to plain text first and
      // then parsed as clear SAML.
      final String plainToken = CompressionUtils.getPlainToken(interceptorSecurityContext.getToken());
      tokenHeader = readClearToken(plainToken);
    } else {
      log.error("Unrecognized token specification of '{}'",
          interceptorSecurityContext.getTokenSpecification());
      String invalidSamlTokenMessage = "AF-ASF-0001: The provided SAML token was not valid.";
      log.error(invalidSamlTokenMessage);
      return new SecurityValidationStatus(SecurityValidationStatusCode.INVALID_TOKEN,
          invalidSamlTokenMessage);
    }

    // Both read helpers return null for every failure they detect, so this single check covers
    // both a missing token and a parse failure.
    if (tokenHeader == null) {
      return new SecurityValidationStatus(
          SecurityValidationStatusCode.INVALID_TOKEN,
          SAML_PARSING_ERROR_MESSAGE);
    }

    // Only a present encoded token is added to SLF4J's thread-bound MDC, so later log lines on
    // this thread carry it.
    SAMLProcessor.getEncodedSamlToken(interceptorSecurityContext)
        .ifPresent(s -> MDC.put(HeaderConstants.SAML_TOKEN_HEADER, s));
    interceptorSecurityContext.setAuthSamlAttributes(SAMLProcessor.buildAttributeWrapper(
        tokenHeader));

    return SecurityValidationStatus.VALID_STATUS;
  }

  /**
   * Returns null in two cases: TokenReader finds no token in the header, or the parser rejects the
   * extracted token.
   */
  private SAMLHeaderToken readEncodedToken(final String fullHeader) {
    final String samlToken = TokenReader.readToken(fullHeader);
    if (samlToken == null) {
      log.error("No SAML token found in token header: {}", fullHeader);
      return null;
    }

    log.debug("Token read.");
    final SAMLHeaderToken tokenHeader = samlHeaderDefaultParser.parseEncodedToken(samlToken);
    if (tokenHeader != null) {
      return tokenHeader;
    } else {
      log.error(SAML_PARSING_ERROR_MESSAGE);
      return null;
    }
  }

  /**
   * The clear token is handed to the parser directly; null means the parser rejected it.
   */
  private SAMLHeaderToken readClearToken(final String clearSamlToken) {
    final  SAMLHeaderToken tokenHeader = samlHeaderDefaultParser.parseSamlToken(clearSamlToken);
    if (tokenHeader != null) {
      return tokenHeader;
    } else {
      log.error(SAML_PARSING_ERROR_MESSAGE);
      return null;
    }
  }
}
