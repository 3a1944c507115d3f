/*
 * Builds a screen of info pages from the "pages" argument. onCreateView inflates the container and
 * passes the page names to setDataForView, which maps each name to a JSON string resource and
 * parses its Title, Url and Content. It then inflates one row per page and hands the row to
 * setReadData, which fills the row and appends it to the container. A page is skipped if its name
 * is not one of four known names, or if its JSON fails to parse or lacks a key.
 */
package com.quatalor.infopages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseInfoFragment extends BaseFragment {

    @Override
    public void onBackStackChanged() {

    }

    /**
     * Lists the pages named in the "pages" argument.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_info_pages, container, false);
        // Needs arguments that carry a "pages" string array; rows are added in the array's order.
        setDataForView(getArguments().getStringArray("pages"), (ViewGroup) view.findViewById(R.id.app_info_container));
        return view;
    }

    /**
     * Names are matched exactly and case-sensitively, so "About.json" or a null name returns null,
     * and setDataForView then skips that page.
     */
    public String readInfoPageFromResources(String page_name) {
        String pagejson = null;
        if ("about.json".equals(page_name)) {
            pagejson = getString(R.string.about_json);
        } else if ("privacy.json".equals(page_name)) {
            pagejson = getString(R.string.privacy_json);
        } else if ("terms.json".equals(page_name)) {
            pagejson = getString(R.string.terms_json);
        } else if ("security.json".equals(page_name)) {
            pagejson = getString(R.string.security_json);
        }
        return pagejson;

    }
    public void setDataForView(String[] dataArray, ViewGroup layout_container) {

        for (String pageName : dataArray) {

            String json_string = readInfoPageFromResources(pageName);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            if (json_string != null) {
                try {
                    JSONObject dataObject = null;
                    dataObject = new JSONObject(json_string);
                    // getString throws when a key is missing, so a page lacking any of the three
                    // keys adds no row at all rather than a partial one.
                    String title = dataObject.getString("Title");
                    String url = dataObject.getString("Url");
                    String content = dataObject.getString("Content");
                    // Inflated with a null parent, so the row stays detached until setReadData
                    // adds it to the container.
                    View sectionView = inflater.inflate(R.layout.row_info_pages, null);
                    setReadData(sectionView, title, content, url, layout_container);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        }

    }

    /**
     * Changes views, so it must run on the UI thread; appending keeps the rows in the order the
     * calls arrive.
     */
    public void setReadData(View sectionView, String title, String content, String url, ViewGroup layout_container) {
        TextView title_tv = (TextView) sectionView.findViewById(R.id.f_info_pages_title);
        TextView content_tv = (TextView) sectionView.findViewById(R.id.f_info_pages_subtext);
        TextView url_tv = (TextView) sectionView.findViewById(R.id.f_info_pages_url);
        title_tv.setText(title);
        content_tv.setText(content);
        url_tv.setText(url);
        layout_container.addView(sectionView);


    }

    /**
     * Takes a string resource id and does nothing when getMainActivity returns no host.
     */
    public void setTitle(int text) {
        BaseActionbarActivity host = getMainActivity();
        if (host != null) {
            host.setTitle(getString(text));
        }
    }

    /**
     * True only while the fragment is attached and shown.
     */
    public boolean isActive() {
        return isAdded() && isVisible();
    }


}
