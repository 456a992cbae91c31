/*
 * Declares a final class whose nested permission class has no members.
 */
package com.valsaro.tct;

public final class Manifest {
  public static final class permission {}
}
