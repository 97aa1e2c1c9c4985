/*
 * Runs navigation for one home activity. Init wraps the activity in a single PageManager, and
 * every static method goes through that instance, so Init must run before any of them. One
 * instance of each page fragment is created up front and reused. setPage maps a PAGE value to its
 * fragment and swaps it into main_frame, either pushing it onto the back stack or clearing the
 * stack first. The first four tabs carry their PAGE as a tag so that tab taps route through
 * setPage, and dialog fragments are shown on the same fragment manager with request code 1.
 */
package evviVel.Controllers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ca.pelvoria.Activities.ActivityVoipCall;
import ca.pelvoria.Activities.FragmentAboutUs;
import ca.pelvoria.Activities.FragmentAddFunds;
import ca.pelvoria.Activities.FragmentBillingUpdate;
import ca.pelvoria.Activities.FragmentCallOptions;
import ca.pelvoria.Activities.FragmentContactPickerDialog;
import ca.pelvoria.Activities.FragmentContacts;
import ca.pelvoria.Activities.FragmentContactsDetails;
import ca.pelvoria.Activities.FragmentDialer;
import ca.pelvoria.Activities.FragmentInviteFriends;
import ca.pelvoria.Activities.FragmentMessages;
import ca.pelvoria.Activities.FragmentMessagesConversation;
import ca.pelvoria.Activities.FragmentRates;
import ca.pelvoria.Activities.FragmentRecentCalls;
import ca.pelvoria.Activities.FragmentTopup;
import ca.pelvoria.Activities.FragmentTopupConfirmation;
import ca.pelvoria.R;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.Timer;
import java.util.TimerTask;

import evviVel.Utilities.Logging;

public class PageManager {

    /**
     * Replaced on each Init call, which drops the previous instance together with its fragments.
     */
    private static PageManager _instance;
    private AppCompatActivity _homeActivity;
    private FragmentManager fragmentManager;

    /**
     * Creating all Fragments Objects here
     */
    private FragmentDialer f_dialer = new FragmentDialer();
    private ActivityVoipCall f_sip_call = new ActivityVoipCall();
    private FragmentContacts f_contacts = new FragmentContacts();
    private FragmentContactsDetails f_contact_details = new FragmentContactsDetails();
    private FragmentContactPickerDialog f_dialog_contact_picker = new FragmentContactPickerDialog();
    private FragmentMessages f_messages = new FragmentMessages();
    private FragmentMessagesConversation f_messages_details = new FragmentMessagesConversation();
    private FragmentTopup f_topup = new FragmentTopup();
    private FragmentTopupConfirmation f_topup_confirm = new FragmentTopupConfirmation();
    private FragmentAddFunds f_add_funds = new FragmentAddFunds();
    private FragmentCallOptions f_call_options = new FragmentCallOptions();
    private FragmentRates f_rates = new FragmentRates();
    private FragmentInviteFriends f_invite_friends = new FragmentInviteFriends();
    private FragmentAboutUs f_about_us = new FragmentAboutUs();
    private FragmentRecentCalls f_recent_calls = new FragmentRecentCalls();
    private FragmentBillingUpdate f_billing_update = new FragmentBillingUpdate();

    /**
     * Each constant maps to one fragment field in getFragment.
     */
    public enum PAGE {
        DIALER,
        CONTACTS,
        CONTACT_DETAILS,
        MESSAGES,
        MESSAGES_DETAILS,
        TOPUP,
        TOPUP_CONFIRM,
        ADD_FUNDS,
        CALL_OPTIONS,
        RATES,
        INVITE_FRIENDS,
        ABOUT_US,
        RECENT_CALLS,
        BILLING_UPDATE
    }

    private PageManager(AppCompatActivity homeActivity) {
        _homeActivity = homeActivity;
        fragmentManager = _homeActivity.getSupportFragmentManager();
        // The activity's layout must already be set, because InitTabs looks up its views at this
        // point.
        InitTabs();
    }

    public static void Init(AppCompatActivity homeActivity) {
        _instance = new PageManager(homeActivity);
    }

