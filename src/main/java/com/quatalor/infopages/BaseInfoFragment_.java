/*
 * Subclass of BaseInfoFragment built on the AndroidAnnotations API that splits page loading across
 * threads. setDataForView runs JSON parsing and row inflation on a BackgroundExecutor task, and
 * each setReadData call is posted to a main-looper Handler, so the views change only on the UI
 * thread. The created view is kept in contentView_ so that findViewById works. A private
 * OnViewChangedNotifier is installed during onCreate and fired after onViewCreated. Instances come
 * from builder(), which attaches the arguments bundle that carries the "pages" array.
 */
package com.quatalor.infopages;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;

public final class BaseInfoFragment_
        extends BaseInfoFragment
        implements org.androidannotations.api.view.HasViews {

    /**
     * Null until onCreateView has run, so findViewById returns null before that.
     */
    private View contentView_;
    private final org.androidannotations.api.view.OnViewChangedNotifier onViewChangedNotifier_ = new org.androidannotations.api.view.OnViewChangedNotifier();
    /**
     * Bound to the main looper, so posted row updates run on the UI thread whichever thread posts
     * them.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier around init_ and super.onCreate, then restores the
        // previous one so later fragments don't register with it.
        org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public final View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super.onCreateView calls the overridden setDataForView, so loading starts asynchronously
        // here and the returned view is empty until the posted rows run.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static BaseInfoFragment_.FragmentBuilder_ builder() {
        return new BaseInfoFragment_.FragmentBuilder_();
    }

    @Override
    public final void setReadData(final View sectionView, final String title, final String content, final String url, final ViewGroup layout_container) {
        // Returns at once; one background task posts the rows in array order and the Handler runs
        // posts first in, first out, so the row order is kept.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                BaseInfoFragment_.super.setReadData(sectionView, title, content, url, layout_container);
            }
        }
        );
    }

    @Override
    public final void setDataForView(final String[] dataArray, final ViewGroup layout_container) {
        // The work is handed to BackgroundExecutor instead of running inline. The rows it produces
        // still reach the UI thread through setReadData.
        org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    // Parsing and inflation run here, off the UI thread.
                    BaseInfoFragment_.super.setDataForView(dataArray, layout_container);
                } catch (Throwable e) {
                    // Passes any failure to the default uncaught-exception handler so it is not
                    // silently lost inside the executor thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<BaseInfoFragment_.FragmentBuilder_, BaseInfoFragment> {


        @Override
        public BaseInfoFragment build() {
            // Creates the subclass rather than BaseInfoFragment so that the threading overrides
            // apply.
            BaseInfoFragment_ fragment_ = new BaseInfoFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
