/*
 * Class-level constraint that checks trust-store credentials on any bean. The annotation names
 * three properties, and their values are read reflectively. A trust store needs a password or a
 * CryptoVault label, and neither may be set without one. initialize must run before isValid,
 * because the fields hold property names.
 */
package com.sylatix.enterprise.ssl.validation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.util.ObjectUtils;

public class TrustStorePropertiesValidator implements ConstraintValidator<TrustStoreProperties, Object> {
	
	/**
	 * These hold property names taken from the annotation, not the values themselves.
	 */
	private String trustStore;
	private String trustStorePassword;
	private String trustStoreCryptovaultLabel;

	@Override
	public void initialize(TrustStoreProperties constraintAnnotation) {
		this.trustStore = constraintAnnotation.trustStoreField();
		this.trustStorePassword = constraintAnnotation.trustStorePasswordField();
		this.trustStoreCryptovaultLabel = constraintAnnotation.trustStoreCryptovaultLabelField();
	}

	@Override
	public boolean isValid(Object value, ConstraintValidatorContext constraintValidatorContext) {
		// If a named property does not exist on the bean, Spring throws a BeansException instead
		// of the check returning false.
		Object trustStoreValue = new BeanWrapperImpl(value).getPropertyValue(trustStore);
		Object trustStorePasswordValue = new BeanWrapperImpl(value).getPropertyValue(trustStorePassword);
		Object trustStoreCryptovaultLabelValue = new BeanWrapperImpl(value).getPropertyValue(trustStoreCryptovaultLabel);
		
		// A configured trust store needs a password or a CryptoVault label; without one, neither may be set
		if (!ObjectUtils.isEmpty(trustStoreValue)) {
			return !ObjectUtils.isEmpty(trustStorePasswordValue) || !ObjectUtils.isEmpty(trustStoreCryptovaultLabelValue);
		} else {
			// Example: with no trust store but a password of "p", this returns false.
			return ObjectUtils.isEmpty(trustStorePasswordValue) && ObjectUtils.isEmpty(trustStoreCryptovaultLabelValue);
		}
	}
}
