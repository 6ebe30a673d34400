package org.norberix.root_checker;

/**
 * Holds permission name strings; C2D_MESSAGE is prefixed with the application id.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Permission to receive push messages.
     */
    public static final String C2D_MESSAGE = "org.norberix.root_checker_pro.permission.C2D_MESSAGE";
  }
}
