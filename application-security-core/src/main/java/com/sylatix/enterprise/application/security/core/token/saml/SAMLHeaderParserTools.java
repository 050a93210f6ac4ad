/*
 * Wraps OpenSAML to turn assertion XML into an Assertion object and to check its validity window.
 * A static block initializes OpenSAML and one shared namespace-aware parser pool when the class is
 * first loaded, so both must succeed before any method can run. getAssertion then parses and
 * unmarshals with that pool, and validateAssertionConditions tests the resulting object against
 * the current time.
 */
package com.sylatix.enterprise.application.security.core.token.saml;

import com.sylatix.enterprise.application.security.core.exception.SAMLHeaderException;
import com.sylatix.enterprise.application.security.core.exception.SAMLValidatorBootstrapException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;
import net.shibboleth.utilities.java.support.xml.BasicParserPool;
import net.shibboleth.utilities.java.support.xml.XMLParserException;

import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.saml2.core.Assertion;

@Slf4j
public class SAMLHeaderParserTools {

    /**
     * Shared by all instances and calls; it must be initialized before use, which the static block
     * does.
     */
    private static final BasicParserPool PARSER_POOL = new BasicParserPool();

    static {
        try {
            InitializationService.initialize();
            PARSER_POOL.setNamespaceAware(true);
            PARSER_POOL.initialize();
        } catch (InitializationException e) {
            log.error("Couldn't initialise SAML service.", e);
            // Throwing from static initialization leaves the class unusable for the rest of the
            // JVM's life.
            throw new SAMLValidatorBootstrapException(e);
        } catch (ComponentInitializationException e) {
            log.error("Failed to initialise component.", e);
            throw new SAMLValidatorBootstrapException(e);
        }
    }

    public Assertion getAssertion(String samlXml) {
        Assertion assertion = null;
        try {
            // Converts String result to InputStream by using ByteArrayInputStream
            InputStream stream = new ByteArrayInputStream(samlXml.getBytes(StandardCharsets.UTF_8));
            // The root element must unmarshal to an Assertion. Parse and unmarshalling errors are
            // logged and give null instead of an exception.
            assertion = (Assertion) XMLObjectSupport.unmarshallFromInputStream(PARSER_POOL, stream);
        } catch (XMLParserException e) {
            log.error("Failed parsing SAML.", e);
        } catch (UnmarshallingException e) {
            log.error("Failed unmarshalling the token.", e);
        }
        return assertion;
    }

    /**
     * Validates the assertion's conditions are valid. The conditions are specified by the Issuer
     * and can refer to authentication and authorization.
     *
     * @param assertion The SAML assertion
     * @throws SAMLHeaderException If the assertion is null, lacks its conditions or the assertion conditions are expired.
     */
    public static void validateAssertionConditions(Assertion assertion) throws SAMLHeaderException {
        if (null == assertion) {
            throw new SAMLHeaderException("Assertion cannot be null.");
        }
        var conditions = assertion.getConditions();
        // Both bounds are required, and an assertion lacking either one is rejected.
        if (conditions == null || conditions.getNotOnOrAfter() == null || conditions.getNotBefore() == null) {
            throw new SAMLHeaderException("Assertion lacks NotBefore or NotOnOrAfter conditions.");
        }
        // With NotBefore 10:00 and NotOnOrAfter 10:05, a check at 10:03 passes, one at 10:05:01
        // fails here, and one at 09:59 fails the next test.
        if (conditions.getNotOnOrAfter().isBeforeNow()) {
            throw new SAMLHeaderException("Assertion exceeded NotOrAfter: " + conditions.getNotOnOrAfter());
        }
        if (conditions.getNotBefore().isAfterNow()) {
            throw new SAMLHeaderException("Assertion exceeded NotBefore: " + conditions.getNotBefore());
        }
    }
}
