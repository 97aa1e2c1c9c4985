/*
 * Shows and edits a phone line's call settings (call type, Wi-Fi calling, balance and minute
 * announcements) plus a pull-to-refresh VoIP diagnostics panel. onResume attaches the control
 * listeners and starts LoadValues, which refreshes stale line info in the background and then
 * fills the controls and the orig* baselines from UserPref and GlobalValues.SERVER_CALL_TYPE. Each
 * user change is written to UserPref at once and restarts a three-second timer. When the timer
 * fires, or on pause, UpdateLineInfo compares the settings against the baselines and sends them to
 * the server if any differ. A successful reply moves the baselines forward; a failure restores the
 * switches and preferences from them.
 */
package ca.pelvoria.Activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.pelvoria.R;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;

import evviVel.Adapters.CallTypeSpinnerAdapter;
import evviVel.Controllers.FireBase_Analytics;
import evviVel.Controllers.MobileAPI;
import evviVel.Controllers.PageManager;
import evviVel.Controllers.VoipManager;
import evviVel.Objects.GlobalValues;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Preferences.UserPref;
import evviVel.Process.Startup;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;

public class FragmentCallOptions extends Fragment {

    /**
     * Last switch values known to be saved on the server; IsAnythingChanged compares the switches
     * against these and resetSettings rolls back to them.
     */
    protected boolean origAnnounceBal;
    protected boolean origAnnounceMin;
    protected boolean origUseWifi;
    CheckBox chkVoipCredentials;
    CheckBox chkVoipPermission;
    CheckBox chkVoipProfile;
    CheckBox chkVoipRegistration;
    CheckBox chkVoipSupport;
    TextView lblAnnouncement;
    TextView lblCallType;
    TextView lblVoipLog;
    TextView lblVoipStatus;
    LinearLayout llVoipStatus;
    /**
     * Assigned only in UpdateVoipStatus; the registration checkbox handler uses whatever instance
     * it last stored.
     */
    VoipManager mVoipManager;
    protected ProgressDialog progDialog;
    SwipeRefreshLayout pullRefreshVoipStatus;
    private Spinner spnCallType;
    Switch swtAnnounceBalance;
    Switch swtAnnounceMinutes;
    Switch swtUseWifi;
    /**
     * Debounce timer for saving: every change cancels and replaces it, so a burst of changes less
     * than three seconds apart leads to a single save after the last one.
     */
    Timer timerSettingChanged;
    private CallTypeSpinnerAdapter adpCallType;
    /**
     * While true, the next onItemSelected does not write UserPref or schedule a save; that
     * callback clears the flag and only applies the Wi-Fi switch visibility.
     */
    private boolean FirstSpinnerSelection = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not resolved against the
        // container.
        View mView = inflater.inflate(R.layout.frag_call_options, null);

        PageManager.setTitle(Lang.MENU_CALLOPTIONS);

        spnCallType = (Spinner) mView.findViewById(R.id.spnCallType);
        lblCallType = (TextView) mView.findViewById(R.id.lblCallType);
        lblAnnouncement = (TextView) mView.findViewById(R.id.lblAnnouncement);
        swtUseWifi = (Switch) mView.findViewById(R.id.swtUseWifi);
        swtAnnounceBalance = (Switch) mView.findViewById(R.id.swtAnnounceBalance);
        swtAnnounceMinutes = (Switch) mView.findViewById(R.id.swtAnnounceMinutes);

        pullRefreshVoipStatus = (SwipeRefreshLayout) mView.findViewById(R.id.pullRefreshVoipStatus);
        llVoipStatus = (LinearLayout) mView.findViewById(R.id.llVoipStatus);
        chkVoipSupport = (CheckBox) mView.findViewById(R.id.chkVoipSupport);
        chkVoipPermission = (CheckBox) mView.findViewById(R.id.chkVoipPermission);
        chkVoipCredentials = (CheckBox) mView.findViewById(R.id.chkVoipCredentials);
        chkVoipProfile = (CheckBox) mView.findViewById(R.id.chkVoipProfile);
        chkVoipRegistration = (CheckBox) mView.findViewById(R.id.chkVoipRegistration);
        lblVoipStatus = (TextView) mView.findViewById(R.id.lblVoipStatus);
        lblVoipLog = (TextView) mView.findViewById(R.id.lblVoipLog);

