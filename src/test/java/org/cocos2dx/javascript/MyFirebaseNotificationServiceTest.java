/*
 * Checks that push events reach the app's messaging service by the routes the Firebase library
 * uses. A setup step binds whichever service the manifest declares for the messaging action. Each
 * test then injects an event and waits for a KPLAY log line from the matching callback; that log
 * text is the only signal asserted.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.google.firebase.messaging.FcmBroadcastProcessor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Hands the app a message and a token as Google Play services and the Firebase library do. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseNotificationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Binds the MESSAGING_EVENT service that the manifest declares, as Android would. */
    @Before
    @SuppressWarnings("unchecked")
    public void bindMessagingService() throws Exception {
        // The service class comes from resolving this action in the app's own package, so the test
        // follows the manifest rather than a hard-coded class.
        Intent bind = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ServiceInfo declared = app.getPackageManager().resolveService(bind, 0).serviceInfo;
        Service service = Robolectric.setupService((Class<? extends Service>) Class.forName(declared.name));
        // Registering the binder makes a later bindService call with this intent reach the
        // instance built above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, declared.name), service.onBind(bind));
    }

    /**
     * Polls for up to 50 rounds of 100 ms, about five seconds, idling the main looper each round
     * so posted work runs; returns false if no KPLAY log contains the text by then.
     */
    private boolean awaitLog(String text) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowLog.getLogsForTag("KPLAY").stream().anyMatch(item -> item.msg.contains(text)))
                return true;
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void newTokenReachesOnNewToken() throws Exception {
        new FcmBroadcastProcessor(app).process(
                new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t-1"));
        assertTrue(awaitLog("onNewToken"));
    }

    @Test
    public void playServicesMessageReachesOnMessageReceived() throws Exception {
        // The message id is made unique per send from the current nanosecond time.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("from", "123").putExtra("google.message_id", "m-" + System.nanoTime()));
        assertTrue(awaitLog("onMessageReceived"));
    }
}
