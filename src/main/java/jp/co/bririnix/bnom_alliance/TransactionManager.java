/*
 * Singleton that passes purchase traffic between BillingManager and Unity. The request methods
 * build query strings and hand them to Unity's PurchaseManager object through UnitySendMessage.
 * Unity answers through the static _onEndApi… entry points, which post to the UI thread and
 * forward the response to BillingManager. Session, payment and target values are static, so they
 * outlive ClearInstance. EaHttpHandler stores replies in the static apiResponse, which GetResponse
 * returns.
 */
package jp.co.bririnix.bnom_alliance;

import android.app.Activity;
import android.os.Handler;

import com.unity3d.player.UnityPlayer;

import java.net.URLEncoder;

import jp.co.bririnix.billing.v3.BillingManager;
import jp.co.bririnix.debug.DebugLog;
import jp.co.bririnix.net.HttpHandler;
import jp.co.bririnix.util.Base64;
import jp.co.bririnix.util.PhoneInfo;

public class TransactionManager {

	/**
	 * Static, so EaHttpHandler, a static nested class, can write it, and the value is kept across
	 * instances.
	 */
	private static String apiResponse;
	private static int target;
	private EaHttpHandler			mEaHttpHandler;
	
	private static TransactionManager Instance = null;
	private static String SessionID = "";
	private static String PaymentID = "";
	private Handler mSendHandler;

	public static TransactionManager GetInstance() {
		if ( Instance == null ) {
			Instance = new TransactionManager();
		}
		return Instance;
	}
	
	/**
	 * Throws NullPointerException when no instance exists, because End is called on Instance.
	 */
	public static void ClearInstance() {
		Instance.End();
		Instance = null;
	}
	
	/**
	 * Called from outside Java with the server response. When no instance exists the response is
	 * dropped.
	 */
	public static void _onEndApiPaymentStart(final String code) {
		if( null != Instance ) {
			final TransactionManager instance = Instance;	// ClearInstance may run before the post
			Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread( new Runnable() {
				public void run() { 
					instance.onEndApiPaymentStart( code );
				}
			});
		}
	}
	
	public static void _onEndApiPaymentPurchase(final String code) {
		if( null != Instance ) {
			final TransactionManager instance = Instance;	// ClearInstance may run before the post
			Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread( new Runnable() {
				public void run() { 
					instance.onEndApiPaymentPurchase( code );
				}
			});
		}
	}

	private TransactionManager() {
		mEaHttpHandler = new EaHttpHandler();
		Init();
	}
	
	/**
	 * Resets only SessionID and target. PaymentID and apiResponse keep their earlier values.
	 */
	private void Init() {
		SessionID = "";
		target = 0;
	}
	
	private void End() {
		
	}
	
	/**
	 * Only stores the handler in mSendHandler. EaHttpHandler keeps its own handler, set through
	 * its SetHandler.
	 */
	public void SetHander(Handler handler) {
		DebugLog.d("UnityPlugin", "TransactionManager : SetHandler ");
		mSendHandler = handler;
	}
		
	public void ClearHandler() {
		mSendHandler = null;
	}

	public void SetSessionId(String sid) {
		DebugLog.d("UnityPlugin", "TransactionManager:SetSessionId");
		SessionID = sid;
	}

	public void SetPaymentId(String mPaymentId) {
		PaymentID = mPaymentId;
	}
	
	public void SetTarget(int tgt) {
		target = tgt;
	}

	public String GetResponse() {
		return apiResponse;
	}

	/**
	 * The product code is inserted as given. For example, "gem_100" with language "ja" gives
	 * "product_id=gem_100&locale=ja".
	 */
	public void requestStart( String productCode ) {
		DebugLog.d("UnityPlugin", "TransactionManager Nonce V3: URL [%s]", productCode );
		String params = "";
		params += "product_id=" + productCode;
		params += "&locale=" + PhoneInfo.getNativeLanguage();
		UnityPlayer.UnitySendMessage( "PurchaseManager", "RequestPaymentStartApi", params );
	}

