/*
 * Base for fragments whose layout includes a loading overlay. It can show the overlay with or
 * without a message and hide it again. The overlay views are looked up lazily and dropped when the
 * view is destroyed. The context passed to onAttach is also wrapped with the app's chosen
 * language.
 */
package com.renvatro.android.vigicontrol.features.base;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.utils.Utils;

public abstract class BaseFragment extends Fragment {

    /**
     * Cached references into the current view tree. They are valid only while the fragment's view
     * exists.
     */
    private TextView mTxtLoadingMsg;
    private View mViewLoading;

    protected void showLoading() {
        initLoadingViewIfNull();
        mTxtLoadingMsg.setVisibility(View.GONE);
        mViewLoading.setVisibility(View.VISIBLE);
    }

    protected void showLoadingText(String msg) {
        initLoadingViewIfNull();
        mTxtLoadingMsg.setVisibility(View.VISIBLE);
        mTxtLoadingMsg.setText(msg);
        mViewLoading.setVisibility(View.VISIBLE);
    }

    protected void hideLoading() {
        initLoadingViewIfNull();
        mViewLoading.setVisibility(View.GONE);
    }

    /**
     * getView() must be non-null here, so the loading methods only work between onCreateView and
     * onDestroyView. The layout must also contain include_loading, or findViewById returns null
     * and the next line throws.
     */
    private void initLoadingViewIfNull() {
        if (mViewLoading == null || mTxtLoadingMsg == null) {
            mViewLoading = getView().findViewById(R.id.include_loading);
            mTxtLoadingMsg = mViewLoading.findViewById(R.id.view_loading_txt_msg);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the references forces a fresh lookup in the next view, so a recreated layout
        // never shows a stale overlay.
        mViewLoading = null;
        mTxtLoadingMsg = null;
    }

    @Override
    public void onAttach(Context context) {
        // Wraps the context with the app's current language code before attaching, so resources
        // resolved through the fragment use that language.
        super.onAttach(Utils.wrapContext(context, RenvaTroApplication.getAppContext().getLanguage().getCode()));
    }
}
