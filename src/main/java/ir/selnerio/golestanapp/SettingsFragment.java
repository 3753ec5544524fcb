/*
 * A preference screen with two modes, chosen by the first argument. onCreate stores the mode in
 * type and loads the matching XML, and onCreateView reads type to decide which preferences to
 * wire, so the two must run in that order. In "save" mode it lists notes from the stored "notes"
 * setting and shows the saved username and masked password, which the user can edit or clear.
 * Otherwise it fetches the account from "AppV"/"getUserInfo" on a worker thread and enables the
 * fields once that succeeds. An edited full name is sent with "updateUserInfo", and the screen
 * also shows the user id and app version.
 */
package ir.selnerio.golestanapp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import ir.selnerio.golestanapp.utils.Configs;
import ir.selnerio.golestanapp.utils.Utils;
import ir.selnerio.golestanapp.utils.WebService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Set to "save" only in onCreate; the empty default lets onCreateView call equals on it
     * without a null check.
     */
    String type = "";

    private OnFragmentInteractionListener mListener;

    public SettingsFragment() {
    }

    public static SettingsFragment newInstance(String param1, String param2) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // The null check comes first so that an absent argument selects the general settings
        // instead of throwing.
        if(mParam1 != null && mParam1.equals("save")) {
            // Preferences must be added here, before onCreateView looks them up by key.
            addPreferencesFromResource(R.xml.save_settings);
            type = "save";
        } else {
            addPreferencesFromResource(R.xml.settings);
        }

        Bundle params = new Bundle();
        params.putString("item_name", "Settings");
        Utils.logFirebaseEvent(getActivity(), "page_view", params);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        if(type.equals("save")) {
            // prepare special save options
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // append notes:
            PreferenceCategory mCategory = (PreferenceCategory) this.getPreferenceScreen().findPreference("Golestan");
            JSONArray list;
            // The stored value is expected as an object whose "SAVE" array holds entries with a
            // "text" field; a null setting skips the notes.
            String notes_string = Configs.sql.loadSetting("notes");
            if (notes_string != null) {
                try {
                    JSONObject notes = new JSONObject(notes_string);
                    list = notes.getJSONArray("SAVE");
                    // Each note becomes a non-selectable preference with a warning icon, ordered
                    // by its index, e.g. entries 0 and 1 appear in array order.
                    for (int i=0; ((list != null) && (i < list.length())); i++) {
                        JSONObject obj = list.getJSONObject(i);
                        // Literal backslash-n sequences in the stored text are turned into real
                        // line breaks.
                        String text = obj.getString("text").replace("\\n", "\n");
                        Preference pref = new Preference(getActivity());
                        pref.setIcon(R.drawable.ic_warning_margined);
                        pref.setSummary(text);
                        pref.setSelectable(false);
                        pref.setOrder(i);
                        mCategory.addPreference(pref);
                    }

                    // puting this category to bottom of page
                    mCategory.setOrder(Integer.MAX_VALUE);
                } catch (JSONException e) {
                    // On malformed JSON, notes added before the failure stay, and the category
                    // keeps its original order.
                    e.printStackTrace();
                }
            }

            // saved pass:
            getPreferenceManager().findPreference("saved_username").setSummary(prefs.getString("saved_username", "---"));
            // Only a masked form of the stored password is shown, via maskPassword.
            getPreferenceManager().findPreference("saved_password").setSummary(maskPassword(prefs.getString("saved_password", null)));

            // Shared by the username and password fields, and returning true lets the preference
            // persist the new value. An empty string is stored, and its summary becomes "---". A
            // non-empty value also ticks the save_pass checkbox. A non-String value or any
            // exception returns false, which rejects the change.
            Preference.OnPreferenceChangeListener credentialsListener = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    try
                    {
                        if (newValue instanceof String)
                        {
                            String newStringValue = (String) newValue;
                            if(newStringValue.length() == 0)
                                newStringValue = "---";
                            else
                                ((CheckBoxPreference) getPreferenceManager().findPreference("save_pass")).setChecked(true);

                            // The password summary is masked from the raw value, so "" shows "---"
                            // and anything else shows asterisks.
                            if ("saved_password".equals(preference.getKey()))
                                preference.setSummary(maskPassword((String) newValue));
                            else
                                preference.setSummary(newStringValue);
                            return true;
                        }
                        else
                            return false;
                    }
                    catch (Exception ex)
                    {
                        return false;
                    }
                }

            };

            getPreferenceManager().findPreference("saved_username").setOnPreferenceChangeListener(credentialsListener);
            getPreferenceManager().findPreference("saved_password").setOnPreferenceChangeListener(credentialsListener);

            // Returning true marks the click as handled; nothing is removed until the user
            // confirms in the dialog.
            getPreferenceManager().findPreference("clear_credentials").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // ask for confirmation
                    new AlertDialog.Builder(getActivity())
                            .setTitle("حذف اطلاعات ذخیره‌سازی شده")
                            .setMessage("آیا از حذف اطلاعات ذخیره‌سازی شده اطمینان دارید؟")
                            .setPositiveButton("بله", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // remove and clear all items
                                    SharedPreferences.Editor e = prefs.edit();
                                    e.remove("saved_username");
                                    e.remove("saved_password");
                                    // apply writes asynchronously; the summaries below are reset
                                    // straight away without waiting for it.
                                    e.apply();

                                    getPreferenceManager().findPreference("saved_username").setSummary("---");
                                    getPreferenceManager().findPreference("saved_password").setSummary("---");
                                }
                            }).setNegativeButton("خیر", null).show();
                    return true;
                }
            });
        }

        else {
            // Both fields stay disabled until getUserInfo returns a success status.
            getPreferenceManager().findPreference("user_fullname").setEnabled(false);
            getPreferenceManager().findPreference("user_cell").setEnabled(false);


            // Any failure in the request or in parsing is swallowed here, which leaves both fields
            // disabled.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final JSONObject params = new JSONObject();
                        params.put("app_id", Configs.user_id);
                        params.put("rand", Configs.user_rand);

                        final String strRes = WebService.sendRequest(getActivity(), "AppV", "getUserInfo", params);
                        final JSONObject result = new JSONObject(strRes);

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Only status "success" fills and enables the fields; any
                                    // other status shows a toast instead.
                                    if (result.getString("status").equals("success")) {
                                        final EditTextPreference pref_fullname = (EditTextPreference) getPreferenceManager().findPreference("user_fullname");
                                        pref_fullname.setSummary(result.getString("fullname") + " ");
                                        pref_fullname.setText(result.getString("fullname"));
                                        // An empty name shows a red snackbar and returns false, so
                                        // the stored value is unchanged. Otherwise the update is
                                        // sent on a new thread and true is returned at once, so
                                        // the preference saves the name before the server answers.
                                        // The server's reply is not read.
                                        pref_fullname.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                                            @Override
                                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                                if (newValue instanceof String) {
                                                    final String newStringValue = (String) newValue;
                                                    if (newStringValue.length() == 0) {
                                                        Snackbar snackbar = Snackbar.make(getView(), "نام و نام خانوادگی نادرست است.", Snackbar.LENGTH_SHORT);
                                                        View sbView = snackbar.getView();
                                                        // The snackbar text view is looked up defensively
                                                        // and only recoloured when it is found.
                                                        if (sbView != null && sbView.findViewById(R.id.snackbar_text) != null)
                                                            ((TextView) sbView.findViewById(R.id.snackbar_text)).setTextColor(Color.RED);
                                                        snackbar.show();
                                                        return false;
                                                    } else {
                                                        try {
                                                            // These keys are added to the same params object
                                                            // used for getUserInfo, so the update also carries
                                                            // app_id and rand.
                                                            params.put("type", "fullname");
                                                            params.put("fullname", newStringValue);
                                                        } catch (JSONException ex) {
                                                        }

                                                        new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                WebService.sendRequest(getActivity(), "AppV", "updateUserInfo", params);
                                                                // Read again after the request; a null activity
                                                                // means the fragment detached, and the UI update is
                                                                // skipped.
                                                                Activity a = getActivity();
                                                                if (a != null) {
                                                                    a.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            pref_fullname.setSummary(newStringValue);
                                                                            pref_fullname.setText(newStringValue);
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        }).start();

                                                        return true;
                                                    }
                                                } else
                                                    return false;
                                            }

                                        });
                                        pref_fullname.setEnabled(true);

                                        Preference pref_cell = getPreferenceManager().findPreference("user_cell");
                                        pref_cell.setSummary(result.getString("cell") + " ");
                                        pref_cell.setEnabled(true);
                                    } else {
                                        Toast.makeText(getActivity(), "ورود به گلستان:\nخطا در دریافت اطلاعات حساب", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException ex) {
                                }
                            }
                        });
                    } catch (Exception ex) {

                    }
                }
            }).start();

            // Parsing and re-formatting normalizes the id, e.g. "007" is shown as "7".
            if (Configs.user_id != null)
                getPreferenceManager().findPreference("user_id").setSummary(Integer.toString(Integer.parseInt(Configs.user_id)));

            String versionName = "";
            try {
                // versionName stays empty if there is no activity or the package lookup fails.
                if (getActivity() != null)
                    versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            getPreferenceManager().findPreference("app_version").setSummary(versionName);
        }

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    /**
     * Returns "---" for null or empty input and a fixed eight asterisks otherwise, so "abc" and a
     * long password look the same.
     */
    private static String maskPassword(String value) {
        if (value == null || value.length() == 0)
            return "---";
        return "********";
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is kept only when the host context implements the interface.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so no reference to the old host is kept.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracks the screen on every resume.
        Utils.doTrack("اطلاعات کاربری شما");
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
