package org.seldalix.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's start. The game engine that runs inside it belongs to the host and is not part of
 * this code; the static calls of PlaybackService reach the app through mActivity.
 */
public class PythonSDLActivity extends Activity {

    public static PythonSDLActivity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
    }
}
