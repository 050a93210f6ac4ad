/*
 * Common contract for one security check on an intercepted request: each implementation reads the
 * request's security context and the validation context and reports the outcome as a
 * SecurityValidationStatus.
 */
package com.sylatix.enterprise.application.security.core.validation.validator;

import com.sylatix.enterprise.application.security.core.exception.SecurityContextException;
import com.sylatix.enterprise.application.security.core.sync.ValidationContext;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;

public interface ContextValidator {
	SecurityValidationStatus isValid(InterceptorSecurityContext interceptorSecurityContext,
									 ValidationContext validationContext) throws SecurityContextException;
}
