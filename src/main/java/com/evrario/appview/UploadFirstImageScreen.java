/*
 * Shows a fixed screen with the email-login title, an instruction text set in a loaded font and an
 * emoji label built through EmojiHelper. Back closes the whole host activity instead of returning
 * to an earlier screen.
 */
package com.evrario.appview;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrario.R;
import com.evrario.screen.AppViewActivity;
import com.evrario.util.AppBarManager;
import com.evrario.util.EmojiHelper;
import com.evrario.util.FontLoader;

public class UploadFirstImageScreen extends AppScreen {

    public UploadFirstImageScreen(final AppViewActivity act, AppBarManager mAppBarManager, ViewGroup parent, Bundle savedInstanceState) {
        super(act, mAppBarManager, parent, savedInstanceState);
        setView(R.layout.upload_first_image_appscreen);

        mAppBarManager.setTitle(R.string.email_login);

        TextView tvHowToLogin = (TextView)view.findViewById(R.id.tvHowToLogin);
        FontLoader.set(act, tvHowToLogin, 2);

        TextView tvMailBoxEmoji = (TextView)view.findViewById(R.id.tvMailBoxEmoji);
        tvMailBoxEmoji.setText(EmojiHelper.add("", " \uD83D\uDCEC"));
    }

    /**
     * Returns true to mark the back press as handled after finishing the activity.
     */
    @Override
    public boolean onBackPressed() {
        act.finish();
        return true;
    }
}
