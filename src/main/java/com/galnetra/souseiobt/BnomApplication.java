/*
 * An application subclass with no members, so it behaves like the plain platform Application.
 */
package com.galnetra.souseiobt;

import android.app.Application;

public class BnomApplication extends Application {
}
