/*
 * Hosts an InboxMainFragment in R.id.container. It forwards the optional EXTRA_ID string from the
 * launching intent as a fragment argument, which the fragment uses to open that message after
 * loading.
 */
package com.renvatro.android.vigicontrol.features.inbox;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;

public class InboxActivity extends RenvaTroActivity{

    static final String TAG = "InboxActivity";
    public static final String EXTRA_ID = "EXTRA_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);

        Log.d(TAG, "onCreate");
        setBackgroundImage();

        // The fragment is added only on first creation; after recreation the FragmentManager
        // restores it, and adding it again would stack a second copy.
        if(savedInstanceState == null){

            String  id = getIntent().getStringExtra(EXTRA_ID);

            Fragment fragment = new InboxMainFragment();
            Bundle args = new Bundle();

            // Without the extra the arguments bundle stays empty, and the fragment then reads its
            // default of "".
            if(id != null)
                args.putString(EXTRA_ID, id);


            fragment.setArguments(args);

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container,fragment)
                    .commit();
        }
    }

    @Override
    protected void findAndInitViews() {


    }
}
