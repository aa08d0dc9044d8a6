/*
 * Another empty Application subclass, in the dev package, adding no behavior.
 */
package com.galnetra.BNEI0260.dev;

import android.app.Application;

public class BnomApplication extends Application {
}
