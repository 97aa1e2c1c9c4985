/*
 * Shows a dialog listing contacts that have a phone number and are in a visible group, filtered
 * live by a search box through a restarting CursorLoader. Tapping a contact queries that contact's
 * numbers. A single number is returned directly, several are offered in an option dialog, and no
 * number or an error returns empty strings. The result goes to the target fragment through
 * ContactPickerListener, and the dialog then dismisses itself. Without contact-read permission the
 * dialog requests it and dismisses itself on resume.
 */
package ca.pelvoria.Activities;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ca.pelvoria.R;

import java.util.ArrayList;
import java.util.List;

import evviVel.Adapters.ContactsAdapter;
import evviVel.Objects.AppPermissions;
import evviVel.Preferences.App;
import evviVel.Preferences.Lang;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;

public class FragmentContactPickerDialog extends DialogFragment
        implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    // Defines aliases for the columns that contain the data to display
    private static final String DISPLAY_NAME = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME;
    /**
     * Column order matters: onItemClick reads index 0 as the contact ID and index 1 as the display
     * name.
     */
    private static final String[] listDisplayColumns = new String[]{ContactsContract.CommonDataKinds.Phone._ID, DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.PHOTO_URI};

    /*
     * Defines an array that contains resource ids for the row layout views
     * that get the Cursor column contents.
     */
    private static final int[] listDataViewIDs = new int[]{
            R.id.contact_name,
            R.id.imgContact};

    // Defines the text expression
    private final String contactsFilter = "(" + ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "='1') AND (" + ContactsContract.CommonDataKinds.Phone.IN_VISIBLE_GROUP + "='1')";

    /**
     * COLLATE LOCALIZED sorts names according to the device locale.
     */
    private final String contactsSortOrder = DISPLAY_NAME + " COLLATE LOCALIZED ASC";

    /**
     * Uses the normalized number column on API 16 and later and the raw number before that. Both
     * the phone query's filter and its sort use this column.
     */
    final String COLUMN_PHONE_NUMBER = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER : ContactsContract.CommonDataKinds.Phone.NUMBER;
    final String[] phoneColumnsList = new String[]{
            COLUMN_PHONE_NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL
    };
    // Declares a cursor adapter to use with a ListView
    private ContactsAdapter mCursorAdapter;
    private SearchView searchView;
    private ListView lv_ContactList;
    /**
     * Set when permission is missing, so onResume dismisses the dialog; the adapter and listeners
     * are never set up in that case.
     */
    private Boolean StopProcessing;
    /**
     * Null means no search is active; otherwise it holds a single "%term%" argument for the LIKE
     * placeholder.
     */
    private String[] mSelectionArgs;
    private String mContactName;
    private String[] phoneList;
    /**
     * Lets the anonymous query listener pass this dialog as the loader callbacks, where this would
     * refer to the listener.
     */
    private FragmentContactPickerDialog _instance;

    public FragmentContactPickerDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_contact_picker, container);

        _instance = this;
        getDialog().setTitle("Select Contact");

        lv_ContactList = (ListView) view.findViewById(R.id.lv_ContactList);
        searchView = (SearchView) view.findViewById(R.id.searchView);

        StopProcessing = false;

        if (AppPermissions.hasPermissions(AppPermissions.PermissionContext.CONTACT_PICKER_READ)) {

            // Gets a CursorAdapter for ListView
            mCursorAdapter = new ContactsAdapter(
                    getActivity(),
                    R.layout.list_row_contact,
                    null,
                    listDisplayColumns,
                    listDataViewIDs,
                    0
            );

            // Sets the adapter for the ListView
            lv_ContactList.setAdapter(mCursorAdapter);
            lv_ContactList.setOnItemClickListener(this);

            // Loader 0 is the only loader used; a search restarts it with the same ID.
            getLoaderManager().initLoader(0, null, this);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                // Called when the action bar search text has changed.  Update
                // the search filter, and restart the loader to do a new query
                // with this filter.
                @Override
                public boolean onQueryTextSubmit(String s) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String searchQuery) {
                    // Example: typing " ann " gives "%ann%", which matches any display name
                    // containing "ann". Clearing the box drops the LIKE clause.
                    if (searchQuery.isEmpty()) {
                        mSelectionArgs = null;
                    } else {
                        mSelectionArgs = new String[]{"%" + searchQuery.trim() + "%"};
                    }

                    getLoaderManager().restartLoader(0, null, _instance);
                    return false;
                }
            });

            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchView.setIconified(false);
                }
            });

            searchView.setIconified(true);
        } else {
            AppPermissions.getPermission(getActivity(), AppPermissions.PermissionContext.CONTACT_PICKER_READ, "ContactPickerDialog.onCreateView");
            StopProcessing = true;
        }

        return view;
    }

    @Override
    public void onResume() {
        Logging.logDebug("FragmentContactPickerDialog.onResume", "Resuming View");
        super.onResume();

        if (StopProcessing) {
            dismiss();
        } else {
            // The dialog window is stretched to fill the screen.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // The query is built from mSelectionArgs when the loader is created, so each restartLoader
        // picks up the current search text.
        if (mSelectionArgs == null) {
            return new CursorLoader(
                    getActivity(),
                    ContactsContract.Contacts.CONTENT_URI,
                    listDisplayColumns,
                    contactsFilter,
                    null,
                    contactsSortOrder
            );
        } else {
            return new CursorLoader(
                    getActivity(),
                    ContactsContract.Contacts.CONTENT_URI,
                    listDisplayColumns,
                    contactsFilter + " AND (" + DISPLAY_NAME + " LIKE ?)",
                    mSelectionArgs,
                    contactsSortOrder
            );
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the old cursor, which stays under the loader's management.
        mCursorAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mCursorAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        ContactsAdapter cursorAdapter = (ContactsAdapter) adapterView.getAdapter();
        Cursor mCursor = cursorAdapter.getCursor();
        // The clicked row index is also the cursor row index, so the contact's ID and name are
        // read from that row.
        mCursor.moveToPosition(index);

        //Retrieve selected contact
        String selectedContactId = String.valueOf(mCursor.getLong(0));
        mContactName = mCursor.getString(1);

        try {
            // Queries the phone rows for the chosen contact, skipping rows with no number and
            // ordering them by number.
            Cursor mPhoneCursor = App.context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    phoneColumnsList,
                    COLUMN_PHONE_NUMBER + " IS NOT NULL AND " + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + selectedContactId,
                    null,
                    COLUMN_PHONE_NUMBER + " COLLATE LOCALIZED ASC");

            if ((mPhoneCursor != null) & (mPhoneCursor.getCount() > 0)) {
                if (mPhoneCursor.getCount() == 1) {
                    mPhoneCursor.moveToFirst();
                    returnPhoneNumber(mContactName, mPhoneCursor.getString(0));
                } else {
                    List<String> contactPhoneNumbers = new ArrayList<>();

                    // A fresh cursor starts before the first row, so moveToNext visits every row
                    // starting with the first.
                    while (mPhoneCursor.moveToNext()) {
                        contactPhoneNumbers.add(mPhoneCursor.getString(0));
                    }

                    phoneList = contactPhoneNumbers.toArray(new String[contactPhoneNumbers.size()]);

                    // The which index from the chooser indexes phoneList, which is kept in a field
                    // so the listener can read it later.
                    Utils.showOptionDialog(getContext(), Lang.CONTACT_PICKER_SELECT_NUMER, phoneList, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            returnPhoneNumber(mContactName, phoneList[which]);
                        }
                    });
                }

                // The numbers have already been copied into phoneList, so the cursor can be closed
                // while the chooser is still open.
                mPhoneCursor.close();
            } else {
                if (mPhoneCursor != null) mPhoneCursor.close();
                // Contact has no phone number - return empty values.
                returnPhoneNumber("", "");
            }
        } catch (Exception e) {
            Logging.logError("FragmentContactPickerDialog.onItemClick", e);
            returnPhoneNumber("", "");
        }
    }

    /**
     * The caller must set a target fragment that implements ContactPickerListener, since the
     * result is delivered through that cast.
     */
    private void returnPhoneNumber(String selectedContactName, String selectedContactPhoneNumber) {
        ContactPickerListener callBack = (ContactPickerListener) getTargetFragment();
        callBack.onContactPhoneSelection(selectedContactName, selectedContactPhoneNumber);
        _instance.dismiss();
    }

    public interface ContactPickerListener {
        void onContactPhoneSelection(String contactName, String clickedContactPhoneNumber);
    }
}
