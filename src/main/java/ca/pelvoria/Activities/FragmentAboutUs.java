/*
 * Builds an about screen. onCreateView inflates the layout, binds the views and applies theme
 * colors, then loadValues fills them from static settings and language strings. The privacy button
 * opens a browser only when a policy URL is set, and is hidden otherwise. The about text is
 * wrapped in HTML as an upward-scrolling marquee inside a transparent WebView. The phone number
 * becomes tappable only when its text is longer than nine characters, and with dialer permission
 * it asks for confirmation before calling.
 */
package ca.pelvoria.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ca.pelvoria.R;

import evviVel.Controllers.PageManager;
import evviVel.Objects.AppPermissions;
import evviVel.Preferences.App;
import evviVel.Preferences.AppSettings;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Utilities.Utils;
import evviVel.Utilities.ViewUtils;

public class FragmentAboutUs extends Fragment {
    private TextView txtAppName, txtAppVersion, txtCopyRights, txtWebSite, txtCstService, txtCsPhone;
    private Button btnPrivacyPolicy;
    private WebView wvuAbout;
    public FragmentAboutUs() {
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout attributes are not resolved against
        // the container; the fragment manager attaches the returned view itself.
        final View rootView = inflater.inflate(R.layout.frag_about_us, null);
        PageManager.setTitle(App.Name);

        txtAppName = (TextView) rootView.findViewById(R.id.txtAppName);
        txtAppVersion = (TextView) rootView.findViewById(R.id.txtAppVersion);
        txtCopyRights = (TextView) rootView.findViewById(R.id.txtCopyRights);
        txtWebSite = (TextView) rootView.findViewById(R.id.txtWebSite);
        txtCstService = (TextView) rootView.findViewById(R.id.txtCstService);
        txtCsPhone = (TextView) rootView.findViewById(R.id.txtCsPhone);
        btnPrivacyPolicy = (Button) rootView.findViewById(R.id.btnPrivacyPolicy);
        wvuAbout = (WebView) rootView.findViewById(R.id.wvuAbout);

        LinearLayout ll_Background = (LinearLayout) rootView.findViewById(R.id.ll_Background);
        ll_Background.setBackgroundColor(UiColors.getColor(UiColors.CANVAS));


        ViewUtils.setBackgroundTint(this.btnPrivacyPolicy, UiColors.getColor(UiColors.INPUT_BUTTON), PorterDuff.Mode.SRC_ATOP);
        this.txtWebSite.setTextColor(UiColors.getColor(UiColors.SUB_TITLE));
        this.wvuAbout.setBackgroundColor(Color.TRANSPARENT);
        // Must run after every field above is bound, because loadValues dereferences each of them.
        loadValues();
        return rootView;
    }

    private void loadValues() {
        this.txtAppName.setText(AppSettings.AppDescription);
        this.txtAppVersion.setText(Lang.ABOUTUS_LBL_VERSION + ": " + App.version);
        // A TextView shows the entity text literally, so it is swapped for the symbol itself.
        this.txtCopyRights.setText(AppSettings.CopyRight.replace("&copy;", "©"));
        this.txtWebSite.setText(AppSettings.WebSite.replace("www.", "http://www."));
        this.txtCstService.setText(Lang.ABOUTUS_LBL_CUSTSERVICE + ":  ");
        this.txtCsPhone.setText(AppSettings.CS_Phone);
        // A null or empty URL takes the else branch, where GONE hides the button and it also takes
        // no layout space.
        if(AppSettings.PrivacyPolicyUrl != null && !AppSettings.PrivacyPolicyUrl.isEmpty()) {
            this.btnPrivacyPolicy.setText(Lang.GEN_PRIVACY_POLICY);
            this.btnPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppSettings.PrivacyPolicyUrl)));
                }
            });
        } else {
            this.btnPrivacyPolicy.setVisibility(View.GONE);
        }
        // AboutText is concatenated without escaping, so any markup it contains is rendered by the
        // WebView.
        String htmlText = "<html><body style='padding:7px;'><MARQUEE scrollamount='2' direction='up' style='text-align:justify;height:100%;'>" + AppSettings.AboutText + "</MARQUEE></body></html>";
        // Handed over as is: loadData would read it as a URL-encoded data URL, where "#" ends the
        // text and "%" starts an escape.
        wvuAbout.loadDataWithBaseURL(null, htmlText, "text/html", "UTF-8", null);
        // Counts every displayed character, separators included, so "555-1234" (8) stays inert
        // while "555-123-4567" (12) gets the listener.
        if(this.txtCsPhone.getText().length() > 9) {
            this.txtCsPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without the permission the tap does nothing, and this listener makes no
                    // permission request.
                    if (AppPermissions.hasPermissions(AppPermissions.PermissionContext.DIALER_CALL_PHONE)) {
                        Utils.showDialog(getContext(),
                                "Are you sure you want to dial this number using your phone?", "Yes",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        // The number is cleaned from the settings value, not from
                                        // the displayed text, and ACTION_CALL places the call
                                        // directly instead of opening the dialer.
                                        final Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Utils.cleanPhoneNo(AppSettings.CS_Phone)));
                                        getContext().startActivity(callIntent);
                                    }
                                }, "No", null);
                    }
                }
            });
        }
    }
}
