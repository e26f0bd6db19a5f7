package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * The app's start, as the launcher opens it. The game engine's own activity and scenes are not
 * part of this code; this one only makes itself the main activity that MyNotificationReceiver reads.
 */
public class AppActivity extends Activity {

    public static AppActivity app;

    public static Context getMainActivity() {
        return app;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = this;
    }
}
