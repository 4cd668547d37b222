/*
 * Shows one message conversation in a list, sends typed or canned text, and passes delete and read
 * updates to UpdateStatusService. onCreateView wires the views, registers a broadcast receiver,
 * shows the progress dialog and fetches canned messages. Each of these starts a callJobData task:
 * onResume when no compose action is pending, the send button, the refresh item, the receiver and
 * onResultResponse. That task calls "getMessageConversation" off the UI thread, parses the JSON
 * into GarminData and queues a "Read" status for "T-out" messages. Its onPostExecute then swaps
 * msgList, rebuilds the adapter and clears isRefreshing, which together with invalidateOptionsMenu
 * decides whether the refresh item shows a spinner. Deleting, either the checked rows or
 * everything, sends a comma-joined ID list with status "Deleted".
 */
package com.galnovo.dynamic_dispatch;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galnovo.background.UpdateStatusService;
import com.galnovo.object.GarminData;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class MessageChatFragment extends Fragment implements View.OnClickListener, OnResponse {
    private static final String TAG = "MessageChatFragment";
    /**
     * Conversation shown in the list; replaced wholesale by each load that parsed messages, and
     * emptied in place by delete-all.
     */
    List<GarminData> msgList = new ArrayList<>();
    private View view;
    AppCompatActivity me;
    private MessageAdapter messageAdapter;
    private ListView messageListView;
    private FloatingActionButton sendMessage;
    private MessageChatFragment messageChatFragment;
    private EditText edtMessage;
    private ProgressDialog processDialog;
    private NotificationReceiver jobNotificationReceiver;
    private MenuItem refreshItem, deleteItem;
    /**
     * While true, onCreateOptionsMenu swaps the refresh item for a progress view; onPostExecute
     * clears it and rebuilds the menu.
     */
    boolean isRefreshing;
    private String canMsgStr="";
    /**
     * Filled by getCannedMessages and handed directly to the canned-message dialog's adapter.
     */
    private List<String> cannedMsgList =new ArrayList<>();
    private ImageView addMessage;

    public MessageChatFragment() {
    }

    public static MessageChatFragment newInstance() {
        return new MessageChatFragment();
    }

    @Override
    public void onResultResponse() {
        // Reloads the conversation through the same background task as the other refresh paths.
        new callJobData().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.message_chat_fragment, container, false);
        me = (AppCompatActivity) getActivity();
        messageChatFragment = this;
        setHasOptionsMenu(true);
        messageListView = (ListView) view.findViewById(R.id.messages_view);
        sendMessage = (FloatingActionButton) view.findViewById(R.id.send_message);
        edtMessage = (EditText) view.findViewById(R.id.editText);
        addMessage=(ImageView)view.findViewById(R.id.add_msg);
        sendMessage.setOnClickListener(this);
        addMessage.setOnClickListener(this);

        //set title
        ((DrawerActivity) me).navSpinner.setVisibility(View.GONE);
        if (me.getSupportActionBar() != null) {
            me.getSupportActionBar().setDisplayShowTitleEnabled(true);
            me.getSupportActionBar().setTitle(getString(R.string.messages_label));
        }
        processDialog = new ProgressDialog(me);
        processDialog.setMessage(getString(R.string.please_wait));

        jobNotificationReceiver = new NotificationReceiver();
        // The receiver only fires for this action with the default category; it is unregistered in
        // onDestroy.
        IntentFilter filter = new IntentFilter("mysay.intent.extra.SEND_ACTION");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        me.registerReceiver(jobNotificationReceiver, filter);
        // Long-pressing rows starts a contextual action bar in which several rows can be checked
        // at once.
        messageListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        messageListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                mode.setTitle(messageListView.getCheckedItemCount() + " Selected");
                // The adapter keeps its own selection set, which is read back through
                // getSelectedIds when deleting.
                messageAdapter.toggleSelection(position);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_delete:
                        SparseBooleanArray selectedItemsBoolArray = messageAdapter.getSelectedIds();
                        StringBuffer message_IDs= new StringBuffer();
                        // Walks from the highest selected position down, so removing a row never
                        // shifts a position still to be looked up. If rows 1 and 4 are checked and
                        // hold IDs 12 and 40, row 4 is read first and added bare, then row 1 with
                        // a comma, giving "40,12".
                        for (int i = (selectedItemsBoolArray.size() - 1); i >= 0; i--) {
                            if (selectedItemsBoolArray.valueAt(i)) {
                                GarminData selectedItem = messageAdapter.getItem(selectedItemsBoolArray.keyAt(i));
                                if(i==selectedItemsBoolArray.size()-1) {
                                    message_IDs.append(selectedItem.getMessageID());
                                }else{
                                    message_IDs.append("," +selectedItem.getMessageID());
                                }
                                messageAdapter.remove(selectedItem);
                            }
                        }
                        // The service is only called when at least one checked row was found.
                        if(!TextUtils.isEmpty(message_IDs.toString())) {
                            Intent intent = new Intent(me, UpdateStatusService.class);
                            intent.putExtra("msgId", message_IDs.toString());
                            intent.putExtra("statusType", "Deleted");
                            UpdateStatusService.enqueueWork(me, intent);
                        }
                        mode.finish(); // Action picked, so close the CAB
                         return true;
                    default:
                        return false;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate the menu for the CAB
                MenuInflater inflater = mode.getMenuInflater ();
                inflater.inflate (R.menu.delete_menu, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clear the adapter's selection when the CAB is removed
                messageAdapter.removeSelection();

            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed after creation.
                return false;
            }
        });


        // Stays up until the first load's onPostExecute dismisses it.
        processDialog.show();

       // Runs on the calling thread before the view is returned; on a null result the list keeps
       // its previous contents.
       getCannedMessages();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // "compose" is a one-shot start action, cleared before Compose_Msg opens; the
        // conversation loads when the user comes back.
        if (GlobalScope.defaultAction.equalsIgnoreCase("compose")) {
            GlobalScope.defaultAction = "";
            GlobalScope.garminDataStr[0] = "";
            startActivity(new Intent(me, Compose_Msg.class));
        } else {
            new callJobData().execute();
        }

    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send_message) {
            // Clears the shared compose data before sending.
            GlobalScope.garminDataStr[0] = "";
            if (edtMessage.getText().toString().trim().length() == 0)
            {
                GlobalScope.displayMsg(me, "Cannot send an empty message");
            } else {
                // Apostrophes become backticks before the text goes to the web service, and the
                // field is emptied before the call is made.
                WebService.setExtra(edtMessage.getText().toString().replace("'", "`"));
                edtMessage.setText("");
                SoapObject result = WebService.InvokeMethod("sendUtilityMsg");
                // On a null result nothing is shown and no reload starts.
                if (result != null) {
                    String msgSent = result.getProperty(0).toString();
                    Toast.makeText(me, "Message Sent : " + msgSent, Toast.LENGTH_SHORT).show();
                    // Sets the spinner flag and rebuilds the menu so the refresh item shows
                    // progress until the reload finishes.
                    isRefreshing = true;
                    me.invalidateOptionsMenu();
                    new callJobData().execute();
                }
            }
        }
        else if(v.getId() == R.id.add_msg)
        {
            showCannedDialog();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.msg_chat_menu, menu);
        // Relies on msg_chat_menu listing delete first and refresh second.
        refreshItem = menu.getItem(1);
        deleteItem = menu.getItem(0);
        if (isRefreshing) {
            refreshItem.setActionView(R.layout.action_bar_indeterminate_progress);
            // Removing the listener stops the spinner item from starting another load while one is
            // running.
            refreshItem.setOnMenuItemClickListener(null);

        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_delete: {
                // With nothing loaded, an alert string is shown instead of the dialog.
                if(msgList!=null && msgList.size()>0) {
                    new MaterialDialog.Builder(me).content("Delete all messages? (Cannot be undone)").
                        positiveText("DELETE").negativeText("CANCEL").negativeColorRes(R.color.theme_color).
                        autoDismiss(false).onAny((dialog, which) -> {
                        if (which.equals(DialogAction.POSITIVE)) {
                        try {

                            List<GarminData> deleted = new ArrayList<>();

                            String message_ID="";
                            for (GarminData garminData : msgList) {
                                // Skips an ID already in the list, so repeated IDs are sent once.
                                if(!(message_ID+",").contains(","+garminData.getMessageID()+",")){
                                    message_ID=message_ID+","+garminData.getMessageID();
                                }
                                deleted.add(garminData);
                            }
                            // Drops the leading comma. For IDs 5, 7, 5 the loop builds ",5", then
                            // ",5,7", skips the second 5, and "5,7" is sent.
                            String sendMessageID=message_ID.substring(1);
                            Intent intent = new Intent(me, UpdateStatusService.class);
                            intent.putExtra("msgId", sendMessageID);
                            intent.putExtra("statusType", "Deleted");
                            UpdateStatusService.enqueueWork(me, intent);
                        // Every loaded message is removed locally, duplicates included, while the
                        // service receives each ID once.
                        msgList.removeAll(deleted);
                        messageAdapter.notifyDataSetChanged();

                        }
                        catch (
                        Exception e)
                        {
                            e.printStackTrace();
                        } finally
                        {
                            // Closes the dialog even when building or sending the IDs throws.
                            dialog.dismiss();
                        }
                    }
                        else if(which.equals(DialogAction.NEGATIVE)) {
                            dialog.dismiss();
                        }
                }).
                        show();
            }
                else
                {
                    GlobalScope.displayMsg(me,getString(R.string.no_msg_alert));
                }
            }
            break;
            case R.id.menu_refresh: {
                isRefreshing = true;
                // Shows progress at once; invalidateOptionsMenu then rebuilds the menu from
                // isRefreshing.
                refreshItem.setActionView(R.layout.action_bar_indeterminate_progress);
                refreshItem.setOnMenuItemClickListener(null);
                me.invalidateOptionsMenu();
                try {
                    new callJobData().execute();
                } catch (Exception e) {
                    // If starting the task throws, the flag is cleared so the menu gets back its
                    // normal refresh item.
                    isRefreshing = false;
                    me.invalidateOptionsMenu();
                }
            }
            break;
        }

        // Both handled cases still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void showCannedDialog() {
        final Dialog dialog = new Dialog(me,androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dialog_Alert);
        dialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.canned_message_dialog);
        ListView cannedListView=dialog.findViewById(R.id.lvCannedMsg);
        ImageView closeButton=(ImageView)dialog.findViewById(R.id.canned_msg_close);
        // Backed by cannedMsgList itself; getView forces black text on each row.
        ArrayAdapter<String> arrayAdapter=new ArrayAdapter<String>(me,android.R.layout.simple_list_item_1, cannedMsgList){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView=(TextView) view.findViewById(android.R.id.text1);
                textView.setTextColor(Color.BLACK);
                return view;
            }
        };
        cannedListView.setAdapter(arrayAdapter);
        closeButton.setOnClickListener((view)->dialog.dismiss());
        cannedListView.setScrollbarFadingEnabled(false);
        cannedListView.setOnItemClickListener((parent, view, position, id)->{
            // Picking a row copies its text into the input field without sending it.
            if(position>=0) {
                canMsgStr = cannedMsgList.get(position);
                edtMessage.setText(canMsgStr);
                cannedListView.clearChoices();
                dialog.dismiss();
            }
        });
       dialog.show();

    }

    private void getCannedMessages(){
        SoapObject result = WebService.InvokeMethod("getCannedMessages");
        if(result!=null){
            String recieveMsgStr=result.getProperty(0).toString();
            cannedMsgList.clear();
            // The reply is one string with messages separated by this character, and each piece
            // becomes one list entry.
            Collections.addAll(cannedMsgList,recieveMsgStr.split("¿"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView.
        me.unregisterReceiver(jobNotificationReceiver);
    }

    /**
     * Each trigger creates a new instance; loaded stays null unless the reply held a non-empty
     * message array.
     */
    private class callJobData extends AsyncTask<Void, String, Void> {
        /**
         * Parsed result handed from doInBackground to onPostExecute.
         */
        List<GarminData> loaded;

        public callJobData() {}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(Void... voids) {
            try {

                // Any exception while loading is printed and swallowed, so onPostExecute still
                // runs and clears the progress state.
                loadMessageIndex();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        private void loadMessageIndex() {
            SoapObject result = WebService.InvokeMethod("getMessageConversation");
            if (result != null) {
                String recieveMsgStr = result.getProperty(0).toString();
                Log.i("RESULT RESPONSE :",recieveMsgStr);
                    if (recieveMsgStr.startsWith("SUCCESS")) {
                        // The pattern is a character class, so it splits on a literal pipe:
                        // "SUCCESS|[...]" yields the JSON array as the second piece.
                        String[] splitResult = recieveMsgStr.split("[|]");
                        String allGarminMsg = splitResult[1];
                        // An empty JSON array leaves loaded null, so msgList keeps its previous
                        // contents.
                        if (!allGarminMsg.equalsIgnoreCase("[]")) {
                            Type type = new TypeToken<ArrayList<GarminData>>() {
                            }.getType();
                            // A new list, left alone by the shown adapter; onPostExecute makes it
                            // msgList and builds a new adapter from it on the UI thread.
                            loaded = new Gson().fromJson(allGarminMsg, type);
                            String toBeUpdate = "";
                            for(GarminData garminData:loaded){
                                // Only messages whose type is "T-out", ignoring case, are marked
                                // read.
                                if(garminData.getmsgType().equalsIgnoreCase("T-out")){
                                    toBeUpdate = toBeUpdate + "," + garminData.getMessageID();
                                }
                            }
                            // Drops the leading comma: IDs 3 and 9 give ",3,9" and then "3,9".
                            toBeUpdate = toBeUpdate.substring(1);
                            Intent intent = new Intent(me, UpdateStatusService.class);
                            intent.putExtra("msgId", toBeUpdate);
                            intent.putExtra("statusType", "Read");
                            UpdateStatusService.enqueueWork(me, intent);
                        } else {
                            Toast.makeText(me, "No message", Toast.LENGTH_SHORT).show();
                        }

                    }

                }
            }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(processDialog!=null){
                processDialog.dismiss();
            }
            isRefreshing=false;
            me.invalidateOptionsMenu();
            // When nothing was parsed, the existing list is kept and shown again.
            if (loaded != null)
                msgList = loaded;
            // An empty list leaves the current adapter in place.
            if(msgList!=null && msgList.size()>0) {
                messageAdapter = new MessageAdapter(me, msgList);
                messageListView.setAdapter(messageAdapter);
            // Scrolls to the newest row only when more than two messages are loaded.
            if(msgList.size()>2){
                messageListView.setSelection(msgList.size()-1);
                }
            }
        }
    }

    class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows the refresh spinner at once, then reloads after 2000 ms through a Handler
            // bound to the thread running onReceive.
            isRefreshing=true;
            // Needs refreshItem, which is only set once onCreateOptionsMenu has run.
            refreshItem.setActionView(R.layout.action_bar_indeterminate_progress);
            refreshItem.setOnMenuItemClickListener(null);
            new Handler().postDelayed(()->new callJobData().execute(),2000);
        }
    }
}
