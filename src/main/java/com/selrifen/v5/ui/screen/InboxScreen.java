/*
 * Shows the user's inbox as a paged list and lets them check messages and delete them in one
 * batch. Pages come from NetworkOperator.getInboxList: page 1 on loadData, and later pages from
 * the endless-scroll listener as the list nears its end. Each page is appended to inboxMessages,
 * which is handed to the adapter and refreshed with notifyDataSetChanged. Check changes come back
 * from the adapter's listener and drive totalChecked, messagesChecked and the delete button's
 * state. A confirmed delete sends the checked ids, then resets all list state and reloads page 1.
 * Unread counts go out over EventBus with the tag "DisplayInboxUnread".
 */
package com.selrifen.v5.ui.screen;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrifen.v5.R;
import com.selrifen.v5.adapter.InboxMessageAdapter;
import com.selrifen.v5.commons.JsonUtil;
import com.selrifen.v5.commons.ToastUtil;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.listener.OnCheckedChangeListener;
import com.selrifen.v5.listener.OnItemActionListener;
import com.selrifen.v5.model.InboxData;
import com.selrifen.v5.model.InboxMessage;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;
import com.selrifen.v5.ui.BaseFragment;
import com.selrifen.v5.widget.EndlessRecyclerOnScrollListener;
import com.google.gson.Gson;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class InboxScreen extends BaseFragment {


    /**
     * Set in onCreateView by findById, so no network callback below may run before the view has
     * been built.
     */
    RecyclerView recyclerView;

    ProgressBar progressBar;

    CheckBox checkInbox;

    Button btnDeleteInbox;

    LinearLayout viewEmpty;

    private TextView tvCheckAll;

    private InboxMessageAdapter adapter;
    /**
     * Every page load appends to this list. A new view (loadData) and a successful delete clear it.
     */
    private ArrayList<InboxMessage> inboxMessages = new ArrayList<>();
    /**
     * Messages the adapter last reported as checked; the delete dialog builds its id list from it.
     */
    private ArrayList<InboxMessage> messagesChecked = new ArrayList<>();
    private NetworkOperator networkOperator;
    /**
     * Count from the adapter's last check callback; it is compared with inboxMessages.size() to
     * keep the check-all box in step.
     */
    private int totalChecked = 0;
    /**
     * Set from the server's total_unread on every loaded page and lowered by one locally when an
     * unread message is opened.
     */
    private int totalUnread = 0;

    /**
     * Set once the scroll listener asks for a later page; while true, an empty page does not
     * switch to the empty view. Only a successful delete sets it back to false.
     */
    private boolean isLoadMore = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }


    @Override
    public void initVariables() {
    }

    @Override
    public void loadData() {
        // Clearing first makes page 1 replace the list instead of being appended to old rows.
        inboxMessages.clear();
        getInboxList(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mParent = inflater.inflate(R.layout.com_gamota_fragment_inbox, container, false);
        ButterKnife.bind(this, mParent);

        // The operator is only created here, so getInboxList and inboxDeleteMessage depend on
        // onCreateView having run.
        networkOperator = NetworkOperator.getInstance().init(mContext);
        recyclerView = ButterKnife.findById(mParent, R.id.recyclerView);
        progressBar = ButterKnife.findById(mParent, R.id.progressBar);

        checkInbox = ButterKnife.findById(mParent, R.id.checkInbox);
        btnDeleteInbox = ButterKnife.findById(mParent, R.id.com_gamota_button_delete_inbox);
        viewEmpty = ButterKnife.findById(mParent, R.id.com_gamota_view_empty);

        tvCheckAll = ButterKnife.findById(mParent, R.id.com_gamota_check_all);

        btnDeleteInbox.setOnClickListener(onClickListenerDelete);

        // The adapter must exist before initRecyclerView attaches it.
        createAdapter();
        initRecyclerView();


        return mParent;
    }

    private void refreshCheckAll() {

        // For example, with 3 of 10 loaded messages checked, the text reads "label (3/10)". The
        // check-all listener is attached only here, so the box reacts only after a non-empty page
        // has loaded.
        String display = String.format("%s (%s/%s)", Util.getStringFromResource(mContext, R.string.v6_com_gamota_inbox_label_check_all), totalChecked, inboxMessages.size());
        tvCheckAll.setText(display);
        checkInbox.setOnClickListener(checkBoxOnClickListener);
    }

    private View.OnClickListener checkBoxOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // By the time onClick runs, the click has already toggled the box, so isChecked is the
            // new state.
            if (checkInbox.isChecked()) {
                adapter.selectAllCheckBoxes();
                adapter.notifyDataSetChanged();
                setupButtonDelete();
            } else {
                adapter.unSelectAllCheckBoxes();
                adapter.notifyDataSetChanged();
                setupDefaultButtonDelete();
                // The list is replaced rather than cleared. On the select-all path messagesChecked
                // is not filled here; it changes only in displayCheckAll.
                messagesChecked = new ArrayList<>();
            }
        }
    };

    private View.OnClickListener onClickListenerDelete = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Log.e("devtag_re", String.valueOf(messagesChecked.size()));
                            // With nothing checked, confirming sends no request.
                            if (messagesChecked.size() > 0) {

                                // pos marks the first id so that no leading comma is written;
                                // checked ids 4, 7 and 9 give "4,7,9".
                                int pos = 0;
                                String ids = "";
                                for (InboxMessage message : messagesChecked) {
                                    if (pos == 0) {
                                        ids = ids + message.getId();
                                    } else {
                                        ids = ids + "," + message.getId();
                                    }
                                    pos++;
                                }
                                Log.e("devtag_re2", ids);

                                inboxDeleteMessage(ids);
                            }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            // Both buttons share one listener, and the negative branch only lets the dialog close.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(Util.getStringFromResource(mContext, R.string.v6_com_gamota_inbox_label_confirm_delete)).setPositiveButton(Util.getStringFromResource(mContext, R.string.v6_com_gamota_inbox_label_confirm_ok), dialogClickListener)
                    .setNegativeButton(Util.getStringFromResource(mContext, R.string.v6_com_gamota_inbox_label_confirm_cancel), dialogClickListener).show();
        }
    };

    private void setupButtonDelete() {
        btnDeleteInbox.setEnabled(true);
        btnDeleteInbox.setTextColor(getActivity().getResources().getColor(R.color.white));
        btnDeleteInbox.setBackground(getActivity().getResources().getDrawable(R.drawable.com_gamota_inbox_delete_background));
    }


    private void setupDefaultButtonDelete() {
        btnDeleteInbox.setEnabled(false);
        btnDeleteInbox.setTextColor(getActivity().getResources().getColor(R.color.color_default_delete_inbox));
        btnDeleteInbox.setBackground(getActivity().getResources().getDrawable(R.drawable.com_gamota_inbox_delete_default_background));
    }

    private void createAdapter() {
        adapter = new InboxMessageAdapter(mContext, inboxMessages);
        adapter.setOnItemActionListener(new OnItemActionListener() {
            @Override
            public void onItemClicked(int position, View view) {
                // Only unread messages lower the count, so opening a message that is already read
                // posts nothing.
                InboxMessage message = adapter.getItem(position);
                if (!message.getIs_read()) {
                    totalUnread = totalUnread - 1;
                    EventBus.getDefault().post(totalUnread, "DisplayInboxUnread");
                }

                // After the adapter marks the message read, the message itself is posted for
                // whatever subscribes to "OpenContentInbox".
                adapter.readMessage(message, recyclerView, position);
                EventBus.getDefault().post(message, "OpenContentInbox");
            }

            @Override
            public void onItemLongClicked(int position, View view) {

            }
        });
        adapter.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean isChecked, int position, ArrayList<InboxMessage> inboxes) {
                // displayCheckAll runs first so that totalChecked already holds the new count for
                // the comparisons below.
                displayCheckAll(inboxes);
                if (isChecked) {
                    // With 10 loaded and the tenth box just checked, totalChecked is 10 and the
                    // check-all box ticks.
                    if (totalChecked == inboxMessages.size()) {
                        checkInbox.setChecked(true);
                    }
                } else {
                    // Unchecking the last checked row brings the count to 0, which disables delete
                    // and unticks check-all.
                    if (totalChecked == 0) {
                        setupDefaultButtonDelete();
                        checkInbox.setChecked(false);
                    }
                    // Going from all 10 checked to 9 unticks the check-all box while the delete
                    // button stays enabled.
                    if (inboxMessages.size() - 1 == totalChecked) {
                        checkInbox.setChecked(false);
                    }
                }

            }

            @Override
            public void onCheckOrUncheckAll(boolean isChecked, int position, ArrayList<InboxMessage> inboxes) {
                displayCheckAll(inboxes);
            }
        });
    }

    private void displayCheckAll(ArrayList<InboxMessage> inboxes) {
        // The adapter's checked list is copied item by item into messagesChecked, which is cleared
        // first so earlier selections drop out.
        totalChecked = inboxes.size();

        messagesChecked.clear();
        if (inboxes.size() > 0) {
            setupButtonDelete();
            for (InboxMessage message : inboxes) {
                messagesChecked.add(message);
            }
        } else {
            setupDefaultButtonDelete();
        }
        String display = String.format("%s (%s/%s)", Util.getStringFromResource(mContext, R.string.v6_com_gamota_inbox_label_check_all), totalChecked, inboxMessages.size());

        tvCheckAll.setText(display);
    }

    private void initRecyclerView() {
        // This method runs again after every successful delete. clearOnScrollListeners below
        // removes the old endless listener, so only the new one stays attached.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.clearOnScrollListeners();


        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                // The progress bar and isLoadMore are set before the request and stay that way
                // until a page response is handled.
                progressBar.setVisibility(View.VISIBLE);
                isLoadMore = true;
                getInboxList(current_page);
            }
        });
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void inboxDeleteMessage(String arrayIdDeleted) {
        networkOperator.inboxDeleteMessage(arrayIdDeleted, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                JSONObject responseObj = JsonUtil.getResponseData(response);
                // A null response ends the call silently and leaves every selection as it was.
                if (responseObj == null) {
                    return;
                }
                try {
                    int errorCode = responseObj.getInt("errorCode");
                    if (errorCode == 0) {
                        // The progress bar stays visible until the reload of page 1 succeeds and
                        // hides it.
                        progressBar.setVisibility(View.VISIBLE);
                        totalChecked = 0;
                        inboxMessages.clear();
                        isLoadMore = false;
                        // inboxMessages and the adapter are both emptied, so no stale rows remain
                        // while page 1 reloads.
                        adapter.removeAll();

                        recyclerView.setVisibility(View.GONE);
                        setupDefaultButtonDelete();
                        // The scroll listener is rebuilt before page 1 is requested, so endless
                        // loading starts again from the fresh list.
                        initRecyclerView();
                        getInboxList(1);

                    } else {
                        // A nonzero errorCode, a parse error and a network failure all show this
                        // same toast and keep the current selection.
                        ToastUtil.show(mContext, "Đã có lỗi xảy ra, vui lòng thử lại!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.show(mContext, "Đã có lỗi xảy ra, vui lòng thử lại!");
                }
            }

            @Override
            public void onFailure(Throwable t) {
                ToastUtil.show(mContext, "Đã có lỗi xảy ra, vui lòng thử lại!");
            }
        });
    }

    private void getInboxList(int page) {
        networkOperator.getInboxList(page, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                // On a null or empty response the method returns early, and the progress bar keeps
                // its last state.
                JSONObject responseObj = JsonUtil.getResponseData(response);
                if (responseObj == null) {
                    return;
                }
                try {
                    int errorCode = responseObj.getInt("errorCode");
                    if (errorCode == 0) {
                        String data = responseObj.getString("data");

                        if (TextUtils.isEmpty(data)) {
                            return;
                        }

                        Gson gson = new Gson();
                        InboxData dataInbox = gson.fromJson(data, InboxData.class);

                        if (dataInbox != null) {
                            // The server's count overrides any local decrements made since the
                            // last page.
                            totalUnread = dataInbox.getTotal_unread();

                            EventBus.getDefault().post(dataInbox.getTotal_unread(), "DisplayInboxUnread");

                            if (dataInbox.getTotal_inbox().size() > 0) {
                                for (InboxMessage message : dataInbox.getTotal_inbox()) {
                                    inboxMessages.add(message);
                                }
                                // The refresh is queued on the RecyclerView instead of being
                                // called inline.
                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                });

                                // Each non-empty page adds unchecked rows, so check-all is
                                // unticked and its "(n/total)" text is redrawn with the new total.
                                checkInbox.setChecked(false);
                                refreshCheckAll();
                                btnDeleteInbox.setVisibility(View.VISIBLE);
                                checkInbox.setVisibility(View.VISIBLE);
                                tvCheckAll.setVisibility(View.VISIBLE);
                                viewEmpty.setVisibility(View.GONE);
                            } else {
                                // An empty page on the first load shows the empty view; an empty
                                // later page just leaves the list as it is.
                                if (!isLoadMore) {
                                    btnDeleteInbox.setVisibility(View.GONE);
                                    checkInbox.setVisibility(View.GONE);
                                    tvCheckAll.setVisibility(View.GONE);
                                    viewEmpty.setVisibility(View.VISIBLE);
                                }
                            }

                            // These lines run only when dataInbox parsed as non-null; otherwise
                            // the progress bar stays visible.
                            recyclerView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A failed page request changes no view state.
            @Override
            public void onFailure(Throwable t) {

            }
        });
    }
}