    private void InitTabs() {
        TabLayout tabs = _homeActivity.findViewById(R.id.tabs);
        // The tab layout must already hold at least four tabs, since getTabAt returns null for a
        // missing one. The PAGE stored as the tag is what the listener reads back.
        tabs.getTabAt(0).setTag(PAGE.DIALER).setIcon(R.drawable.ic_tab_dialpad);
        tabs.getTabAt(1).setTag(PAGE.CONTACTS).setIcon(R.drawable.ic_tab_contacts);
        tabs.getTabAt(2).setTag(PAGE.TOPUP).setIcon(R.drawable.ic_tab_topup);
        tabs.getTabAt(3).setTag(PAGE.ADD_FUNDS).setIcon(R.drawable.ic_tab_add_funds);
        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setPage((PageManager.PAGE) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting a tab calls setPage again. If the tab's root page is already shown
                // nothing happens, but from a page pushed on top it returns to the root and clears
                // the back stack.
                setPage((PageManager.PAGE) tab.getTag());
            }

        });
    }

    /**
     * Passes no bundle and no back stack entry, so the back stack is cleared.
     */
    public static void setPage(PAGE page) {
        setPage(page, null, false);
    }

    public static void setPage(PAGE page, Bundle bundle, Boolean animate) {
        boolean clearMenu = false;
        // Tab pages and their sub-pages clear the drawer's checked item; the other pages
        // (messages, call options, rates, invite, about, billing) leave it checked.
        if (page.equals(PAGE.DIALER) ||
                page.equals(PAGE.RECENT_CALLS) ||
                page.equals(PAGE.CONTACTS) ||
                page.equals(PAGE.CONTACT_DETAILS) ||
                page.equals(PAGE.ADD_FUNDS) ||
                page.equals(PAGE.TOPUP) ||
                page.equals(PAGE.TOPUP_CONFIRM))
            clearMenu = true;
        // Init must have run, because _instance is dereferenced here.
        _instance.replaceFragment(getFragment(page), bundle, clearMenu, animate);
    }

    /**
     * The Timer's single task ends its thread and hands setPage to the main thread, where views
     * may be touched.
     */
    public static void setPageAfterMs(PAGE Page, long ms) {
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            public void run() {
                t.cancel();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        setPage(Page);
                    }
                });
            }
        }, ms);
    }

    /**
     * Returns the same fragment object on every call for a page, so a fragment's fields persist
     * across visits. Each PAGE constant has its own case, so default matters only if a constant is
     * added, and then it returns null.
     */
    public static Fragment getFragment(PAGE page) {
        Fragment f = null;
        switch (page) {
            case DIALER:
                f = _instance.f_dialer;
                break;

            case CONTACTS:
                f = _instance.f_contacts;
                break;

            case CONTACT_DETAILS:
                f = _instance.f_contact_details;
                break;

            case MESSAGES:
                f = _instance.f_messages;
                break;

            case MESSAGES_DETAILS:
                f = _instance.f_messages_details;
                break;

            case TOPUP:
                f = _instance.f_topup;
                break;

            case TOPUP_CONFIRM:
                f = _instance.f_topup_confirm;
                break;

            case ADD_FUNDS:
                f = _instance.f_add_funds;
                break;

            case CALL_OPTIONS:
                f = _instance.f_call_options;
                break;

            case RATES:
                f = _instance.f_rates;
                break;

            case INVITE_FRIENDS:
                f = _instance.f_invite_friends;
                break;

            case ABOUT_US:
                f = _instance.f_about_us;
                break;

            case RECENT_CALLS:
                f = _instance.f_recent_calls;
                break;

            case BILLING_UPDATE:
                f = _instance.f_billing_update;
                break;

            default:
                break;
        }
        return f;
    }

    /**
     * The animate flag does not pick an animation, since the open transition is set either way. It
     * decides whether the page is pushed onto the back stack or whether the stack is cleared
     * first.
     */
    private void replaceFragment(Fragment f, Bundle bundle, Boolean clearMenu, Boolean animate) {
        Logging.logDebug("PageManager.replaceFragment", "Replace fragment with:" + f.getClass().getSimpleName());
        // Fragments are compared by identity, and because they are reused, asking for the page
        // already in main_frame does nothing and its bundle is not applied.
        if (getCurrentFragment() != f) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Arguments are replaced only when a bundle is given, so a page otherwise keeps the
            // last bundle it was shown with.
            if (bundle != null)
                f.setArguments(bundle);
            transaction.replace(R.id.main_frame, f);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            if (animate)
                transaction.addToBackStack(null);
            else {
                // Pop all fragments
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            // commitAllowingStateLoss lets a page change run even after the activity's state is
            // saved, but such a change can be lost if the activity is later restored.
            transaction.commitAllowingStateLoss();
            Logging.logDebug("PageManager.replaceFragment", "New fragment replaced:" + f.getClass().getSimpleName());
            // The drawer check is cleared only when the page actually changes.
            if (clearMenu) clearMenuSelection();
        } else {
            Logging.logDebug("PageManager.replaceFragment", "Fragment already visible:" + f.getClass().getSimpleName());
        }
    }

    /**
     * The fragment now shown in main_frame. Returns null when no fragment is attached.
     */
    private Fragment getCurrentFragment() {
        return fragmentManager.findFragmentById(R.id.main_frame);
    }

    public static void goBack() {
        // Pops the whole back stack rather than one entry, so it returns to the page shown when
        // the stack was last cleared.
        _instance.fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * An empty title shows the dialer heading in place of the text title; any other title hides
     * the heading and is shown as text.
     */
    public static void setTitle(String title) {
        TextView txtTitle = _instance._homeActivity.findViewById(R.id.txtTitle);
        FrameLayout l_dialer_title = _instance._homeActivity.findViewById(R.id.l_DialerHeading);
        if (title.isEmpty()) {
            l_dialer_title.setVisibility(View.VISIBLE);
            txtTitle.setVisibility(View.GONE);
        } else {
            l_dialer_title.setVisibility(View.GONE);
            txtTitle.setVisibility(View.VISIBLE);
            txtTitle.setText(title);
        }
    }

    /**
     * Unchecks only the first checked item and then stops, which fits a menu with at most one
     * checked item.
     */
    private void clearMenuSelection() {
        NavigationView nv = _homeActivity.findViewById(R.id.nav_view);
        Menu menu = nv.getMenu();
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).isChecked()) {
                menu.getItem(i).setChecked(false);
                break;
            }
        }
    }

    /**
     * SHOW DIALOG POP UP FRAGMENTS
     **/
    public static void showContactPicker(Fragment targetFragment, String tag) {
        // Request code 1 identifies the picker's result to the target fragment. The same dialog
        // instance is reused on every call; it is added at once, so a second tap while it is
        // still shown is ignored.
        if (_instance.f_dialog_contact_picker.isAdded()) return;
        _instance.f_dialog_contact_picker.setTargetFragment(targetFragment, 1);
        _instance.f_dialog_contact_picker.showNow(_instance.fragmentManager, tag);
    }

    /**
     * Unlike showContactPicker, show commits asynchronously and makes no isAdded check. A null
     * target leaves any target set earlier on the same dialog in place.
     */
    private static void displayDialogFragment(DialogFragment dialogFragment, Fragment targetFragment, String tag) {
        if (targetFragment != null) dialogFragment.setTargetFragment(targetFragment, 1);
        dialogFragment.show(_instance.fragmentManager, tag);
    }

    /**
     * MULTI FRAGMENT USE UTILITIES
     **/
    public static void LoadMessageDetails(String ContactPerson, String PhoneNumber, String PhotoUrl) {
        // The keys Name, PhoneNo and PhotoUri are the ones the conversation page reads. The page
        // is pushed onto the back stack so that back returns to the page below, and if the
        // conversation page is already shown the new bundle is dropped.
        Bundle bundle = new Bundle();
        bundle.putString("Name", ContactPerson);
        bundle.putString("PhoneNo", PhoneNumber);
        bundle.putString("PhotoUri", PhotoUrl);
        setPage(PAGE.MESSAGES_DETAILS, bundle, true);
    }
}
