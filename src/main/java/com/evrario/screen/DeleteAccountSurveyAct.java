package com.evrario.screen;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evrario.R;
import com.evrario.component.SingleItemCheckedList;
import com.evrario.util.AppBarManager;
import com.evrario.util.FontLoader;
import com.evrario.util.LogicUtil;

/**
 * Asks why the account is being deleted before MoreScreen confirms the deletion. "Next" returns
 * RESULT_OK with "delete_survey_reason" (an index into account_deletion_answers, or -1 when none
 * was picked) and, when typed, "delete_survey_other_text". Back returns nothing, so nothing is
 * deleted.
 */
public class DeleteAccountSurveyAct extends TrackingActivity {
    public static final String KEY_REASON = "delete_survey_reason";
    public static final String KEY_OTHER_TEXT = "delete_survey_other_text";

    private SingleItemCheckedList answers;
    private EditText etDeleteSurveyOther;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_account_survey_act);

        AppBarManager mAppBarManager = new AppBarManager(findViewById(R.id.appBar));
        mAppBarManager.setTitle(R.string.delete_survey_title);
        mAppBarManager.showBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The list stores the picked row under its key; a new survey starts with no row picked.
        LogicUtil.getDefaultSharedPreferences(this).edit().remove(KEY_REASON).apply();
        answers = new SingleItemCheckedList((ViewGroup) findViewById(R.id.choicesParent),
                R.array.account_deletion_answers, KEY_REASON, -1, null, true);

        etDeleteSurveyOther = (EditText) findViewById(R.id.etDeleteSurveyOther);
        FontLoader.set(this, etDeleteSurveyOther, 0);
        FontLoader.set(this, R.id.btDeleteProfile, 0);
        findViewById(R.id.btDeleteProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithAnswer();
            }
        });
    }

    private void finishWithAnswer() {
        Intent data = new Intent();
        data.putExtra(KEY_REASON, answers.getPrefValue());
        String otherText = etDeleteSurveyOther.getText().toString().trim();
        if (!TextUtils.isEmpty(otherText)) {
            data.putExtra(KEY_OTHER_TEXT, otherText);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected boolean needsFacebookSetUp() {
        return false;
    }
}
