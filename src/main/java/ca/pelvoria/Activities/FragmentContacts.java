/*
 * Shows the device's contacts that have a phone number and belong to a visible group, loaded by
 * name through a LoaderManager CursorLoader into a ContactsAdapter list. Each resume first checks
 * the contacts-read permission. Without it, the fragment asks for the permission and switches the
 * app to the dialer. The search box writes mSelectionArgs and restarts the loader, and
 * onCreateLoader then reads that field to decide whether to add a name filter. Tapping a row packs
 * the contact's id, name and photo URI into a Bundle and opens the contact details page.
 */
package ca.pelvoria.Activities;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ca.pelvoria.R;

import evviVel.Adapters.ContactsAdapter;
import evviVel.Controllers.FireBase_Analytics;
import evviVel.Controllers.PageManager;
import evviVel.Objects.AppPermissions;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Utilities.Logging;

/**
 * Class to handle the user interface functionality of the Contacts List.
 */
public class FragmentContacts extends Fragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    private static final String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;

    /**
     * Query projection; onItemClick reads the cursor by these positions, so _ID must stay at index
     * 0, the name at 1 and the photo URI at 2.
     */
    static final String[] listDisplayColumns ={
            ContactsContract.Contacts._ID,
            DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_URI
    };

    /**
     * Position of _ID in listDisplayColumns.
     */
    private static final int CONTACT_ID_INDEX = 0;

    static final int[] listDataViewIDs ={
            R.id.contact_name,
            R.id.imgContact,

    };

    /**
     * Base selection for every query, keeping only contacts that have at least one phone number
     * and are in a visible group.
     */
    static final String contactsFilter = "(" + ContactsContract.Contacts.HAS_PHONE_NUMBER + "='1')" +
            " AND (" + ContactsContract.Contacts.IN_VISIBLE_GROUP + "='1')";

    /**
     * Sorts by display name using the device locale's collation rather than raw byte order.
     */
    static final String contactsSortOrder =  DISPLAY_NAME + " COLLATE LOCALIZED ASC";

    private ListView lv_ContactList;
    /**
     * Written by the search listener and read by onCreateLoader; null means no name filter.
     */
    String[] mSelectionArgs;

    private SearchView searchView;
    private ContactsAdapter mCursorAdapter;

    public FragmentContacts() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logging.logDebug("FragmentContacts.onCreateView", "Creating View");

        View view = inflater.inflate(R.layout.frag_contacts, null);

        //Set the title
        PageManager.setTitle(Lang.CONTACTS_TITLE);

        lv_ContactList = view.findViewById(R.id.lv_ContactList);
        searchView = (SearchView)view.findViewById(R.id.searchView);
        FrameLayout searchLayout = (FrameLayout)view.findViewById(R.id.ll_search);
        LinearLayout background = (LinearLayout) view.findViewById(R.id.ll_Background);

        searchLayout.setBackgroundColor(UiColors.getColor(UiColors.SUB_TITLE));
        background.setBackgroundColor(UiColors.getColor(UiColors.CANVAS));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Logging.logDebug("FragmentContacts.onResume", "Resuming View");
        FireBase_Analytics.setScreen(getActivity(), "Contacts", this.getClass().getSimpleName());

        // All list, loader and search setup happens only when read access to contacts has been
        // granted; otherwise the else branch leaves the page.
        if (AppPermissions.hasPermissions(AppPermissions.PermissionContext.CONTACTS_CONTACT_READ)) {
            //Initialise the Cursor Adaptor
            mCursorAdapter = new ContactsAdapter(
                    this.getActivity(),
                    R.layout.list_row_contact,
                    null,
                    listDisplayColumns,//will match with listDataViewIDs
                    listDataViewIDs,
                    0
            );
            lv_ContactList.setAdapter(mCursorAdapter);

            // Clicks go to onItemClick below. initLoader with id 0 reuses the loader already
            // running from an earlier resume and hands its last cursor to the new adapter, so
            // resuming does not query again.
            lv_ContactList.setOnItemClickListener(this);

            //Initialise the LoaderManager
            getLoaderManager().initLoader(0, null, this);

            //Initialise the SearchView
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Clearing the box drops the name filter, so the next load lists every contact
                    // again.
                    if(newText.isEmpty()) {
                        mSelectionArgs = null;
                    } else {
                        // The trimmed text is wrapped in % so LIKE matches it anywhere in the
                        // name: typing " ann " gives "%ann%", which matches "Joanne". Text of only
                        // spaces gives "%%", which matches every name.
                        mSelectionArgs = new String[]{"%" + newText.trim() + "%"};
                    }

                    // Restarting throws away the current loader so that onCreateLoader runs again
                    // with the new mSelectionArgs; this is why the field has to be set before this
                    // call.
                    getLoaderManager().restartLoader(0, null, FragmentContacts.this);

                    return false;
                }
            });

            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchView.setIconified(false);
                }
            });

            // Starts collapsed to the search icon; the click listener above opens it into a text
            // field when tapped.
            searchView.setIconified(true);
        } else {
            //Request the permission and show the phone dialer
            AppPermissions.getPermission(
                    getActivity(),
                    AppPermissions.PermissionContext.CONTACTS_CONTACT_READ,
                    "FragmentContacts.onResume"
            );

            // Without permission the contacts page cannot be shown, so the home activity loads the
            // dialer in its place.
            Logging.logDebug("FragmentContacts.NoPermission", "Closing Down...");
            ((ActivityHome) ActivityHome._instance).LoadDialer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dropping focus and collapsing the search box means the page comes back with the search
        // closed.
        searchView.clearFocus();
        searchView.setIconified(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Builds the query from the current mSelectionArgs. With no search text it uses the base
        // filter; otherwise it appends a LIKE clause on the display name bound to the one search
        // argument.
        if (mSelectionArgs==null) {
            return new CursorLoader(
                    this.getActivity(),
                    ContactsContract.Contacts.CONTENT_URI,
                    listDisplayColumns,
                    contactsFilter,
                    null,
                    contactsSortOrder
            );
        } else {
            // The ? in the added clause is filled from mSelectionArgs, so the search text is bound
            // as a value and not pasted into the SQL.
            return new CursorLoader(
                    this.getActivity(),
                    ContactsContract.Contacts.CONTENT_URI,
                    listDisplayColumns,
                    contactsFilter + " AND (" + DISPLAY_NAME + " LIKE ?)",
                    mSelectionArgs,
                    contactsSortOrder
            );
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Hands the freshly loaded cursor to the adapter; the loader keeps ownership of it and
        // closes it.
        mCursorAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor from the adapter before the loader closes it, so the list does not
        // read from a closed cursor.
        mCursorAdapter.swapCursor(null);
    }

    /**
     * Reads the tapped row from the adapter's cursor by position and passes its fields to the
     * details page.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Get the Cursor
        Cursor cursor = ( (ContactsAdapter) parent.getAdapter()).getCursor();

        // Move to the selected contact
        cursor.moveToPosition(position);

        // Get the _ID value
        long contactId = cursor.getLong(CONTACT_ID_INDEX);

        // These keys must match the ones FragmentContactsDetails reads from its arguments; the id
        // is passed as a String because the details query binds it as a selection argument.
        Bundle args = new Bundle();
        args.putString("ContactId", String.valueOf(contactId));
        args.putString("ContactName", cursor.getString(1));
        args.putString("PhotoUri", cursor.getString(2));

        PageManager.setPage(PageManager.PAGE.CONTACT_DETAILS, args, true);
    }
}
