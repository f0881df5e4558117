package com.renvatro.android.vigicontrol.features.assign.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.features.assign.domain.model.Assign;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AssignProcessedFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AssignProcessedFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_ASSIGN_PROCESSED = "EXTRA_ASSIGN_PROCESSED";

    private ArrayList<Assign> assigns;

    private RecyclerView list;

    private AssignAdapter adapter;

    private TextView textEmpty;

    public AssignProcessedFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param assigns Assigns processed.
     * @return A new instance of fragment AssignProcessedFragment.
     */
    public static AssignProcessedFragment newInstance(ArrayList<Assign> assigns) {
        AssignProcessedFragment fragment = new AssignProcessedFragment();
        Bundle args = new Bundle();
        // Assign must be Parcelable to go into the arguments bundle, which lets the system
        // recreate the fragment with the same list.
        args.putParcelableArrayList(ARG_ASSIGN_PROCESSED, assigns);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires creation through newInstance; otherwise getArguments() returns null here.
        assigns = getArguments().getParcelableArrayList(ARG_ASSIGN_PROCESSED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_assigns_list, container, false);

        list = v.findViewById(R.id.assigns_list);

        textEmpty = v.findViewById(R.id.assign_list_empty);

        // The message appears only for a non-null empty list; a null list still builds an adapter,
        // which reports zero rows.
        if(assigns != null && assigns.size() == 0){
            textEmpty.setText(R.string.empty_processed);
            textEmpty.setVisibility(View.VISIBLE);
        }
        else {
            // Processed rows hide their buttons, so this adapter is built without a listener.
            adapter = new AssignAdapter(assigns, true);
            list.setAdapter(adapter);
        }
        return v;
    }
}
