// Stand-in for the Facebook SDK's login activity: Facebook sign-in is an outside service. The
// local test user always accepts, so it returns RESULT_OK at once; LoginManager then builds the
// token when the caller hands the result to its CallbackManager.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
    }
}
