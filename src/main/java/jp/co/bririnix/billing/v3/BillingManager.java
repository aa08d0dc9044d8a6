/*
 * Runs in-app purchases and purchase restores for a Unity game through IabHelper, with a server
 * reached via TransactionManager confirming each step. A purchase goes through these steps in
 * order: a price lookup if the item's price is not cached, a server start request, a reply in
 * receivedStartMassage that supplies a payment id used as the developer payload, the billing UI,
 * server verification of the signed receipt, and consumption. A restore queries owned purchases,
 * sends them to the server one at a time, and consumes them all together once every one is
 * accepted. All state lives in one singleton, and isPlaying stops flows from overlapping until a
 * Unity result message or the dialog's OK button clears it. staticInitilalize must run first so
 * that the helper exists.
 */
package jp.co.bririnix.billing.v3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import jp.co.bririnix.bnom_alliance.TransactionManager;
import jp.co.bririnix.debug.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton. The public static entry points reach it through GetInstance, and work that uses the
 * billing helper or dialogs is posted to the Unity activity's UI thread.
 */
public class BillingManager {
	public static final String TAG = "BillingManager";

	private static BillingManager instance = null;

	/**
	 * Request code passed to launchPurchaseFlow. handleActivityResult hands results on to the
	 * helper, which matches them against this code.
	 */
	private static final int RC_REQUEST = 10001;

	private String base64EncodedPublicKey = null;

	private IabHelper mHelper = null;
	/**
	 * Busy flag. A purchase or restore sets it when it starts. The dialog's OK button, several
	 * failure branches and every sendToUnity result message except the close-dialog one clear it.
	 */
	private boolean isPlaying = false;

	/**
	 * Captured once, when the singleton is built, so later purchases and dialogs use the activity
	 * that was current at that moment.
	 */
	private Activity activity = UnityPlayer.currentActivity;

	/**
	 * Per-flow values that ClearParams resets at the start of every purchase or restore.
	 */
	private String mItemId = null;
	private String mSessionId = null;
	private String mSignedData = null;
	private String mSignature = null;

	private Handler mStartHandler = null;
	private Handler mTransactionHandler = null;
	private Handler mRestoreHandler = null;

	/**
	 * Payment id returned by the server's start reply. It is sent as the developer payload, and
	 * verifyDeveloperPayload later compares the purchase against it.
	 */
	private String mPaymentId = null;

	private int mTarget = 0;

	/**
	 * The purchase most recently sent to the server; it is consumed once the server accepts it.
	 */
	private Purchase mCurrentPurchase = null;

	public static final String UNITY_OBJECT_NAME = "PurchaseManager";
	/**
	 * Cache mapping item id to display price, filled from SKU details only when the item has no
	 * entry yet, so a repeat purchase skips the details query.
	 */
	private Hashtable<String, String> mPriceTable = new Hashtable<String, String>();

	/**
	 * The static test item id. Flows for this item skip lookup failures, payload checks and the
	 * completion listener.
	 */
	private static final String TEST_PRODUCT = "android.test.purchased";
	private static final String TEST_PRICE = "10";

	private static final boolean DEBUG_RESTORE = false;

	/**
	 * Local outcome codes. RESULT_CODE_SUCCESS is also the respond_flag value the server replies
	 * are checked against.
	 */
	private static final int RESULT_CODE_NONE = -1;
	private static final int RESULT_CODE_FAILED = 0;
	private static final int RESULT_CODE_SUCCESS = 1;
	private static final int RESULT_CODE_USER_CANCEL = 2;

	/**
	 * Codes appended to "Error:" messages sent to Unity. For example, a start reply with a
	 * non-success flag reports "Error:10".
	 */
	private static final int FAILED_CODE_DEFAULT = -1;
	public static final int FAILED_CODE_START_API_RESPONSE = 10;
	public static final int FAILED_CODE_START_API_TRY = 11;
	public static final int FAILED_CODE_TRANSACTION_API_RESPONSE = 20;
	public static final int FAILED_CODE_TRANSACTION_API_TRY = 21;
	public static final int FAILED_CODE_PARSE_PAYMENT = 30;
	public static final int FAILED_CODE_PARSE_RESTORE = 31;

	private static final String TITLE_SUCCESS = "購入成功";
	private static final String MESSAGE_SUCCESS = "購入が成功しました";

	private static final String TITLE_FAILED = "購入失敗";
	private static final String MESSAGE_FAILED = "通信に失敗しました";

