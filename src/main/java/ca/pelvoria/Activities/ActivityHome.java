/*
 * Runs the app's main screen: a toolbar showing the line balance, a navigation drawer whose header
 * shows phone number and balance and whose menu switches pages through PageManager, and a spinner
 * for the call type kept in UserPref. onCreate builds the views and wires the listeners.
 * onPostResume refreshes the balance on each resume, and on the first one only it runs
 * Startup.applicationStartup and, two seconds later, works out the call type on a background
 * thread and moves the spinner to it. onBackStackChanged switches the toolbar's navigation button
 * between popping the fragment back stack and opening the drawer.
 */
package ca.pelvoria.Activities;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import ca.pelvoria.R;

import com.google.android.material.navigation.NavigationView;

import java.util.Timer;
import java.util.TimerTask;

import evviVel.Adapters.CallTypeSpinnerAdapter;
import evviVel.Controllers.CallManager;
import evviVel.Controllers.PageManager;
import evviVel.Controllers.VoipManager;
import evviVel.Objects.AppPermissions;
import evviVel.Preferences.App;
import evviVel.Preferences.AppSettings;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Preferences.UserPref;
import evviVel.Process.Startup;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;
import evviVel.Utilities.ViewUtils;

public class ActivityHome extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        FragmentManager.OnBackStackChangedListener
{
    /**
     * Set in onCreate and used by the logout click, the back-stack click and the startup call, so
     * it holds the most recently created instance; onDestroy does not reset it.
     */
    public static AppCompatActivity  _instance     = null;
    Button                           btnLogout;
    private DrawerLayout             mNavigationDrawer;
    private ActionBarDrawerToggle    mDrawerToggle;
    private TextView                 lblToolBarBalance;
    private Toolbar                  mToolbar;
    private Spinner                  spinCallType;
    /**
     * Keeps the startup work in onPostResume to the first resume only; later resumes only refresh
     * the toolbar balance.
     */
    private Boolean                  FirstExecution       = true;
    /**
     * True until the spinner's first onItemSelected callback, which is treated as the setup
     * selection: it stores the call type but skips the Wi-Fi and VoIP steps.
     */
    private Boolean                  SpinnerFirstSelection = true;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        Logging.logDebug("ActivityHome.onCreate", "Start OnCreate");

        super.onCreate(savedInstanceState);

        _instance   = this;

        // UserPref is initialised before any of the reads below, such as the phone number, balance
        // and stored call type.
        UserPref.Init();

