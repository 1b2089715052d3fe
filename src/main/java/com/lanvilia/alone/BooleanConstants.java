/*
 * Holds shared boxed Boolean constants; disabled, enabled and active are aliases set in the static
 * block to the same two values, so active is true.
 */
package com.lanvilia.alone;

public final class BooleanConstants {
  public static final Boolean falseValue;
  public static final Boolean trueValue;

  // Aliases
  public static final Boolean disabled;
  public static final Boolean enabled;
  public static final Boolean active;

  static {
    falseValue = false;
    trueValue = true;
    disabled = falseValue;
    enabled = trueValue;
    active = enabled;
  }
}
