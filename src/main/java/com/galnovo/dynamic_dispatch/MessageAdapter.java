/*
 * Renders a chat-style list of GarminData messages in an Android list, picking one of two row
 * layouts by message type and labelling each row's time relative to today. Rows of type "T-out"
 * can show their comma-separated reply options as a horizontal strip of tags. Tapping a tag sets
 * the message's response locally at once, then SendResponseTask posts it through WebService on a
 * background thread and puts the earlier response back if sending fails. Row selection is kept in
 * two structures, a SparseBooleanArray and a list of position strings, which selectView and
 * removeSelection keep in step.
 */
package com.galnovo.dynamic_dispatch;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnovo.object.GarminData;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;

public class MessageAdapter extends BaseAdapter {
    List<GarminData> messages = new ArrayList();

    /**
     * The constructor moves this back one day, so it holds yesterday as of when the adapter was
     * built. Nothing updates it afterwards, and getView compares every row's date against this
     * fixed day.
     */
    final Calendar cal = Calendar.getInstance();

    /**
     * These formats are created again on every getView call, so the fields only hold the ones from
     * the last row drawn.
     */
    SimpleDateFormat retrieveFormat,sdFormat,currentSdf,previousSdf;


    /**
     * Holds selected positions as decimal strings, for example "3". getView checks this list, not
     * the sparse array, to decide whether a row is drawn highlighted.
     */
    public ArrayList<String> selectedIds;
    Context context;
    private SparseBooleanArray mSelectedItemsIds;
    private OnResponse onResponse;

    /**
     * The list is stored by reference, not copied, so add and remove also change the caller's
     * list.
     */
    public MessageAdapter(Context context, List<GarminData> messages) {

        cal.add(Calendar.DATE, -1);
        this.context = context;
        this.messages = messages;
        mSelectedItemsIds = new SparseBooleanArray();
        selectedIds = new ArrayList<>();
    }

    public void add(GarminData message) {
        this.messages.add(message);
        notifyDataSetChanged(); //to render the list we need to notify
    }

