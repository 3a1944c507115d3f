/*
 * A RecyclerView adapter that lists profile Elements as rows, optionally preceded by a feedback
 * card at position 0. The hasHeaderView flag shifts every position by one: getItemViewType,
 * getItemCount, getItemId and getElement each allow for that offset when it is set.
 * onCreateViewHolder picks a holder class from the view type, and onBindViewHolder fills only
 * profile rows, taking each row's icon from the overridable getDrawable. Both holder classes
 * report clicks to the shared ProfileHomeListItemListener with the adapter position.
 * setItemTouchListener lets the user swipe the feedback card away, which clears the flag and
 * refreshes the whole list.
 */
package com.quatalor.home.adapter;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrAnalyticsProvider;
import com.quatalor.core.utilities.FontUtility;

import java.util.ArrayList;
import java.util.List;

import net.nordedex.helper.DialogUtil;
import net.nordedex.schema.Element;

/**
 * Adapter to be used for showing profile fields in a listview on home screen
 */
public abstract class BaseProfileHomeListViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type for the feedback card, which appears only at position 0 and only while
     * hasHeaderView is true; every other position uses VIEW_TYPE_PROFILE_ROW.
     */
    public final static int VIEW_TYPE_FEEDBACK = 0;
    public final static int VIEW_TYPE_PROFILE_ROW = 1;
    protected Context mContext = null;
    /**
     * Starts empty so that counting and binding work before any data arrives; the constructor and
     * setElementData keep the caller's list reference rather than a copy.
     */
    protected List<Element> elements = new ArrayList<>();
    protected LayoutInflater inflater = null;
    protected ProfileHomeListItemListener onItemclickedListener;
    protected FillrAnalyticsProvider mAnalyticsManager;

    /**
     * While true, adapter positions run one ahead of element indices: with 3 elements there are 4
     * items, and position 2 reads elements.get(1).
     */
    protected boolean hasHeaderView = false;

    @Override
    public int getItemViewType(int position) {
        // The header check comes first, so position 0 is treated as a profile row once the header
        // is removed.
        if (hasHeaderView && position == 0) return VIEW_TYPE_FEEDBACK;

        return VIEW_TYPE_PROFILE_ROW;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both holder classes get the same click listener, so the listener must check the clicked
        // view or its position to tell the card from a row.
        if (viewType == VIEW_TYPE_FEEDBACK) {
            final View header = inflater.inflate(R.layout.com_quatalor_feedbackcard, parent, false);
            return new ProfileFeedbackViewHolder(header, onItemclickedListener, mContext);
        } else {
            View v = inflater.inflate(R.layout.f_row_profile, parent, false);
            return new ProfileHomeViewHolder(v, onItemclickedListener);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ProfileHomeViewHolder) {
            final ProfileHomeViewHolder viewHolder = (ProfileHomeViewHolder) holder;
            // getElement applies the header offset, so the position passed here is the raw adapter
            // position.
            if (elements != null && elements.size() > 0) {
                Element element = getElement(position);

                viewHolder.txtViewTitle.setText(element.getDisplayName());

                // The path key selects the icon, and subclasses decide the mapping by overriding
                // getDrawable.
                int drawable = getDrawable(element.getPathKey());

                // -1 hides the icon. The base getDrawable returns 0, which still reaches
                // setImageResource.
                if (drawable != -1) {
                    viewHolder.imgViewIcon.setVisibility(View.VISIBLE);
                    viewHolder.imgViewIcon.setImageResource(drawable);
                } else {
                    viewHolder.imgViewIcon.setVisibility(View.GONE);
                }

                // The font is applied on every bind because recycled row views may come from an
                // earlier bind.
                FontUtility.getInstance()
                        .setCustomFont(mContext, FontUtility.FONT_TYPE.ROBOTO_MEDIUM, false, viewHolder.txtViewTitle);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The header gets id 0; each row uses its path key's hashCode, so an element keeps the
        // same id when the rows are reordered.
        if (position == 0 && hasHeaderView) return 0;

        Element element = getElement(position);
        return element.getPathKey().hashCode();
    }

    @Override
    public int getItemCount() {
        return getTotalItemCountWithHeader();
    }

    /**
     * Constructor for the adapter. Accepts the params; a null element list
     * keeps the empty default list.
     *
     */
    public BaseProfileHomeListViewAdapter(final Context mContext, final List<Element> schemas,
                                          ProfileHomeListItemListener itemclickedListener,
                                          FillrAnalyticsProvider analyticsManager) {
        // mContext must be non-null, because the layout inflater is taken from it on the next
        // lines.
        this.mContext = mContext;
        if (null != schemas)
            this.elements = schemas;
        this.inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.onItemclickedListener = itemclickedListener;

        this.mAnalyticsManager = analyticsManager;
    }

    /**
     * Replaces the list reference and ignores null; it does not notify the RecyclerView, so the
     * caller must trigger the refresh.
     */
    public void setElementData(List<Element> elements) {
        if (null != elements)
            this.elements = elements;
    }

    /**
     * The base mapping returns 0 for every key; a subclass returns -1 to hide the icon, as
     * FProfileHomeListViewAdapter does for every row.
     */
    protected int getDrawable(String pathKey) {
        return 0;
    }

    /**
     * The position is the adapter position, which includes the header offset; use getElement to
     * map it to an element.
     */
    public interface ProfileHomeListItemListener {
        void onItemClicked(View v, int position);
    }

    public static class ProfileHomeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ProfileHomeListItemListener mListener;

        public TextView txtViewTitle;
        public ImageView imgViewIcon;


        public ProfileHomeViewHolder(View view, ProfileHomeListItemListener listener) {
            super(view);
            this.mListener = listener;
            txtViewTitle = (TextView) view.findViewById(R.id.txtField);
            imgViewIcon = (ImageView) view.findViewById(R.id.f_img_icon);
            // The icon and the whole row share one handler, so either tap reports the same
            // position.
            imgViewIcon.setOnClickListener(this);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            mListener.onItemClicked(view, getAdapterPosition());
        }
    }

    public boolean isHeaderView() {
        return hasHeaderView;
    }

    public void setHasHeaderView(boolean hasHeaderView) {
        this.hasHeaderView = hasHeaderView;
    }

    /**
     * notifyDataSetChanged is needed because every row position drops by one once the header is
     * gone.
     */
    private void removeHeader() {
        setHasHeaderView(false);
        notifyDataSetChanged();
    }

    protected int getTotalItemCountWithHeader() {
        int count = elements.size();

        if (hasHeaderView) return count+1;

        return count;
    }

    /**
     * Expects an adapter position; with the header shown, position 0 becomes index -1, so the
     * header position must not be passed here.
     */
    public Element getElement(int position) {
        if (hasHeaderView) {
            position--;
        }

        return elements.get(position);
    }

    /**
     * Holds the feedback card, whose ViewFlipper has two pages: view1 asks the first question and
     * view2 shows the negative follow-up.
     */
    public static class ProfileFeedbackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Context mContext;
        private final ViewFlipper mViewFlipper;
        private View mHeader;
        public ProfileHomeListItemListener mListener;
        private Dialog mDialog;

        public ProfileFeedbackViewHolder(View v, ProfileHomeListItemListener listener, Context context) {
            super(v);
            this.mHeader = v;
            mListener = listener;
            mContext = context;

            mViewFlipper = (ViewFlipper) v.findViewById(R.id.viewFlipper);
            // The in and out animations play each time showNext moves from the first page to the
            // second.
            mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.com_quatalor_in_from_left));
            mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.out_to_left));

            LinearLayout layoutViewOne = (LinearLayout) v.findViewById(R.id.view1);
            LinearLayout layoutViewTwo = (LinearLayout) v.findViewById(R.id.view2);
            setPosView(layoutViewOne);
            setNegView(layoutViewTwo);
        }

        private void setPosView(View viewPos) {
            Button btnNo = (Button) viewPos.findViewById(R.id.btnOne);
            Button btnYes = (Button) viewPos.findViewById(R.id.btnTwo);

            // On the first page, the "no" button flips to the negative page instead of reporting a
            // click.
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewFlipper.showNext();
                }
            });

            // The "yes" button opens the feedback dialog with this holder as the second argument,
            // and keeps the returned dialog so onClick can dismiss it later.
            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog = DialogUtil.showFeedbackDialog(mHeader.getContext(), ProfileFeedbackViewHolder.this);
                }
            });
        }

        private void setNegView(View viewNeg) {
            TextView titleTxt, subTitleTxt;
            Button btnNo, btnYes;
            ImageView imgView;
            titleTxt = (TextView) viewNeg.findViewById(R.id.txt_howstheapp);
            subTitleTxt = (TextView) viewNeg.findViewById(R.id.txt_experience);
            btnNo = (Button) viewNeg.findViewById(R.id.btnOne);
            btnYes = (Button) viewNeg.findViewById(R.id.btnTwo);
            imgView = (ImageView) viewNeg.findViewById(R.id.img_feedback_star);

            // The negative page reuses the same layout ids as the first page, so its texts and
            // smiley image are replaced here.
            titleTxt.setText(mContext.getString(R.string.fillr_feedback_dialog_sorry_hear));
            subTitleTxt.setText(mContext.getString(R.string.fillr_feedback_dialog_make_better));
            btnNo.setText(mContext.getString(R.string.fillr_feedback_dialog_maybe_later));
            btnYes.setText(mContext.getString(R.string.fillr_feedback_dialog_ok));
            imgView.setImageResource(R.drawable.fillr_feedback_dialog_smiley_neg);
            // Both buttons on the negative page go to onClick, which reports them to the list
            // listener.
            btnYes.setOnClickListener(this);
            btnNo.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // mDialog is set only after "yes" opens the dialog, so it is dismissed only in that
            // case before the click is reported.
            if (null != mDialog) {
                mDialog.dismiss();
            }

            mListener.onItemClicked(v, getAdapterPosition());
        }


    }

    public void setItemTouchListener(RecyclerView recyclerView) {
        // No drag flags are given, only left and right swipes, so items can be swiped but not
        // dragged.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                // Swiping the feedback card in either direction removes the header and refreshes
                // the list.
                if (viewHolder instanceof ProfileFeedbackViewHolder) {
                    removeHeader();
                }
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Only the feedback card can be swiped away
                if (viewHolder instanceof ProfileHomeViewHolder) return 0;

                return super.getSwipeDirs(recyclerView, viewHolder);
            }
        };

        // The helper starts handling touches only after it is attached to the given RecyclerView,
        // so this method must be called once the list exists.
        final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }
}
