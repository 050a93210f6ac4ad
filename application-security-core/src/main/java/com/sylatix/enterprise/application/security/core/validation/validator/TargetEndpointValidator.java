/*
 * Decides whether a request's resource and action agree with both the policy configuration and the
 * endpoint claim in the token. Three PolicyTreeNode trees are built: a reference node looked up in
 * the policy container by resource and action, a tree from the request resource's absolute path,
 * and a tree from the token's "ept" claim after path normalization. PolicyTreeNode.compare judges
 * the three together; a false result yields INVALID_ENDPOINT with the resource and action in the
 * message. A ParseException from this work is rethrown as InvalidEndpointException.
 */
package com.sylatix.enterprise.application.security.core.validation.validator;

import com.sylatix.enterprise.application.security.core.exception.InvalidEndpointException;
import com.sylatix.enterprise.application.security.core.exception.SecurityContextException;
import com.sylatix.enterprise.application.security.core.net.PathNormalizer;
import com.sylatix.enterprise.application.security.core.policy.manager.process.PolicyTreeNode;
import com.sylatix.enterprise.application.security.core.sync.ValidationContext;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatusCode;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;

import java.text.ParseException;

import lombok.extern.slf4j.Slf4j;

/**
 * Target endpoint claim validator for validating the target endpoint claim on JWT or WebSeal token.
 */
@Slf4j
public class TargetEndpointValidator implements ContextValidator {
  /**
   * Target endpoint claim validation.
   *
   * @param interceptorSecurityContext - @see {@link InterceptorSecurityContext}
   * @param validationContext          - @see {@link ValidationContext}
   * @return SecurityValidationStatus - {@link SecurityValidationStatus}
   */
  @Override
  public SecurityValidationStatus isValid(final InterceptorSecurityContext interceptorSecurityContext,
                                          final ValidationContext validationContext) throws SecurityContextException {
    try {
      // The policy entry is selected by both resource and action, so the same path with a
      // different method can resolve to a different reference node.
      final PolicyTreeNode referenceNode = validationContext.getPolicyContainer()
          .getPathNode(interceptorSecurityContext.getResource(), interceptorSecurityContext.getAction());
      final PolicyTreeNode requestNode = PolicyTreeNode.
          buildTree(PolicyTreeNode.getAbsolutePath(interceptorSecurityContext.getResource()));
      // Only the token's claim passes through PathNormalizer before its absolute path is taken;
      // the request resource is used as given.
      final PolicyTreeNode tokenNode = PolicyTreeNode.buildTree(PolicyTreeNode.getAbsolutePath(
          PathNormalizer.normalizePath(interceptorSecurityContext.getAuthJwtAttributes().getClaimAsString("ept"))));

      // Acceptance depends only on the compare result; no other condition is checked.
      if (PolicyTreeNode.compare(referenceNode, requestNode, tokenNode)) {
        return SecurityValidationStatus.VALID_STATUS;
      }
      final String invalidEndpointMessage = "AF-ASF-0001: Invalid endpoint request detected for endpoint '"
          + interceptorSecurityContext.getResource()
          + "' with method '"
          + interceptorSecurityContext.getAction() + "'.";
      log.error(invalidEndpointMessage);
      return new SecurityValidationStatus(
          SecurityValidationStatusCode.INVALID_ENDPOINT,
          invalidEndpointMessage);
    } catch (final ParseException e) {
      // Only ParseException is translated; any other exception leaves this method unchanged.
      throw new InvalidEndpointException("An exception occurred while validating the "
          + "endpoint.", e);
    }
  }
}