	private static final String TITLE_COMMON_ERROR = "エラー";
	private static final String MESSAGE_PURCHASE_ERROR = "購入に失敗しました" + "\n"
			+ "時間をおいて、再度購入をお試しください" + "\n\n"
			+ "時間をおいても解決されない場合、Google様へ直接お問い合わせ下さい";

	private static final String TITLE_UNSUPPORTED = "失敗";
	private static final String MESSAGE_UNSUPPORTED = "アプリ内課金に対応していません";

	private static final String TITLE_USER_CANCELED = "キャンセル";
	private static final String MESSAGE_USER_CANCELED = "購入をキャンセルしました";

	private static final String MESSAGE_ITEM_BREAK = "アイテムが不正です";

	private static final String MESSAGE_RESTORE_SUCCESS = "未処理の決済を反映しました"; /* 未使用 */
	private static final String MESSAGE_RESTORE_NONE = "未処理の決済はありませんでした";
	private static final String MESSAGE_RESTORE_LIST_FAILED = "決済情報取得に失敗しました";
	private static final String MESSAGE_DEBUG_RESTORE = "リストアデバッグのため、ポイント追加を中断しました";

	/**
	 * Restore queue: the purchases from the inventory query and the index of the one currently at
	 * the server. A non-null list marks a restore in progress.
	 */
	private List<Purchase> restorePurchases;
	/**
	 * Purchases handed to a bulk consume by resetInventoryPurchase. The field is cleared only when
	 * all of them consume successfully.
	 */
	private List<Purchase> resetPurchases;
	private int restorePurchaseIndex;

	/**
	 * One-shot callback for a single consume. finishAppPurchase sets it, and it is cleared after
	 * it fires.
	 */
	public interface OnAppFinishedConsumeListener {
		public void onFinished(boolean isSuccess);
	};

	/**
	 * One-shot callback for a bulk consume. finishAppRestore sets it, and it is cleared after it
	 * fires.
	 */
	public interface OnAppFinishedConsumeMultiListener {
		public void onFinished(boolean isSuccess);
	};

	private OnAppFinishedConsumeListener mAppConsumeFinishedListener = null;
	private OnAppFinishedConsumeMultiListener mAppConsumeMultiFinishedListener = null;

	public static BillingManager GetInstance() {
		if (instance == null) {
			instance = new BillingManager();
		}
		return instance;
	}

	/**
	 * Posts startBilling to the UI thread and discards its result, so a request made while a flow
	 * is running is ignored without any message.
	 */
	public static void start(final String itemId) {
		final BillingManager instance = GetInstance();
		Activity unityActivity = UnityPlayer.currentActivity;
		unityActivity.runOnUiThread(new Runnable() {
			public void run() {
				instance.startBilling(itemId);
			}
		});
	}

	/**
	 * Posts startRestore to the UI thread. It does nothing while another flow runs or before the
	 * helper exists.
	 */
	public static void restore() {
		final BillingManager instance = GetInstance();
		Activity unityActivity = UnityPlayer.currentActivity;
		unityActivity.runOnUiThread(new Runnable() {
			public void run() {
				instance.startRestore();
			}
		});
	}

	/**
	 * Shows a plain dialog outside the billing flows. Closing it clears isPlaying and tells Unity
	 * the dialog closed.
	 */
	public static void openAlertDialog(final String alertTitle,
			final String alertMessage) {
		final BillingManager instance = GetInstance();
		Activity unityActivity = UnityPlayer.currentActivity;
		unityActivity.runOnUiThread(new Runnable() {
			public void run() {
				instance.openResultAlertDialog(alertTitle, alertMessage,
						RESULT_CODE_NONE);
			}
		});
	}

	/**
	 * Each of the result messages below notifies the Unity PurchaseManager object and then ends
	 * the current flow by clearing isPlaying.
	 */
	public static void sendToUnityComplateMessage() {
		UnityPlayer.UnitySendMessage(BillingManager.UNITY_OBJECT_NAME,
				"OnCompleteRequestPurchaseForAndroid", "");
		GetInstance().isPlaying = false;
	}

	public static void sendToUnityErrorMessage(String message) {
		UnityPlayer.UnitySendMessage(BillingManager.UNITY_OBJECT_NAME,
				"OnErrorRequestPurchaseForAndroid", message);
		GetInstance().isPlaying = false;
		DebugLog.w(BillingManager.TAG, message);
	}

