/*
 * Shows one contact's name, photo and phone numbers, using the id, name and photo URI that arrive
 * as fragment arguments. It queries the contacts provider for that contact's phone rows. Each
 * number is run through the local database, and one row view is built per number, plus a second
 * "free" row when the number is on-net and free calls are allowed. Tapping a row hands the number
 * to CallManager. The message button opens a message page for mobile numbers, and an optional
 * button asks the user to allow contact sync, which is what makes call rates show in these rows.
 */
package ca.pelvoria.Activities;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ca.pelvoria.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

import evviVel.Controllers.CallManager;
import evviVel.Controllers.ContactManager;
import evviVel.Controllers.DeviceContact;
import evviVel.Controllers.PageManager;
import evviVel.Controllers.SqlDb;
import evviVel.Preferences.App;
import evviVel.Preferences.AppSettings;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;
import evviVel.Utilities.ViewUtils;

/**
 * Class to handle the user interface functionality of the Contacts Details.
 */
public class FragmentContactsDetails extends Fragment {
    LayoutInflater layoutInflater;
    /**
     * Taken from the app-wide context when the fragment object is built, not from the hosting
     * activity.
     */
    ContentResolver contentResolver = App.context.getContentResolver();

    /**
     * NORMALIZED_NUMBER exists only from API 16 (Jelly Bean); older devices use the raw DATA
     * column. The query filter and sort order use the same column.
     */
    final String COLUMN_PHONE_NUMBER = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER : ContactsContract.CommonDataKinds.Phone.DATA;

    /**
     * Projection for the phone query; the loop reads number at 0, type at 1 and custom label at 2.
     */
    final String[] phoneColumnsList = {
            COLUMN_PHONE_NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL
    };

    String contactName;
    String photoURI;

    /**
     * Holds the phone currently being processed by the loop in onCreateView.
     */
    DeviceContact.PhoneNumber phone;

    TextView txtContactName;
    ImageView imgPhoto;
    LinearLayout ll_PhoneList;
    FrameLayout fmlPhoto;
    Button btnShowRates;

