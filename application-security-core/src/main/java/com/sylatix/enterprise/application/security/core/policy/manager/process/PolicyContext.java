package com.sylatix.enterprise.application.security.core.policy.manager.process;

import com.sylatix.enterprise.application.security.core.policy.model.AccessEntity;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Bean that contains a relevant group and entity access information for validating
 * permissions associated with a service.
 */
@Getter
@EqualsAndHashCode
public class PolicyContext implements Serializable {
    
    /**
     * The fixed id keeps serialized instances readable across recompiles. Equality and hash code
     * cover both fields.
     */
    private static final long serialVersionUID = 4739488623565539257L;
    
    /**
     * Serializing fails with NotSerializableException if this entity's runtime class is not
     * Serializable.
     */
    private final AccessEntity accessEntity;
    private final String groupDn;

    /**
     * Entity constructor which binds a group name to the resource information for
     * that group's methods.
     * @param groupDn Group DN associated with the resource endpoint URI and method list.
     * @param accessEntity Entity content with a relevant resource and HTTP methods list.
     */
    public PolicyContext(String groupDn, AccessEntity accessEntity) {
        this.accessEntity = accessEntity;
        this.groupDn = groupDn;
    }
}
