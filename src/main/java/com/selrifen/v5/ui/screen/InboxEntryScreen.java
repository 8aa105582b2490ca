/*
 * Hosts the inbox message list as a child fragment and switches between it and a single-message
 * view in the same layout. A message to open arrives as an EventBus event tagged
 * "OpenContentInbox", which fills in the title and body and hides the list. The back button
 * reverses the switch. Registration with the bus happens in onCreate.
 */
package com.selrifen.v5.ui.screen;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selrifen.v5.R;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.libs.eventbus.Subscriber;
import com.selrifen.v5.model.InboxMessage;
import com.selrifen.v5.ui.BaseFragment;

/**
 * The user centre's inbox tab: the message list (InboxScreen) and, over it, the message the user
 * opened ("OpenContentInbox"), until back returns to the list.
 */
public class InboxEntryScreen extends BaseFragment {

    private View listContainer;
    private View contentView;
    private TextView tvTitle;
    private TextView tvContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this fragment so that the @Subscriber method below receives events posted
        // under its tag.
        EventBus.getDefault().register(this);
    }

    @Override
    public void initVariables() {
    }

    @Override
    public void loadData() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_inbox_entry, container, false);
        listContainer = ButterKnife.findById(mParent, R.id.com_gamota_inbox_list_container);
        contentView = ButterKnife.findById(mParent, R.id.com_gamota_inbox_content_view);
        tvTitle = ButterKnife.findById(mParent, R.id.com_gamota_inbox_content_title);
        tvContent = ButterKnife.findById(mParent, R.id.com_gamota_inbox_content);
        Button btnBack = ButterKnife.findById(mParent, R.id.com_gamota_inbox_content_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only visibility changes here: the list fragment stays attached and is not
                // rebuilt when it is shown again.
                contentView.setVisibility(View.GONE);
                listContainer.setVisibility(View.VISIBLE);
            }
        });
        // After recreation the child FragmentManager has already restored InboxScreen in the
        // container; adding it only when the container is empty avoids stacking a second list on
        // top.
        if (getChildFragmentManager().findFragmentById(R.id.com_gamota_inbox_list_container) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.com_gamota_inbox_list_container, new InboxScreen())
                    .commit();
        }
        return mParent;
    }

    @Subscriber(tag = "OpenContentInbox")
    private void onOpenContentInbox(InboxMessage message) {
        tvTitle.setText(message.getTitle());
        // The body is HTML rendered into styled text; a null body shows as empty text instead of
        // being passed to Html.fromHtml.
        tvContent.setText(message.getContent() == null ? "" : Html.fromHtml(message.getContent()));
        listContainer.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }
}
