/*
 * Binds inbox messages to rows and keeps a separate list of checked messages that survives row
 * recycling. The adapter holds the caller's list itself, so removeAll empties that list too.
 * Listeners set at bind time forward clicks and check changes with the row's current adapter
 * position. Every check change, single or all, hands the listener the live checked list rather
 * than a copy. readMessage flips the read flag at once, sends the read request, then refreshes the
 * row on a later frame.
 */
package com.selrifen.v5.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selrifen.v5.R;
import com.selrifen.v5.listener.OnCheckedChangeListener;
import com.selrifen.v5.listener.OnItemActionListener;
import com.selrifen.v5.model.InboxMessage;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;

import java.util.ArrayList;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Rows of the inbox list (title, date, unread dot, check box). It shares the screen's message
 * list and keeps the checked rows, which it hands to the check listener on every change.
 */
public class InboxMessageAdapter extends RecyclerView.Adapter<InboxMessageAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<InboxMessage> messages;
    /**
     * Checked messages in the order they were checked; the bind step reads it to restore each box,
     * so it must outlive the row views.
     */
    private final ArrayList<InboxMessage> checked = new ArrayList<>();
    private OnItemActionListener onItemActionListener;
    private OnCheckedChangeListener onCheckedChangeListener;

    public InboxMessageAdapter(Context context, ArrayList<InboxMessage> messages) {
        this.context = context;
        this.messages = messages;
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        onItemActionListener = listener;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }

    public InboxMessage getItem(int position) {
        return messages.get(position);
    }

    /**
     * Marks the message read, on the server and in its row.
     */
    public void readMessage(InboxMessage message, RecyclerView recyclerView, final int position) {
        // The flag is set before the request goes out, so a repeat call, even while the request is
        // pending, returns here without sending again.
        if (message.getIs_read()) {
            return;
        }
        message.setIs_read(true);
        // Neither outcome of the request is acted on; the row shows as read from this point either
        // way.
        NetworkOperator.getInstance().init(context).readInbox(message.getId(), new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
        // Posting runs the refresh after the current layout pass; RecyclerView refuses change
        // notifications while it is computing a layout or scrolling.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                notifyItemChanged(position);
            }
        });
    }

    public void selectAllCheckBoxes() {
        // Clearing first keeps each message in the list once. No rows are rebound here, so visible
        // boxes change only when something rebinds them; -1 tells the listener that no single row
        // is meant.
        checked.clear();
        checked.addAll(messages);
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckOrUncheckAll(true, -1, checked);
        }
    }

    public void unSelectAllCheckBoxes() {
        checked.clear();
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckOrUncheckAll(false, -1, checked);
        }
    }

    public void removeAll() {
        // This is the caller's list, not a copy, so the screen's own list is emptied as well.
        messages.clear();
        checked.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.com_gamota_item_inbox, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final InboxMessage message = messages.get(position);
        holder.title.setText(message.getTitle());
        holder.time.setText(message.getCreated_at());
        holder.unread.setVisibility(message.getIs_read() ? View.INVISIBLE : View.VISIBLE);
        // The recycled box may still carry the listener from its previous message; detaching it
        // keeps setChecked from moving that message in or out of checked.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setChecked(checked.contains(message));
        holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Removing before adding keeps a message from being listed twice if the box
                // reports checked again.
                checked.remove(message);
                if (isChecked) {
                    checked.add(message);
                }
                if (onCheckedChangeListener != null) {
                    // The adapter position is read at event time, since rows move after binding;
                    // it is -1 when the row has left the adapter.
                    onCheckedChangeListener.onCheckedChanged(isChecked, holder.getAdapterPosition(), checked);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemActionListener != null) {
                    onItemActionListener.onItemClicked(holder.getAdapterPosition(), v);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onItemActionListener != null) {
                    onItemActionListener.onItemLongClicked(holder.getAdapterPosition(), v);
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox check;
        final ImageView unread;
        final TextView title;
        final TextView time;

        ViewHolder(View itemView) {
            super(itemView);
            check = itemView.findViewById(R.id.com_gamota_inbox_check);
            unread = itemView.findViewById(R.id.com_gamota_inbox_unread);
            title = itemView.findViewById(R.id.com_gamota_inbox_title);
            time = itemView.findViewById(R.id.com_gamota_inbox_time);
        }
    }
}
