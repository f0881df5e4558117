package com.renvatro.android.vigicontrol.features.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.utils.Utils;

/**
 * Base for the app's activities: the app language, the downloaded background image and a loading
 * overlay. The overlay is the layout's include_loading when it has one, otherwise loading_view is
 * added over the content when the content is set.
 */
public abstract class RenvaTroActivity extends AppCompatActivity {

    protected View mViewLoading;
    private TextView mTxtLoadingMsg;

    protected abstract void findAndInitViews();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Utils.wrapContext(newBase, RenvaTroApplication.getAppContext().getLanguage().getCode()));
    }

    /**
     * The screen in the foreground is the context the SMS fallback (PacketSenderImpl) opens the
     * SMS app from.
     */
    @Override
    protected void onResume() {
        super.onResume();
        RenvaTroApplication.getAppContext().setCurrentViewContext(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        RenvaTroApplication.getAppContext().setCurrentViewContext(null);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        mViewLoading = null;
        initLoadingViewIfNull();
    }

    public void showLoading() {
        initLoadingViewIfNull();
        mTxtLoadingMsg.setVisibility(View.GONE);
        mViewLoading.setVisibility(View.VISIBLE);
    }

    public void showLoadingText(String msg) {
        initLoadingViewIfNull();
        mTxtLoadingMsg.setVisibility(View.VISIBLE);
        mTxtLoadingMsg.setText(msg);
        mViewLoading.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        initLoadingViewIfNull();
        mViewLoading.setVisibility(View.GONE);
    }

    private void initLoadingViewIfNull() {
        if (mViewLoading == null) {
            mViewLoading = findViewById(R.id.include_loading);
            if (mViewLoading == null) {
                ViewGroup content = findViewById(android.R.id.content);
                mViewLoading = LayoutInflater.from(this).inflate(R.layout.loading_view, content, false);
                content.addView(mViewLoading);
            }
            mTxtLoadingMsg = mViewLoading.findViewById(R.id.view_loading_txt_msg);
        }
    }

    /**
     * Puts the downloaded background image, when there is one, behind the layout's root view.
     */
    protected void setBackgroundImage() {
        BitmapDrawable background = RenvaTroApplication.getAppContext().getDrawableBackground();
        ViewGroup content = findViewById(android.R.id.content);
        if (background != null && content != null && content.getChildCount() > 0) {
            content.getChildAt(0).setBackground(background.getConstantState().newDrawable(getResources()));
        }
    }

    protected boolean isValidContextForGlide(Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isDestroyed() && !activity.isFinishing();
        }
        return true;
    }
}
