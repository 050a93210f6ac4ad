package com.sylatix.enterprise.application.security.core.converter;

import com.sylatix.enterprise.application.security.core.authentication.AuthPrincipal;
import com.sylatix.enterprise.application.security.core.validation.context.AuthenticationContext;

import java.text.ParseException;
import java.util.Map;

/**
 * The principal converter interface.
 */
public interface PrincipalConverter {


    /**
     * The convert method definition.
     * @param authenticationContext authentication context.
     * @param identityAttributes identity attributes.
     * @return principal.
     * @throws ParseException exception.
     */
    AuthPrincipal convert(AuthenticationContext authenticationContext, Map<String, String> identityAttributes)
            throws ParseException;
}
