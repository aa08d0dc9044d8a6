/*
 * Drives BillingManager and TransactionManager as Unity and the server would, on the first build's
 * activity, and checks the PurchaseManager messages sent to Unity. A purchase runs as follows:
 * start(item), then Unity asked to call the start API, then the _onEndApiPaymentStart reply, then
 * the purchase screen opened with the payment id as payload. The purchase listener then sends the
 * purchase for the purchase API, and _onEndApiPaymentPurchase ends it in completion or an error.
 * Purchases are made here and handed to the listeners directly.
 */
package jp.co.bririnix.billing.v3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.bririnix.Host;
import jp.co.bririnix.bnom_alliance.TransactionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * Billing as Unity and the store drive it. The store stand-in always answers unpaid; a
 * bought purchase is made here, in the tests, and handed to the purchase listener.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
	/**
	 * Start API success; purchaseScreen expects payment_id pay-1 back as the screen's
	 * developerPayload.
	 */
	private static final String OK = "{\"respond_flag\":1,\"payment_id\":\"pay-1\"}";
	private Activity activity;

	@Before
	public void start() {
		Host.newProcess();
		activity = Robolectric.buildActivity(com.galnetra.sousei.ExtendedUnityPlayerActivity.class).setup().get();
		// Idling runs the setup that initialization posts, before each test starts.
		BillingManager.staticInitilalize("public-key");
		Host.idle();
	}

	private static Purchase bought(String payload) throws Exception {
		// A minimal purchase JSON; the signature holds +, / and =, so sent() checks that they are
		// URL-encoded.
		return new Purchase("{\"productId\":\"gem_100\",\"developerPayload\":\"" + payload + "\"}", "sig+/=");
	}

	private static String sent(Purchase p) throws Exception {
		// The expected message holds the original JSON as one-line Base64, URL-encoded, then the
		// URL-encoded signature and locale ja.
		String data = android.util.Base64.encodeToString(p.getOriginalJson().getBytes(), android.util.Base64.NO_WRAP);
		return "PurchaseManager RequestPaymentPurchaseApiForAndroid callback=onEndApiPaymentPurchase&data="
				+ URLEncoder.encode(data, "UTF-8") + "&signature=" + URLEncoder.encode(p.getSignature(), "UTF-8") + "&locale=ja";
	}

	/** Unity asked for an item, the server answered the start API, the purchase screen is open. */
	private IntentForResult purchaseScreen() {
		BillingManager.start("gem_100");
		Host.idle();
		// Creates the instance that newProcess cleared, before the static reply arrives.
		TransactionManager.GetInstance();
		TransactionManager._onEndApiPaymentStart(OK);
		Host.idle();
		// Drains the start messages and clears the log, so tests then see only what follows the
		// opened screen.
		Host.unity();
		org.robolectric.shadows.ShadowLog.clear();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	private static void tapOk() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void itemNotSoldEndsInTheErrorDialogAndOneFlowRunsAtATime() {
		BillingManager.start("gem_100");
		// The second start, made while the first flow is still running, shows no second dialog.
		BillingManager.start("gem_500");
		Host.idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals("決済情報取得に失敗しました", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		tapOk();
		// Tapping OK on the error dialog sends OnCloseNativeDialog with an empty message.
		assertEquals(Collections.singletonList("PurchaseManager OnCloseNativeDialog "), Host.unity());
	}

	@Test
	public void knownPriceAsksTheServerToStart() {
		BillingManager.start("android.test.purchased");
		// A known item asks Unity to call the start API with its product id and the device's
		// language.
		String request = "PurchaseManager RequestPaymentStartApi product_id=android.test.purchased&locale="
				+ java.util.Locale.getDefault().getLanguage();
		assertEquals(Collections.singletonList(request), Host.unity());
		BillingManager.start("android.test.purchased");
		TransactionManager._onEndApiPaymentStart("{\"respond_flag\":0}");
		BillingManager.start("android.test.purchased");
		// A start made while the reply is awaited adds nothing. respond_flag 0 ends the flow with
		// Error:10, after which a new start asks again.
		assertEquals(Arrays.asList(request, "PurchaseManager OnErrorRequestPurchaseForAndroid Error:10", request), Host.unity());
	}

	@Test
	public void startReplyOpensThePurchaseScreenWithThePaymentId() {
		IntentForResult screen = purchaseScreen();
		// The screen opens with request code 10001 and the payment id as payload.
		assertEquals(10001, screen.requestCode);
		assertEquals("pay-1", screen.intent.getStringExtra("developerPayload"));
		TransactionManager._onEndApiPaymentStart("{\"respond_flag\":0}");
		// Once the screen is open, respond_flag 0 still gives Error:10, and a reply that is not
		// JSON gives Error:11.
		TransactionManager._onEndApiPaymentStart("<html>");
		assertEquals(Arrays.asList("PurchaseManager OnErrorRequestPurchaseForAndroid Error:10",
				"PurchaseManager OnErrorRequestPurchaseForAndroid Error:11"), Host.unity());
	}

	@Test
	public void boughtPurchaseGoesToTheServerThenIsConsumed() throws Exception {
		purchaseScreen();
		Purchase purchase = bought("pay-1");
		// A successful result sends the purchase for the purchase API; respond_flag 1 then
		// completes with an empty message.
		BillingManager.GetInstance().mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "OK"), purchase);
		assertEquals(Collections.singletonList(sent(purchase)), Host.unity());
		TransactionManager._onEndApiPaymentPurchase("{\"respond_flag\":1}");
		assertEquals("PurchaseManager OnCompleteRequestPurchaseForAndroid ", Host.unity().get(1));
	}

	@Test
	public void purchaseErrorsReachUnity() throws Exception {
		purchaseScreen();
		// Payload pay-2 does not match the started pay-1, which gives the first error. Response 6
		// with no purchase gives the second, whose first line alone is compared.
		BillingManager.GetInstance().mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "OK"), bought("pay-2"));
		BillingManager.GetInstance().mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(6, "Error"), null);
		TransactionManager._onEndApiPaymentPurchase("{\"respond_flag\":0}");
		// Purchase API replies: respond_flag 0 gives Error:20, and one that is not JSON gives
		// Error:21.
		TransactionManager._onEndApiPaymentPurchase("oops");
		List<String> unity = Host.unity();
		assertEquals("PurchaseManager OnErrorRequestPurchaseForAndroid アイテムが不正です", unity.get(0));
		assertEquals("PurchaseManager OnErrorRequestPurchaseForAndroid 購入に失敗しました", unity.get(1).split("\n")[0]);
		assertEquals(Arrays.asList("PurchaseManager OnErrorRequestPurchaseForAndroid Error:20",
				"PurchaseManager OnErrorRequestPurchaseForAndroid Error:21"), unity.subList(2, 4));
	}

	@Test
	public void restoreWithNothingOwned() {
		BillingManager.restore();
		assertEquals(Collections.singletonList("PurchaseManager OnNoneRequestPurchaseForAndroid "), Host.unity());
	}

	@Test
	public void restoreSendsOwnedPurchasesOneByOneThenConsumesThem() throws Exception {
		final List<Purchase> owned = Arrays.asList(bought("old-1"), bought("old-2"));
		TransactionManager.GetInstance();
		// The inventory listener is private, so it is read by reflection and fed an inventory
		// owning two purchases.
		Field f = BillingManager.class.getDeclaredField("mGotInventoryListener");
		f.setAccessible(true);
		((IabHelper.QueryInventoryFinishedListener) f.get(BillingManager.GetInstance()))
				.onQueryInventoryFinished(new IabResult(0, "OK"), new Inventory() {
					@Override
					public List<Purchase> getAllPurchases() {
						return owned;
					}
				});
		assertEquals(Collections.singletonList(sent(owned.get(0))), Host.unity());
		TransactionManager._onEndApiPaymentPurchase("{\"respond_flag\":1}");
		// The second owned purchase is sent only after the server accepted the first, and
		// completion is sent after the second.
		assertEquals(Arrays.asList(sent(owned.get(0)), sent(owned.get(1))), Host.unity());
		TransactionManager._onEndApiPaymentPurchase("{\"respond_flag\":1}");
		assertEquals("PurchaseManager OnCompleteRequestPurchaseForAndroid ", Host.unity().get(2));
	}

	@Test
	public void alertDialogShowsAndClosesToUnity() {
		BillingManager.openAlertDialog("Notice", "Purchase limit reached");
		// Idling shows the dialog the call posted.
		Host.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Notice", shadowOf(dialog).getTitle());
		assertEquals("Purchase limit reached", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		tapOk();
		assertEquals(Collections.singletonList("PurchaseManager OnCloseNativeDialog "), Host.unity());
	}
}
