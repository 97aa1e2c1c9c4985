/*
 * Runs a phone keypad screen that builds the number in numString and copies it to the display
 * after every change. The digit, star, hash and backspace keys react on touch-down through one
 * shared listener. Each key plays a DTMF tone and appends a character, up to 20. A long press on
 * backspace clears everything. The dial button places a call through CallManager when at least
 * seven characters are entered; with an empty display it instead recalls the last dialed number.
 * Another screen can prefill the number through the NumberToDial argument.
 */
package ca.pelvoria.Activities;

import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ca.pelvoria.R;

import evviVel.Controllers.CallManager;
import evviVel.Controllers.FireBase_Analytics;
import evviVel.Controllers.PageManager;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.ToneManager;
import evviVel.Utilities.Utils;

/**
 * Class to show the Dialer Screen
 */
public class FragmentDialer extends Fragment {
    /**
     * The number being typed; the text view only mirrors it, and onResume restores the display
     * from it.
     */
    private StringBuilder numString = null;

    private TextView txtPhoneNumber;
    private LinearLayout btnCallLog = null;
    private LinearLayout btnDial = null;
    private LinearLayout btnBackSpace = null;

    /**
     * Keys wired to the ButtonClick touch listener; backspace is included so it reacts on
     * touch-down like the digits.
     */
    private int[] btnIdList={
            R.id.btnOne,
            R.id.btnTwo,
            R.id.btnThree,
            R.id.btnFour,
            R.id.btnFive,
            R.id.btnSix,
            R.id.btnSeven,
            R.id.btnEight,
            R.id.btnNine,
            R.id.btnStar,
            R.id.btnZero,
            R.id.btnHash,
            R.id.btnBackSpace
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_dialer, container, false);

        //Set the title
        PageManager.setTitle("");

        //Initialize objects
        numString = new StringBuilder();

        txtPhoneNumber = rootView.findViewById(R.id.txtPhoneNumber);
        btnCallLog = rootView.findViewById(R.id.btnCallLog);
        btnDial = rootView.findViewById(R.id.btnDial);
        btnBackSpace = rootView.findViewById(R.id.btnBackSpace);

        //Update the Phone number if passed to this screen
        Bundle args = getArguments();
        // Another screen can pass a number to prefill under NumberToDial; it is taken once, as the
        // dialer keeps these arguments for its later visits.
        if (args != null) {
            if (args.containsKey("NumberToDial")) {
                numString.append(args.getString("NumberToDial"));
                args.remove("NumberToDial");

                txtPhoneNumber.setText(numString);
            }
        }

        //Add Key press listeners
        for (int button:btnIdList) {
            // Touch listeners, not click listeners, so the tone and the digit happen as soon as
            // the key is pressed.
            rootView.findViewById(button).setOnTouchListener(ButtonClick);
        }

        btnCallLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Open the Call Log fragment
                PageManager.setPage(PageManager.PAGE.RECENT_CALLS);
            }
        });

        btnDial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With text present, numbers of 7 or more characters are dialed and shorter ones
                // get a warning. With an empty display, the button recalls the last dialed number.
                if(!txtPhoneNumber.getText().toString().trim().isEmpty()) {
                    if (txtPhoneNumber.getText().toString().length() > 6) {
                        CallManager.doCall(getActivity(), txtPhoneNumber.getText().toString(), null);
                    } else {
                        Utils.showToast(Lang.DIALER_MSG_ENTERVALIDPHONENO);
                    }
                } else {
                    // Recalls the last number only when it is 20 characters or fewer, the same
                    // limit the keypad enforces, and then shows it without dialing.
                    String strLastNo = UserPref.getLastDialedNo();
                    if(!strLastNo.isEmpty()) {
                        if (strLastNo.length() < 21) {
                            numString.append(strLastNo);
                            txtPhoneNumber.setText(numString);
                        }
                    } else {
                        //If noting to show in display then show Suggestion
                        Utils.showToast(Lang.DIALER_MSG_PLEASEDIAL);
                    }
                }
            }
        });

        // Clears the whole number. This works because the touch listener returns false and leaves
        // the long press to the view's own handling.
        btnBackSpace.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                numString.delete(0, numString.length());
                txtPhoneNumber.setText(numString);

                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the display from numString when the page comes back into view.
        txtPhoneNumber.setText(numString);

        //Initiate FireBase Analytics
        FireBase_Analytics.setScreen(getActivity(), "Dialer", this.getClass().getSimpleName());
    }

    /**
     * Plays the key's tone and appends its character, but only while the number is under 20
     * characters; at 20 the press is ignored.
     */
    private void UpdateNumberGenerateTone(int toneNumber, String key){
        if(numString.length() < 20) {
            ToneManager.playTone(toneNumber);

            numString.append(key);
            txtPhoneNumber.setText(numString);
        }
    }

    /**
     * One listener shared by all keypad buttons, which picks the key from the touched view's id.
     */
    View.OnTouchListener ButtonClick= new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Only the press itself counts; move and release events for the same touch are
            // ignored.
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
            {
                switch (view.getId()) {
                    case R.id.btnOne:
                        UpdateNumberGenerateTone(ToneGenerator.TONE_DTMF_1, "1");
                        break;

                    case R.id.btnTwo:
                        UpdateNumberGenerateTone(ToneGenerator.TONE_DTMF_2, "2");
                        break;

                    case R.id.btnThree:
                        UpdateNumberGenerateTone(ToneGenerator.TONE_DTMF_3, "3");
                        break;

                    case R.id.btnFour:
                        UpdateNumberGenerateTone(ToneGenerator.TONE_DTMF_4, "4");
                        break;

                    case R.id.btnFive:
                        UpdateNumberGenerateTone(ToneGenerator.TONE_DTMF_5, "5");
                        break;

                    case R.id.btnSix:
                        UpdateNumberGenerateTone(ToneGenerator.TONE_DTMF_6, "6");
                        break;

                    case R.id.btnSeven:
                        UpdateNumberGenerateTone(ToneGenerator.TONE_DTMF_7, "7");
                        break;

                    case R.id.btnEight:
                        UpdateNumberGenerateTone(ToneGenerator.TONE_DTMF_8, "8");
                        break;

                    case R.id.btnNine:
                        UpdateNumberGenerateTone(ToneGenerator.TONE_DTMF_9, "9");
                        break;

                    case R.id.btnZero:
                        UpdateNumberGenerateTone(ToneGenerator.TONE_DTMF_0, "0");
                        break;

                    // TONE_DTMF_P and TONE_DTMF_S are the ToneGenerator tones for the pound and
                    // star keys.
                    case R.id.btnHash:
                        UpdateNumberGenerateTone(ToneGenerator.TONE_DTMF_P, "#");
                        break;

                    case R.id.btnStar:
                        UpdateNumberGenerateTone(ToneGenerator.TONE_DTMF_S, "*");
                        break;

                    case R.id.btnBackSpace:
                        if(numString.length() > 0) {
                            // Backspace plays the D tone and only acts when there is something to
                            // delete.
                            ToneManager.playTone(ToneGenerator.TONE_DTMF_D);

                            numString.deleteCharAt(numString.length() - 1);
                            txtPhoneNumber.setText(numString);
                        }
                }
            }

            // Returning false leaves the touch unconsumed, so the view's own click and long-click
            // handling still run, including the long-press clear on backspace.
            return false;
        }
    };

    /**
     * Appends the clicked view's tag text directly to the displayed number, without touching
     * numString.
     */
    public void dialPadClick(View v){
        txtPhoneNumber.append(v.getTag().toString());
    }
}
