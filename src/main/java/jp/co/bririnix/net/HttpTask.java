/*
 * Sends one form-encoded HTTP POST on a background thread and reports the outcome to a Handler.
 * The caller creates the task, adds fields with addPostParam, optionally sets a session id, and
 * then executes it. onPreExecute installs the response handler, doInBackground builds and sends
 * the request, and onPostExecute posts a Message whose Bundle holds http_post_success and
 * http_response. The background step and the response handler store their result in http_ret_msg
 * or http_err_msg, which onPostExecute then reads on the UI thread.
 */
package jp.co.bririnix.net;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.co.bririnix.debug.DebugLog;
import jp.co.bririnix.util.PhoneInfo;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpTask extends AsyncTask<Void, Void, Void> {
	private String HTTP_HEADER_ACCEPT_LANGUAGE = "Accept-Language";
	private String HTTP_HEADER_CONNECT_SESSION = "X-Connect-Session";  // セッションIDのヘッダ名
  private String HTTP_HEADER_CONTENT_TYPE = "Content-Type";          // コンテンツタイプのヘッダ名

	private String request_encoding = "UTF-8";           // リクエストの文字コード
	private String response_encoding = "UTF-8";          // レスポンスの文字コード
	private Activity parent_activity = null;             // 親Activity
	private String post_url = null;                      // POSTのURL
  private Handler ui_handler = null;                   // 完了の通知先
  private List<NameValuePair> post_params = null;      // POSTする値
  private ResponseHandler<Void> response_handler = null;  // レスポンスを処理する
  private String http_err_msg = null;                  // HTTPのエラーメッセージ
  private String http_ret_msg = null;                  // HTTPの取得データ
	private String SessionID = null;                     // セッションID
	
	// urlencodeするかどうか
	private boolean enableUrlEncode;
	
	/**
	 * コンストラクタ
	 * @param parent_activity  親アクティビティ
	 * @param post_url         POST先
	 * @param ui_handler       完了時のハンドラ
	 * @param urlEncode        POSTする値をurlencodeするかどうか
	 */
	public HttpTask(Activity parent_activity  
			 , String post_url
	     , Handler ui_handler
	     , boolean urlEncode)
	{
		DebugLog.d("UnityPlugin", "HttpTask:Constracter");
		
		enableUrlEncode = urlEncode;
		
    this.parent_activity = parent_activity;
    this.post_url = post_url;
    this.ui_handler = ui_handler;
    this.post_params = new ArrayList<NameValuePair>();
    this.SessionID = null;
	}
	
	/**
	 * セッションIDを設定する
	 */
	public void setSessionID(String sid) {
    // Call this before execute(), because doInBackground reads SessionID when it builds the
    // headers.
    this.SessionID = new String(sid);
	}

	/**
	 * POST情報を追加する
	 * post_name, post_value  POSTするデータ
	 */
	public void addPostParam(String _post_name, String _post_value) {
		DebugLog.d("UnityPlugin", "HttpTask:addPostParam [%s]=> %s", _post_name, _post_value);
		
		String post_value = _post_value;
		if (enableUrlEncode) {
			// The one-argument URLEncoder.encode uses the platform default charset, and the
			// encoded text is what gets stored.
			post_value = URLEncoder.encode(_post_value);
		}
		
    // Add fields before execute(), because doInBackground reads post_params on its own thread.
    this.post_params.add(
        new BasicNameValuePair(_post_name, post_value));
	}

	/**
	 *  タスク実行前に呼ばれる
	 */
	@Override
	protected void onPreExecute() { 
    // レスポンス処理の設定
    response_handler = new ResponseHandler<Void>() {
      // Created on the UI thread in onPreExecute, so it exists before doInBackground passes it to
      // the client.
      @Override
      public Void handleResponse(HttpResponse http_response) 
            throws IOException {
        // HTTPの通信結果を取得
      	DebugLog.d("HttpTask", "レスポンスコード：%s", http_response.getStatusLine().getStatusCode());
        // Only status 200 yields a body. For example, 200 stores the entity decoded as UTF-8 in
        // http_ret_msg, 404 stores "404 Not Found" in http_err_msg, and any other status, such as
        // 500, stores the generic communication-error text.
        switch (http_response.getStatusLine().getStatusCode()) {
          case HttpStatus.SC_OK:
          	// 200(OK)時の処理
          	DebugLog.d("HttpTask", "レスポンス取得に成功");
          	http_ret_msg = EntityUtils.toString(
            		http_response.getEntity(), response_encoding);
          	break;
          case HttpStatus.SC_NOT_FOUND:
          	// 404(ファイルがない)時の処理
          	DebugLog.d("HttpTask", "存在しない");
          	http_err_msg = "404 Not Found";
          	break;
          default:
          	DebugLog.d("HttpTask", "通信エラー");
          	http_err_msg = "通信エラーが発生";
            break;
        }
        // The return value is not used, because results travel through the task's fields.
        return null;
      }
    };
	}

	/**
	 *  タスク実行
	 */
	@Override
	protected Void doInBackground(Void... unused) {
    DebugLog.d("HttpTask", "postします");
		// リクエスト/レスポンス処理の設定取得
    URI request_url;
    try {
      // An unparsable URL ends the task early, and onPostExecute still runs and reports failure
      // with the invalid-URL text.
      request_url = new URI(post_url);
      DebugLog.d("HttpTask", "URLはOK");
    } catch (URISyntaxException use) {
      use.printStackTrace();
      http_err_msg = "不正なURL";
      return null;
    }
    //POSTデータ作成
    HttpPost request = new HttpPost(request_url);
    try {
      // Form-encodes post_params as UTF-8 into the request body.
      request.setEntity(new UrlEncodedFormEntity(post_params, request_encoding));
    } catch (UnsupportedEncodingException uee) {
      uee.printStackTrace();
      http_err_msg = "不正な文字コード";
      return null;
    }
		// Accept-Languageの設定
		request.addHeader(HTTP_HEADER_ACCEPT_LANGUAGE, PhoneInfo.getNativeLocale());
		// セッションIDが設定されていたら設定
		if (SessionID != null)
		{
			request.addHeader(HTTP_HEADER_CONNECT_SESSION, SessionID);
		}
		// content-typeを変更
		if (enableUrlEncode)
		{
			request.addHeader(HTTP_HEADER_CONTENT_TYPE, "application/x-www-form-urlencoded");
		}

    //リクエスト送信/レスポンス受信
    DefaultHttpClient http_client = new DefaultHttpClient();
    DebugLog.d("HttpTask", "POST開始");
    try {
      // execute blocks until the handler has processed the response. An IOException thrown inside
      // the handler, for instance while reading the body, is caught below and becomes the IO error
      // text.
      http_client.execute(request, response_handler);
    } catch (ClientProtocolException cpe) {
      cpe.printStackTrace();
      http_err_msg = "プロトコルのエラー";
    } catch (IOException ie) {
      ie.printStackTrace();
      http_err_msg = "IOエラー";
    }
    // The connection manager is shut down to release the client's connections, both after success
    // and after either caught failure.
    http_client.getConnectionManager().shutdown();
	  return null;
	}

	/**
	 *  タスク実行後に呼ばれる
	 */
	@Override
	protected void onPostExecute(Void unused) {
		Message msg = new Message();
		Bundle b = new Bundle();
		// Any error text takes precedence over a body. For example, after a 404 the Bundle holds
		// false and "404 Not Found", and after a 200 it holds true and the response body.
		if (null != http_err_msg) {
			b.putBoolean("http_post_success", false);
			b.putString ("http_response", http_err_msg);
		}
		else {
			b.putBoolean("http_post_success", true);
			b.putString ("http_response", http_ret_msg);
		}
		msg.setData(b);
    // The Message goes to the Handler given to the constructor, so that Handler must not be null.
    ui_handler.sendMessage(msg);
	}

}
