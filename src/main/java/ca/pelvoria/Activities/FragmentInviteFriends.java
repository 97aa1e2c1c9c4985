package ca.pelvoria.Activities;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ca.pelvoria.R;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import evviVel.Adapters.ContactsAdapter;
import evviVel.Controllers.FireBase_Analytics;
import evviVel.Controllers.MobileAPI;
import evviVel.Controllers.PageManager;
import evviVel.Objects.AppPermissions;
import evviVel.Preferences.App;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;
import evviVel.Utilities.ViewUtils;

/**
 * Invite Friends page. The user ticks device contacts (or "All"), confirms the sender name, and
 * the server sends each ticked contact an invitation. selContacts is a comma-separated list of
 * digits-only numbers, one per ticked contact, e.g. "14165550123,011442079460000".
 * The list shows the Contacts page's columns, filter and order; its _ID column gives the adapter
 * stable ids, so getCheckedItemIds returns contact ids.
 */
public class FragmentInviteFriends extends Fragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    private ProgressDialog progDialog;
    private TextView lblHeading;
    private TextView lblSelectContacts;
    private TextInputLayout tlOwnerName;
    private TextInputEditText txtOwnerName;
    private CheckBox chkAll;
    private ListView lv_ContactList;
    private Button btnInvite;
    private InviteContactsAdapter mCursorAdapter;

    public FragmentInviteFriends() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logging.logDebug("FragmentInviteFriends.onCreateView", "Creating View");

        View view = inflater.inflate(R.layout.frag_invite_friends, null);

        //Set the title
        PageManager.setTitle(Lang.INVITE_TITLE);

        lblHeading = view.findViewById(R.id.lblHeading);
        tlOwnerName = view.findViewById(R.id.tlOwnerName);
        txtOwnerName = view.findViewById(R.id.txtOwnerName);
        lblSelectContacts = view.findViewById(R.id.lblSelectContacts);
        chkAll = view.findViewById(R.id.chkAll);
        lv_ContactList = view.findViewById(R.id.lv_ContactList);
        btnInvite = view.findViewById(R.id.btnInvite);

        //Applying language
        lblHeading.setText(Lang.INVITE_HEADING);
        tlOwnerName.setHint(Lang.INVITE_YOUR_NAME);
        lblSelectContacts.setText(Lang.INVITE_LBL_SELECTCONTACTS);
        chkAll.setText(Lang.INVITE_LBL_ALL);
        btnInvite.setText(Lang.INVITE_BTN_INVITE);

        //Applying colors
        ((LinearLayout) view.findViewById(R.id.ll_Background)).setBackgroundColor(UiColors.getColor(UiColors.CANVAS));
        lblHeading.setBackgroundColor(UiColors.getColor(UiColors.SUB_TITLE));
        ((LinearLayout) view.findViewById(R.id.ll_SelectContacts)).setBackgroundColor(UiColors.getColor(UiColors.SUB_TITLE));
        ViewUtils.setBackgroundTint(btnInvite, UiColors.getColor(UiColors.INPUT_BUTTON), PorterDuff.Mode.SRC_ATOP);

        // PageManager reuses this instance, so everything from an earlier visit is reset here: no
        // ticks, "All" off, and the name taken afresh from the device owner's profile.
        mCursorAdapter = null;
        chkAll.setChecked(false);
        txtOwnerName.setText(Utils.getDeviceOwnerName());

        // Multiple choice mode makes the list the only record of which contacts are ticked; the
        // rows' boxes only mirror it, and getCheckedItemIds depends on the adapter's stable ids.
        lv_ContactList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lv_ContactList.setOnItemClickListener(this);

        // A click listener rather than a checked-change listener, so the code can set the box to
        // follow the list without ticking or clearing every contact.
        chkAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllChecked(chkAll.isChecked());
            }
        });

        btnInvite.setOnClickListener(btnInviteListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Logging.logDebug("FragmentInviteFriends.onResume", "Resuming View");
        FireBase_Analytics.setScreen(getActivity(), "Invite Friends", this.getClass().getSimpleName());

        // Without contacts read permission the list is never set up; the permission is requested
        // and the dialer is shown in its place. A grant opens this page again.
        if (AppPermissions.hasPermissions(AppPermissions.PermissionContext.INVITE_CONTACT_READ)) {
            // The adapter is set once per view: setting a new one would clear the ticks whenever
            // the page resumes, e.g. after the screen was turned off.
            if (mCursorAdapter == null) {
                // The adapter is set before the loader starts, because onLoadFinished drops
                // results while mCursorAdapter is null.
                mCursorAdapter = new InviteContactsAdapter();
                lv_ContactList.setAdapter(mCursorAdapter);

                //Initialise the LoaderManager
                getLoaderManager().initLoader(0, null, this);
            }
        } else {
            //Request the permission and show the phone dialer
            AppPermissions.getPermission(
                    getActivity(),
                    AppPermissions.PermissionContext.INVITE_CONTACT_READ,
                    "FragmentInviteFriends.onResume"
            );

            Logging.logDebug("FragmentInviteFriends.NoPermission", "Closing Down...");
            // The instanceof test is also false when ActivityHome._instance is null, and then no
            // dialer is loaded.
            if (ActivityHome._instance instanceof ActivityHome)
                ((ActivityHome) ActivityHome._instance).LoadDialer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // A request still running when the page is left has its dialog closed here; onPostExecute
        // then finds the dialog no longer showing.
        if (progDialog != null && progDialog.isShowing())
            progDialog.dismiss();
    }

    /**
     * Ticks or clears every contact in the list, then redraws the rows' check boxes.
     */
    private void setAllChecked(boolean checked) {
        if (!checked) {
            lv_ContactList.clearChoices();
        } else {
            // Only rows in the current cursor are ticked; an empty list leaves the loop with
            // nothing to do.
            for (int i = 0; i < lv_ContactList.getCount(); i++) {
                lv_ContactList.setItemChecked(i, true);
            }
        }

        // The rows' boxes are set only in getView, so the visible rows are redrawn to show the new
        // ticks.
        if (mCursorAdapter != null)
            mCursorAdapter.notifyDataSetChanged();
    }

    /**
     * "All" is shown ticked only while every contact in the list is ticked.
     */
    private void updateAllCheckBox() {
        int count = lv_ContactList.getCount();
        // The count > 0 test stops an empty list from showing "All" ticked, since 0 checked of 0
        // would otherwise match.
        chkAll.setChecked(count > 0 && lv_ContactList.getCheckedItemCount() == count);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Same projection, filter and order as FragmentContacts, so the column-to-view mapping the
        // adapter shares with that page fits this cursor.
        return new CursorLoader(
                this.getActivity(),
                ContactsContract.Contacts.CONTENT_URI,
                FragmentContacts.listDisplayColumns,
                FragmentContacts.contactsFilter,
                null,
                FragmentContacts.contactsSortOrder
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A delivery before onResume has set up this view's list is dropped; initLoader in
        // onResume hands the cursor over again.
        if (mCursorAdapter == null)
            return;

        // The adapter takes the new cursor; the loader closes the old one. Ticks follow the
        // contacts by id, so a reload keeps them.
        mCursorAdapter.swapCursor(data);

        // With "All" ticked, contacts that arrive later are ticked too.
        if (chkAll.isChecked())
            setAllChecked(true);
        else
            updateAllCheckBox();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter must let go of the cursor here because the loader is about to close it.
        if (mCursorAdapter != null)
            mCursorAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has already toggled the item; the row's box is brought in line with it.
        CheckBox chkInvite = view.findViewById(R.id.chkInvite);
        // The row layout may lack the box, and then only the "All" state is updated.
        if (chkInvite != null)
            chkInvite.setChecked(lv_ContactList.isItemChecked(position));

        updateAllCheckBox();
    }

    View.OnClickListener btnInviteListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Trimming makes a name of only spaces count as empty.
            final String ownerName = (txtOwnerName.getText() == null) ? "" : txtOwnerName.getText().toString().trim();
            if (ownerName.isEmpty()) {
                Utils.showDialog(getContext(), Lang.FUNDS_MSG_CARDNAME_INV);
                txtOwnerName.requestFocus();
                return;
            }

            final long[] contactIds = lv_ContactList.getCheckedItemIds();
            // The ids are read here on the UI thread and held by the task, so ticks changed while
            // the request runs do not alter it.
            if (contactIds.length == 0) {
                Utils.showDialog(getContext(), Lang.CONTACT_PICKER_SELECT_NUMER);
                return;
            }

            Utils.HideSoftKeyboard(getActivity());

            new AsyncTask<Void, Void, String>() {
                @Override
                protected void onPreExecute() {
                    progDialog = Utils.showProgress(getActivity());
                }

                @Override
                protected String doInBackground(Void... params) {
                    // The phone lookup queries the contacts provider, so it runs here off the UI
                    // thread.
                    String selContacts = getInviteNumbers(contactIds);
                    Logging.logDebug("FragmentInviteFriends.btnInviteListener", "Inviting " + contactIds.length + " contact(s): " + selContacts);

                    // null tells onPostExecute that none of the ticked contacts has a usable number.
                    if (selContacts.isEmpty())
                        return null;

                    return MobileAPI.inviteFriends(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(),
                            UserPref.getRegisteredNo(), ownerName, selContacts);
                }

                @Override
                protected void onPostExecute(String result) {
                    // The dialog is closed before the activity check, so it never stays up after
                    // the page is left.
                    if (progDialog != null && progDialog.isShowing())
                        progDialog.dismiss();

                    // The page may have been left while the request was running.
                    if (getActivity() == null)
                        return;

                    if (result == null) {
                        Utils.showDialog(getContext(), Lang.CONTACT_PICKER_SELECT_NUMER);
                        return;
                    }

                    Logging.logDebug("FragmentInviteFriends.btnInviteListener", "Server Response: " + result);
                    Document doc = Utils.getXmlDocument(result);
                    if (doc == null) {
                        Utils.showDialog(getContext(), Lang.GEN_NOSERVER_CHECKINTERNET);
                        return;
                    }

                    try {
                        String resultId = doc.getElementsByTagName("ResultId").item(0).getTextContent();
                        NodeList nodeResultStr = doc.getElementsByTagName("ResultStr");
                        String resultStr = (nodeResultStr.getLength() > 0) ? nodeResultStr.item(0).getTextContent() : "";

                        // Only ResultId "1" counts as success; any other value shows ResultStr, or
                        // a generic message when it is absent.
                        if (resultId.equals("1")) {
                            // Amount is what the server deducted from the balance for the invitations.
                            NodeList nodeAmount = doc.getElementsByTagName("Amount");
                            // A reply without Amount is shown and reported as "0", i.e. " $0".
                            String amount = (nodeAmount.getLength() > 0) ? nodeAmount.item(0).getTextContent() : "0";
                            FireBase_Analytics.inviteFriends(amount);

                            // Invited contacts are cleared so a second tap does not invite them again.
                            chkAll.setChecked(false);
                            setAllChecked(false);

                            // For example, an empty ResultStr with Amount "0.50" shows GEN_DONE, a
                            // line break, then the amount-charged label followed by " $0.50".
                            Utils.showDialog(getContext(), (resultStr.isEmpty() ? Lang.GEN_DONE : resultStr)
                                    + "\n" + Lang.TOPUPCONFIRMATION_LBL_AMOUNTCHARGED + " $" + amount);
                        } else {
                            Utils.showDialog(getContext(), resultStr.isEmpty() ? Lang.GEN_PROBLEM_PROCESSING : resultStr);
                        }
                    } catch (Exception ex) {
                        // A reply without ResultId is not one this page understands.
                        Logging.logError("FragmentInviteFriends.btnInviteListener", ex);
                        Utils.showDialog(getContext(), Lang.GEN_INVALID_SERVER_RESPONSE);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * One number per ticked contact, in digits-only form, joined with commas. A contact's default
     * number is taken first, then its mobile number, then the first one listed. The normalized
     * (E.164) form is preferred, so "+1 416-555-0123" goes out as "14165550123". Runs off the UI
     * thread; duplicates are sent once.
     */
    private static String getInviteNumbers(long[] contactIds) {
        // The ticked ids are bound as arguments, one placeholder each.
        String[] ids = new String[contactIds.length];
        // One "?" per id, e.g. 3 ticked contacts give "contact_id IN (?,?,?)". Callers pass at
        // least one id; the button handler returns before this when none is ticked.
        String[] marks = new String[contactIds.length];
        for (int i = 0; i < contactIds.length; i++) {
            ids[i] = String.valueOf(contactIds[i]);
            marks[i] = "?";
        }

        // Best number found so far for each contact, and how good it is (higher wins).
        Map<Long, String> bestNumber = new HashMap<>();
        Map<Long, Integer> bestRank = new HashMap<>();

        Cursor phones = null;
        try {
            // The provider returns one row per phone number, so a contact with several numbers
            // appears several times.
            phones = App.context.getContentResolver().query(
                    Phone.CONTENT_URI,
                    new String[]{Phone.CONTACT_ID, Phone.NUMBER, Phone.NORMALIZED_NUMBER, Phone.TYPE, Phone.IS_SUPER_PRIMARY},
                    Phone.CONTACT_ID + " IN (" + TextUtils.join(",", marks) + ")",
                    ids,
                    null);

            while (phones != null && phones.moveToNext()) {
                // Column indices follow the projection: 0 contact id, 1 number, 2 normalized
                // number, 3 type, 4 super-primary flag.
                long contactId = phones.getLong(0);
                String number = phones.getString(2);
                // The normalized form is null when the provider could not normalize the number, so
                // the number as typed is used instead.
                if (number == null || number.isEmpty())
                    number = phones.getString(1);

                String cleaned = Utils.cleanPhoneNo(number);
                // A contact whose numbers all clean to "" gets no entry and is left out of the
                // result.
                if (cleaned.isEmpty())
                    continue;

                // Rank 2 is the contact's default number, 1 a mobile number, 0 any other. Only a
                // strictly higher rank replaces the kept number, so among equal ranks the first
                // row returned wins.
                int rank = (phones.getInt(4) != 0) ? 2 : (phones.getInt(3) == Phone.TYPE_MOBILE) ? 1 : 0;
                Integer currentRank = bestRank.get(contactId);
                if (currentRank == null || rank > currentRank) {
                    bestRank.put(contactId, rank);
                    bestNumber.put(contactId, cleaned);
                }
            }
        } catch (Exception ex) {
            // After a failure the numbers found so far are still used; if there are none, ""
            // reaches the caller and the user is asked to select a contact.
            Logging.logError("FragmentInviteFriends.getInviteNumbers", ex);
        } finally {
            if (phones != null)
                phones.close();
        }

        // Numbers keep the order of the ticked ids.
        Set<String> numbers = new LinkedHashSet<>();
        // Two ticked contacts sharing a number give one entry, placed at the first of them.
        for (long id : contactIds) {
            String number = bestNumber.get(id);
            if (number != null)
                numbers.add(number);
        }

        // "" when no ticked contact has a usable number.
        return TextUtils.join(",", numbers);
    }

    /**
     * ContactsAdapter with a check box per row that shows whether the list has the row ticked.
     */
    private class InviteContactsAdapter extends ContactsAdapter {
        InviteContactsAdapter() {
            // The cursor starts as null and arrives through swapCursor in onLoadFinished.
            super(FragmentInviteFriends.this.getActivity(),
                    R.layout.list_row_invite_contact,
                    null,
                    FragmentContacts.listDisplayColumns,//will match with listDataViewIDs
                    FragmentContacts.listDataViewIDs,
                    0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            // Rows are recycled, so the box is set on every call; otherwise a reused row would
            // keep the tick of the contact it last showed.
            CheckBox chkInvite = row.findViewById(R.id.chkInvite);
            if (chkInvite != null)
                chkInvite.setChecked(lv_ContactList.isItemChecked(position));
            return row;
        }
    }
}
