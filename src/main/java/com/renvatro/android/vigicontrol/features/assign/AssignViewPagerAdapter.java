/*
 * Supplies the two tabs of the assign screen, pending at position 0 and processed at position 1,
 * each as a fragment built from the list handed in. FragmentStatePagerAdapter calls getItem only
 * when a page needs a fragment, so the lists are read at that moment. Tab titles are resolved from
 * string resources once, in the constructor.
 */
package com.renvatro.android.vigicontrol.features.assign;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.features.assign.domain.model.Assign;
import com.renvatro.android.vigicontrol.features.assign.tabs.AssignPendingFragment;
import com.renvatro.android.vigicontrol.features.assign.tabs.AssignProcessedFragment;

import java.util.ArrayList;

public class AssignViewPagerAdapter extends FragmentStatePagerAdapter {
    final int PAGE_COUNT = 2;
    private String[] tabTitles;
    ArrayList<Assign> pendingList, processedList;
    Context context;

    public AssignViewPagerAdapter(FragmentManager fm, Context context, ArrayList<Assign> pendingList, ArrayList<Assign> processedList) {
        super(fm);
        tabTitles = new String[] { context.getString(R.string.pending), context.getString(R.string.processed)};
        this.pendingList = pendingList;
        this.processedList = processedList;
        this.context = context;
    }

    public void setLists(ArrayList<Assign> pendingList, ArrayList<Assign> processedList){
        this.pendingList = pendingList;
        this.processedList = processedList;
        // Fragments already created keep the lists they were built with, since getItemPosition is
        // not overridden; only pages created later use the new lists.
        this.notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0: // Pending assigns tab
                return AssignPendingFragment.newInstance(pendingList);
            case 1: // Processed assigns tab
                return AssignProcessedFragment.newInstance(processedList);
            default:
                // Not reached while getCount returns PAGE_COUNT, which limits positions to 0 and
                // 1.
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // position indexes tabTitles directly, in step with getItem: 0 is pending and 1 is
        // processed.
        return tabTitles[position];
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
