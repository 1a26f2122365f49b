/*
 * Hosts the profile editing screen as the view side of ProfileController. It wires the name,
 * caption, phone and picture views, and hands taps, text changes, menu choices, image picker
 * results and permission results to the controller. It also applies what the controller sends
 * back, such as texts, limits, errors, progress and navigation. Small listener classes in this
 * package read the package-private fields nameEditText, captionEditText, emojiActions and
 * controller. The next action exists twice, as a bottom button and a toolbar menu item, and the
 * controller chooses which one is visible.
 */
package com.velrodor.falcontrack.droid.ui.onboard;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.tortalia.droid.util.ViewUtils;
import com.tortalia.imagecapture.common.ICroppableImagePickerDelegate;
import com.tortalia.imagecapture.droid.CroppableImagePickerDelegate;
import com.velrodor.falcontrack.controllers.ProfileController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.ui.home.HomeActivity;
import com.velrodor.falcontrack.views.IProfileView;
import com.velrodor.messenger.droid.permission.PermissionInfoUtil;
import com.velrodor.messenger.droid.util.ViewCompatUtil;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

/**
 * This activity is responsible for user profile editing. User can edit his name, status, profile pic etc.
 */
public class ProfileActivity extends VanilaAppCompatActivity implements IProfileView {

    /**
     * Matched in onRequestPermissionsResult to recognise the storage request started by
     * checkForStoragePermission.
     */
    public static final int REQUEST_CODE_4_STORAGE_PERMISSION = 2;
    private ImageView iconImageView;
    EditText nameEditText;
    private TextView nameLengthCountTextView;
    /**
     * Read by onCreateOptionsMenu to decide whether to inflate the next item; set by
     * showTopNextButton and hideTopNextButton.
     */
    private boolean topNextHidden;
    private View nextButtonLayout;
    private Button nextButton;
    private TextView toolbarTitleTextView;
    /**
     * Last inflated next item; null until the menu is first created.
     */
    private MenuItem topNextMenuItem;
    private NameTextWatcher nameTextWatcher;
    ProfileController controller;
    private CroppableImagePickerDelegate imagePickerDelegate;
    private ProgressDialog progressDialog;
    private EditText phoneEditText;
    EmojIconActions emojiActions;
    EmojiconEditText  captionEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is shown in the toolbar's own TextView; the action bar title and subtitle are
        // cleared below so only this text appears.
        toolbarTitleTextView = (TextView)toolbar.findViewById(R.id.toolbar_title);
        toolbarTitleTextView.setText("Profile");
        toolbarTitleTextView.bringToFront();
        setSupportActionBar(toolbar);
        if(getSupportActionBar()!=null) {
            getSupportActionBar().setTitle(null);
            getSupportActionBar().setSubtitle(null);
        }

        if(getSupportActionBar()!=null) {
            // Shows the up arrow by default; hideTopNextButton turns it off again, and a tap on it
            // reaches onOptionsItemSelected as android.R.id.home.
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        iconImageView = (ImageView)findViewById(R.id.profile_imageview_for_icon);
        iconImageView.setOnClickListener(new ProfilePictureClickListener(this));

        nameEditText = (EditText)findViewById(R.id.profile_textview_for_name);
        nameEditText.setOnTouchListener(new NameTouchListener(this));


        ImageView emoji =(ImageView)findViewById(R.id.profile_for_emotions);
        View captionLayout=findViewById(R.id.profile_layout_for_caption);
        captionEditText = (EmojiconEditText)findViewById(R.id.profile_textview_for_name_emoji);
        captionEditText.setOnEditorActionListener(new CaptionEditorActionListener(this));
        captionEditText.clearFocus();
        // A view keeps only one click listener, so CaptionClickListener set below replaces this one.
        captionEditText.setOnClickListener(new CaptionFocusClickListener(this));
        // The watcher is attached to the caption field and keeps the controller value read at this
        // point; later assignments to the field don't reach it.
        captionEditText.addTextChangedListener(nameTextWatcher = new NameTextWatcher(controller));
        // Built on the caption layout, caption field and emoji icon; NameTouchListener and
        // CaptionClickListener close its panel.
        emojiActions=new EmojIconActions(getApplicationContext(),captionLayout,captionEditText,emoji);
        emojiActions.ShowEmojIcon();
        emojiActions.setIconsIds(R.drawable.ic_action_keyboard, R.drawable.ic_mood_white_24dp);
        captionEditText.setOnClickListener(new CaptionClickListener(this));

        nameLengthCountTextView = (TextView)this.findViewById(R.id.profile_textview_for_name_length_count);

        phoneEditText = (EditText)this.findViewById(R.id.profile_textview_for_phone);
        // TYPE_NULL means no keyboard or editing; the phone number is display only.
        phoneEditText.setInputType(InputType.TYPE_NULL);

        nextButtonLayout = this.findViewById(R.id.profile_next_button_layout);
        nextButton = (Button)this.findViewById(R.id.profile_button_for_next);
        nextButton.setOnClickListener(new NextButtonClickListener(this));


        // The delegate is given iconImageView and the dialog's layout and camera and gallery icon
        // ids, and depends on onActivityResult passing results on to it.
        imagePickerDelegate = new CroppableImagePickerDelegate(this, iconImageView, R.layout.user_image_select_dialog_item, R.id.user_image_selector_camera_icon, R.id.user_image_selector_gallery_icon);

    }

    @Override
    protected void onCreateController(String viewName, Bundle savedInstanceState) {
        super.onCreateController(viewName, savedInstanceState);
        // mController comes from the base class; the cast fails unless it is a ProfileController.
        controller = (ProfileController)mController;
    }

    @Override
    public void setErrorMessage(String v) {
        // setError shows the message as the name field's error indicator; null clears it.
        nameEditText.setError(v);
    }