	public void onEndApiPaymentStart( String response ) {
		DebugLog.d("UnityPlugin", "TransactionManager : onEndApiPaymentStart [%s]", response );
		BillingManager.GetInstance().receivedStartMassage( response );
	}

	/**
	 * The signed data is Base64-encoded from its default-charset bytes. It is then URL-encoded as
	 * UTF-8, because Base64 output can contain +, / and =. Any exception, including a null
	 * signature, sends the parse-payment error code to Unity instead of the request.
	 */
	public void requestPaymentV3(String signedData, String signature ) {
		DebugLog.d("UnityPlugin", "TransactionManager : peymentV3 [%s]", signedData );
		String params = "";
		try {
			params += "callback=onEndApiPaymentPurchase";
			params += "&data=" + URLEncoder.encode( Base64.encode( signedData.getBytes() ), "UTF-8" );
			params += "&signature=" + URLEncoder.encode( signature, "UTF-8" );
			params += "&locale=" + PhoneInfo.getNativeLocale();
			UnityPlayer.UnitySendMessage( "PurchaseManager", "RequestPaymentPurchaseApiForAndroid", params );
		} catch( Exception ex ) {
			BillingManager.sendToUnityErrorMessage("Error:" + BillingManager.FAILED_CODE_PARSE_PAYMENT);
		}
	}
	
	public void onEndApiPaymentPurchase( String response ) {
		DebugLog.d("UnityPlugin", "TransactionManager : onEndApiPaymentPurchase [%s]", response );
		BillingManager.GetInstance().receivedTransactionMassage( response );
	}
	
	/**
	 * Builds the same request as requestPaymentV3, with the same callback name, so restore replies
	 * come back through onEndApiPaymentPurchase. Only the error code differs.
	 */
	public void restoreV3(String signedData, String signature ) {
		DebugLog.d("UnityPlugin", "TransactionManager : restoreV3 [%s]", signedData );
		String params = "";
		try {
			params += "callback=onEndApiPaymentPurchase";
			params += "&data=" + URLEncoder.encode( Base64.encode( signedData.getBytes() ), "UTF-8" );
			params += "&signature=" + URLEncoder.encode( signature, "UTF-8" );
			params += "&locale=" + PhoneInfo.getNativeLocale();
			UnityPlayer.UnitySendMessage( "PurchaseManager", "RequestPaymentPurchaseApiForAndroid", params );
		} catch( Exception ex ) {
			BillingManager.sendToUnityErrorMessage("Error:" + BillingManager.FAILED_CODE_PARSE_RESTORE);
		}
	}
	
	public void onEndApiPaymentRestore( String response ) {
		DebugLog.d("UnityPlugin", "TransactionManager : onEndApiPaymentPurchase [%s]", response );
		BillingManager.GetInstance().receivedTransactionMassage( response );
	}
	
	/**
	 * The one-argument URLEncoder.encode uses the platform default charset. That makes no
	 * difference here, because Base64 output is ASCII.
	 */
	public String UrlAndBase64Encode(String stringBuilder){
		byte[] data = stringBuilder.getBytes();
		
		String base64 = Base64.encode( data );
		
		return URLEncoder.encode(base64);
	}
	
	/**
	 * Reply text is stored in the outer static apiResponse. The handler, if one is set, gets
	 * message 1 on success and 0 on failure. Without a handler the reply is only stored.
	 */
	static class EaHttpHandler extends HttpHandler {
		private Handler sendHandler = null;
		public EaHttpHandler(){
		}

		public void SetHandler(Handler handler) {
			sendHandler = handler;
		}

		public void onPostCompleted(String result) {
			DebugLog.d("UnityPlugin", "TransactionManager : EaHttpHandler : onPostCompleted => %s", result);
			apiResponse = result;
			if(sendHandler != null) sendHandler.sendEmptyMessage(1);
		}

		public void onPostFailed(String error){
			DebugLog.d("UnityPlugin", "TransactionManager : EaHttpHandler : onPostFailed => %s", error);
			apiResponse = error;
			if(sendHandler != null) sendHandler.sendEmptyMessage(0);
		}
	}
}
