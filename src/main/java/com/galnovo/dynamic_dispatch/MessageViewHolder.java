/*
 * Plain holder for one message row's views: avatar button, name, body, creation date and tag list.
 */
package com.galnovo.dynamic_dispatch;

import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

class MessageViewHolder {
    public Button avatar;
    public TextView name;
    public TextView messageBody;
    public TextView dateCreated;
    public RecyclerView tagRecyclerView;
}
