/*
 * Shows the details of one chat message: the message drawn as a chat row, its seen, read and
 * delivered labels, and a mobile number label. It also opens the message's attachments in other
 * apps. onCreateController picks the MessageDTO and gives it to the ChatMessageController. The
 * controller then calls back through the IChatMessageView methods to fill in labels, show or hide
 * the seen-and-delivered rows, open an attachment or close the screen. Clicks on views that carry
 * an attachment go back to the controller.
 */
package com.velrodor.messenger.droid.ui.chat;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.tortalia.droid.util.ViewUtils;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.messenger.controllers.ChatMessageController;
import com.velrodor.messenger.domain.ActiveSessionManager;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.droid.util.MimeUtils;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.enricher.MessageTypeEnricher;
import com.velrodor.messenger.views.IChatMessageView;

import java.io.File;

public class ChatMessageActivity extends VanilaAppCompatActivity implements View.OnClickListener,IChatMessageView {
	private View mainLayout;
	private ChatItemViewHolder messageInfoRenderer;
	private View seenAndDeliveredLayout;

	private TextView readStatusText;
	private TextView readTimeText;
	private TextView deliveredTimeText;
	private TextView mobileNumberText;

	private ChatMessageController controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The first intent goes through the same path as later ones, so the layout is built in one
		// place.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		super.setContentView(R.layout.messenger_chat_info_view);
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
		mainLayout = findViewById(R.id.messenger_chatlistitem_main_layout);
		// Resetting the renderer makes the next setModel build a new ChatItemViewHolder on the
		// freshly inflated layout, instead of reusing the old layout's views.
		messageInfoRenderer = null;
		seenAndDeliveredLayout = findViewById(R.id.messenger_chat_info_seen_and_delivered_layout);

		readStatusText = findViewById(R.id.messenger_postitem_textview_for_read_status);
		readTimeText = findViewById(R.id.messenger_postitem_textview_for_read_time);
		deliveredTimeText = findViewById(R.id.messenger_postitem_textview_for_delivered_time);
		mobileNumberText = findViewById(R.id.messenger_chat_item_name);
	}
	@Override
	protected void onCreateController(String controllerId, Bundle savedInstanceState  ) {
		super.onCreateController(controllerId, savedInstanceState);
		this.controller = (ChatMessageController)this.mController;
		MessageDTO previous = ActiveSessionManager.getInstance().getCurrentContext().inInfoModeForMessage;
		MessageDTO model = (MessageDTO) getIntent().getSerializableExtra("EXTRA_MESSAGE");
		// The intent's message must be non-null. If it equals the session context's
		// inInfoModeForMessage, that instance is reused as it is; otherwise the intent's copy is
		// enriched by MessageTypeEnricher before loading.
		if(previous != null && model.equals(previous)){
			model = previous;
		} else {
			MessageTypeEnricher.enrichMessageDTO(model);
		}
		this.controller.loadWith(model);
	}

	@Override
	public void setModel(MessageDTO model){
		// The renderer is built once per content view, with the first model's message type, and
		// later models reuse it.
		if(this.messageInfoRenderer == null){
			this.messageInfoRenderer =  new ChatItemViewHolder(this.mainLayout,model.message_type,true,this.controller,this,null);
		}
		this.messageInfoRenderer.bindMessage(model,null,false,false);
	}

	@Override
	public void setSeenOrReadTimeLabel(String readStatusLabel,String seenAndReadTimeLabel){
		this.readStatusText.setText(readStatusLabel);
		this.readTimeText.setText(seenAndReadTimeLabel);
	}

	@Override
	public void setDeliveredTimeLabel(String deliveredTimeLabel){
		this.deliveredTimeText.setText(deliveredTimeLabel);
	}

	@Override
	public void setMobileNumberLabel(String mobileNumberLabel){
		this.mobileNumberText.setText(mobileNumberLabel);
	}

	@Override
	public void showAttachmentView(AttachmentDTO attachmentModel){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		File file = new File(attachmentModel.attachment_path);
		// From API level N on, a file URI passed in an intent raises FileUriExposedException. The
		// file is therefore shared through a FileProvider whose authority is the package name plus
		// .provider, which the manifest must declare, and the receiving app gets temporary read
		// access.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
			String BASE_PKG = getApplicationContext().getPackageName();
			if (MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()) {
				System.out.println("FileProvider : " + BASE_PKG);
			}
			intent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), BASE_PKG + ".provider", file), MimeUtils.getType(attachmentModel.mime_type) );
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			// Older versions accept the plain file URI.
			intent.setDataAndType(Uri.fromFile(file),MimeUtils.getType(attachmentModel.mime_type));
		}
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "No app found to open this file", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void setTitleWith(String title){
		setTitle(title);
	}

	@Override
	public void showSeenAndDeliveredRows(){
		this.seenAndDeliveredLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideSeenAndDeliveredRows() {
		this.seenAndDeliveredLayout.setVisibility(View.GONE);
	}

	@Override
	public void showChatListView(){
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if ( id == android.R.id.home) {
			// The up arrow is treated as back by the controller; the item is still passed to super
			// afterwards.
			this.mController.onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		// Only views carrying an AttachmentDTO under tag key -999 lead anywhere; other clicks are
		// ignored.
		AttachmentDTO attachmentModel = (AttachmentDTO) view.getTag(-999);
		if(attachmentModel != null){
			this.controller.onAttachmentClick(attachmentModel);
		}
	}

	@Override
	protected void onDestroy() {
		// Both layouts are unbound before super.onDestroy tears down the activity.
		ViewUtils.unbindReferences(this.mainLayout);
		ViewUtils.unbindReferences(this.seenAndDeliveredLayout);
		super.onDestroy();
	}
}
