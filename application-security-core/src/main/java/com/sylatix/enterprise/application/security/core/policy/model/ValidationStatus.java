package com.sylatix.enterprise.application.security.core.policy.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Decision result; status starts as UNKNOWN, and both attribute maps are EnumMaps keyed by
 * DecisionAttribute.
 */
@Getter
@Setter
@ToString
public class ValidationStatus {
  private Object value;
  private AuthStatus status;
  private final Map<DecisionAttribute, String> decisionAttribute;
  private final Map<DecisionAttribute, List<String>> decisionMapAttribute;

  /**
   * Constructor
   */
  public ValidationStatus() {
    status = AuthStatus.UNKNOWN;
    decisionAttribute = new EnumMap<>(DecisionAttribute.class);
    decisionMapAttribute = new EnumMap<>(DecisionAttribute.class);
  }

  /**
   * retrieve decision map attribute with incoming decision attribute.
   *
   * @param decisionAttribute
   * @return
   */
  public final List<String> getDecisionMapAttribute(final DecisionAttribute decisionAttribute) {
    // Returns the stored list itself, or null when nothing was added for that attribute.
    return decisionMapAttribute.get(decisionAttribute);
  }

  /**
   * Adds the value to the decision map attribute list of the incoming decision attribute
   *
   * @param decisionAttribute
   * @param value
   */
  public void addDecisionMapAttribute(final DecisionAttribute decisionAttribute, final String value) {
    // Appends to earlier values in insertion order, keeping duplicates.
    List<String> values = decisionMapAttribute.get(decisionAttribute);
    if (values == null) {
      values = new ArrayList<>();
    }
    values.add(value);
    decisionMapAttribute.put(decisionAttribute, values);
  }

}
