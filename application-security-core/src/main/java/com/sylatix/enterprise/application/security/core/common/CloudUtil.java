/*
 * Checks environment variables to tell whether the process runs in Cloud Foundry or Docker.
 */
package com.sylatix.enterprise.application.security.core.common;

public class CloudUtil {

    public static final String CLOUDFOUNDRY_ENVIRONMENT_IDENTIFIER = "CF_INSTANCE_IP";

    public static final String DOCKER_ENVIRONMENT_IDENTIFIER = "RUNNING_IN_DOCKER";

    private CloudUtil() {

    }

    public static boolean runningInCloud() {
        // Because && binds tighter than ||, CF_INSTANCE_IP counts when set to anything, while
        // RUNNING_IN_DOCKER must equal "true" in any letter case.
        return ((System.getenv(CLOUDFOUNDRY_ENVIRONMENT_IDENTIFIER) != null)
                || (System.getenv(DOCKER_ENVIRONMENT_IDENTIFIER) != null)
                && System.getenv(DOCKER_ENVIRONMENT_IDENTIFIER).equalsIgnoreCase("true"));
    }
}
