/*
 * Shows one text-message conversation for a phone number and lets the user send a new message to
 * it. The number and contact name come from the fragment arguments or from the contact picker.
 * With no number, the number row is shown so one can be typed. loadMessages fetches the
 * conversation off the main thread through getConversation, which parses the server's XML reply
 * into Message elements, and BindList hands them to ConversationAdapter, which draws incoming and
 * outgoing bubbles. A successful send clears the input and reloads the list through the same path,
 * and the shared progDialog field is opened by each fetch or send and dismissed when it completes.
 */
package ca.pelvoria.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ca.pelvoria.R;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import evviVel.Controllers.MobileAPI;
import evviVel.Controllers.PageManager;
import evviVel.Objects.GlobalValues;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;
import evviVel.Utilities.ViewUtils;

public class FragmentMessagesConversation extends Fragment implements FragmentContactPickerDialog.ContactPickerListener, View.OnClickListener {
    /**
     * True until the first onResume after a view is created. onCreateView sets it back to true, so
     * each new view loads the conversation once rather than on every resume.
     */
    private Boolean FirstExecution = true;
    private ProgressDialog progDialog;
    private ListView lst_conversation;
    /**
     * The adapter is built over this list object itself, so later loads change its contents in
     * place instead of replacing it. A new list is made only with a new view, whose ListView has
     * no adapter yet.
     */
    private List<Element> mMessageList;
    private ConversationAdapter mArrayAdapter;

    private TextInputLayout tlMobileNumber;
    private EditText txtNewMessage;
    private TextInputEditText txtMobileNumber;
    private TextView lblToNumber;
    private LinearLayout llPhoneNo;
    private ImageButton btnContactPicker;
    private Button btnSend;

