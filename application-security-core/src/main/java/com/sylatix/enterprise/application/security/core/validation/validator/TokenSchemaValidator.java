/*
 * Rejects a JWT whose claims set holds any claim with a null value, except "sub" and "tid", by
 * logging the error and returning an INVALID_SCHEMA status; otherwise the token passes.
 */
package com.sylatix.enterprise.application.security.core.validation.validator;

import com.sylatix.enterprise.application.security.core.sync.ValidationContext;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatusCode;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Implementation of {@link ContextValidator} for the schema validation of the JWT
 */
@Slf4j
public class TokenSchemaValidator implements ContextValidator {

    @Override
    public SecurityValidationStatus isValid(InterceptorSecurityContext interceptorSecurityContext, ValidationContext validationContext) {

        Map<String, Object> claims = interceptorSecurityContext.getAuthJwtAttributes().getClaimsSet().getClaims();
        // Returns on the first null claim, so the message names only one key, and which key
        // depends on the map's iteration order.
        for (Map.Entry<String, Object> entry : claims.entrySet()) {
            final String key = entry.getKey();
            final Object value = entry.getValue();
            /* "tid" and "sub" may be null,
             *  every other claim must have a value
             */
            if (value == null && !(key.equals("sub") || key.equals("tid"))) {
                final String invalidSchemaMessage = "AF-ASF-0001: The token schema provided was invalid. Check the value of the key '" + key + "'.";
                log.error(invalidSchemaMessage);
                return new SecurityValidationStatus(SecurityValidationStatusCode.INVALID_SCHEMA, invalidSchemaMessage);
            }
        }

        // An empty claims map, or one where only "sub" or "tid" are null, reaches here and passes.
        return SecurityValidationStatus.VALID_STATUS;
    }

}
