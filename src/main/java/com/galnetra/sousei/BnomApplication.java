/*
 * Declares an Application subclass that adds no behaviour of its own.
 */
package com.galnetra.sousei;

import android.app.Application;

public class BnomApplication extends Application {
}
