/*
 * Shows the user's message conversations as a list, loading rows from a local conversation store
 * through a cursor loader and binding them into list rows. The first onResume after each view
 * creation builds a new adapter and starts loader 0. Later resumes restart the loader only when
 * the shared update time is more than 30 minutes old. The loader returns the stored rows at once
 * when there are any, refreshing from the server in the background if they are stale; when the
 * store is empty it calls the server first and waits. A successful server reply replaces the
 * stored rows, runs a contacts update, stamps the update time and forces another load.
 */
package ca.pelvoria.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import ca.pelvoria.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import evviVel.Controllers.FireBase_Analytics;
import evviVel.Controllers.MobileAPI;
import evviVel.Controllers.PageManager;
import evviVel.Database.MsgConversations;
import evviVel.Extensions.CircleImageView;
import evviVel.Objects.GlobalValues;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;
import evviVel.Utilities.ViewUtils;

public class FragmentMessages extends Fragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Set back to true in onCreateView, so the first resume after each new view builds an adapter
     * for the new list and calls initLoader; later resumes only check staleness.
     */
    Boolean FirstExecution = true;
    private ListView lvConversationList;
    private ConversationsAdapter conversationAdapter;
    ImageButton btnNewMessage;
    private ProgressDialog progDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logging.logDebug("FragmentMessages.onCreateView", "Creating View");

        // Inflating with a null parent means the layout_ attributes on the layout's root are not
        // resolved against the container.
        View rootView = inflater.inflate(R.layout.frag_messages, null);
        PageManager.setTitle(Lang.SMS_HEADING);

        lvConversationList = (ListView) rootView.findViewById(R.id.lvConversationList);
        lvConversationList.setOnItemClickListener(this);

        btnNewMessage = (ImageButton) rootView.findViewById(R.id.btnNewMessage);
        // Passes three empty strings where a row click passes the name, phone number and photo
        // URI.
        btnNewMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { PageManager.LoadMessageDetails("", "", ""); }
        });

        LinearLayout ll_TopBar = (LinearLayout) rootView.findViewById(R.id.ll_TopBar);
        ll_TopBar.setBackgroundColor(UiColors.getColor(UiColors.SUB_TITLE));
        lvConversationList.setBackgroundColor(UiColors.getColor(UiColors.CANVAS));
        
        FirstExecution = true;
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (FirstExecution)
        {
            Logging.logDebug("FragmentMessages.onResume", "Resuming View First time");
            FireBase_Analytics.setScreen(getActivity(), "Messages", this.getClass().getSimpleName());

            FirstExecution = false;
            // Starts with a null cursor, an empty from-array and a null to-array, since newView
            // and bindView do all the binding. The cursor arrives later through swapCursor in
            // onLoadFinished. Flags 0 registers no content observer.
            conversationAdapter = new ConversationsAdapter(getActivity(),
                    R.layout.list_row_messages,
                    null,
                    new String[0],
                    null, 0);

            lvConversationList.setAdapter(conversationAdapter);
            // If a loader with id 0 survived, initLoader reuses it and delivers its data without
            // calling onCreateLoader.
            getLoaderManager().initLoader(0, null, this);
        }
        else
        {
            // Stale means last update older than 30 minutes. For example, an update 40 minutes ago
            // gives now minus 30 minutes, which is 10 minutes after the update time, so the loader
            // restarts; an update 20 minutes ago does nothing.
            if ((GlobalValues.MSG_CONVERSATIONS_UPDATE_TIME < (System.currentTimeMillis() - DateUtils.MINUTE_IN_MILLIS * 30)))
            {
                Logging.logDebug("FragmentMessages.onResume", "Restarting Loader");
                // restartLoader drops the current loader and calls onCreateLoader again, so a new
                // progress dialog opens and loadInBackground runs again.
                getLoaderManager().restartLoader(0, null, this);
            } else {
                Logging.logDebug("FragmentMessages.onResume", "Nothing to do");
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // A load still running when the page goes never reaches onLoadFinished, so its dialog
        // closes with the view.
        if (progDialog != null && progDialog.isShowing()) {progDialog.dismiss();}
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Logging.logDebug("FragmentMessages.onItemClick", "Clicked at:" + position);
        // The adapter's cursor is moved to the clicked row so that the phone and photo URI are
        // read from that row. The holder's cached column indexes locate them.
        Cursor cursor = conversationAdapter.getCursor();
        cursor.moveToPosition(position);

        ConversationsAdapter.ViewHolder hldr = (ConversationsAdapter.ViewHolder) view.getTag();

        // The name comes from the row's text view, which bindView filled with the contact name or,
        // when that is empty, the phone number.
        PageManager.LoadMessageDetails(hldr.txtName.getText().toString(), cursor.getString(hldr.col_idx_phone), cursor.getString(hldr.col_idx_photoUri));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
    {
        Logging.logDebug("FragmentMessages.onCreateLoader", "Creating Loader");
        // The dialog is opened on every create and restart. onLoadFinished dismisses it, or
        // onDestroyView when the page goes first.
        progDialog = Utils.showProgress(getContext());
        return new ConversationListLoader(getContext());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        Logging.logDebug("FragmentMessages.onLoadFinished", "Loader finished Loading");
        // swapCursor does not close the cursor it replaces. Closing stays with the loader's
        // deliverResult, which owns each cursor.
        conversationAdapter.swapCursor(cursor);
        // A loader kept over a recreation reaches a new instance that has opened no dialog.
        if (progDialog != null && progDialog.isShowing()) {progDialog.dismiss();}
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        Logging.logDebug("FragmentMessages.onLoaderReset", "Loader reset!");
        // Releases the adapter's reference before the loader closes its cached cursor in onReset.
        conversationAdapter.swapCursor(null);
    }

    /**
     * Binds conversation rows by hand through a ViewHolder. tmpName and tmpPhotoUri are shared
     * fields but only hold values within a single bindView call.
     */
    private class ConversationsAdapter extends SimpleCursorAdapter
    {
        private LayoutInflater inflater;
        private int rowResource;
        private String tmpName, tmpPhotoUri;

        public ConversationsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
            this.rowResource = layout;
            inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Logging.logDebug("FragmentMessages.ConversationsAdapter.Constructor", "Initialized!");
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            View view = inflater.inflate(rowResource, null);

            ViewHolder hldr = new ViewHolder();
            hldr.txtMessage = (TextView) view.findViewById(R.id.txtConversation);
            hldr.txtName = (TextView) view.findViewById(R.id.txtContactName);
            hldr.imgPhoto = (CircleImageView) view.findViewById(R.id.imgPhoto);

            // Indexes are looked up once, when a row is created, and reused on every later bind,
            // including after a cursor swap. Every cursor swapped in must keep the same column
            // layout.
            hldr.col_idx_phone = cursor.getColumnIndex(MsgConversations.COLUMN_PHONE_NO[0]);
            hldr.col_idx_msg = cursor.getColumnIndex(MsgConversations.COLUMN_LAST_MSG[0]);
            hldr.col_idx_name = cursor.getColumnIndex(MsgConversations.COLUMN_NAME[0]);
            hldr.col_idx_photoUri = cursor.getColumnIndex(MsgConversations.COLUMN_PHOTO_URI[0]);

            // The tint does not depend on the row, so it is set once at creation and kept when the
            // row is recycled.
            ViewUtils.setBackgroundTint(hldr.txtMessage, UiColors.getColor(UiColors.MSG_IN_BG));
            view.setTag(hldr);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            ViewHolder hldr = (ViewHolder) view.getTag();
            hldr.txtMessage.setText(cursor.getString(hldr.col_idx_msg));

            // A null or empty name falls back to the phone number.
            tmpName = cursor.getString(hldr.col_idx_name);
            if (tmpName == null || tmpName.isEmpty())
            {
                hldr.txtName.setText(cursor.getString(hldr.col_idx_phone));
            }
            else
            {
                hldr.txtName.setText(tmpName);
            }

            tmpPhotoUri = cursor.getString(hldr.col_idx_photoUri);
            // With no photo URI the drawable is cleared, so a recycled row never keeps the
            // previous row's photo. The name, or null when there is none, goes to
            // setAlternateText.
            if (tmpPhotoUri == null || tmpPhotoUri.isEmpty())
            {
                hldr.imgPhoto.setImageDrawable(null);

                if (tmpName == null || tmpName.isEmpty())
                {
                    hldr.imgPhoto.setAlternateText(null);
                }
                else
                {
                    hldr.imgPhoto.setAlternateText(tmpName);
                }
            }
            else
            {
                hldr.imgPhoto.setImageURI(Uri.parse(tmpPhotoUri));
            }
        }

        /**
         * Caches the row's views and the cursor column indexes, so bindView does not have to look
         * them up on every bind.
         */
        private class ViewHolder
        {
            public TextView txtMessage, txtName;
            public CircleImageView imgPhoto;
            public int col_idx_phone, col_idx_msg, col_idx_name, col_idx_photoUri;
        }
    }

    /**
     * Static, so it holds no reference to the fragment. mConversations caches the last delivered
     * cursor, which this loader owns and closes.
     */
    public static class ConversationListLoader extends AsyncTaskLoader<Cursor>
    {
        private Cursor mConversations;
        private MsgConversations localDb;

        public ConversationListLoader(Context context)
        {
            super(context);
            Logging.logDebug("FragmentMessages.ConversationListLoader.Constructor", "Loader Instantiated");
        }

        @Override
        protected void onStartLoading()
        {
            Logging.logDebug("FragmentMessages.ConversationListLoader.onStartLoading", "Starting to Load");
            // Obtained here, before any forceLoad, so that loadInBackground can use it.
            localDb = MsgConversations.getInstance(getContext());

            if (mConversations != null)
            {
                // Deliver any previously loaded data immediately.
                Logging.logDebug("FragmentMessages.ConversationListLoader.onStartLoading", "Delivering previously loaded data to the client...");
                deliverResult(mConversations);
            }

            // The cached cursor is delivered first. A new load runs only if the content changed or
            // nothing is cached yet.
            if (takeContentChanged() || mConversations == null)
            {
                forceLoad();
            }
        }

        @Override
        public Cursor loadInBackground() {
            // With 5 stored rows, the stored list is returned at once; if it is stale, a separate
            // task refreshes it and later forces a reload. With 0 rows, the server is called here
            // on the loader thread. The list is read afterwards, and it stays empty if the call
            // failed.
            int count = localDb.getCount();
            Logging.logDebug("FragmentMessages.ConversationListLoader.loadInBackground", "Loading Cursor! Existing records:" + count);

            if (count > 0) {
                if  ((GlobalValues.MSG_CONVERSATIONS_UPDATE_TIME < (System.currentTimeMillis() - DateUtils.MINUTE_IN_MILLIS * 30)))
                {
                    // Runs on the thread pool so that the server call does not hold back the local
                    // rows being returned.
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] params)
                        {
                            updateFromServer();
                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                return localDb.List();
            } else {
                updateFromServer();
                return localDb.List();
            }
        }

        @Override
        public void deliverResult(Cursor newCursor)
        {
            // A result that arrives after reset is closed and dropped, since no client will take
            // it.
            if (isReset())
            {
                Logging.logDebug("FragmentMessages.ConversationListLoader.deliverResult", "Warning! An async query came in while the Loader was reset!");
                if (newCursor != null) { newCursor.close(); }
                return;
            }

            // The old cursor is closed only after the new one is delivered, so the adapter has
            // stopped using it before it closes.
            Cursor oldCursor = mConversations;
            mConversations = newCursor;

            if (isStarted())
            {
                super.deliverResult(newCursor);
            }

            // When onStartLoading redelivers the cached cursor, old and new are the same object
            // and must stay open.
            if (oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed())
            {
                oldCursor.close();
            }
        }

        /**
         * Handles the request to stop the Loader.
         */
        @Override protected void onStopLoading() { cancelLoad(); }

        /**
         * Cancels any running load, then closes and forgets the cached cursor so that the next
         * start loads afresh.
         */
        @Override
        protected void onReset() {
            super.onReset();
            onStopLoading();
            if (mConversations != null && !mConversations.isClosed()) {
                mConversations.close();
            }
            mConversations = null;
        }

        @Override
        public void onCanceled(Cursor cursor) {
            super.onCanceled(cursor);
            if (cursor != null && !cursor.isClosed()) { cursor.close(); }
        }

        private void updateFromServer()
        {
            // Blocking call made on whatever background thread runs updateFromServer, using the
            // stored client id, key, line number and registered number.
            String ApiResult = MobileAPI.MessageConversationList(
                    UserPref.getClientId(),
                    UserPref.getClientKey(),
                    UserPref.getLineNo(),
                    UserPref.getRegisteredNo());

            Logging.logDebug("FragmentMessages.ConversationListLoader.updateFromServer.APICall", "Server Response: " + ApiResult);
            Document xmlDoc = Utils.getXmlDocument(ApiResult);

            // An unparseable reply is only logged; the stored rows and the update time stay
            // unchanged.
            if (xmlDoc != null)
            {
                String ResultId = xmlDoc.getElementsByTagName("ResultId").item(0).getTextContent();
                String ResultStr = xmlDoc.getElementsByTagName("ResultStr").item(0).getTextContent();

                // Only ResultId "1" counts as success; any other id is logged with ResultStr and
                // changes nothing.
                if (ResultId.equals("1"))
                {
                    // Clearing first makes the store match the reply exactly; a conversation
                    // missing from the reply disappears.
                    localDb.Clear();

                    NodeList nodeList = xmlDoc.getElementsByTagName("Conversation");
                    for (int i = 0; i < nodeList.getLength(); i++)
                    {
                        // Each Conversation element adds only its first PhoneNo and LastMsg; the
                        // reply supplies no name or photo.
                        localDb.Add(
                                ((Element)nodeList.item(i)).getElementsByTagName("PhoneNo").item(0).getTextContent(),
                                ((Element)nodeList.item(i)).getElementsByTagName("LastMsg").item(0).getTextContent()
                        );
                    }
                    Logging.logInfo("FragmentMessages.ConversationListLoader.updateFromServer", "Total Conversations:" + localDb.getCount());
                    // The update time is stamped only after this contacts update finishes. A
                    // failed reply leaves the data stale, so the next resume retries.
                    updateContactsInBackground();
                }
                else
                {
                    Logging.logDebug("FragmentMessages.ConversationListLoader.updateFromServer", "Invalid result received: " + ResultId + " = " + ResultStr);
                }
            }
            else
            {
                Logging.logDebug("FragmentMessages.ConversationListLoader.updateFromServer", "Invalid Server Response!");
            }
        }

        public void updateContactsInBackground()
        {
            // doInBackground runs on the thread pool; onPostExecute runs on the main thread.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params)
                {
                    Logging.logDebug("FragmentMessages.ConversationListLoader.updateContactsInBackground.doInBackground", "Starting to update contacts!");
                    MsgConversations.getInstance(getContext()).updateContacts();
                    return null;
                }

                @Override
                protected void onPostExecute(Void s)
                {
                    Logging.logDebug("FragmentMessages.ConversationListLoader.updateContactsInBackground.onPostExecute", "Contacts Updated!");
                    // Stamping here is what makes later resumes and loads skip the server for 30
                    // minutes. forceLoad then reloads the store so that the updated rows reach the
                    // adapter through deliverResult.
                    GlobalValues.MSG_CONVERSATIONS_UPDATE_TIME = System.currentTimeMillis();
                    forceLoad();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