    @Override
    public void setName(String v) {
        nameEditText.setText(v);
    }

    @Override
    public void setCaption(String v) {
        captionEditText.setText(v);

    }

    @Override
    public void setIcon(String imageUrl) {
        // Glide loads a preview at 10% of full size first and shows the placeholder drawable until
        // the image arrives.
        Glide.with(iconImageView.getContext())
                .load(imageUrl)
                .thumbnail(0.1f)
                .placeholder(R.drawable.ic_guardian_default)
                .into(iconImageView);
    }

    @Override
    public ICroppableImagePickerDelegate newOrGetCroppableImagePickerDelegate() {
        // Returns the one delegate built in onCreate, never a new one.
        return imagePickerDelegate;
    }

    @Override
    public void showHomeView() {
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a HomeActivity already in the stack and removes the
        // activities above it; finish() then drops this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
        finish();
    }

    @Override
    public void setMaxNameLength(int length) {
        // One LengthFilter is applied to both name and caption, replacing any filters they had;
        // with length 25, input past 25 characters is cut off.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(length);
        nameEditText.setFilters(filterArray);
        captionEditText.setFilters(filterArray);

    }

    @Override
    public void setRemainingNameLength(String length) {
        nameLengthCountTextView.setText(length);
    }

    @Override
    public void showCallerView() {
        // Just finishes, returning to whatever screen started this one.
        finish();
    }

    @Override
    public void showProgress(boolean show, String title) {
        // Showing replaces any dialog already held; a failure to show is printed and
        // progressDialog stays set. Hiding dismisses and clears it, and title is ignored then.
        if(show) {
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog.dismiss();
                progressDialog = null;
            }

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(title);
            try {
                progressDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    @Override
    public void hideBottomNextView() {
        // GONE removes the layout's space, unlike INVISIBLE.
        nextButtonLayout.setVisibility(View.GONE);
    }

    @Override
    public void showTopNextButton() {
        topNextHidden = false;
        if(topNextMenuItem!=null) {
            topNextMenuItem.setVisible(true);
        }
        // invalidateOptionsMenu rebuilds the menu, so onCreateOptionsMenu inflates the item again
        // now that topNextHidden is false.
        invalidateOptionsMenu();
    }

    @Override
    public void showBottomNextView() {
        nextButtonLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideTopNextButton() {
        topNextHidden = true;
        // The menu is only invalidated when an item exists; the flag alone keeps the item out of
        // the next rebuild.
        if(topNextMenuItem!=null) {
            topNextMenuItem.setVisible(false);
            invalidateOptionsMenu();
        }
        if(getSupportActionBar()!=null) {
            // Hiding the top next also turns off the up arrow set up in onCreate.
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    public void setPhoneNumber(String v) {
        phoneEditText.setText(v);
    }

    @Override
    public boolean isStoragePermissionGranted() {
        return (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                && (checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void checkForStoragePermission() {
        PermissionInfoUtil.createAndShowDialog(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_4_STORAGE_PERMISSION);
    }

    @Override
    public String getFilesOutputPath(String fileName) {
        return "file://" + Environment.getExternalStorageDirectory().toString() + "/"+Environment.DIRECTORY_PICTURES + "/falcontrack/" + fileName + ".jpg";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When hidden, no menu is inflated, so topNextMenuItem keeps whatever item it last held.
        if(topNextHidden) {
            return super.onCreateOptionsMenu(menu);
        }
        getMenuInflater().inflate(R.menu.menu_profile_view, menu);
        topNextMenuItem = menu.findItem(R.id.action_next);
        final Drawable nextIcon = topNextMenuItem.getIcon();
        final int tintColor = ContextCompat.getColor(getApplicationContext(), R.color.color_757575);
        // Tints the next icon with color_757575.
        ViewCompatUtil.setDrawableTintByFix(nextIcon, tintColor);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_next) {
            // Same call as NextButtonClickListener, so the top and bottom next actions behave
            // alike.
            controller.onNextButtonClick(nameEditText.getText().toString(), captionEditText.getText().toString());
        } else if (item.getItemId() == android.R.id.home) {
            // The up arrow goes to the controller rather than finishing directly.
            this.controller.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Every result is also passed to the image picker delegate after the base class has seen
        // it.
        this.imagePickerDelegate.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_4_STORAGE_PERMISSION) {
            if (grantResults.length > 0) {
                boolean storageWritePermitted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                // With only one result, read counts as granted; for example, [DENIED] sets write
                // false and picks permissions[0] below.
                boolean storageReadPermitted = grantResults.length < 2 || grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (storageWritePermitted && storageReadPermitted) {
                    controller.onStoragePermissionGranted();
                } else {
                    // If write was granted, the failure must be read, which only happens with two
                    // results, so permissions[1] exists here.
                    String permissionName = storageWritePermitted ? permissions[1] : permissions[0];
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
                        String message = "App needs permission to store and read your profile pic";
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        showProgress(false, null);
        // Releases references held by the name field and the picture view.
        ViewUtils.unbindReferences(nameEditText);
        ViewUtils.unbindReferences(iconImageView);

        super.onDestroy();
    }


    /**
     * Reports each text change to controller.onNameTextChange as a string, unless skipNextChange
     * is set; then that one change is swallowed and the flag is cleared.
     */
    private static final class NameTextWatcher implements TextWatcher {

        private ProfileController controller;
        private boolean skipNextChange;

        NameTextWatcher(ProfileController controller) {
            this.controller = controller;
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public final void afterTextChanged(Editable s) {
            if(!skipNextChange) {
                controller.onNameTextChange(s.toString());
            } else {
                this.skipNextChange = false;
            }
        }
    }

}
