/*
 * Shows the schema's root profile elements in a vertical RecyclerView and routes taps on its rows
 * and on its optional feedback header. onCreateView loads the schema and profile store, copies the
 * root elements and hands them to populateProfileElements, which creates or refreshes the adapter.
 * Feedback-header buttons persist a "don't show" preference and drop the header; the rate-us
 * button opens the store listing first. Any other tap is treated as a row and pushes a detailed
 * profile fragment for that element. onAttach requires the host activity to implement
 * OnFillRFragmentListener.
 */
package com.quatalor.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrGAAnalyticsHelper;
import com.quatalor.core.utilities.ProfileImageUtility;
import com.quatalor.home.adapter.BaseProfileHomeListViewAdapter;
import com.quatalor.home.adapter.FProfileHomeListViewAdapter;
import com.quatalor.infopages.Feedback;
import com.quatalor.profile.ProfileDetailedViewFragment;

import java.util.ArrayList;
import java.util.List;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

/**
 * Home screen listing the root profile elements in a RecyclerView.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Assigned in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private OnFillRFragmentListener mListener = null;
    private RecyclerView listView = null;
    private FProfileHomeListViewAdapter adapter = null;
    private Schema schema = null;

    public static final String TAG = "home_fragment";

    private ProfileImageUtility profileImageUtility = null;
    private ProfileStore profileStore = null;

    private Feedback mFeedback;
    private static final int FILLR_PERM_REQUEST_EXTERNAL_STORAGE = 10;

    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Attaches an empty arguments Bundle; the fragment reads nothing from it.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public HomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackStackChanged() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.f_fragment_home, container, false);

        listView = (RecyclerView) fragmentView.findViewById(R.id.f_home_listview);

        schema = Schema_.getInstance_(getActivity());
        mLayoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(mLayoutManager);
        // A new ArrayList copy, so the adapter's list is separate from the list object the schema
        // returned.
        List<Element> root_elements = new ArrayList<Element>(schema.getRootElements());
        profileStore = ProfileStore_.getInstance_(getActivity());

        mFeedback = new Feedback(getActivity(), profileStore);
        // Must run before adapter.setItemTouchListener below, because the first call is what
        // creates the adapter; until then adapter is null.
        populateProfileElements(root_elements);

        BaseActionbarActivity mainActivity = getMainActivity();

        // getMainActivity may return null, for example with a host of another type, so the logo is
        // shown only when it exists.
        if (mainActivity != null) {
            mainActivity.showLogo();
        }

        adapter.setItemTouchListener(listView);
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has returned the view, so the profile image is restored only
        // once the layout exists.
        setProfileImage();
    }

    public void setProfileImage() {
        if(profileImageUtility != null)
            profileImageUtility.setIfPreviouslySelected();
    }

    @Override
    public void onClick(View v) {
        // No view is handled here; row and header taps arrive through the adapter's item listener
        // instead.
        if (v == null) {
            return;
        }


    }

    /**
     * The preference is written first so the header stays hidden when the view is rebuilt later;
     * the adapter flag and refresh then remove it from the current list.
     */
    private void hideFeedbackView() {
        mPreferenceStore.setFeedbackFormShow(false);
        adapter.setHasHeaderView(false);
        adapter.notifyDataSetChanged();
    }

    /**
     * The first call builds the adapter and attaches it to listView. Later calls reuse it,
     * swapping in the new elements, attaching it to the new listView and refreshing, so click
     * handling is never registered twice.
     */
    private void populateProfileElements(List<Element> elements) {
        if (adapter == null) {
            adapter = new FProfileHomeListViewAdapter(getActivity(),
                    elements, new BaseProfileHomeListViewAdapter.ProfileHomeListItemListener() {
                @Override
                public void onItemClicked(View v, int position) {
                    // btnOne, btnTwo, skip and share only dismiss the header; rate-us opens the
                    // store listing, then dismisses it.
                    if (v.getId() == R.id.btnOne) {
                        hideFeedbackView();
                    } else if (v.getId() == R.id.btnTwo) {
                        hideFeedbackView();
                    } else if (v.getId() == R.id.btn_feedback_skip) {
                        hideFeedbackView();
                    } else if (v.getId() == R.id.btn_feedback_rateus) {
                        openPlayStore();
                        hideFeedbackView();

                    } else if (v.getId() == R.id.btn_feedback_share) {
                        hideFeedbackView();
                    } else {
                        // Any view not matched above counts as a row tap, and position is passed
                        // to the adapter unchanged to look up the element.
                        Element element = adapter.getElement(position);
                        startDetailedFragment(element);
                        // Logged after the push, with the element's path key as the label.
                        FillrGAAnalyticsHelper.sendTrackingInfo(getActivity(), "Profile View", "FILLAPP_PROFILE", "SELECT", element.getPathKey());
                    }
                }
            }, mAnalytics);
            // The header is shown on first build only when the stored preference asks for it;
            // later refreshes keep whatever flag is current.
            adapter.setHasHeaderView(mPreferenceStore.sholdShowFeedbackForm());


            listView.setAdapter(adapter);
        } else {
            adapter.setElementData(elements);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The push happens only when the host is a BaseActionbarActivity; with any other host the tap
     * has no effect. The boolean is true for array and address elements.
     */
    private void startDetailedFragment(Element element) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActionbarActivity) {
            BaseActionbarActivity baseActivity = (BaseActionbarActivity) activity;
            if (baseActivity != null) {
                baseActivity.pushFragmentOntoStack(ProfileDetailedViewFragment.newInstance(element.getPathKey(),
                        (element.isArrayElement() || element.isAddress())), "profile_detailed_view_2");
            }

        }
    }

    private void openPlayStore() {
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            // The header flag is cleared before the launch; if no activity can handle the URI, the
            // exception is caught and a toast is shown, and the caller still hides the feedback
            // view.
            adapter.setHasHeaderView(false);
            startActivity(goToMarket);

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Sorry, could not launch market", Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails fast with a ClassCastException when the host does not implement the
            // listener interface.
            mListener = (OnFillRFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment from holding the activity after it is
        // detached.
        mListener = null;
    }
}
