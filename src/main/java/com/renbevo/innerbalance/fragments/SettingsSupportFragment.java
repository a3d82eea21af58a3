/*
 * Shows the support contact screen. Tapping a phone entry opens the dialer with that entry's
 * displayed text as the number. Tapping an email entry opens an email app chooser addressed to
 * that entry's displayed text, with a fixed subject and a body listing the account email, device
 * maker and model, Android release and app version. onCreateView finds the six contact views and
 * registers this fragment as their shared click listener, so onClick tells them apart by view id.
 * The numbers and addresses come only from the layout's text, not from code.
 */
package com.renbevo.innerbalance.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.utils.SessionPreference;

public class SettingsSupportFragment extends Fragment implements View.OnClickListener
{
    /**
     * Holds the one instance handed out by getInstance; once created it is reused for every later
     * request.
     */
    private static SettingsSupportFragment settingsResetFragment;

    SessionPreference sessionPreference;

    TextView txtGlobalEmail;
    TextView txtGlobalCall;
    TextView txtUSCall;
    TextView txtGermanyCall;
    TextView txtFranceEmail;
    TextView txtGermanyEmail;

    /**
     * Set in onCreateView; onClick reads its user email for the Account line, so views must be
     * created before any email entry can be tapped.
     */
    IBApplication ibApplication;

    /**
     * Creates the fragment on the first call only; later calls return the same object.
     */
    public static SettingsSupportFragment getInstance()
    {
        if (settingsResetFragment == null)
            settingsResetFragment = new SettingsSupportFragment();

        return settingsResetFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here (false), because the fragment manager adds the returned
        // view to the container itself.
        View rootView = inflater.inflate(R.layout.fragment_settings_support, container, false);

        // The host activity's Application is cast to IBApplication, so this fragment only works
        // inside this app's own application class.
        ibApplication = (IBApplication) getActivity().getApplication();

        // Each contact view both shows the number or address and supplies it to onClick, so
        // editing the layout text changes where calls and emails go.
        txtGlobalCall = rootView.findViewById(R.id.support_global_call);
        txtGlobalCall.setOnClickListener(this);

        txtUSCall = rootView.findViewById(R.id.support_us_canada_call);
        txtUSCall.setOnClickListener(this);

        txtGermanyCall = rootView.findViewById(R.id.support_germany_call);
        txtGermanyCall.setOnClickListener(this);

        txtGlobalEmail = rootView.findViewById(R.id.support_global_email);
        txtGlobalEmail.setOnClickListener(this);

        txtFranceEmail = rootView.findViewById(R.id.support_email_france);
        txtFranceEmail.setOnClickListener(this);

        txtGermanyEmail = rootView.findViewById(R.id.support_email_germany);
        txtGermanyEmail.setOnClickListener(this);

        // The back row is only made visible on phones; elsewhere it keeps the layout's visibility,
        // though its click listener is attached either way.
        if (BaseActivity.isPhone())
            rootView.findViewById(R.id.vgBack_settings_reset).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.vgBack_settings_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping the back stack returns to whatever screen was shown before this one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // One listener serves all six contact views, so the view id picks the branch; an id
        // matching none of them does nothing.
        int id = v.getId();
        if (id == R.id.support_global_call) {
            // ACTION_DIAL only opens the dialer with the number filled in and leaves placing the
            // call to the user.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + txtGlobalCall.getText()));
            getActivity().startActivity(intent);
        } else if (id == R.id.support_us_canada_call) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + txtUSCall.getText()));
            getActivity().startActivity(intent);
        } else if (id == R.id.support_germany_call) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + txtGermanyCall.getText()));
            getActivity().startActivity(intent);
        } else if (id == R.id.support_global_email) {
            // Stays "Unknown" if the package lookup throws NameNotFoundException.
            String versionName = "Unknown";
            try {
                versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                // Drops a leading v, so "v2.3.1" becomes "2.3.1"; the startsWith check makes
                // replaceFirst hit that leading letter.
                if (versionName.startsWith("v")) {
                    versionName = versionName.replaceFirst("v", "");
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            // Placeholder used when the application's user has no email.
            String user = "<User not logged-in>";
            if (ibApplication.user.email != null) {
                user = ibApplication.user.email;
            }
            // Body order: account, blank line, device, Android release, app version, blank line,
            // then a prompt for the user's description.
            String support = "Account: " + user + "\n\n" +
                    "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n" +
                    "Android version: " + android.os.Build.VERSION.RELEASE + "\n" +
                    "Inner Balance version: " + versionName + "\n\n" +
                    "Please provide a brief description of your technical support issue so we may direct your query to the correct team member:\n\n";

            // ACTION_SENDTO with a mailto URI limits the handlers to email apps; the address is
            // the tapped view's text.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + txtGlobalEmail.getText().toString()));
            intent.putExtra(Intent.EXTRA_SUBJECT, "Inner Balance Support Request");
            intent.putExtra(Intent.EXTRA_TEXT, support);
            // The chooser lets the user pick an email app on every tap instead of using a
            // remembered default.
            startActivity(Intent.createChooser(intent, "Send email..."));
        } else if (id == R.id.support_email_france) {
            String versionName = "Unknown";
            try {
                versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                if (versionName.startsWith("v")) {
                    versionName = versionName.replaceFirst("v", "");
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            String user = "<User not logged-in>";
            if (ibApplication.user.email != null) {
                user = ibApplication.user.email;
            }
            String support = "Account: " + user + "\n\n" +
                    "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n" +
                    "Android version: " + android.os.Build.VERSION.RELEASE + "\n" +
                    "Inner Balance version: " + versionName + "\n\n" +
                    "Please provide a brief description of your technical support issue so we may direct your query to the correct team member:\n\n";

            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + txtFranceEmail.getText().toString()));
            intent.putExtra(Intent.EXTRA_SUBJECT, "Inner Balance Support Request");
            intent.putExtra(Intent.EXTRA_TEXT, support);
            startActivity(Intent.createChooser(intent, "Send email..."));
        } else if (id == R.id.support_email_germany) {
            String versionName = "Unknown";
            try {
                versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                if (versionName.startsWith("v")) {
                    versionName = versionName.replaceFirst("v", "");
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            String user = "<User not logged-in>";
            if (ibApplication.user.email != null) {
                user = ibApplication.user.email;
            }
            String support = "Account: " + user + "\n\n" +
                    "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n" +
                    "Android version: " + android.os.Build.VERSION.RELEASE + "\n" +
                    "Inner Balance version: " + versionName + "\n\n" +
                    "Please provide a brief description of your technical support issue so we may direct your query to the correct team member:\n\n";

            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + txtGermanyEmail.getText().toString()));
            intent.putExtra(Intent.EXTRA_SUBJECT, "Inner Balance Support Request");
            intent.putExtra(Intent.EXTRA_TEXT, support);
            startActivity(Intent.createChooser(intent, "Send email..."));
        }
    }
}