        // The diagnostics panel starts hidden and is only shown through a pull-to-refresh.
        llVoipStatus.setVisibility(View.GONE);

        lblCallType.setText(Lang.OPTIONS_LBL_CALLTYPE + ":");
        lblAnnouncement.setText(Lang.OPTIONS_LBL_ANNOUNCEMENT);
        swtUseWifi.setText(Lang.OPTIONS_LBL_USEWIFI);
        swtAnnounceBalance.setText(Lang.OPTIONS_LBL_ANNOUNCEBALANCE);
        swtAnnounceMinutes.setText(Lang.OPTIONS_LBL_ANNOUNCEMINUTES);

        LinearLayout ll_Background = (LinearLayout) mView.findViewById(R.id.ll_Background);
        ll_Background.setBackgroundColor(UiColors.getColor(UiColors.CANVAS));
        lblAnnouncement.setBackgroundColor(UiColors.getColor(UiColors.SUB_TITLE));

        pullRefreshVoipStatus.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The VoIP diagnostics only apply when Wi-Fi calling is on or the call type is VoIP.
                // Otherwise the panel stays hidden.
                if (swtUseWifi.isChecked() || UserPref.getCallType() == UserPref.CALL_TYPE_VOIP) {
                    if (llVoipStatus.getVisibility() != View.VISIBLE) {
                        llVoipStatus.setVisibility(View.VISIBLE);
                    }

                    UpdateVoipStatus();
                } else {
                    llVoipStatus.setVisibility(View.INVISIBLE);
                }

