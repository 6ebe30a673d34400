package org.norberix.root_checker.unused;

/**
 * Declares one private static String field and no methods.
 */
public class ThemeColor {
  private static String color;
}
