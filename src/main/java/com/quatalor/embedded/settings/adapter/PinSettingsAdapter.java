/*
 * Feeds a RecyclerView with settings rows built from a list of SettingsListItem values.
 * onCreateViewHolder inflates a row and wires its click to the caller's listener. onBindViewHolder
 * fills the title and description, hiding either when blank, shows the switch only for id 3, and
 * tags the row view with its position. A click handler can read that tag and pass it to getItem to
 * recover the item.
 */
package com.quatalor.embedded.settings.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quatalor.core.R;

import java.util.ArrayList;

import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.preferences.AuthenticationStore_;

public class PinSettingsAdapter extends RecyclerView.Adapter<PinSettingsAdapter.ViewHolder> {

    AuthenticationStore store;
    SettingsListItemClicked mMenuListClickedlistener;
    OnCheckChangedListener onCheckChangedListener;
    ArrayList<SettingsListItem> menuItems = new ArrayList<>();

    public PinSettingsAdapter(Context context, ArrayList list, SettingsListItemClicked listener) {
        // The caller's list is kept by reference, so getItemCount and onBindViewHolder read
        // whatever that list holds at the time; the raw type means its elements are not checked
        // here.
        menuItems = list;
        mMenuListClickedlistener = listener;
        store = AuthenticationStore_.getInstance_(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fe_menu_item_row, parent, false);

        ViewHolder vh = new ViewHolder(v, mMenuListClickedlistener);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        SettingsListItem item = menuItems.get(position);

        // Null, empty and whitespace-only titles all count as blank; for example "  " trims to
        // length 0, and GONE makes the view take no space.
        if (item.title != null && item.title.trim().length() > 0) {
            holder.mTextTitle.setText(item.title);
            holder.mTextTitle.setVisibility(View.VISIBLE);
        } else {
            holder.mTextTitle.setVisibility(View.GONE);
        }

        if (item.desc != null && item.desc.trim().length() > 0) {
            holder.mTextDesc.setText(item.desc);
            holder.mTextDesc.setVisibility(View.VISIBLE);
        } else {
            holder.mTextDesc.setVisibility(View.GONE);
        }

        // only the item with id 3 shows the PIN switch
        if (item.id == 3) {
            // The checked state is reapplied on every bind, so a reused row never shows the
            // previous item's state.
            holder.switchCompat.setChecked(item.isChecked);
            holder.switchCompat.setVisibility(View.VISIBLE);
        } else {
            holder.switchCompat.setVisibility(View.GONE);
        }

        // The tag is the position at bind time; tapping the third row hands the listener a view
        // tagged 2.
        holder.mView.setTag(position);
    }

    public void setOnCheckedChangedListener(OnCheckChangedListener listener) {
        onCheckChangedListener = listener;
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    public SettingsListItem getItem(int position) {
        return menuItems.get(position);
    }

    public static class SettingsListItem {
        String title, desc;
        int id;
        boolean isChecked = false;

        public SettingsListItem(int id, String title, String desc, boolean isChecked) {
            this.title = title;
            this.desc = desc;
            this.id = id;
            this.isChecked = isChecked;
        }

        public int getId() {
            return this.id;
        }

        public boolean isChecked() {
            return this.isChecked;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextTitle,mTextDesc;
        public SwitchCompat switchCompat;
        public View mView;

        public ViewHolder(View v, final SettingsListItemClicked listener) {
            super(v);
            mTextTitle = (TextView) v.findViewById(R.id.fe_txt_title);
            mTextDesc = (TextView) v.findViewById(R.id.fe_txt_desc);
            switchCompat = (SwitchCompat) v.findViewById(R.id.switchPin);
            mView = v;
            // The listener is captured per holder, so a null one fails only on the first click.
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMenuItemClicked(v);
                }
            });
        }
    }

    public interface OnCheckChangedListener {
        void onChecked(CompoundButton buttonView, boolean isChecked);
    }

    public interface SettingsListItemClicked {
        void onMenuItemClicked(View view);
    }

}