    /**
     * SparseBooleanArray.get returns false for a missing key, so the first toggle of a position
     * selects it and the next one clears it.
     */
    public void toggleSelection(int position) {
        selectView(position, !mSelectedItemsIds.get(position));
    }
    public void removeSelection() {

        mSelectedItemsIds = new SparseBooleanArray();
        selectedIds = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Both selection structures are updated together so that getSelectedCount, which reads the
     * sparse array, agrees with the highlighting in getView, which reads selectedIds.
     */
    public void selectView(int position, boolean value) {
        if (value) {
            mSelectedItemsIds.put(position, value);
            selectedIds.add(String.valueOf(position));
        } else {
            mSelectedItemsIds.delete(position);
            if (selectedIds.contains(String.valueOf(position))) {
                selectedIds.remove(String.valueOf(position));
            }


        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    /**
     * Returns the live array, so a caller holding it sees later toggles.
     */
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }


    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public GarminData getItem(int position) {
        return messages.get(position);
    }

    public void remove(GarminData message) {
        this.messages.remove(message);
        notifyDataSetChanged(); //to render the list we need to notify
    }

    /**
     * Each call inflates a new row and ignores any recycled convertView, and a new holder is made
     * each time.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        //get the layout inflater
        final MessageViewHolder holder = new MessageViewHolder();
        LayoutInflater messageInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //check the message type
        GarminData message = messages.get(position);
        if (message.getmsgType().equalsIgnoreCase("T-out")) {
            convertView = messageInflater.inflate(R.layout.sender_row_view, null);
            holder.messageBody = convertView.findViewById(R.id.message_body);
            holder.avatar = convertView.findViewById(R.id.sender_avatar);
            holder.name = convertView.findViewById(R.id.sender_name);
            holder.dateCreated =  convertView.findViewById(R.id.txt_date_create);
            holder.tagRecyclerView = convertView.findViewById(R.id.tag_recycler_view);
            convertView.setTag(holder);

            holder.messageBody.setText(message.getmsgText());
            holder.name.setText(message.getsender());
            if (!TextUtils.isEmpty(message.getsender()) && !message.getsender().trim().isEmpty()){
                // Runs of spaces count as one, so no part is empty.
                String[] parts = message.getsender().trim().split(" +");
                if(parts.length>1){
                    // Builds two initials from the first two name parts, for example "Jane Doe"
                    // gives "JD".
                    holder.avatar.setText(parts[0].substring(0,1)+parts[1].substring(0,1).toUpperCase());
                }else if(parts.length>0){
                    holder.avatar.setText(parts[0].substring(0,1).toUpperCase());
                }else{
                    holder.avatar.setText("S");
                }
            }else{
                holder.avatar.setText("S");
            }

            // The options are split on commas, so "Yes,No" gives two tags. The boolean passed to
            // CustomAdapter is true when the message already has a response.
            if (message.getReplyOptions()!=null&&!TextUtils.isEmpty(message.getReplyOptions())) {
                holder.tagRecyclerView.setVisibility(View.VISIBLE);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                holder.tagRecyclerView.setLayoutManager(layoutManager);

                String[] tagString = message.getReplyOptions().split(",");
                CustomAdapter adapters;
                if(message.getResponse()!=null && !TextUtils.isEmpty(message.getResponse())){
                    adapters = new CustomAdapter(context,tagString,message,true);

                }else{
                    adapters = new CustomAdapter(context,tagString,message,false);
                }
                holder.tagRecyclerView.setAdapter(adapters);

            }else{
                holder.tagRecyclerView.setVisibility(View.GONE);

            }


        } else {
            convertView = messageInflater.inflate(R.layout.worker_row_view, null);
            holder.avatar = convertView.findViewById(R.id.avatar);
            holder.name = convertView.findViewById(R.id.name);
            holder.messageBody = convertView.findViewById(R.id.message_body);
            holder.dateCreated = convertView.findViewById(R.id.txt_date_create);
            convertView.setTag(holder);
            holder.messageBody.setText(message.getmsgText());
            // These rows show the signed-in user's name from GlobalScope rather than the message
            // sender. The name is split on single spaces, so "Sam Lee" gives the initials "SL".
            if(!TextUtils.isEmpty(GlobalScope.userInfo.username)){
                holder.name.setText(GlobalScope.userInfo.username);
                String[] parts = GlobalScope.userInfo.username.split(" ");
                if(parts.length>1){
                    holder.avatar.setText(parts[0].substring(0,1)+parts[1].substring(0,1).toUpperCase());
                }else if(parts.length>0){
                    holder.avatar.setText(parts[0].substring(0,1).toUpperCase());
                }else{
                    holder.avatar.setText("W");
                }
            }else{
                holder.avatar.setText("W");
            }


        }

        retrieveFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
        sdFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        currentSdf = new SimpleDateFormat("hh:mm a", Locale.US);
        previousSdf = new SimpleDateFormat("EEEE MMM d", Locale.US);

        // GlobalScope.getNewDateFormate must return text that matches retrieveFormat's pattern,
        // month/day/year followed by a 12-hour time with an AM/PM marker.
        String dateText = GlobalScope.getNewDateFormate(message.getdateCreated());
        Date d = null;
        Date df = null;
        try {
            d = retrieveFormat.parse(dateText);
            // SimpleDateFormat.parse(String) reads only as much of the text as its pattern needs,
            // so this picks up the date part alone and gives midnight of that day. Only the day is
            // used in the comparisons below.
            df = sdFormat.parse(dateText);
        } catch (ParseException e) {
            // A parse failure is only printed, and d and df stay null.
            e.printStackTrace();
        }

        // Dates before yesterday show the weekday and date plus the time, today shows only the
        // time, and anything else falls through to "Yesterday". The dates are compared as
        // yyyyMMdd strings, which sort as the dates do across years.
        SimpleDateFormat dayOrder = new SimpleDateFormat("yyyyMMdd", Locale.US);
        if (dayOrder.format(df).compareTo(dayOrder.format(cal.getTime())) < 0) {  // previous dates
            // Shows the full weekday name, the short month and the day of month, then a dash and
            // the hh:mm AM/PM time.
            holder.dateCreated.setText(previousSdf.format(d)  + "- " + currentSdf.format(d));

        } else if (sdFormat.format(df).compareTo(sdFormat.format(new Date())) == 0) { //today
            holder.dateCreated.setText(currentSdf.format(d));
        } else {//yesterday
            holder.dateCreated.setText("Yesterday - " + currentSdf.format(d));
        }
        // A selected row gets a white background and any other row a transparent one.
        if (selectedIds.contains(String.valueOf(position))) {
            convertView.setSelected(true);
            convertView.setPressed(true);
            convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));

        } else {
            convertView.setSelected(false);
            convertView.setPressed(false);
            convertView.setBackgroundColor(Color.parseColor("#00000000"));
        }

        return convertView;
    }

    /**
     * "Yes" and "No" are shortened to "Y" and "N", and any other option text is sent unchanged.
     * The values reach the web call through shared static slots, WebService.setExtra and
     * GlobalScope.garminDataStr[0], so both must be set just before InvokeMethod. This blocks on
     * the network and is called only from SendResponseTask's background thread.
     */
    private boolean sendResponseMsg(String responseMsg, String messageId) {

        if(responseMsg.equals("Yes")){

            responseMsg = "Y";
        }else if(responseMsg.equals("No")){
            responseMsg = "N";
        }
        WebService.setExtra(responseMsg);
        GlobalScope.garminDataStr[0] = messageId;
        SoapObject result = WebService.InvokeMethod("sendMsgResponse");

        // A null result produces no log line. Only a result containing "Successfully" counts as
        // sent.
        if (result != null) {
            // Any exception thrown here or by the call above reaches doInBackground, which catches
            // it and leaves sent false.
            String reply = result.getProperty("sendMsgResponseResult").toString();
            if (reply.contains("Successfully")) {
                Log.i("MESSAGE TAG : ", reply);
                return true;
            } else {
                Log.i("MESSAGE TAG : ", reply);
            }
        }
        return false;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position itself, which matches how selection is keyed.
        return position;
    }

    /**
     * This runs the blocking web call off the main thread, with no retry. A response that was not
     * sent (refused, no reply or an exception) gives the message back its earlier response.
     */
    private class SendResponseTask extends AsyncTask<Void, String, Void> {

        String responseName, messageID, before;
        /**
         * Defaults to false, so an exception in doInBackground counts as not sent.
         */
        boolean sent;

        public SendResponseTask(String responseName, String messageID, String before) {

            this.responseName = responseName;
            this.messageID = messageID;
            this.before = before;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                sent = sendResponseMsg(responseName, messageID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (!sent) {
                // The earlier response is restored only if the message still holds the one this
                // task sent, so a newer tap made while the request ran is not overwritten. IDs are
                // compared as strings because the task stores the ID as text.
                for (GarminData message : messages)
                    if (String.valueOf(message.getMessageID()).equals(messageID) && responseName.equals(message.getResponse()))
                        message.setResponse(before);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Draws one tag per reply option for a single message and sends the option that is tapped.
     */
    class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.MyViewHolder> {
        private Context context;
        String[] tagString;
        GarminData message;
        boolean isResponse;

        public CustomAdapter(Context context, String[] tagString, GarminData message,boolean isResponse) {
            this.context = context;
            this.tagString = tagString;
            this.message = message;
            this.isResponse = isResponse;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.tag_msg_row, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            // The match ignores case, so a stored response of "yes" still highlights a "Yes" tag
            // in yellow.
            if(message.getResponse()!=null&&message.getResponse().equalsIgnoreCase(tagString[position])){
                holder.tagName.setBackgroundColor(Color.parseColor("#FFD100"));
            }else{
                holder.tagName.setBackgroundColor(Color.parseColor("#00000000"));
            }
            holder.tagName.setText(tagString[position]);
            // The local response is set and the list redrawn before the request is sent. If
            // sending fails, SendResponseTask puts the earlier response back.
            holder.tagName.setOnClickListener(v -> {
                // The local response keeps the tag text as shown, for example "Yes". Only the
                // request sends the shortened "Y".
                String responseName = holder.tagName.getText().toString();
                String before = message.getResponse();
                for (int i = 0; i < messages.size(); i++) {
                    // Only the first message with a matching ID is changed, and the loop stops
                    // there.
                    if (messages.get(i).getMessageID() == message.getMessageID()) {
                        messages.get(i).setResponse(responseName);
                        // Inside CustomAdapter this resolves to the RecyclerView adapter's own
                        // notifyDataSetChanged, so it redraws the tag strip and moves the
                        // highlight to the tapped option.
                        notifyDataSetChanged();
                        break;
                    }
                }
                // before was read ahead of the change above, so a failed send restores the earlier
                // value, which may be null.
                SendResponseTask task = new SendResponseTask(responseName, String.valueOf(message.getMessageID()), before);
                task.execute();
            });

        }

        @Override
        public int getItemCount() {
            // One tag per split piece. "Yes,,No" gives three tags, one of them empty, because
            // String.split keeps empty pieces between commas and drops only trailing ones.
            return tagString.length;
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView tagName;


            public MyViewHolder(View v) {
                super(v);
                tagName = v.findViewById(R.id.tag_name);

            }
        }
    }
}
