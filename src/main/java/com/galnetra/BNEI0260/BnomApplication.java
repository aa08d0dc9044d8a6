/*
 * Declares an Application subclass that adds nothing to the platform's Application.
 */
package com.galnetra.BNEI0260;

import android.app.Application;

public class BnomApplication extends Application {
}
