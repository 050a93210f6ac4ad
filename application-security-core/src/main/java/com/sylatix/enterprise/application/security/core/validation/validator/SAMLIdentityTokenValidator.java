/*
 * Checks the identity token carried in a request header and records its parsed attributes on the
 * interceptor context. The constructor builds one parser through an overridable factory method and
 * turns its validation flag on; a certificate failure there becomes an
 * AuthenticationFilterInitializationException, so no validator is created. Each isValid call reads
 * the header, parses it through that shared parser and overwrites the context's propagated SAML
 * attributes with either the parsed wrapper or null. It returns one of three statuses: valid,
 * INVALID_TOKEN when a token is present but not accepted, or IDENTITY_TOKEN_NOT_PRESENT when the
 * header has no text.
 */
package com.sylatix.enterprise.application.security.core.validation.validator;

import com.sylatix.enterprise.application.security.core.constants.HeaderConstants;
import com.sylatix.enterprise.application.security.core.converter.RequestHeaderProcessorUtil;
import com.sylatix.enterprise.application.security.core.exception.AuthenticationFilterInitializationException;
import com.sylatix.enterprise.application.security.core.exception.InvalidCertificateException;
import com.sylatix.enterprise.application.security.core.sync.ValidationContext;
import com.sylatix.enterprise.application.security.core.token.saml.CertificateContext;
import com.sylatix.enterprise.application.security.core.token.saml.SAMLAttributeWrapper;
import com.sylatix.enterprise.application.security.core.token.saml.SAMLHeaderDefaultParser;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatusCode;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.StringUtils;

/**
 * SAML identity token validator for validating the authenticity of the Identity token.
 */
@Slf4j
public class SAMLIdentityTokenValidator implements ContextValidator {
  /**
   * Returned with INVALID_TOKEN only when the header has text but parsing yields an empty
   * Optional.
   */
  private static final String SAML_VALIDATION_ERROR_MESSAGE =
      "AF-ASF-0004: Failed to validate SAML identity token.";
  /**
   * Created once in the constructor and reused by every isValid call on this instance, so a later
   * setValidationRequired call changes the behaviour of all following validations.
   */
  private final SAMLHeaderDefaultParser samlHeaderDefaultParser;

  public SAMLIdentityTokenValidator(CertificateContext certificateContext) {
    try {
      // The factory method is overridable and runs inside the constructor, before any subclass
      // field initializers, so an override must not depend on subclass instance state.
      this.samlHeaderDefaultParser = getDefaultParser(certificateContext);
      // Validation is switched on immediately after creation; only setValidationRequired can
      // change it afterwards.
      this.samlHeaderDefaultParser.setValidationRequired(true);
    } catch (InvalidCertificateException e) {
      log.warn("AF-ASF-0004: Failed to initialize SAML Identity validator.", e);
      // The checked certificate exception is wrapped so that construction fails outright instead
      // of leaving the parser field unset.
      throw new AuthenticationFilterInitializationException(e);
    }
  }

  /**
   * Protected hook that lets a subclass supply a different parser; it may throw
   * InvalidCertificateException, which the constructor converts.
   */
  protected SAMLHeaderDefaultParser getDefaultParser(CertificateContext certificateContext)
      throws InvalidCertificateException {
    return new SAMLHeaderDefaultParser(certificateContext);
  }

  /**
   * Passes the flag straight to the shared parser, affecting every later isValid call on this
   * validator.
   */
  protected void setValidationRequired(Boolean isRequired) {
    this.samlHeaderDefaultParser.setValidationRequired(isRequired);
  }

  /**
   * Validate the authenticity of SAML Identity token. If validation is successful then
   * propagatedSamlAttributes will be set on interceptorSecurityContext.
   *
   * @param interceptorSecurityContext - @see {@link InterceptorSecurityContext}
   * @param validationContext          - @see {@link ValidationContext}
   * @return SecurityValidationStatus - {@link SecurityValidationStatus}
   */
  @Override
  public SecurityValidationStatus isValid(
      final InterceptorSecurityContext interceptorSecurityContext,
      final ValidationContext validationContext) {

    final String samlIdentityToken = interceptorSecurityContext.getRequestDetails()
        .getHeader(HeaderConstants.SYNAPSE_SAML_TOKEN_HEADER);
    // Spring's hasText is false for null, empty and whitespace-only strings, so a header of "   "
    // takes the not-present branch rather than being parsed.
    if (StringUtils.hasText(samlIdentityToken)) {
      // The utility returns an Optional; an empty result is the only signal here that the token
      // was rejected.
      final Optional<SAMLAttributeWrapper> samlAttributeWrapper =
          RequestHeaderProcessorUtil.getSamlHeader(samlIdentityToken, this.samlHeaderDefaultParser);
      if (samlAttributeWrapper.isPresent()) {
        interceptorSecurityContext.setPropagatedSamlAttributes(samlAttributeWrapper.get());
        return SecurityValidationStatus.VALID_STATUS;
      } else {
        // Cleared explicitly so that after a rejected token the context carries no propagated
        // attributes.
        interceptorSecurityContext.setPropagatedSamlAttributes(null);
        log.warn("AF-ASF-0004: Identity Token present in SAML header "
            + "is not valid, hence not adding authorities.");
        return new SecurityValidationStatus(SecurityValidationStatusCode.INVALID_TOKEN,
            SAML_VALIDATION_ERROR_MESSAGE);
      }
    } else {
      // Absence gets its own status code, distinct from INVALID_TOKEN, so callers can tell a
      // missing token from a bad one; it is logged only at debug level.
      String identityTokenNotPresentMessage = "No identity token present in SynapseSAML header "
          + "for signature and expiry validation.";
      interceptorSecurityContext.setPropagatedSamlAttributes(null);
      log.debug(identityTokenNotPresentMessage);
      return new SecurityValidationStatus(SecurityValidationStatusCode.IDENTITY_TOKEN_NOT_PRESENT,
          identityTokenNotPresentMessage);
    }
  }
}
