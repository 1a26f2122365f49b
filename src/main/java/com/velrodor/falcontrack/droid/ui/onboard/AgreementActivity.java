/*
 * Shows the sign-up agreement screen: a welcome text with a tappable terms link, and an agree
 * button. A tap on the button goes to the controller. The controller then drives navigation back
 * through showProfileView or exitApplication. The controller field stays null until
 * onCreateController has cast the base class's mController.
 */
package com.velrodor.falcontrack.droid.ui.onboard;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tortalia.droid.core.VanilaFragmentActivity;
import com.tortalia.droid.util.ViewUtils;
import com.tortalia.mobile.MobileBuildInfo;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.falcontrack.controllers.AgreementController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.views.IAgreementView;

public class AgreementActivity extends VanilaFragmentActivity implements IAgreementView, View.OnClickListener {

    private AgreementController controller;
    private Button signUpButton;
    private TextView infoTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agreement_view);
        signUpButton = findViewById(R.id.sign_up_agree_button);
        signUpButton.setOnClickListener(AgreementActivity.this);
        infoTextView = findViewById(R.id.agreement_info_text_view);

        // The terms URL is built on every click by appending /terms.html to the server base URL
        // from the platform build info. NEW_TASK lets the viewing app start in its own task.
        ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View textView) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        ((MobileBuildInfo) MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo()).serverBaseUrl + "/terms.html"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        };
        infoTextView.setLinksClickable(true);
        infoTextView.setLinkTextColor(Color.parseColor("#2196F3"));
        // Without LinkMovementMethod the ClickableSpan would still be drawn, but taps would never
        // reach its onClick.
        infoTextView.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableStringBuilder spb = new SpannableStringBuilder();
        spb.append("Welcome to Falcon, You can track your contacts or share your location." + System.getProperty("line.separator") + System.getProperty("line.separator"));
        spb.append("By continuing, you agree to the ");
        // start and end are the builder's length before and after the link text, so the span
        // covers exactly that phrase. For example, if the text before it is 100 characters long,
        // the span runs from 100 to 134, because the phrase has 34 characters.
        int start = spb.length();
        spb.append("Privacy Policy & Terms of Services");
        int end = spb.length();
        // EXCLUSIVE_EXCLUSIVE keeps the sentence appended next from being pulled into the
        // clickable span.
        spb.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spb.append(". You also agree to letting Falcon periodically share your location to your contacts.");
        infoTextView.setText(spb);
    }

    @Override
    protected void onCreateController(String parentController, Bundle args) {
        super.onCreateController(parentController, args);
        this.controller = (AgreementController) mController;
    }

    @Override
    public void onClick(View v) {
        // Only the agree button's id is handled; a click from any other view falls through and
        // does nothing.
        switch (v.getId()) {
            case R.id.sign_up_agree_button:
                controller.onAgreeButtonClick();
                break;
        }
    }

    /**
     * Finishing after starting the profile screen means Back from the profile does not return to
     * the agreement.
     */
    @Override
    public void showProfileView() {
        Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void exitApplication() {
        mApplication.exitApplication();
    }

    /**
     * Both views are handed to ViewUtils.unbindReferences before the base class runs its own
     * teardown.
     */
    @Override
    protected void onDestroy() {
        ViewUtils.unbindReferences(signUpButton);
        ViewUtils.unbindReferences(infoTextView);
        super.onDestroy();
    }
}