                // The refresh work above runs synchronously, so the spinner is stopped by hand as
                // soon as it finishes.
                if (pullRefreshVoipStatus.isRefreshing()) {
                    pullRefreshVoipStatus.setRefreshing(false);
                }
            }
        });

        // Returning false leaves the long press unconsumed, so the view's normal long-click
        // handling still runs.
        lblVoipLog.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                lblVoipLog.setVisibility(View.VISIBLE);
                return false;
            }
        });

        // Checking registers only when VoIP reports ready, and unchecking unloads VoIP. The
        // checkboxes are re-read after 2000 ms, which gives registration time to change state
        // before the panel is redrawn.
        chkVoipRegistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((CheckBox) view).isChecked()) {
                    if (mVoipManager.isVoipReady(true)) {
                        mVoipManager.Register();
                    }
                } else {
                    mVoipManager.unloadVoip();
                }

                Utils.RunOnUiAfterDelay(ActivityHome._instance, new Utils.DelayedRunInterface() {
                            public void onDelayedRun() {
                                UpdateVoipStatus();
                            }
                        },
                        2000);

                // The replacements turn a bracketed, comma-separated string such as "[Loaded,
                // Registered]" into one entry per line: "Loaded\nRegistered".
                lblVoipLog.setText(mVoipManager.statusLog.toString().replace("[", "").replace(", ", "\n").replace("]",""));
            }
        });

        return mView;
    }

    /**
     * Fetches the VoIP singleton again and shows each readiness step in its own checkbox. The
     * registration box can only be clicked when SIP credentials exist, because the click handler
     * tries to register.
     */
    private void UpdateVoipStatus() {
        mVoipManager = VoipManager.getInstance(false);

        chkVoipSupport.setChecked(VoipManager.isSipSupported());
        chkVoipPermission.setChecked(VoipManager.isSipPermitted());
        chkVoipCredentials.setChecked(mVoipManager.hasSipCredentials());
        chkVoipProfile.setChecked(mVoipManager.hasOpenedProfile(false));
        chkVoipRegistration.setChecked(mVoipManager.isRegistered());
        chkVoipRegistration.setClickable(mVoipManager.hasSipCredentials());

        lblVoipStatus.setText("VoIP status: " + mVoipManager.VoipStatus);
        lblVoipLog.setText(mVoipManager.statusLog.toString().replace("[", "").replace(", ", "\n").replace("]",""));
    }

    // Called at the start of the visible lifetime.
    @Override
    public void onResume() {
        super.onResume();

        FireBase_Analytics.setScreen(getActivity(), "Call Options", this.getClass().getSimpleName());

        // Apply any required UI change now that the Fragment is visible. The new adapter's
        // selection by LoadValues is again not the user's.
        FirstSpinnerSelection = true;
        // A new adapter and fresh listeners are attached on every resume, before LoadValues runs,
        // so the values LoadValues sets pass through these listeners.
        adpCallType = new CallTypeSpinnerAdapter(getActivity());
        spnCallType.setAdapter(adpCallType);
        spnCallType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                CallTypeSpinnerAdapter.CallTypeItem selectedItem = (CallTypeSpinnerAdapter.CallTypeItem) adpCallType.getItem(position);

                Logging.logDebug("FragmentCallOptions.spnCallType.setOnItemSelectedListener", "Item selected: " + selectedItem.getTitle() + " ID: " + String.valueOf(selectedItem.getTypeId()));

                // Only real user selections reach UserPref and the save timer. The first callback
                // after resume just clears the flag.
                if (!FirstSpinnerSelection) {
                    UserPref.setCallType(selectedItem.getTypeId());
                    ScheduleForUpdate();
                } else {
                    FirstSpinnerSelection = false;
                }

                // The VoIP call type hides the Wi-Fi switch.
                if (selectedItem.getTypeId() == UserPref.CALL_TYPE_VOIP) {
                    swtUseWifi.setVisibility(View.GONE);
                } else {
                    swtUseWifi.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Keep track of changes to UseWifiCalling setting
        swtUseWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The guard means a programmatic setChecked to the stored value, as in LoadValues
                // or resetSettings, saves nothing.
                if (UserPref.getUseWifiCalling() != swtUseWifi.isChecked()) {
                    UserPref.setUseWifiCalling(swtUseWifi.isChecked());
                    ScheduleForUpdate();
                }
            }
        });

        // Keep track of changes to AnnounceMin setting
        swtAnnounceMinutes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unlike the Wi-Fi switch there is no guard here. setChecked fires the listener
                // only when the state actually changes, and the save it schedules is dropped later
                // by IsAnythingChanged if the switch matches its baseline.
                UserPref.setAnnounceMin(swtAnnounceMinutes.isChecked());
                ScheduleForUpdate();
            }
        });

        // Keep track of changes to AnnounceBalance setting
        swtAnnounceBalance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same unguarded pattern as the minutes switch: any state change, programmatic or
                // not, rewrites the preference and restarts the save timer.
                UserPref.setAnnounceBal(swtAnnounceBalance.isChecked());
                ScheduleForUpdate();
            }
        });

        //Load the values on background thread
        new LoadValues(this).execute();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The pending debounced save is cancelled and run immediately instead, so a change made
        // under three seconds before leaving is not lost.
        if (timerSettingChanged != null) {
            timerSettingChanged.cancel();
        }

        UpdateLineInfo();
    }

    private void ScheduleForUpdate() {
        if (timerSettingChanged != null) {
            timerSettingChanged.cancel();
        }
        // A new Timer is created each time because a cancelled java.util.Timer cannot schedule
        // again.
        timerSettingChanged = new Timer();
        timerSettingChanged.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer thread can fire after the fragment has been detached. getActivity is
                // then null and the save is skipped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UpdateLineInfo();
                        }
                    });
                }
            }
        }, 3000); // 3 seconds delay after last change
    }

    private void UpdateLineInfo() {
        // Sends nothing unless some setting differs from its saved baseline, so repeated pauses or
        // timer runs cause no server calls.
        if (IsAnythingChanged()) {
            new AsyncTask<Void, Void, String>() {
                // The current UserPref values, not the switch states, are sent; once saved they
                // are the baseline, even if a switch has been changed again meanwhile.
                final int callType = UserPref.getCallType();
                // These fields are initialised when the task is constructed on the UI thread,
                // before doInBackground starts.
                final boolean useWifi = UserPref.getUseWifiCalling(), announceBal = UserPref.getAnnounceBal(), announceMin = UserPref.getAnnounceMin();

                @Override
                protected void onPreExecute() {
                    progDialog = Utils.showProgress(getContext());
                }

                @Override
                protected String doInBackground(Void... params) {
                    // Runs off the UI thread and returns the server's XML reply as text for
                    // onPostExecute to parse.
                    return MobileAPI.LineInfoSet(UserPref.getClientId(), UserPref.getClientKey(),
                            UserPref.getLineNo(), callType, useWifi, announceBal, announceMin);
                }

                @Override
                protected void onPostExecute(String result) {
                    Logging.logDebug("FragmentCallOptions.UpdateLineInfo", "Server Response: " + result);

                    if (progDialog.isShowing()) {
                        progDialog.dismiss();
                    }

                    try {
                        // A parse failure or a missing ResultId element throws into the catch
                        // below and is handled as not saved.
                        Document mDoc = Utils.getXmlDocument(result);
                        // A ResultId of "1" means saved: the saved values become the baseline for
                        // IsAnythingChanged and LoadValues. Any other value reverts the local
                        // preferences and tells the user.
                        if (!mDoc.getElementsByTagName("ResultId").item(0).getTextContent().equals("1")) {
                            resetSettings();
                            Utils.showDialog(getActivity(), Lang.OPTIONS_MSG_NOT_SAVED);
                        } else {
                            origUseWifi = useWifi;
                            origAnnounceMin = announceMin;
                            origAnnounceBal = announceBal;
                            // The call-type baseline lives in GlobalValues rather than a field, so
                            // LoadValues and IsAnythingChanged see the saved value.
                            GlobalValues.SERVER_CALL_TYPE = callType;
                        }
                    } catch (Exception e) {
                        Logging.logError("FragmentCallOptions.UpdateLineInfo", e);
                        resetSettings();
                        Utils.showDialog(getActivity(), Lang.OPTIONS_MSG_NOT_SAVED);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The switches are compared with the orig fields, but the call type compares UserPref with the
     * server value, because spinner selections write UserPref directly. Example: baseline Wi-Fi
     * off and switch on returns true at the first check.
     */
    private Boolean IsAnythingChanged() {
        if (origUseWifi != swtUseWifi.isChecked()) {
            return true;
        }

        if (origAnnounceMin != swtAnnounceMinutes.isChecked()) {
            return true;
        }

        if (origAnnounceBal != swtAnnounceBalance.isChecked()) {
            return true;
        }

        if (GlobalValues.SERVER_CALL_TYPE != UserPref.getCallType()) {
            return true;
        }

        return false;
    }

    /**
     * Restores only the three switch settings; the call-type preference keeps its current value.
     * Setting the Wi-Fi switch back does not trigger a save, since its listener finds UserPref
     * already equal.
     */
    private void resetSettings() {
        UserPref.setUseWifiCalling(origUseWifi);
        UserPref.setAnnounceMin(origAnnounceMin);
        UserPref.setAnnounceBal(origAnnounceBal);
        swtUseWifi.setChecked(origUseWifi);
        swtAnnounceMinutes.setChecked(origAnnounceMin);
        swtAnnounceBalance.setChecked(origAnnounceBal);
    }

    /**
     * Static, holding the fragment through a WeakReference, so the running task keeps no strong
     * reference to the fragment.
     */
    private static class LoadValues extends AsyncTask<Void, Void, Void> {
        private WeakReference<FragmentCallOptions> thisFragment;

        LoadValues(FragmentCallOptions fragment) {
            this.thisFragment = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            FragmentCallOptions fragment = thisFragment.get();
            fragment.progDialog = Utils.showProgress(fragment.getContext());
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Refresh line information if older than 5 mins
            if (GlobalValues.LINE_INFO_UPDATE_TIME < System.currentTimeMillis() - 5 * 60 * 1000) {
                Startup.updateLineInformation();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            FragmentCallOptions fragment = thisFragment.get();

            if (fragment != null) {
                if (fragment.progDialog.isShowing()) {
                    fragment.progDialog.dismiss();
                }

                // Each switch and its baseline get the same preference value, so IsAnythingChanged
                // starts out false after loading.
                fragment.swtUseWifi.setChecked(UserPref.getUseWifiCalling());
                fragment.origUseWifi = UserPref.getUseWifiCalling();

                fragment.swtAnnounceMinutes.setChecked(UserPref.getAnnounceMin());
                fragment.origAnnounceMin = UserPref.getAnnounceMin();

                fragment.swtAnnounceBalance.setChecked(UserPref.getAnnounceBal());
                fragment.origAnnounceBal = UserPref.getAnnounceBal();

                // The adapter maps the server's call type ID to a spinner position.
                fragment.spnCallType.setSelection(fragment.adpCallType.findItemPositionById(GlobalValues.SERVER_CALL_TYPE));
            }
        }
    }
}
