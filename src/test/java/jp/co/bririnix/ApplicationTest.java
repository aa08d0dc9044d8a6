/*
 * Starts each build's activity under the application class that @Config names for that test. It
 * checks that the activity became Unity's current activity and runs under that class. The
 * bnom_alliance build must set IS_BRIRINIX_APP on the first build's activity class; the first
 * build must leave it false.
 */
package jp.co.bririnix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each build starts its own application class, and its activity under it. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
	@Before
	public void newProcess() {
		Host.newProcess();
	}

	@After
	public void endProcess() {
		// Host.newProcess does not reset this flag. Without this step, a true left by
		// bnomAllianceMarksItsApp could fail sousei's assertFalse in a later run.
		com.galnetra.sousei.ExtendedUnityPlayerActivity.IS_BRIRINIX_APP = false;
	}

	private void starts(Class<? extends Activity> activityClass, Class<? extends Application> appClass) {
		// setup() takes the activity through creation to resumed, which is when it becomes Unity's
		// current activity.
		Activity activity = Robolectric.buildActivity(activityClass).setup().get();
		assertSame(activity, UnityPlayer.currentActivity);
		assertEquals(appClass, activity.getApplication().getClass());
	}

	@Test
	@Config(application = com.galnetra.sousei.BnomApplication.class)
	public void sousei() {
		starts(com.galnetra.sousei.ExtendedUnityPlayerActivity.class, com.galnetra.sousei.BnomApplication.class);
		assertFalse(com.galnetra.sousei.ExtendedUnityPlayerActivity.IS_BRIRINIX_APP);
	}

	@Test
	@Config(application = jp.co.bririnix.bnom_alliance.BnomApplication.class)
	public void bnomAllianceMarksItsApp() {
		starts(jp.co.bririnix.bnom_alliance.ExtendedUnityPlayerActivity.class, jp.co.bririnix.bnom_alliance.BnomApplication.class);
		// The flag is checked on the first build's class, not on bnom_alliance's own.
		assertTrue(com.galnetra.sousei.ExtendedUnityPlayerActivity.IS_BRIRINIX_APP);
	}

	@Test
	@Config(application = com.galnetra.souseiobt.BnomApplication.class)
	public void souseiobt() {
		starts(com.galnetra.souseiobt.ExtendedUnityPlayerActivity.class, com.galnetra.souseiobt.BnomApplication.class);
	}

	@Test
	@Config(application = com.galnetra.BNEI0260.BnomApplication.class)
	public void bnei0260() {
		starts(com.galnetra.BNEI0260.ExtendedUnityPlayerActivity.class, com.galnetra.BNEI0260.BnomApplication.class);
	}
}