    /**
     * Number used for fetching and sending. It is set from the arguments, from the contact picker,
     * or from the typed field when Send is pressed.
     */
    private String msgPhoneNo;
    private String msgContactName;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(null);
        Logging.logDebug("FragmentMessagesConversation.onCreate", "Page is being created");
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.frag_messages_conversation, container, false);
        FirstExecution = true;

        // Grab the phone number to send to
        Bundle args = getArguments();
        // The number is passed through Utils.cleanPhoneNo, while the name is kept as given and
        // only used as the page title.
        msgPhoneNo = Utils.cleanPhoneNo(args.getString("PhoneNo"));
        msgContactName = args.getString("Name");

        lst_conversation = (ListView)root.findViewById(R.id.lst_conversation);
        txtNewMessage = (EditText)root.findViewById(R.id.txtNewMessage);
        tlMobileNumber = (TextInputLayout)root.findViewById(R.id.tlMobileNumber);
        txtMobileNumber = (TextInputEditText)root.findViewById(R.id.txtMobileNumber);
        lblToNumber = (TextView)root.findViewById(R.id.lblToNumber);
        llPhoneNo = (LinearLayout)root.findViewById(R.id.llPhoneNo);
        btnContactPicker = (ImageButton)root.findViewById(R.id.btnContactPicker);
        btnSend = (Button)root.findViewById(R.id.btnSend);

        lst_conversation.setBackgroundColor(UiColors.getColor(UiColors.CANVAS));

        lblToNumber.setText(Lang.SMS_LBL_TO + ":");
        btnSend.setText(Lang.SMS_BTN_SEND);

        tlMobileNumber.setHint(Lang.SMS_LBL_ENTERNUMBER);
        txtNewMessage.setHint(Lang.SMS_MSG_ENTERMSG);

        // A known number hides the number row and titles the page with the contact name. Otherwise
        // the page is a new message, with the number row visible and focused.
        if(msgPhoneNo != null && !msgPhoneNo.isEmpty()) {
            PageManager.setTitle(msgContactName);
            llPhoneNo.setVisibility(View.GONE);
            txtNewMessage.requestFocus();
        }
        else {
            PageManager.setTitle(Lang.NEWSMS_HEADING);
            llPhoneNo.setVisibility(View.VISIBLE);
            txtMobileNumber.requestFocus();
        }

        btnSend.setOnClickListener(btnSendListener);
        btnSend.setText(Lang.SMS_BTN_SEND);

        mMessageList = new ArrayList<Element>();

        btnContactPicker.setOnClickListener(this);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the number field always shows msgPhoneNo, including one set by
        // the contact picker.
        txtMobileNumber.setText(msgPhoneNo);

        // On the first visit, load the conversation if a number is already known
        if(FirstExecution == true) {
            txtNewMessage.setText("");
            FirstExecution = false;
            if(msgPhoneNo != null && !msgPhoneNo.isEmpty())
                loadMessages(0);
        }
    }

    /**
     * nSleepTime is passed as the task parameter, and a value above zero makes the background step
     * wait through Utils.Sleep before fetching, as after a send, where 50 is used. The progress
     * dialog opens on the main thread before the fetch, and BindList closes it.
     */
    private void loadMessages(long nSleepTime) {

        new AsyncTask<Long, Void, List<Element>>() {
            @Override
            protected void onPreExecute() {
                progDialog = Utils.showProgress(getContext());
            }

            @Override
            protected List<Element> doInBackground(Long... params) {

                if(params[0] > 0) Utils.Sleep(params[0]);

                // This runs off the main thread and reads the messages into a new list. The
                // adapter's mMessageList is refilled from it on the main thread, in onPostExecute.
                return getConversation();
            }

            @Override
            protected void onPostExecute(List<Element> messages) {
                // A null result from getConversation leaves the current messages as they were.
                // BindList still runs so the progress dialog is dismissed.
                if (messages != null) {
                    mMessageList.clear();
                    mMessageList.addAll(messages);
                }
                BindList();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nSleepTime);
    }

    /**
     * Creates the adapter on the first bind for this view's ListView and only notifies it
     * afterwards. This works because the adapter wraps mMessageList and the list is refilled in
     * place.
     */
    private void BindList() {
        if(mMessageList != null) {
            if(lst_conversation.getAdapter() == null) {
                // Create a new adapter
                mArrayAdapter = new ConversationAdapter (getActivity(), R.layout.list_row_msg_conversation, mMessageList);
                lst_conversation.setAdapter(mArrayAdapter);
                Logging.logDebug("FragmentMessagesConversation.BindList", "New list bound to adapter!");
            }
            else {
                mArrayAdapter.notifyDataSetChanged();
                Logging.logDebug("FragmentMessagesConversation.BindList", "Existing list updated");
            }
        }

        // Dismisses whichever dialog progDialog currently holds, whether it was opened by a fetch
        // or by a send.
        if(progDialog.isShowing())
            progDialog.dismiss();
    }

    /**
     * The conversation's messages, or null when there are none or the reply is not usable.
     */
    private List<Element> getConversation() {
        // Stays null on an exception, an unparsed reply, a ResultId other than 1, or a reply with
        // no Message elements.
        List<Element> messages = null;
        try {
            String strResponse = MobileAPI.MessageConversationGet(
                    UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(), UserPref.getRegisteredNo(), msgPhoneNo);

            Logging.logDebug("FragmentMessagesConversation.getConversation", "Server Response: " + strResponse);

            final Document doc = Utils.getXmlDocument(strResponse);
            if (doc != null) {
                NodeList nodeResultId = doc.getElementsByTagName("ResultId");
                NodeList nodeResultStr = doc.getElementsByTagName("ResultStr");

                // Reads the text of the first ResultId and ResultStr elements. ResultStr is only
                // used in the log line.
                String strResultId = nodeResultId.item(0).getTextContent();
                String strResultStr = nodeResultStr.item(0).getTextContent();

                if (strResultId.equals("1")) {
                    // Lets go ahead and grab all messages...
                    final NodeList nodeMessages = doc.getElementsByTagName("Message");

                    if (nodeMessages.getLength() > 0) {
                        // The shown list is replaced only when there are replacement messages, so
                        // a failed or empty fetch never blanks the view.
                        messages = new ArrayList<Element>();
                        // Each Message element is kept as a DOM node, and the adapter later reads
                        // its Direction, MsgText and Clock children.
                        for (int z = 0; z < nodeMessages.getLength(); z++) {
                            messages.add((Element) nodeMessages.item(z));
                        }

                        Logging.logDebug("FragmentMessagesConversation.getConversation", strResultStr + " ~ " + messages.size() + " messages processed!");
                    }
                    else {
                        Logging.logDebug("FragmentMessagesConversation.getConversation", "No Messages found!");
                    }
                }
                else {
                    Logging.logDebug("FragmentMessagesConversation.getConversation", "Unexpected Server Response!");
                }
            }
            else {
                Logging.logDebug("FragmentMessagesConversation.getConversation", "Invalid Server Response!");
            }
        }
        catch(Exception ex) {
            Logging.logError("FragmentMessagesConversation.getConversation.Exception", ex);
        }
        return messages;
    }

    /**
     * Draws one row per Message element from the rowResource layout. Recycled rows are reused
     * through a ViewHolder kept in the row's tag, so findViewById runs only when a row is first
     * inflated.
     */
    private class ConversationAdapter extends ArrayAdapter<Element> {

        public ConversationAdapter(Context context, int resource, List<Element> objects) {
            super(context, resource, objects);
            rowResource = resource;
        }

        private class ViewHolder {
            public TextView txtMessageIn;
            public TextView txtMessageOut;
            public TextView txtDate;
        }

        private int rowResource;

        @NonNull
        public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
            ViewHolder rowHolder;
            // Recycled rows are cast to RelativeLayout, so the row layout's root must be one.
            RelativeLayout rowView = (RelativeLayout)view;

            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = (RelativeLayout)inflater.inflate(rowResource, null);

                rowHolder = new ViewHolder();

                rowHolder.txtMessageIn = (TextView)rowView.findViewById(R.id.txtMessageIn);
                rowHolder.txtMessageOut = (TextView)rowView.findViewById(R.id.txtMessageOut);
                rowHolder.txtDate  = (TextView)rowView.findViewById(R.id.txtDate);

                rowView.setTag(rowHolder);
            } else {
                rowHolder = (ViewHolder)rowView.getTag();
            }

            // Current list item
            final Element objList = getItem(position);

            // Previous list item
            final Element objListBefore;
            // The previous item is needed only to decide whether this row repeats the date line.
            if(position > 0)
                objListBefore = getItem(position - 1);
            else
                objListBefore = null;

            final String strDirection = objList.getElementsByTagName("Direction").item(0).getTextContent();
            // Only a Direction of IN, in any letter case, is treated as incoming, and any other
            // value is shown as outgoing. Both bubbles get their visibility set each time because
            // a recycled row may still hold the other kind.
            if(strDirection.equalsIgnoreCase("IN")) {
                rowHolder.txtMessageIn.setText(objList.getElementsByTagName("MsgText").item(0).getTextContent());
                rowHolder.txtMessageIn.setVisibility(View.VISIBLE);

                ViewUtils.setBackgroundTint(rowHolder.txtMessageIn, UiColors.getColor(UiColors.MSG_IN_BG));
                rowHolder.txtMessageOut.setVisibility(View.GONE);
            }
            else {
                rowHolder.txtMessageOut.setText(objList.getElementsByTagName("MsgText").item(0).getTextContent());
                rowHolder.txtMessageOut.setVisibility(View.VISIBLE);

                ViewUtils.setBackgroundTint(rowHolder.txtMessageOut, UiColors.getColor(UiColors.MSG_OUT_BG));
                rowHolder.txtMessageIn.setVisibility(View.GONE);
            }

            // Date, just show once only per day...
            String msgTime = DateFormat.format("EEE, dd MMM yyyy  hh:mm aa", Utils.parseApiDate(objList.getElementsByTagName("Clock").item(0).getTextContent())).toString();
            // The Clock text is parsed by Utils.parseApiDate and formatted with the day name, the
            // date and a 12-hour time.
            rowHolder.txtDate.setText(msgTime);

            if (objListBefore != null) {
                // Rows are grouped by the first nine characters of the Clock text. When they match
                // the row above, the date line is hidden, otherwise it is shown. Visibility is set
                // on every path because recycled rows keep their last value.
                String strDateCurr = objList.getElementsByTagName("Clock").item(0).getTextContent().substring(0, 9);
                String strDateBefore = objListBefore.getElementsByTagName("Clock").item(0).getTextContent().substring(0, 9);

                if(strDateCurr.equals(strDateBefore)) {
                    // Same Day
                    rowHolder.txtDate.setVisibility(View.GONE);
                } else {
                    rowHolder.txtDate.setVisibility(View.VISIBLE);
                }
            }
            else {
                // First Item on the list must show the date
                rowHolder.txtDate.setVisibility(View.VISIBLE);
            }

            return rowView;
        }
    }

    /**
     * Validates the typed number, sends the message in the background, and on success reloads the
     * conversation.
     */
    View.OnClickListener btnSendListener = new View.OnClickListener() {
        public void onClick(View arg0) {

            // The typed field replaces msgPhoneNo before validation, so this text becomes the
            // number used for sending and for later reloads.
            msgPhoneNo = txtMobileNumber.getText().toString().trim();

            // The first form accepts an optional leading 1 plus 10 digits: area code digits 2-9,
            // 0-8, any, then an exchange starting 2-9. For example, "14165550123" passes. The
            // second form accepts 011 or 00 followed by at least 9 digits.
            if (!msgPhoneNo.matches("^(1?([2-9][0-8][0-9][2-9][0-9]{6})|((011|00)([0-9]{9})([0-9])*))$")) {
                Utils.showDialog(getContext(), Lang.DIALER_MSG_ENTERVALIDPHONENO);
                return;
            }

            final String strMessage = txtNewMessage.getText().toString();
            // An empty message only shows a prompt, and nothing is sent.
            if (strMessage.length() > 0) {
                progDialog = Utils.showProgress(getContext());
                new AsyncTask<String, Void, String>() {
                    @Override
                    protected String doInBackground(String... params) {
                        return MobileAPI.MessageSend(
                                UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(), UserPref.getRegisteredNo(), msgPhoneNo, params[0]);
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // This send dialog is closed before loadMessages opens its own, since both
                        // use progDialog.
                        if(progDialog.isShowing())
                            progDialog.dismiss();

                        Logging.logDebug("FragmentMessagesConversation.btnSendListener", "Server Response: " + result);
                        final Document doc = Utils.getXmlDocument(result);
                        if(doc != null) {
                            NodeList nodeResultId = doc.getElementsByTagName("ResultId");
                            String ResultId = nodeResultId.item(0).getTextContent();
                            // A ResultId of 1 counts as sent. Any other value shows the failure
                            // dialog, and an unparsed reply shows the no-server dialog.
                            if(ResultId.equals("1")) {
                                // The title takes the number only when there is no contact name,
                                // as for a newly typed number.
                                if (msgContactName == null || msgContactName.isEmpty())
                                    PageManager.setTitle(msgPhoneNo);
                                llPhoneNo.setVisibility(View.GONE);
                                txtNewMessage.setText("");

                                // Message sent: reset the conversations update time and reload the list
                                GlobalValues.MSG_CONVERSATIONS_UPDATE_TIME = 0;
                                loadMessages(50);
                            }
                            else {
                                Utils.showDialog(getContext(), Lang.SMS_MSG_FAILEDTOSEND);
                            }
                        }
                        else {
                            Utils.showDialog(getContext(), Lang.GEN_NOSERVER_CHECKINTERNET);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strMessage);
            }
            else {
                Utils.showDialog(getContext(), Lang.SMS_MSG_ENTERMSG);
            }
        }
    };

    @Override
    public void onClick(View v) {
        Logging.logDebug("FragmentMessagesConversation.onClick", "Button is clicked: " + v.getId());
        // Only the contact picker button is registered with this listener, while Send uses
        // btnSendListener.
        if(v.getId() == R.id.btnContactPicker) {
            PageManager.showContactPicker(this, "Contact_Picker");
        }
    }

    @Override
    public void onContactPhoneSelection(String strName, String strPhone) {
        // A null or empty number is ignored apart from the log line.
        if(strPhone != null && !strPhone.isEmpty()) {
            // Every +1 becomes 1 and any other + becomes 011, giving prefixes the send check
            // accepts. For example, +14165550123 becomes 14165550123 and +33123456789 becomes
            // 01133123456789.
            msgPhoneNo = strPhone.replace("+1", "1").replace("+", "011");
            txtMobileNumber.setText(msgPhoneNo);

            if(strName != null && !strName.isEmpty()) {
                msgContactName = strName;
                PageManager.setTitle(msgContactName);
            }

            // The number row is hidden and the conversation for the picked number is loaded right
            // away, without waiting for a resume.
            llPhoneNo.setVisibility(View.GONE);
            loadMessages(0);
        }

        Logging.logDebug("FragmentMessagesConversation.onContactPhoneSelection", "Selected number is... " + strPhone);
    }
}
