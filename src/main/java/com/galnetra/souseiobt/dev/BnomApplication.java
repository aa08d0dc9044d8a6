/*
 * An application subclass with no members, identical to the platform Application.
 */
package com.galnetra.souseiobt.dev;

import android.app.Application;

public class BnomApplication extends Application {
}
