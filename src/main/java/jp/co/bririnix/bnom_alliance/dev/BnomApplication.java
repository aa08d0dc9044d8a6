/*
 * Declares an Application subclass that adds nothing to the platform's default behaviour.
 */
package jp.co.bririnix.bnom_alliance.dev;

import android.app.Application;

public class BnomApplication extends Application {
}
