/*
 * Firebase messaging service whose callbacks only write to the log under the "KPLAY" tag; a new
 * token is also passed on to the superclass.
 */
package org.cocos2dx.javascript;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseNotificationService extends FirebaseMessagingService {
    public MyFirebaseNotificationService() {
        Log.d("KPLAY", "----- MyFirebaseNotificationService()");
    }

    @Override
    public void onNewToken(String token) {
        Log.d("KPLAY", "----- MyFirebaseNotificationService.onNewToken()");
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the call is logged; the message's data and notification payload are not read.
        Log.d("KPLAY", "----- MyFirebaseNotificationService.onMessageReceived()");
    }

}
