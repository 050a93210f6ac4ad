/*
 * Neutralises every WebSecurityCustomizer bean in the Spring context. After each bean is
 * initialised, any customizer is logged with a warning and swapped for one that does nothing,
 * while every other bean passes through unchanged.
 */
package com.sylatix.enterprise.application.security.servlet.config;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.security.config.annotation.web.configuration.WebSecurityCustomizer;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class DisableWebSecurityCustomizerPostProcessor implements BeanPostProcessor {

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof WebSecurityCustomizer) {
            log.warn("AF-ASF-0006: WebSecurityCustomizer bean {} found. Usage of WebSecurityCustomizer has been disabled.", beanName);
            // The cast gives the lambda its target type, and the original customizer is replaced
            // in the context.
            return (WebSecurityCustomizer) web -> {};
        }
        return BeanPostProcessor.super.postProcessAfterInitialization(bean, beanName);
    }
}
