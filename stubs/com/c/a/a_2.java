/*
 * Stand-in for the unknown application base class that App extends (its library is not
 * available from a registry): a plain Application.
 */
package com.c.a;

import android.app.Application;

public class a_2 extends Application {
}
