/*
 * Builds the home screen: a button that opens the server list, account details (cell, app version,
 * charge, extra message) read from Configs, and an image slider of promotional slides.
 * onCreateView fills the static views and then starts a background thread that first draws the
 * slider from the cached list in the "slider" setting, then calls requestSlider to fetch a fresh
 * list and any missing images. prepareSlider reads the setting and the files under
 * filesDir/sliders, then posts all view changes to the UI thread. Each slide's action string is
 * dispatched on click to a browser, an alert dialog or another app screen.
 */
package ir.selnerio.golestanapp;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;

import ir.selnerio.golestanapp.utils.Configs;
import ir.selnerio.golestanapp.utils.Utils;
import ir.selnerio.golestanapp.utils.WebService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link HomeFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link HomeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HomeFragment extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Copies of the factory arguments; they stay null when the fragment was built without
     * arguments.
     */
    private String mParam1;
    private String mParam2;

    /**
     * Host activity, set in onAttach only if it implements the listener interface, and cleared in
     * onDetach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Assigned only on the UI thread inside prepareSlider, so it is null until the first slider
     * render has run; onResume and onStop check for that.
     */
    SliderLayout mSlider;

    public HomeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance(String param1, String param2) {
        // Packs both strings into the arguments Bundle, which the framework keeps when it
        // recreates the fragment, so onCreate reads them from there.
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when the fragment was made with the bare constructor rather than
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // log page view
        Bundle data = new Bundle();
        // Logged on every onCreate, so a fragment recreated after a configuration change logs
        // another page view.
        data.putString("item_name", "Home");
        Utils.logFirebaseEvent(getActivity(), "page_view", data);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_home, container, false);

        // enter golestan button
        view.findViewById(R.id.home_enter_golestan_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When Utils reports a forced update, the click does nothing and the server list
                // is not opened.
                if (Utils.isUpdateForced(getActivity())) {
                    return;
                }

                FragmentManager fragmentManager = getActivity().getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Arguments are enter, exit, pop-enter and pop-exit animators, so going back plays
                // the right-hand flip.
                fragmentTransaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out, R.animator.card_flip_right_in, R.animator.card_flip_right_out);

                Fragment fragment = ServersListFragment.newInstance("", "");
                // Adding to the back stack lets the Back key return to this home screen.
                fragmentTransaction.replace(R.id.main_activity_frame_layout, fragment).addToBackStack(null);
                try {
                    fragmentTransaction.commit();
                } catch (IllegalStateException e) {
                    // FragmentManager has already saved its state
                }
            }
        });

        // user info cell
        String userCell = Configs.sql.loadSetting("UserCell");
        // A null or empty stored cell leaves the layout's default text in place.
        if (userCell != null && userCell.length() > 0) {
            TextView cellTextView = (TextView) view.findViewById(R.id.home_account_info_cell);
            cellTextView.setText(userCell);
        }

        // version
        try {
            // Reads versionName from the installed package; any failure is swallowed below,
            // leaving the version view unchanged.
            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            TextView versionTextView = (TextView) view.findViewById(R.id.home_account_info_version);
            versionTextView.setText(version);
            // setTextDirection exists only from API 17 (Jelly Bean MR1), hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                ((TextView) view.findViewById(R.id.home_account_info_version)).setTextDirection(View.TEXT_DIRECTION_RTL);
        } catch (Exception e) {
        }

        // charge
        if (Configs.last_charge_string != null) {
            TextView chargeTextView = (TextView) view.findViewById(R.id.home_account_info_charge);
            chargeTextView.setText(Configs.last_charge_string);
            // ARGB colours: opaque red when no days remain (zero or negative), opaque white
            // otherwise.
            if (Configs.remaining_days <= 0)
                chargeTextView.setTextColor(0xFFFF0000);
            else
                chargeTextView.setTextColor(0xFFFFFFFF);
        }
        // extra message
        if (Configs.last_extra_message_string != null && Configs.last_extra_message_string.length() != 0) {
            TextView extraTextView = (TextView) view.findViewById(R.id.home_account_info_extra_message);
            extraTextView.setText(Configs.last_extra_message_string);
        } else {
            // An empty or null message removes the view from the layout rather than showing a
            // blank line.
            view.findViewById(R.id.home_account_info_extra_message).setVisibility(View.GONE);
        }

        // update slider and request new slider images
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Cached slides appear at once; requestSlider then does the network work on the
                // same background thread and re-renders only if something changed.
                prepareSlider(view);
                requestSlider(view);
            }
        }).start();

        return view;
    }

    private void requestSlider(View view) {
        JSONObject data = new JSONObject();
        try {
            data.put("app_id", Configs.user_id);
        } catch (JSONException e) {
            // shouldn't happen at all
        }
        // Runs on the background thread started in onCreateView; any parse or network failure
        // falls through to the outer catch, leaving the cached slider as it is.
        String result = WebService.sendRequest(getActivity(), "AppV", "requestSlider", data, false);
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray newSlider = jsonObject.getJSONArray("result");

            String oldSliderString = Configs.sql.loadSetting("slider");
            // Only true when an earlier list exists and differs; on the first run the stored value
            // is null, so this is false.
            boolean sliderChanged = (oldSliderString != null && !oldSliderString.equals(newSlider.toString()));

            // The new list is stored before its images are fetched; prepareSlider skips entries
            // whose image file is not yet on disk.
            Configs.sql.saveSetting("slider", newSlider.toString());

            ArrayList<Integer> ids = new ArrayList<>();
            List<SliderItem> sliderItems = new ArrayList<>();
            for (int i = 0; i < newSlider.length(); i++) {
                JSONObject entry = newSlider.getJSONObject(i);
                int id = entry.getInt("id");
                String action = entry.getString("action");
                int order = entry.getInt("order");
                sliderItems.add(new SliderItem(id, action, order));

                // Images are cached as filesDir/sliders/<id>.jpg; an id whose file already exists
                // is never requested again.
                File slideFile = new File(getActivity().getFilesDir() + "/sliders/" + id + ".jpg");
                if (!slideFile.exists())
                    ids.add(id);
            }

            // Creates the cache folder before any image is written; it is a no-op when the folder
            // exists.
            new File(getActivity().getFilesDir() + "/sliders/").mkdirs();

            for (int i = 0; i < ids.size(); i++) {
                int id = ids.get(i);
                JSONObject data2 = new JSONObject();
                data2.put("id", id);
                data2.put("app_id", Configs.user_id);
                // One request per missing id; a failure on one image is caught below so the
                // remaining ids are still fetched.
                String result2 = WebService.sendRequest(getActivity(), "AppV", "requestSliderImage", data2, false);
                try {
                    jsonObject = new JSONObject(result2);
                    String imageString = jsonObject.getString("result");
                    // The server returns the JPEG bytes as a Base64 string in the "result" field.
                    byte[] decodedByte = Base64.decode(imageString, Base64.DEFAULT);

                    File f = new File(getActivity().getFilesDir() + "/sliders/" + id + ".jpg");
                    FileOutputStream fo = new FileOutputStream(f);
                    try {
                        fo.write(decodedByte);
                        fo.close();
                    } catch (IOException e) {
                        // On a write error the partial file is deleted so the existence check
                        // treats the id as missing next time and prepareSlider does not show a
                        // broken slide.
                        fo.close();
                        f.delete();
                        throw e;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // Example: first run with three uncached ids gives sliderChanged false but ids.size()
            // 3, so the slider is redrawn; an unchanged list with every image cached skips the
            // redraw.
            if (sliderChanged || ids.size() > 0)
                prepareSlider(view);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void prepareSlider(final View view) {
        // A missing setting defaults to an empty array, which yields no items and hides the
        // slider.
        String sliderString = Configs.sql.loadSetting("slider", "[]");
        final List<SliderItem> sliderItems = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(sliderString);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject entry = jsonArray.getJSONObject(i);
                int id = entry.getInt("id");
                Activity activity = getActivity();
                // Called off the UI thread, so the fragment may detach mid-loop; without an
                // activity there is no files directory and the method stops.
                if (activity == null)
                    return;
                File slideFile = new File(activity.getFilesDir() + "/sliders/" + id + ".jpg");
                if (slideFile.exists()) {
                    String action = entry.getString("action");
                    // The position in the stored array is used as the order, not the entry's
                    // "order" field.
                    sliderItems.add(new SliderItem(id, action, i));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // fragment may have been detached while loading
        Activity hostActivity = getActivity();
        if (hostActivity == null)
            return;

        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSlider = (SliderLayout) view.findViewById(R.id.slider_holder);
                // Clears earlier slides so a second render (cache first, then fresh list) does not
                // duplicate them.
                mSlider.removeAllSliders();

                // An empty list hides the slider entirely instead of showing an empty frame.
                if (sliderItems.size() > 0)
                    mSlider.setVisibility(View.VISIBLE);
                else
                    mSlider.setVisibility(View.GONE);

                for (int i = 0; i < sliderItems.size(); i++) {
                    SliderItem item = sliderItems.get(i);

                    final String idString = Integer.toString(item.id);
                    final String action = item.action;



                    DefaultSliderView defaultSliderView = new DefaultSliderView(getActivity());
                    if (getActivity() == null)
                        return;
                    defaultSliderView.image(new File(getActivity().getFilesDir() + "/sliders/" + idString + ".jpg"))
                            .setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                                @Override
                                public void onSliderClick(BaseSliderView sliderView) {
                                    // Dispatch is by substring, checked in this order; an action
                                    // matching none of the schemes does nothing on click.
                                    if (action.contains("http://") || action.contains("https://")) {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
                                        startActivity(browserIntent);
                                    } else if (action.contains("alert://")) {
                                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                                .setMessage(action.substring(8))
                                                .setNeutralButton("بستن", null).show();
                                    } else if (action.contains("app://")) {
                                        String actionName = action.substring(6);
                                        FragmentManager fragmentManager = getActivity().getFragmentManager();
                                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                        fragmentTransaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out, R.animator.card_flip_right_in, R.animator.card_flip_right_out);

                                        Fragment fragment = null;
                                        if (actionName.equals("golestan")) {
                                            fragment = ServersListFragment.newInstance("", "");
                                        } else if (actionName.equals("credits")) {
                                            fragment = CreditsFragment.newInstance("", "");
                                        } else if (actionName.equals("support")) {
                                            fragment = SupportFragment.newInstance("", "");
                                        } else if (actionName.equals("settings")) {
                                            // Settings opens as a separate activity, so fragment
                                            // stays null and no transaction is committed; unknown
                                            // names likewise do nothing.
                                            Intent intent = new Intent(getActivity(), SettingsActivity.class);
                                            startActivity(intent);
                                            fragment = null;
                                        } else if (actionName.equals("help")) {
                                            fragment = HelpFragment.newInstance("", "");
                                        }
                                        if (fragment != null) {
                                            fragmentTransaction.replace(R.id.main_activity_frame_layout, fragment).addToBackStack(null);
                                            fragmentTransaction.commit();
                                        }
                                    }
                                }
                            })
                            .setScaleType(BaseSliderView.ScaleType.Fit);

                    mSlider.addSlider(defaultSliderView);
                }

                // Accordion page transformer with the page indicator centred at the bottom.
                mSlider.setPresetTransformer(SliderLayout.Transformer.Accordion);
                mSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
                mSlider.setCustomAnimation(new DescriptionAnimation());

                int duration = 6000;
                try {
                    duration = Integer.parseInt("");
                } catch (Exception e) {
                    // don't care about exception
                }

                mSlider.setDuration(duration);

                mSlider.setFocusableInTouchMode(true);
                mSlider.requestFocus();
            }
        });
    }


    /**
     * Forwards the Uri to the host only when the host implements the listener; otherwise it is a
     * no-op.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface is accepted silently, leaving mListener
        // null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, onButtonPressed no longer reaches the old activity.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes auto-cycling stopped in onStop; skipped when no slider has been rendered yet.
        if (mSlider != null)
            mSlider.startAutoCycle();
        // tracking
        Utils.doTrack("منو");
    }

    @Override
    public void onStop() {
        // Auto-cycling is stopped while the fragment is not visible and restarted in onResume.
        if (mSlider != null)
            mSlider.stopAutoCycle();
        super.onStop();
    }


    /**
     * Per-slide holder of the server id (also the cache file name), the click action string and a
     * position.
     */
    class SliderItem {
        int id;
        String action;
        int order;

        public SliderItem(int id, String action, int order) {
            this.id = id;
            this.action = action;
            this.order = order;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called by onButtonPressed with the Uri it was given.
         */
        void onFragmentInteraction(Uri uri);
    }
}
