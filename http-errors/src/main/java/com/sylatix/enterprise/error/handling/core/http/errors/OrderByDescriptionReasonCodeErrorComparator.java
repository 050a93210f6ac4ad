/*
 * Orders errors by description and then by reason code, using natural string order.
 * CompareToBuilder places nulls before non-null values.
 */
package com.sylatix.enterprise.error.handling.core.http.errors;

import java.util.Comparator;

import org.apache.commons.lang3.builder.CompareToBuilder;

public class OrderByDescriptionReasonCodeErrorComparator implements Comparator<Error> {

    @Override
    public int compare(Error o1, Error o2) {
        return new CompareToBuilder()
                .append(o1.getDescription(), o2.getDescription())
                .append(o1.getReasonCode(), o2.getReasonCode())
                .toComparison();
    }
}
