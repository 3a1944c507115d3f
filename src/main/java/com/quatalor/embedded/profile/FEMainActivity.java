package com.quatalor.embedded.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;
import com.quatalor.embedded.settings.FESettingsFragment;
import com.quatalor.home.HomeFragment;
import com.quatalor.home.OnFillRFragmentListener;
import com.quatalor.home.SearchResultFragment;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.FillrSchemaConst;

/**
 * The app's launcher. Settings is the root screen; the others are pushed over it.
 */
public class FEMainActivity extends BaseActionbarActivity implements OnFillRFragmentListener {

    private TextView txtSubTitle = null;

    @Override
    public void onInitView(Bundle savedInstanceState) {
        setContentView(R.layout.app_main_activity);
        View actionBarView = getLayoutInflater().inflate(R.layout.app_actionbar, (ViewGroup) findViewById(R.id.my_awesome_toolbar), false);
        txtSubTitle = (TextView) actionBarView.findViewById(R.id.app_txt_subtitle);
        setCustomActionBar(actionBarView);

        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Screens are added over each other, so only the top one stays shown.
                Fragment top = fragmentManager.findFragmentById(R.id.fragment_container);
                for (Fragment fragment : fragmentManager.getFragments()) {
                    if (fragment.getView() != null && fragment.getId() == R.id.fragment_container) {
                        fragment.getView().setVisibility(fragment == top ? View.VISIBLE : View.GONE);
                    }
                }
                if (top instanceof BaseFragment) {
                    ((BaseFragment) top).onBackStackChanged();
                }
            }
        });

        if (savedInstanceState == null) {
            showSettingsFragment(false);
        }
    }

    /**
     * Pops every screen pushed over the root.
     */
    public void clearBackstack() {
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Shows settings as the root screen. With recreate false an existing one is kept.
     */
    public void showSettingsFragment(boolean recreate) {
        if (recreate || fragmentManager.findFragmentByTag(FESettingsFragment.TAG) == null) {
            replaceFragment(FESettingsFragment.newInstance(), FESettingsFragment.TAG);
        }
        setMenuSubTitle();
    }

    /**
     * Outside the profile this goes straight back to settings. Inside it, a dialog offers a search
     * of the profile or the way back to settings.
     */
    @Override
    public void onMenuToggled() {
        if (fragmentManager.findFragmentByTag(HomeFragment.TAG) == null) {
            clearBackstack();
            return;
        }
        final EditText searchText = new EditText(this);
        searchText.setHint(R.string.app_search_hint);
        new AlertDialog.Builder(this)
                .setView(searchText)
                .setPositiveButton(R.string.app_search, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle bundle = new Bundle();
                        bundle.putString("data", searchText.getText().toString());
                        pushFragmentOntoStack(SearchResultFragment.newInstance(bundle), SearchResultFragment.TAG);
                    }
                })
                .setNegativeButton(R.string.app_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearBackstack();
                    }
                })
                .show();
    }

    @Override
    public void showLogo() {
        imgLogo.setVisibility(View.VISIBLE);
        txtTitle.setVisibility(View.GONE);
    }

    /**
     * Shows the profile's first and last name; empty while the profile is locked or empty.
     */
    @Override
    public void setMenuSubTitle() {
        ProfileStore profileStore = ProfileStore_.getInstance_(this);
        String firstName = profileStore.getData(FillrSchemaConst.FIRSTNAMEPATH);
        String lastName = profileStore.getData(FillrSchemaConst.LASTNAMEPATH);
        txtSubTitle.setText(((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim());
    }

    /**
     * Every screen keeps the theme's colour.
     */
    @Override
    protected void setActionbarColor(BaseFragment fragment) {
    }

    @Override
    public boolean shouldShowSignUp() {
        return false;
    }
}