        setContentView(R.layout.activity_home);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);
        // The toolbar title is hidden; the balance label read just below is shown on the toolbar
        // instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        lblToolBarBalance = (TextView) findViewById(R.id.txtBalance);
        mToolbar.setBackgroundColor(UiColors.getColor(UiColors.TITLE_BAR));

        // Registering here makes every push or pop of a fragment call onBackStackChanged, which
        // swaps the toolbar navigation button.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        mNavigationDrawer   = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the drawer's open state to the toolbar icon; its overrides only call
        // super. Its icon state is synced in onPostCreate and again when the back stack empties.
        mDrawerToggle       = new ActionBarDrawerToggle(this, mNavigationDrawer, mToolbar, R.string.navigation_drawer_open,  R.string.navigation_drawer_close)
        {

            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
            }
        };
        mNavigationDrawer.addDrawerListener(mDrawerToggle);

        //Setup Navigation View
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        if(navigationView != null)
        {
            navigationView.setNavigationItemSelectedListener(this);

            // Index 0 is the first header view of the navigation view; the phone, balance and
            // logout views are looked up inside it.
            View header = navigationView.getHeaderView(0);

            final TextView lblPhone     = (TextView) header.findViewById(R.id.lblUserPhoneNo);
            final TextView lblBalance   = (TextView) header.findViewById(R.id.lblUserBalance);

            btnLogout = (Button) header.findViewById(R.id.btnLogout);
            ViewUtils.setBackgroundTint(btnLogout, UiColors.getColor(UiColors.INPUT_BUTTON), PorterDuff.Mode.SRC_ATOP);

            lblPhone.setText(Lang.MENU_PHONE + " # :    " + UserPref.getRegisteredNo());
            lblBalance.setText(Lang.MENU_BALANCE + ":   $ " + UserPref.getLineBalance());

            Menu Menu = navigationView.getMenu();

            // Menu titles are replaced with Lang strings, so the drawer text follows the language
            // set in Lang.
            Menu.findItem(R.id.nav_AddFunds).        setTitle(Lang.MENU_ADDFUNDS);
            Menu.findItem(R.id.nav_CallOptions).     setTitle(Lang.MENU_CALLOPTIONS);
            Menu.findItem(R.id.nav_CallRates).       setTitle(Lang.MENU_CALLRATES);
            Menu.findItem(R.id.nav_InviteFriends).   setTitle(Lang.MENU_INVITEFRIENDS);
            Menu.findItem(R.id.nav_AboutUs).         setTitle(Lang.MENU_ABOUTUS);

            btnLogout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Utils.Logout(ActivityHome._instance);
                }
            });
        }

        navigationView.setBackgroundColor(UiColors.getColor(UiColors.SIDE_BAR_BG));

        PageManager.Init(this);
        // An intent whose action is exactly "Messages" opens the messages page; any other action,
        // or none, opens the dialer.
        PageManager.setPage("Messages".equals(getIntent().getAction()) ? PageManager.PAGE.MESSAGES : PageManager.PAGE.DIALER);


        spinCallType        = (Spinner) findViewById(R.id.spin_call_type);
        final CallTypeSpinnerAdapter adapterCallType = new CallTypeSpinnerAdapter(this);

        spinCallType.setAdapter(adapterCallType);
        // The spinner starts at the position of the stored call type, found by its id through the
        // adapter.
        spinCallType.setSelection(adapterCallType.findItemPositionById(UserPref.getCallType()));
        spinCallType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The adapter maps the chosen position back to a CallTypeItem, whose id is what
                // gets stored.
                CallTypeSpinnerAdapter.CallTypeItem objCallType = (CallTypeSpinnerAdapter.CallTypeItem) adapterCallType.getItem(position);

                Logging.logDebug("ActivityHome.CallTypeUpdated", "Item selected: " + objCallType.getTitle() + " ID: " + objCallType.getTypeId());

                UserPref.setCallType(objCallType.getTypeId());

                if(!ActivityHome.this.SpinnerFirstSelection)
                {
                    // Local access turns Wi-Fi calling off. For VoIP only getInstance is called, and
                    // its result is not kept.
                    if(objCallType.getTypeId() == UserPref.CALL_TYPE_LOCALACCESS)
                        UserPref.setUseWifiCalling(false);
                    else if (objCallType.getTypeId() == UserPref.CALL_TYPE_VOIP)
                    {
                        VoipManager.getInstance();
                    }
                }
                else
                    ActivityHome.this.SpinnerFirstSelection = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The dialog's OK button opens the store page; the dismiss button has a null listener.
        if(AppSettings.NewerAppVersionAvailable())
        {
            final ActivityHome ThisActivity = this;

            Utils.showDialog(this,
                    String.format(Lang.GEN_NEW_VERSION_AVAILABLE, App.Name),
                    Lang.GEN_OK,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Utils.OpenPlayStorePage(ThisActivity);
                        }
                    },
                    Lang.GEN_DISMISS,
                    null);
        }

        Logging.logDebug("ActivityHome.onCreate", "End of OnCreate");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Syncing after onCreate lets the drawer indicator match the drawer's current open or
        // closed state.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        // The balance is read again on every resume.
        lblToolBarBalance.setText("$ " + UserPref.getLineBalance());

        if(FirstExecution)
        {
            FirstExecution = false;
            Startup.applicationStartup(_instance);

            // The TimerTask runs on the Timer's own thread, which it ends, so the spinner update is
            // posted back with runOnUiThread. The 2000 ms delay runs the check after
            // Startup.applicationStartup has been called.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    timer.cancel();
                    ActivityHome.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            UpdateCallType();
                        }
                    });
                }
            }, 2000);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        Logging.logInfo("ActivityHome.onDestroy", "Activity is destroying");

        VoipManager Voip = VoipManager.getInstance();
        Voip.unRegister();
    }

    @Override
    public void onBackPressed ()
    {
        // Back closes an open drawer first; only when the drawer is closed does it reach the
        // default back handling.
        if (mNavigationDrawer.isDrawerOpen(GravityCompat.START))
            mNavigationDrawer.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    @Override
    public void onBackStackChanged()
    {
        // Back is true when one or more fragments are on the back stack. With a count of 1 the
        // toolbar shows an up arrow that pops a fragment; at 0 the button opens the drawer again.
        boolean Back = getSupportFragmentManager().getBackStackEntryCount() > 0;

        getSupportActionBar().setDisplayHomeAsUpEnabled(Back);

        if (Back)
        {
            mToolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    _instance.getSupportFragmentManager().popBackStack();
                }
            });
        }
        else
        {
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mNavigationDrawer.openDrawer(GravityCompat.START);
                }
            });
            // After the up arrow was shown, syncState brings the drawer icon back.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Each menu id opens its page with the same null and true arguments; an id not listed only
        // closes the drawer.
        switch (item.getItemId())
        {
            case R.id.nav_AddFunds:
                PageManager.setPage(PageManager.PAGE.ADD_FUNDS, null, true);
                break;

            case R.id.nav_CallRates:
                PageManager.setPage(PageManager.PAGE.RATES, null, true);
                break;

            case R.id.nav_InviteFriends:
                PageManager.setPage(PageManager.PAGE.INVITE_FRIENDS, null, true);
                break;

            case R.id.nav_CallOptions:
                PageManager.setPage(PageManager.PAGE.CALL_OPTIONS, null, true);
                break;

            case R.id.nav_AboutUs:
                PageManager.setPage(PageManager.PAGE.ABOUT_US, null, true);
                break;
        }

        // Every selection, matched or not, closes the drawer, and returning true marks the item as
        // handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        Logging.logInfo("ActivityHome.dispatchKeyEvent", "Key Dispatched    Code:" + event.getKeyCode() + "  Action:" + event.getAction() + "   Flag:" + event.getFlags());
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Cancelled key-up events go straight to super without logging.
        if(event.isCanceled())
            return super.onKeyUp(keyCode, event);

        Logging.logInfo("ActivityHome.onKeyUp", "onKeyUp Called: " + keyCode);

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Permission results are handed to AppPermissions along with this activity.
        AppPermissions.processPermissionsResult(this , requestCode , permissions , grantResults);
    }

    public void UpdateCallType()
    {
        // CallManager.calculateCallType runs on the thread pool executor, off the UI thread.
        // onPostExecute then runs on the UI thread and moves the spinner to the matching position.
        new AsyncTask<Void, Void, Integer>()
        {
            @Override
            protected Integer doInBackground(Void... params)
            {
                Logging.logDebug("ActivityHome.UpdateCallType", "Calculating Call Type");
                return CallManager.calculateCallType();
            }

            @Override
            protected void onPostExecute(Integer CallType)
            {
                Logging.logDebug("ActivityHome.UpdateCallType", "Call Type calculated: " + CallType);
                // A new selection raises onItemSelected, which stores the call type and, past the
                // first callback, applies the Wi-Fi or VoIP step for that type.
                spinCallType.setSelection(((CallTypeSpinnerAdapter) spinCallType.getAdapter()).findItemPositionById(CallType));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks PageManager to show the dialer page after a 250 ms delay instead of switching at once.
     */
    public void LoadDialer()
    {
        Logging.logDebug("ActivityHome.LoadDialer", "Dialer will be shown in 25ms:");

        // The page switches on the UI thread, 250 ms after this call.
        PageManager.setPageAfterMs(PageManager.PAGE.DIALER, 250);
    }
}