	public static void sendToUnityCancelMessage() {
		UnityPlayer.UnitySendMessage(BillingManager.UNITY_OBJECT_NAME,
				"OnCancelRequestPurchaseForAndroid", "");
		GetInstance().isPlaying = false;
	}

	public static void sendToUnityNoneMessage() {
		UnityPlayer.UnitySendMessage(BillingManager.UNITY_OBJECT_NAME,
				"OnNoneRequestPurchaseForAndroid", "");

		BillingManager instance = GetInstance();
		instance.isPlaying = false;
	}

	public static void sendToUnityCloseDialogMessage(String message) {
		UnityPlayer.UnitySendMessage(BillingManager.UNITY_OBJECT_NAME,
				"OnCloseNativeDialog", message);
	}

	/**
	 * Reads the static field directly, so the singleton must already exist.
	 */
	public static boolean getIsPlaying() {
		return instance.isPlaying;
	}

	/**
	 * Creates the billing helper with the given public key and starts its asynchronous setup.
	 * Every query, purchase and consume uses this helper.
	 */
	public void initilalize(String publicKey) {
		base64EncodedPublicKey = publicKey;
		mHelper = new IabHelper(activity, base64EncodedPublicKey);
		mHelper.enableDebugLogging(false);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
				}
			}
		});

		mRestoreHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
			}
		};

		DebugLog.d(BillingManager.TAG, "initilalize:" + publicKey);
	}

	/**
	 * Bridge for Unity that posts initilalize, with the given key, to the UI thread.
	 */
	public static void staticInitilalize(String publicKey) {
		final BillingManager instance = GetInstance();
		if (instance != null) {
			final String pk = publicKey;
			Activity unityActivity = UnityPlayer.currentActivity;
			unityActivity.runOnUiThread(new Runnable() {
				public void run() {
					instance.initilalize(pk);
				}
			});
		}
	}

	// API開始
	public boolean startBilling(String itemId) {
		DebugLog.d(BillingManager.TAG, "startBilling");

		// Returns true when a purchase flow starts. With a cached price it goes straight to the
		// server start request. Otherwise the price is fetched first, and the details listener
		// continues the flow. If the details query cannot be issued, Unity gets an error and
		// isPlaying stays false.
		boolean isStarted = false;
		if (isPlaying == false) {
			ClearParams();
			mItemId = itemId;

			if (mPriceTable.containsKey(mItemId) == true) {
				startPayment();
				isPlaying = true;
				isStarted = true;
			} else {
				if (startRequestItemDetail(mItemId)) {
					isPlaying = true;
					isStarted = true;
				} else {
					sendToUnityErrorMessage("決済情報取得に失敗しました");
				}
			}
		}
		return isStarted;
	}

	/**
	 * Asks the server to open a transaction for the item; the reply is expected at
	 * receivedStartMassage.
	 */
	private void startPayment() {
		DebugLog.d(BillingManager.TAG, "startPayment");

		TransactionManager etm = TransactionManager.GetInstance();
		etm.requestStart(mItemId);
	}

	/**
	 * Issues an asynchronous details query for a single SKU. It returns false only when issuing
	 * the query throws, which includes the case where the helper was never created.
	 */
	private boolean startRequestItemDetail(String itemId) {
		DebugLog.d(BillingManager.TAG, "startRequestItemDetail:" + itemId);

		boolean isRequested = true;
		List<String> skuList = new ArrayList<String>();
		skuList.add(itemId);
		try {
			mHelper.queryInventoryAsync(true, skuList,
					mDetailInventoryListener);
		} catch (Exception re) {
			isRequested = false;
		}
		return isRequested;
	}

	/**
	 * Handles the details reply by caching the item's price and continuing to startPayment. The
	 * test item goes ahead even if the query failed, with TEST_PRICE cached. A real item with no
	 * details shows an error dialog instead.
	 */
	private IabHelper.QueryInventoryFinishedListener mDetailInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (mHelper == null) return;

			if (result.isFailure() == true && mItemId.equals(TEST_PRODUCT) == false) {
				sendToUnityErrorMessage("決済情報取得に失敗しました");
				isPlaying = false;
			} else {
				DebugLog.d(BillingManager.TAG, "Item Detail Query inventory was successful.");
				SkuDetails details = inventory.getSkuDetails(mItemId);
				if (mItemId.equals(TEST_PRODUCT) == true) {
					if (mPriceTable.containsKey(mItemId) == false) {
						mPriceTable.put(mItemId, TEST_PRICE);
					}
					startPayment();
				} else if (details != null) {
					String price = details.getPrice();
					// Strips currency marks from the formatted price, so "￥120" becomes "120".
					price = price.replace("\\", "");
					price = price.replace("￥", "");
					DebugLog.d(BillingManager.TAG, "Item Price " + mItemId + " : " + price);
					if (mPriceTable.containsKey(mItemId) == false) {
						mPriceTable.put(mItemId, price);
					}
					startPayment();
				} else {
					openResultAlertDialog(TITLE_COMMON_ERROR, "決済情報取得に失敗しました", RESULT_CODE_FAILED);
					isPlaying = false;
				}
			}
		}
	};

	// 復元
	public boolean startRestore() {
		// Returns false when a flow is already running, when the helper does not exist, or when
		// the query throws. Otherwise mGotInventoryListener takes the flow on.
		boolean isStarted = false;
		if (isPlaying == false) {
			ClearParams();
			if (mHelper != null) {
				try {
					mHelper.queryInventoryAsync(mGotInventoryListener);
				} catch (Exception re) {
					return isStarted;
				}
				isPlaying = true;
				isStarted = true;
			}
		}
		return isStarted;
	}

	/**
	 * Must be called from the activity's result callback so the helper can finish a purchase flow
	 * started with RC_REQUEST. Returns whether the helper handled the result.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (mHelper != null) {
			return mHelper.handleActivityResult(requestCode, resultCode, data);
		}
		return false;
	}

	/**
	 * Resets per-flow state. Clearing restorePurchases is what lets receivedTransactionMassage
	 * tell a new purchase apart from a restore.
	 */
	private void ClearParams() {
		mPaymentId = null;
		mSignedData = null;
		mSignature = null;
		mItemId = null;
		mSessionId = null;

		restorePurchaseIndex = 0;
		restorePurchases = null;
	}

	/**
	 * Inventory reply for a restore. A failure reports an error to Unity; a success starts sending
	 * purchases one at a time.
	 */
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			if (mHelper == null) return;

			if (result.isFailure() == true) {
				sendToUnityErrorMessage("決済情報取得に失敗しました");
				isPlaying = false;
			} else {
				DebugLog.d(BillingManager.TAG, "Query inventory was successful.");
				restoreInventoryPurchase(inventory);
			}
		}
	};

	/**
	 * Consumes every owned purchase in one call; a null or empty list does nothing.
	 */
	private void resetInventoryPurchase(Inventory inventory) {
		resetPurchases = inventory.getAllPurchases();
		if (resetPurchases != null && resetPurchases.size() > 0) {
			mHelper.consumeAsync(resetPurchases, mConsumeMultiFinishedListener);
		}
	}

	/**
	 * Sends the first owned purchase to the server, and receivedTransactionMassage sends the rest.
	 * With nothing owned, Unity gets the none message and the flow ends.
	 */
	private void restoreInventoryPurchase(Inventory inventory) {
		DebugLog.d(BillingManager.TAG, "restoreInventoryPurchase");
		restorePurchases = inventory.getAllPurchases();
		if (restorePurchases != null && restorePurchases.size() > 0) {
			restorePurchaseIndex = 0;
			Purchase purchase = restorePurchases.get(restorePurchaseIndex);
			requestPaymentRestore(purchase);
		} else {
			restorePurchases = null;
			sendToUnityNoneMessage();
		}
	}

	// 購入フロー
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Outcome of the purchase UI. A cancel or any other failure is reported to Unity. A
		// purchase whose payload differs from mPaymentId is rejected. Otherwise the receipt goes
		// to the server. For the test item all of these checks are skipped.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			DebugLog.d(BillingManager.TAG,
					"Purchase finished:%s, purchase:%s", result, purchase);

			if (mHelper == null) return;

			String responseMessage = null;
			int responseFlag = RESULT_CODE_NONE;

			if (mItemId.equals(TEST_PRODUCT) == true) {
				// do nothing
			} else if (result.isFailure()) {
				DebugLog.d(BillingManager.TAG, "failure code - %s",
						result.getResponse());
				switch (result.getResponse()) {
				case IabHelper.IABHELPER_USER_CANCELLED:
					responseMessage = MESSAGE_USER_CANCELED;
					responseFlag = RESULT_CODE_USER_CANCEL;
					break;
				default:
					responseMessage = MESSAGE_PURCHASE_ERROR;
					responseFlag = RESULT_CODE_FAILED;
					break;
				}
			} else if (!verifyDeveloperPayload(purchase)) {
				responseMessage = MESSAGE_ITEM_BREAK;
				responseFlag = RESULT_CODE_FAILED;
			}

			if (responseFlag == RESULT_CODE_USER_CANCEL) {
				sendToUnityCancelMessage();
			} else if (responseFlag == RESULT_CODE_FAILED) {
				sendToUnityErrorMessage(responseMessage);
			} else {
				String price = null;
				if (mPriceTable.containsKey(mItemId)) {
					price = mPriceTable.get(mItemId);
				}

				requestPaymentTransaction(purchase);
			}
		}
	};

	/**
	 * Passes the single-consume result to the one-shot app listener, then clears it so a later
	 * consume cannot fire it again.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			DebugLog.d(BillingManager.TAG,
					"Consumption finished. Purchase:%s, result:%s", purchase,
					result);

			if (mHelper == null) { return; }

			boolean isSuccess = false;
			if (result.isSuccess()) {
				DebugLog.d(BillingManager.TAG, "Consumption successful. Provisioning.");
				isSuccess = true;
			}

			if (mAppConsumeFinishedListener != null) {
				mAppConsumeFinishedListener.onFinished(isSuccess);
				mAppConsumeFinishedListener = null;
			}

			DebugLog.d(BillingManager.TAG, "End consumption flow.");
		}
	};

	/**
	 * Results are matched to purchases by position. Success means every consume succeeded: three
	 * purchases with two successes gives false. resetPurchases is cleared only on success.
	 */
	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		public void onConsumeMultiFinished(List<Purchase> purchases,
				List<IabResult> results) {
			int index = 0;
			int successCount = 0;
			for (Purchase purchase : purchases) {
				IabResult result = results.get(index);
				DebugLog.d(BillingManager.TAG,
						"Consumption finished. Purchase:%s, result:%s",
						purchase, result);

				if (mHelper == null) {
					return;
				}

				if (result.isSuccess()) {
					successCount++;
					DebugLog.d(BillingManager.TAG, "Consumption successful. Provisioning.");
				}
				index++;
			}

			boolean isSuccess = false;
			if (successCount == purchases.size()) {
				isSuccess = true;
				if (resetPurchases != null) {
					resetPurchases = null;
				}
			}

			if (mAppConsumeMultiFinishedListener != null) {
				mAppConsumeMultiFinishedListener.onFinished(isSuccess);
				mAppConsumeMultiFinishedListener = null;
			}
			DebugLog.d(BillingManager.TAG, "End multi consumption flow.");
		}
	};

	/**
	 * A purchase is valid only if it is non-null and its payload equals the payment id the server
	 * issued for this flow.
	 */
	boolean verifyDeveloperPayload(Purchase purchase) {
		boolean isValid = false;
		if (purchase != null) {
			String payload = purchase.getDeveloperPayload();
			if (payload != null && payload.equals(mPaymentId)) {
				isValid = true;
			}
		}
		return isValid;
	}

	// トランザクション前の処理結果受信
	public void receivedStartMassage(String jsonStr) {
		// On respond_flag 1 it stores payment_id and launches the purchase UI with that id as the
		// payload. Any other flag sends "Error:10". Unparsable JSON or a missing key sends
		// "Error:11".
		DebugLog.d(BillingManager.TAG, "NonceAPI Result:%s", jsonStr);

		// 受信内容からResponse作成
		try {
			JSONObject jo = new JSONObject(jsonStr);
			int res = jo.getInt("respond_flag");
			if (res == RESULT_CODE_SUCCESS) {
				mPaymentId = jo.getString("payment_id");

				// 購入を発行
				mHelper.launchPurchaseFlow(activity, mItemId, "inapp",
						RC_REQUEST, mPurchaseFinishedListener, mPaymentId);
			} else {
				sendToUnityErrorMessage("Error:"
						+ FAILED_CODE_START_API_RESPONSE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			sendToUnityErrorMessage("Error:" + FAILED_CODE_START_API_TRY);
		}
	}

	// トランザクション後の処理結果受信
	public void receivedTransactionMassage(String jsonStr) {
		// On success, a restore sends its next purchase, or consumes them all once the queue is
		// used up, while a plain purchase is consumed at once. Other flags send "Error:20", and
		// bad JSON or a missing key sends "Error:21".
		DebugLog.d(BillingManager.TAG, "TrasactionAPI Result %s", jsonStr);
		try {
			JSONObject jo = new JSONObject(jsonStr);
			int res = jo.getInt("respond_flag");
			if (res == RESULT_CODE_SUCCESS) {
				// 決済復元系の処理開始
				if (restorePurchases != null) {
					boolean hasNextRestore = requestNextRestorePurchase();
					if (hasNextRestore == false) {
						finishAppRestore();
					}
				} else {// 同期完了(決済完了)
					finishAppPurchase();
				}
			} else {
				sendToUnityErrorMessage("Error:"
						+ FAILED_CODE_TRANSACTION_API_RESPONSE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			sendToUnityErrorMessage("Error:"
					+ FAILED_CODE_TRANSACTION_API_TRY);
		}
	}

	/**
	 * Advances the restore index and sends the next purchase. With two purchases, the first reply
	 * moves the index to 1 and sends that purchase; the second reply moves it to 2 and returns
	 * false.
	 */
	private boolean requestNextRestorePurchase() {
		boolean hasNext = false;

		if (restorePurchases != null) {
			restorePurchaseIndex++;
			if (restorePurchaseIndex < restorePurchases.size()) {
				DebugLog.d(BillingManager.TAG, "start requestNextRestorePurchase");

				Purchase purchase = restorePurchases.get(restorePurchaseIndex);
				requestPaymentRestore(purchase);
				hasNext = true;
			}
		}
		return hasNext;
	}

	// トランザクション サーバーに購入情報と購入payloadを送る
	private void requestPaymentTransaction(Purchase purchase) {
		// Keeps the signed receipt JSON and its signature, sends them for server verification, and
		// remembers the purchase so it can be consumed after the reply.
		mSignedData = new String(purchase.getOriginalJson());
		mSignature = new String(purchase.getSignature());

		TransactionManager etm = TransactionManager.GetInstance();
		etm.requestPaymentV3(mSignedData, mSignature);
		mCurrentPurchase = purchase;
	}

	/**
	 * Same steps as requestPaymentTransaction, but calls restoreV3.
	 */
	private void requestPaymentRestore(Purchase purchase) {
		mSignedData = new String(purchase.getOriginalJson());
		mSignature = new String(purchase.getSignature());
		TransactionManager etm = TransactionManager.GetInstance();
		etm.restoreV3(mSignedData, mSignature);
		mCurrentPurchase = purchase;
	}

	private void openResultAlertDialog(String alertTitle, String alertMessage,
			final int resultCode) {
		// The dialog cannot be cancelled, so only OK closes it. OK clears isPlaying and notifies
		// Unity.
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(alertTitle);
		alert.setMessage(alertMessage);

		alert.setPositiveButton(" O K ", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				isPlaying = false;
				sendToUnityCloseDialogMessage("");
			}
		});
		alert.setCancelable(false);
		alert.show();
	}

	/**
	 * Consumes the confirmed purchase. The test item is consumed with no listener. A real item
	 * reports complete or error to Unity through mConsumeFinishedListener.
	 */
	private void finishAppPurchase() {
		if (mItemId.equals(TEST_PRODUCT) == true) {
			DebugLog.d(BillingManager.TAG, "finishAppPurchase : Test");
			mHelper.consumeAsync(mCurrentPurchase, null);
		} else {
			mAppConsumeFinishedListener = new OnAppFinishedConsumeListener() {
				public void onFinished(boolean isSuccess) {
					BillingManager instance = BillingManager.GetInstance();
					if (isSuccess) {
						BillingManager
								.sendToUnityComplateMessage();
					} else {
						BillingManager.sendToUnityErrorMessage("");
					}
				}
			};
			mHelper.consumeAsync(mCurrentPurchase, mConsumeFinishedListener);
		}
	}

	/**
	 * Consumes every restored purchase in one call. The listener clears the restore state, then
	 * reports complete to Unity only if all the consumes succeeded, and error otherwise.
	 */
	private void finishAppRestore() {
		mAppConsumeMultiFinishedListener = new OnAppFinishedConsumeMultiListener() {
			public void onFinished(boolean isSuccess) {
				restorePurchases = null;
				mCurrentPurchase = null;

				BillingManager instance = BillingManager.GetInstance();
				if (isSuccess) {
					BillingManager.sendToUnityComplateMessage();
				} else {
					BillingManager.sendToUnityErrorMessage("");
				}
			}
		};
		mHelper.consumeAsync(restorePurchases, mConsumeMultiFinishedListener);
	}
}
