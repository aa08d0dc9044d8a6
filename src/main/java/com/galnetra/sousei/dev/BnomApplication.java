/*
 * Application subclass that declares no members, so all inherited Application behavior stays as it
 * is.
 */
package com.galnetra.sousei.dev;

import android.app.Application;

public class BnomApplication extends Application {
}