    public FragmentContactsDetails() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_contacts_details, null);

        // Kept as a field so getPhoneNumber can inflate one row per number.
        layoutInflater = getActivity().getLayoutInflater();

        //Set the title
        PageManager.setTitle(Lang.CONTACTS_HEADING);
        txtContactName = view.findViewById(R.id.txtContactName);
        imgPhoto = view.findViewById(R.id.imgPhoto);
        ll_PhoneList = view.findViewById(R.id.ll_PhoneList);
        fmlPhoto = view.findViewById(R.id.fmlPhoto);
        btnShowRates = view.findViewById(R.id.btnShowRates);
        LinearLayout background = (LinearLayout) view.findViewById(R.id.ll_Background);

        background.setBackgroundColor(UiColors.getColor(UiColors.CANVAS));

        // Reads the keys written by FragmentContacts.onItemClick; ContactId becomes the selection
        // argument of the phone query below.
        Bundle args = getArguments();
        String ContactId = args.getString("ContactId");
        contactName = args.getString("ContactName");
        photoURI = args.getString("PhotoUri");

        txtContactName.setText(contactName);

        // A contact without a photo passes null here, and the view then keeps whatever image the
        // layout gives it.
        if (photoURI != null) {
            imgPhoto.setImageURI(Uri.parse(photoURI));
        }

        // Once the user allows contact sync the button has no purpose, so it is hidden; otherwise
        // it opens a dialog offering to turn sync on.
        if(UserPref.getAllowsContactSync()) {
            //Set the Sync Button
            btnShowRates.setVisibility(View.GONE);
        } else {
            //Set the Sync Button
            ViewUtils.setBackgroundTint(btnShowRates, UiColors.getColor(UiColors.INPUT_BUTTON), PorterDuff.Mode.SRC_ATOP);

            btnShowRates.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Get Permission to Continue
                    Utils.showDialog(
                            getActivity(),
                            Lang.GEN_PERMISSION_REQUIRED,
                            Lang.PERMISSION_GET_SERVER_RATES,
                            Lang.GEN_YES,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Enable Sync for this user
                                    UserPref.setAllowsContactSync(true);

                                    //Update the Contact from the server
                                    ContactManager.SyncInBackground();

                                    //Hide the button
                                    btnShowRates.setVisibility(View.GONE);

                                    //Show toast
                                    Utils.showToast("Rates will be updated in background");
                                }
                            },
                            Lang.GEN_NO,
                            null,
                            android.R.drawable.ic_dialog_info,
                            Lang.GEN_PRIVACY_POLICY,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog's third button opens the privacy policy URL in
                                    // whatever app handles ACTION_VIEW.
                                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppSettings.PrivacyPolicyUrl)));
                                }
                            }
                    );
                }
            });
        }

        Logging.logDebug("FragmentContactsDetails.onCreateView", "Show contact with ID: " + ContactId);

        SqlDb localDb = SqlDb.getInstance(getContext());

        try {
            // Selects this contact's phone rows that have a non-null number, ordered by that
            // number.
            Cursor phones = contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    phoneColumnsList,
                    COLUMN_PHONE_NUMBER + " IS NOT NULL AND " + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                    new String[]{ContactId},
                    COLUMN_PHONE_NUMBER + " COLLATE LOCALIZED ASC");

            // Both settings are read once here and passed to every row. Rows already built keep
            // the sync flag they were given, so turning sync on through the button does not change
            // them until the view is built again.
            int CallType = UserPref.getCallType();
            boolean checked = UserPref.getAllowsContactSync();

            // getTypeLabel turns the numeric type, or the custom label when the type is custom,
            // into readable text such as "Mobile" for the PhoneNumber object.
            while (phones.moveToNext()) {
                phone = new DeviceContact.PhoneNumber(
                        ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                                App.context.getResources(),
                                phones.getInt(1),
                                phones.getString(2)
                        ).toString(),
                        phones.getString(0)
                );

                // The object returned from the local database replaces the one just built; the
                // rows below read its OnNet and Rate fields.
                phone = localDb.contactNumbers.UpdatePhoneInfo(phone);

                //Add Phone View to List
                ll_PhoneList.addView(getPhoneNumber(phone, phones.getInt(1), false, CallType,checked));

                // An on-net number gets a second row when free calls are enabled, so the same
                // number shows once as a normal call and once as a free call.
                if (phone.OnNet && AppSettings.AllowFreeCall) {
                    ll_PhoneList.addView(getPhoneNumber(phone, phones.getInt(1), true, CallType,checked));
                }
            }

            // Any exception in the query or the loop is logged and the view is still returned,
            // with whatever rows were added before the failure.
            phones.close();
        } catch (Exception e) {
            Logging.logError("FragmentContactsDetails.LoadPhoneNumbers", e);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the soft keyboard hidden whenever this page is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Builds one row for a number. PhoneType picks the type icon, CallType picks the call icon,
     * Free marks the extra free-call row, and checked decides whether a rate may be shown.
     */
    private View getPhoneNumber(DeviceContact.PhoneNumber phone, int PhoneType, boolean Free, int CallType, boolean checked) {
        View phoneRowView = layoutInflater.inflate(R.layout.list_row_contact_phone, null);

        TextView PhoneNo = (TextView) phoneRowView.findViewById(R.id.txtContRowPhoneNo);
        TextView txtRate = (TextView) phoneRowView.findViewById(R.id.txtContRowCallRate);
        ImageView imgPhone = (ImageView) phoneRowView.findViewById(R.id.imgPhoneType);
        ImageView imgCall = (ImageView) phoneRowView.findViewById(R.id.imgCallType);
        ImageButton btnMessage = (ImageButton) phoneRowView.findViewById(R.id.btnMessage);

        PhoneNo.setText(Utils.FormatPhoneNo(phone.PhoneNo));

        imgPhone.setImageResource(
                (PhoneType == ContactsContract.CommonDataKinds.Phone.TYPE_HOME) ? R.drawable.ic_phone_type_home_24 :
                        (PhoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) ? R.drawable.ic_phone_type_mobile_24 :
                                (PhoneType == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) ? R.drawable.ic_phone_type_work_24 :
                                        R.drawable.ic_phone_type_phone_24
        );

        // Local access and VoIP pick their own icons; any other value shows the call-back icon.
        imgCall.setImageResource(
                (CallType == UserPref.CALL_TYPE_LOCALACCESS) ? R.drawable.ic_call_type_local_access_36 :
                        (CallType == UserPref.CALL_TYPE_VOIP) ? R.drawable.ic_call_type_internet_36 :
                                R.drawable.ic_call_type_call_back_36
        );

        // Only a mobile number on its normal row gets a message button. Its tag holds the cleaned
        // number that the message click passes on.
        if(PhoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE && Free == false) {
            //Allow Messages only for mobile numbers
            btnMessage.setTag(Utils.cleanPhoneNo(phone.PhoneNo));
        } else {
            btnMessage.setVisibility(View.GONE);
        }

        // The "FREE" text set here is what the row's click listener later searches for to choose a
        // free call, so the two must stay in step.
        if(Free == true) {
            txtRate.setText("FREE  " + App.Name + "  call");
            txtRate.setTypeface(null, Typeface.BOLD);
            phoneRowView.setBackgroundColor(UiColors.getColor(UiColors.SIDE_BAR_BG));
        } else if(checked && phone.Rate > 0) {
            // The rate is shown in cents per minute, rounded up. A rate of 0.01234 becomes 1.234
            // and is shown as 1.24 ¢/min. Going through String.valueOf gives BigDecimal the
            // printed digits of the rate.
            BigDecimal bdRate = new BigDecimal(String.valueOf(phone.Rate));
            txtRate.setText(bdRate.multiply(new BigDecimal(100)).setScale(2, RoundingMode.CEILING) + " ¢/min");
        } else {
            // INVISIBLE rather than GONE, so the rate's space in the row layout is kept.
            txtRate.setVisibility(View.INVISIBLE);
        }

        // The click handler reads the number and rate back from the row's own text views instead
        // of from the phone object.
        phoneRowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The displayed number is formatted, so it is cleaned back into a dialable number
                // before use.
                String PhoneNo = Utils.cleanPhoneNo((String) ((TextView) view.findViewById(R.id.txtContRowPhoneNo)).getText());
                String txtRate = ((TextView) view.findViewById(R.id.txtContRowCallRate)).getText().toString();
                // A row counts as free exactly when its rate text contains "FREE", which only the
                // free row sets.
                boolean Free = txtRate.contains("FREE");

                Logging.logInfo("FragmentContactsDetails.OnClickListener", "Clicked to dial: " + PhoneNo);

                //Let the call manager handle the dial request
                if(Free == true){
                    // A free call prefixes 999 to the number and passes the VoIP call type; a normal
                    // call passes null.
                    CallManager.doCall(getActivity(), "999" + PhoneNo, UserPref.CALL_TYPE_VOIP);
                } else {
                    CallManager.doCall(getActivity(), PhoneNo, null);
                }
            }
        });

        btnMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logging.logInfo("FragmentContactsDetails.btnMessage.OnClickListener", "Clicked to Message: " + view.getTag());
                // Opens the message page with the contact's name and photo and the number stored
                // in the button's tag.
                PageManager.LoadMessageDetails(contactName, (String) view.getTag(), photoURI);
            }
        });

        return phoneRowView;
    }
}
