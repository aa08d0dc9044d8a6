package jp.co.bririnix.bnom_alliance.remotepush;

/**
 * GCMユーティリティクラス
 */
public class GCMUtility {

    /* プロジェクトナンバー */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /* アプリケーション名 */
    public static final String APPLICATION_NAME = "双星の陰陽師";

    /* Androidパッケージ名 */
    public static final String PACKAGE_NAME = "jp.co.bririnix.bnom_alliance";
    
    /* Activity名 */
    public static final String ACTIVITY_NAME = "jp.co.bririnix.bnom_alliance.ExtendedUnityPlayerActivity";

    /* 通知ID(値が同じだと通知が1つになる) */
    public static final int NOTIFICATION_ID = 50;
    
    /* ログ出力用タグ */
    public static final String TAG = "GCMNotification";
    
    /* PushIDを格納しているKey値 */
    public static final String KEY_PUSH_ID = "push_id";
}
