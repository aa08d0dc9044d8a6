/*
 * Application subclass that adds nothing to the platform default behavior.
 */
package jp.co.bririnix.bnom_alliance.staging;

import android.app.Application;

public class BnomApplication extends Application {
}
