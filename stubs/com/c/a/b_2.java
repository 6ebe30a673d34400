/*
 * Stand-in for the unknown library whose two setup calls App makes in its static initialiser
 * (not available from a registry): the calls are kept and set nothing up.
 */
package com.c.a;

public final class b_2 {
    private b_2() {
    }

    public static final class a_2 {
        private a_2() {
        }

        public static void a() {
        }

        public static void b() {
        }
    }
}
