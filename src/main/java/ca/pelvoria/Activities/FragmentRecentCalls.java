package ca.pelvoria.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.pelvoria.R;

import evviVel.Controllers.FireBase_Analytics;
import evviVel.Controllers.PageManager;
import evviVel.Database.RecentCalls;
import evviVel.Extensions.CircleImageView;
import evviVel.Objects.GlobalValues;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;

/**
 * This Fragment shows the list of Recent Calls
 *
 */
public class FragmentRecentCalls extends Fragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Static so the loader, a static nested class, can read it. Set by pull-to-refresh to make the
     * next background load fetch from the server even when local rows are still fresh; the loader
     * clears it after that fetch.
     */
    static boolean forceReloadCallHistory;
    private ListView lvRecentCalls;
    private ProgressDialog progDialog;
    FragmentRecentCalls _instance;
    SwipeRefreshLayout pullToRefresh;
    private RecentCallsAdapter recentCallsAdapter;
    /**
     * True until the first onResume sets up the adapter and loader. It is reset in onCreateView,
     * so a recreated view builds a new adapter.
     */
    Boolean FirstExecution=true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared on each new fragment so a refresh request left over from an earlier instance
        // does not force a server fetch.
        forceReloadCallHistory=false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.frag_recent_calls, null);
        PageManager.setTitle(Lang.RECENTCALLS_HEADING);
        // Kept for the refresh listener, where "this" would be the anonymous listener and not the
        // LoaderCallbacks.
        _instance=this;
        lvRecentCalls= (ListView) view.findViewById(R.id.lvRecentCalls);
        pullToRefresh= (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);

        FirstExecution=true;
        lvRecentCalls.setOnItemClickListener(this);

        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                forceReloadCallHistory =true;
                // Restarting drops the old loader and creates a new one, so onCreateLoader runs
                // again and shows a progress dialog as well as the swipe spinner.
                getLoaderManager().restartLoader(0, null, _instance);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only once per created view: it builds the adapter with no cursor and starts loader
        // 0. Later resumes reuse that loader unless the data is stale.
        if (FirstExecution) {
            Logging.logDebug("FragmentRecentCalls.onResume", "Resuming View First time");
            FireBase_Analytics.setScreen(getActivity(), "Recent Calls", getClass().getSimpleName());
            FirstExecution=false;
            recentCallsAdapter = new RecentCallsAdapter(
                    this.getActivity(), // context
                    R.layout.list_row_recent_calls, // id of the list item layout
                    null, // the adapter will swap the cursor dynamically later
                    new String[]{}, // columns to bind to views // not needed, done dynamically
                    null, // views to hold the columns data // not needed, done dynamically
                    0); // flags for content observer registering // default 0
            lvRecentCalls.setAdapter(recentCallsAdapter);
            getLoaderManager().initLoader(0, null, this);
        }
        else if (GlobalValues.RECENT_CALLS_UPDATE_TIME<System.currentTimeMillis()-10*60*1000)
        {
            Logging.logDebug("FragmentRecentCalls.onResume", "Restarting Loader");
            getLoaderManager().restartLoader(0, null, this);
        }
        else
        {
            Logging.logDebug("FragmentRecentCalls.onResume", "Nothing to do");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A load still running when the page goes never reaches onLoadFinished, so its dialog
        // closes with the view.
        if (progDialog != null && progDialog.isShowing())
            progDialog.dismiss();
    }

    /*
     * Based on the LoaderManager Callback Methods
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // here you can consider different id's for different loaders
        Logging.logDebug("FragmentRecentCalls.onCreateLoader", "Creating Loader");
        // A progress dialog is opened for every loader created. onLoadFinished dismisses it, or
        // onDestroyView when the page goes first.
        progDialog = Utils.showProgress(getContext());
        return new RecentCallsLoader(this.getContext());
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Logging.logDebug("FragmentRecentCalls.onLoadFinished", "Loader finished Loading");
        // swapCursor keeps the old cursor open; the loader's deliverResult closes the cursor it
        // replaces.
        recentCallsAdapter.swapCursor(cursor);
        // A loader kept over a recreation reaches a new instance that has opened no dialog.
        if (progDialog != null && progDialog.isShowing())
            progDialog.dismiss();
        if (pullToRefresh.isRefreshing())
            pullToRefresh.setRefreshing(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Logging.logDebug("FragmentRecentCalls.onLoaderReset", "Loader reset!");
        recentCallsAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Moving the cursor has no effect on what is dialled; the number comes from the tapped
        // row's ViewHolder, which bindView fills in.
        recentCallsAdapter.getCursor().moveToPosition(position);
        RecentCallsAdapter.ViewHolder holder= (RecentCallsAdapter.ViewHolder) view.getTag();
        Bundle extras = new Bundle();
        extras.putString("NumberToDial",holder.TelNo);
        PageManager.setPage(PageManager.PAGE.DIALER,extras, false);
        Logging.logDebug("FragmentRecentCalls.onItemClick","Clicked for:"+holder.TelNo);
    }

    /**
     * Adapter Class for the Recent Calls list
     */
    private class RecentCallsAdapter extends SimpleCursorAdapter {
        private LayoutInflater inflater;
        private int rowResource;
        private int tmpCallType;
        private String tmpName;
        private String tmpStatus;
        private String tmpPhotoUri;

        //Internal Variables for the Database Column Indexes
        private int colIdx_start_time;
        private int colIdx_calling_no;
        private int colIdx_called_no;
        private int colIdx_format_date;
        private int colIdx_duration;
        private int colIdx_connect_status;
        private int colIdx_call_type;
        private int colIdx_caller_name;
        private int colIdx_photo_uri;
        /**
         * This flag is never set to true, so the column indexes are looked up again every time a
         * row view is created.
         */
        private Boolean ColumnIndexesUpdated=false;

        public RecentCallsAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
            super(context, layout, cursor, from, to, flags);
            this.rowResource=layout;
            inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Logging.logDebug("FragmentRecentCalls.RecentCallsAdapter.Constructor", "Initialized!");
        }

        /**
         * An Inner Class is used to keep the Instance for the Objects against each List Row Item
         */
        private class ViewHolder{
            public TextView lblCallerName;
            public TextView lblPhoneNumber;
            public TextView lblDateTime;
            public TextView lblDuration;
            public ImageView imgCallType;
            public CircleImageView imgContact;
            /**
             * The number that gets dialled when the row is tapped. Which column fills it depends
             * on the call type.
             */
            public String TelNo;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = inflater.inflate(rowResource, null);
            ViewHolder holder=new ViewHolder();
            holder.lblCallerName=(TextView)view.findViewById(R.id.lblCallerName);
            holder.lblPhoneNumber=(TextView)view.findViewById(R.id.lblPhoneNumber);
            holder.lblDateTime=(TextView)view.findViewById(R.id.lblDateTime);
            holder.lblDuration=(TextView)view.findViewById(R.id.lblDuration);
            holder.imgCallType=(ImageView)view.findViewById(R.id.imgCallType);
            holder.imgContact=(CircleImageView) view.findViewById(R.id.imgContact);
            holder.lblDateTime.setTextColor(UiColors.getColor(UiColors.SUB_TITLE));

            // Column indexes are read again from the cursor passed to each newView. bindView relies
            // on them, so a cursor with a different column order would bind the wrong values.
            if (!ColumnIndexesUpdated) {
                colIdx_start_time = cursor.getColumnIndex(RecentCalls.COLUMN_START_TIME[0]);
                colIdx_calling_no = cursor.getColumnIndex(RecentCalls.COLUMN_CALLING_NO[0]);
                colIdx_called_no = cursor.getColumnIndex(RecentCalls.COLUMN_CALLED_NO[0]);
                colIdx_format_date = cursor.getColumnIndex(RecentCalls.COLUMN_FORMATTED_DATE[0]);
                colIdx_duration = cursor.getColumnIndex(RecentCalls.COLUMN_DURATION[0]);
                colIdx_connect_status = cursor.getColumnIndex(RecentCalls.COLUMN_CONNECT_STATUS[0]);
                colIdx_call_type = cursor.getColumnIndex(RecentCalls.COLUMN_CALL_TYPE[0]);
                colIdx_caller_name = cursor.getColumnIndex(RecentCalls.COLUMN_CALLER_NAME[0]);
                colIdx_photo_uri = cursor.getColumnIndex(RecentCalls.COLUMN_PHOTO_URI[0]);
            }
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            tmpCallType=cursor.getInt(colIdx_call_type);
            // Setting Incoming and Outgoing Numbers
            if (tmpCallType==0){
                holder.TelNo=cursor.getString(colIdx_calling_no);
            }else{
                holder.TelNo=cursor.getString(colIdx_called_no);
            }

            // Setting Caller Id Name and Number
            tmpName=cursor.getString(colIdx_caller_name);
            // When a caller name exists, the name goes in the main label and the number in the
            // second label. Without a name, the number takes the main label and the second label
            // is left blank.
            holder.lblPhoneNumber.setText((tmpName==null || tmpName.isEmpty()) ? "" : holder.TelNo);
            holder.lblCallerName.setText((tmpName==null || tmpName.isEmpty()) ? holder.TelNo : tmpName);

            // Setting Time / Duration of the Call
            holder.lblDuration.setText(cursor.getString(colIdx_duration) + " " + Lang.RECENTCALLS_LBL_MIN);
            holder.lblDateTime.setText(DateFormat.format("dd-MMM-yyyy  hh:mmaa", Utils.parseApiDate(cursor.getString(colIdx_start_time))));


            // Setting the Contact Image
            tmpPhotoUri =cursor.getString(colIdx_photo_uri);
            if (tmpPhotoUri!=null && !tmpPhotoUri.isEmpty())
                holder.imgContact.setImageURI(Uri.parse(tmpPhotoUri));
            else{
                holder.imgContact.setImageDrawable(null);
                // With no photo, the image is cleared and the caller name is passed as alternate
                // text. That name may be null or empty.
                holder.imgContact.setAlternateText(tmpName);
            }

            // Settings Status and Call Direction Icon
            tmpStatus=cursor.getString(colIdx_connect_status);
            // The checks run in order and the first match wins. Voice mail and "Dial Out" don't
            // depend on direction. A missed call is split by type 0 or 1. Busy and hangup always
            // use the missed-outgoing icon. Any other status falls back to direction. tmpStatus
            // must not be null, or equals throws.
            int drawableResourceId = tmpStatus.equals("Voice Mail") ? R.drawable.ic_calllog_voicemail :
                                     tmpStatus.equals("Dial Out") ? R.drawable.ic_calllog_outgoing:
                                     (tmpStatus.equals("Missed Call") && tmpCallType==0) ? R.drawable.ic_calllog_missed:
                                     (tmpStatus.equals("Missed Call") && tmpCallType==1) ? R.drawable.ic_calllog_missed_outgoing :
                                     tmpStatus.equals("Line Busy") ? R.drawable.ic_calllog_missed_outgoing :
                                     tmpStatus.equals("Caller Hangup") ? R.drawable.ic_calllog_missed_outgoing :
                                     tmpCallType==0 ? R.drawable.ic_calllog_incoming :
                                     R.drawable.ic_calllog_outgoing;
            holder.imgCallType.setImageResource(drawableResourceId);
         }
    }

    /**
     *  This is a Cursor Loader for Fragment Recent Calls. This Loads Recent Calls Cursor asynchronously
     *  It initially returns the Local Loaded Data. Later it updates it from server and loads with updated data
     */
    public static class RecentCallsLoader extends AsyncTaskLoader<Cursor> {

        private Cursor curRecentCalls;
        private RecentCalls dbRecentCalls;

        public RecentCallsLoader(Context ctx)     {
            super(ctx);
            Logging.logDebug("FragmentRecentCalls.RecentCallsLoader.Constructor", "Loader Instantiated");
        }


        @Override
        protected void onStartLoading() {
            Logging.logDebug("FragmentRecentCalls.RecentCallsLoader.onStartLoading", "Starting to Load");
            dbRecentCalls=RecentCalls.getInstance(getContext());
            // A cached cursor is delivered right away so the list shows at once. A new load only
            // starts when content has changed or nothing has been loaded yet.
            if (curRecentCalls != null) {
                // Deliver any previously loaded data immediately.
                Logging.logDebug("FragmentRecentCalls.RecentCallsLoader.onStartLoading", "Delivering previously loaded data to the client...");
                deliverResult(curRecentCalls);
            }
            if (takeContentChanged() || curRecentCalls == null) {
                forceLoad();
            }
        }

        @Override
        public Cursor loadInBackground() {
            // Runs on a background thread; count==0 ensures the first launch always pulls history
            // from the server.
            int count=dbRecentCalls.getCount();
            Logging.logDebug("FragmentRecentCalls.RecentCallsLoader.loadInBackground", "Loading Cursor! Existing records:"+count);
            // 30*60*1000 = 1800000 ms, which is 30 minutes.
            if (count==0 || forceReloadCallHistory || GlobalValues.RECENT_CALLS_UPDATE_TIME<System.currentTimeMillis()-30*60*1000) {
                updateFromServer();
                // The flag is cleared only after the fetch has finished. A refresh requested while
                // the fetch is running is lost.
                forceReloadCallHistory=false;
            }
            return dbRecentCalls.List();
        }

        @Override
        public void deliverResult(Cursor cursor) {
            // A result that arrives after a reset has nobody to receive it, so it is closed here
            // to avoid leaking it.
            if (isReset()) {
                Logging.logDebug("FragmentRecentCalls.RecentCallsLoader.deliverResult", "Warning! An async query came in while the Loader was reset!");
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }

            Cursor oldCursor = curRecentCalls;
            curRecentCalls = cursor;

            if (isStarted()) {
                super.deliverResult(curRecentCalls);
            }

            // The replaced cursor is closed only after the new one has gone to the adapter, so the
            // list never binds to a closed cursor.
            if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
                oldCursor.close();
            }
        }


        /**
         * Handles a request to stop the Loader.
         */
        @Override protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        /**
         * Handles a request to cancel a load.
         */
        @Override public void onCanceled(Cursor cursor) {
            super.onCanceled(cursor);
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        /**
         * Handles a request to completely reset the Loader.
         */
        @Override protected void onReset() {
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();

            if (curRecentCalls!= null && !curRecentCalls.isClosed()) {
                curRecentCalls.close();
            }
            curRecentCalls = null;
        }

        /**
         *   Fetches the call history from server into the Local Database.
         *   If there are any records, the contacts are then updated in background.
         */
        private void updateFromServer(){
            dbRecentCalls.updateFromServer();
            // Contact names and photos are filled in separately. When that finishes, forceLoad
            // delivers a second cursor with the updated details.
            if (dbRecentCalls.getCount()>0) {
                updateContactsInBackground();
            }
        }

        /**
         * This method calls UpdateContacts method of RecentCalls Database and reloads once it is done
         */
        public void updateContactsInBackground() {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void ... params) {
                    Logging.logDebug("FragmentRecentCalls.RecentCallsLoader.updateContactsInBackground.doInBackground", "Starting to update contacts!");
                    dbRecentCalls.updateContacts();
                    return null;
                }
                @Override
                protected void onPostExecute(Void param) {
                    Logging.logDebug("FragmentRecentCalls.RecentCallsLoader.updateContactsInBackground.onPostExecute", "Contacts Updated!");
                    // Runs on the main thread after the contact update and reloads the list, which
                    // re-checks whether a server fetch is needed.
                    forceLoad();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
