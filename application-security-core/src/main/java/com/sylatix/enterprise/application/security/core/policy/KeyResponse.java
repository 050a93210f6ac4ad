/*
 * Lombok @Data bean holding four string fields with generated accessors.
 */
package com.sylatix.enterprise.application.security.core.policy;

import lombok.Data;

@Data
public class KeyResponse {
    private String e;
    private String n;
    private String alg;
    private String kty;
}
