/*
 * Shows a yes/no quit dialog on Unity's current activity. Only the positive button sends the quit
 * command string to the Unity game object named at construction.
 */
package jp.co.bririnix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

public class AlertDialogQuit {
    /**
     * Receives the UnitySendMessage call when the user confirms.
     */
    String GameObjectName;

    public AlertDialogQuit(String gameObjectName) {
        GameObjectName = gameObjectName;
    }

    public void Dialog()
    {
        final Activity activity = UnityPlayer.currentActivity;
        // Dialog() may be called off the UI thread, so the dialog is built and shown inside a
        // runnable posted to the activity's UI thread.
        activity.runOnUiThread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                        // Resolves the "app_icon" drawable by name through ResUtil rather than a
                        // compiled R constant.
                        alertDialogBuilder.setIcon(
                                ResUtil.getResourceID("app_icon"));
                        alertDialogBuilder.setTitle("セフィロト");
                        alertDialogBuilder.setMessage("ゲームを終了しますか？");
                        // set positive button: Yes message
                        alertDialogBuilder.setPositiveButton("はい",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // The reply goes to method "CallFromButton" with an appcommand
                                // string that the Unity side parses.
                                UnityPlayer.UnitySendMessage(GameObjectName, "CallFromButton", "appcommand://button=ApplicationQuit");
                            }
                        });
                        // set negative button: No message
                        alertDialogBuilder.setNegativeButton("いいえ",new DialogInterface.OnClickListener() {
                            // Left empty: choosing "no" only dismisses the dialog and sends
                            // nothing.
                            public void onClick(DialogInterface dialog,int id) {
                            }
                        });
                        // Creating Alert Dialog
                        alertDialogBuilder.setCancelable(true);
                        // Cancelable, so the back key dismisses the dialog without sending a
                        // message, the same as "no".
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        // Showing Alert Message
                        alertDialog.show();
                    }
                });
    }
}
