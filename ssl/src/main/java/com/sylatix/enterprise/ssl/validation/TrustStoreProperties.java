package com.sylatix.enterprise.ssl.validation;

import com.sylatix.enterprise.ssl.constants.SslConstants;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Class-level constraint: a configured trust store needs a password or a CryptoVault label,
 * and neither may be set without a trust store.
 */
@Documented
@Constraint(validatedBy = TrustStorePropertiesValidator.class)
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface TrustStoreProperties {

	String message() default SslConstants.TRUSTSTORE_VALIDATION_MESSAGE;

	// Bean Validation requires message, groups and payload on every constraint annotation.
	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	/**
	 * @return name of the property holding the trust store location
	 */
	String trustStoreField();

	/**
	 * @return name of the property holding the trust store password
	 */
	String trustStorePasswordField();

	/**
	 * @return name of the property holding the trust store CryptoVault label
	 */
	String trustStoreCryptovaultLabelField();
}
