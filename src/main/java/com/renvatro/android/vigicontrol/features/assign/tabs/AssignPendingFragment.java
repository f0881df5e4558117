/*
 * Pending-assigns tab. It shows the assigns passed in its arguments through an AssignAdapter in
 * pending mode and turns Go and Cancel long presses into state changes through
 * AssignPendingPresenter. The presenter is created in onCreate, attached to this view in
 * onViewCreated and detached in onDestroyView, so its callbacks reach the fragment only while the
 * view exists. After a cancel, the presenter's reload request is forwarded to a parent fragment
 * or, failing that, the host activity. After a Go, the fragment opens AssignMapActivity and
 * finishes the current activity.
 */
package com.renvatro.android.vigicontrol.features.assign.tabs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.features.assign.domain.model.Assign;
import com.renvatro.android.vigicontrol.features.assignmap.AssignMapActivity;
import com.renvatro.android.vigicontrol.features.base.BaseFragment;
import com.renvatro.android.vigicontrol.utils.Injection;

import java.util.ArrayList;

/**
 * Use the {@link AssignPendingFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AssignPendingFragment extends BaseFragment  implements AssignPendingViewContract {
    // the fragment initialization parameters
    private static final String ARG_ASSIGN_PENDING = "EXTRA_ASSIGN_PENDING";
    /**
     * Read from the arguments bundle in onCreate; null if no list was stored under the key.
     */
    private ArrayList<Assign> assigns;

    private RecyclerView list;

    private TextView textEmpty;

    /**
     * Implemented by the parent fragment or the host activity to reload the assign lists.
     */
    public interface AssignPendingFragmentListener {
        void getAssigns();
    }

    /**
     * Resolved in onAttach, before any presenter callback can call getAssigns.
     */
    private AssignPendingFragmentListener mListener;

    private AssignPendingPresenter mPresenter;

    private AssignAdapter adapter;

    public AssignPendingFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param assigns Assigns pending.
     * @return A new instance of fragment AssignPendingFragment.
     */
    public static AssignPendingFragment newInstance(ArrayList<Assign> assigns) {
        AssignPendingFragment fragment = new AssignPendingFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_ASSIGN_PENDING, assigns);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments set through newInstance; getArguments() returns null otherwise.
        assigns = getArguments().getParcelableArrayList(ARG_ASSIGN_PENDING);

        // The use case comes from Injection; the presenter gets its view later, in onViewCreated.
        mPresenter = new AssignPendingPresenter(Injection.provideChangeAssignStateUseCase());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The parent fragment takes priority; the activity context is used only when this
            // fragment is not nested.
            mListener = (AssignPendingFragmentListener) getParentFragment();
            if (mListener == null) {
                mListener = (AssignPendingFragmentListener) context;
            }
        } catch (ClassCastException e) {
            // If the chosen host does not implement the interface, attaching fails at once with
            // this exception.
            throw new ClassCastException("Calling context must implement OnDeleteOrderItemListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_assigns_list, container, false);

        list = v.findViewById(R.id.assigns_list);

        textEmpty = v.findViewById(R.id.assign_list_empty);

        // An empty list shows the empty-state text and sets no adapter. A null list goes to the
        // else branch, where the adapter shows zero rows.
        if(assigns != null && assigns.size() == 0){
            textEmpty.setText(R.string.empty_pending);
            textEmpty.setVisibility(View.VISIBLE);
        }
        else {
            // Pending mode (false) with the listener field below; field initializers run at
            // construction, so it is already set here.
            adapter = new AssignAdapter(listener, assigns, false);
            list.setAdapter(adapter);
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Attached only once the view exists, so presenter callbacks can update the UI.
        mPresenter.takeView(this);

    }

    @Override
    public void onDestroyView() {
        // Done before super so the running request is disposed and the view reference cleared
        // before the views are torn down.
        mPresenter.dropView();
        super.onDestroyView();
    }

    @Override
    public void showLoading() {
        super.showLoading();
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
    }

    @Override
    public void showToast(int stringId) {
        Toast.makeText(getActivity(), getResources().getString(stringId), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onStateChangedToGo(Assign assign) {
        // The updated Assign goes in the "ASSIGN_EXTRA" extra; it is Parcelable, since it is also
        // stored in a parcelable list.
        Intent intent = new Intent(getActivity(), AssignMapActivity.class);
        intent.putExtra("ASSIGN_EXTRA", assign);
        startActivity(intent);
        // Finishes the host activity, so going back from the map does not return to this list.
        getActivity().finish();
    }

    @Override
    public void getAssigns() {
        // Forwards the presenter's reload request to the parent fragment or activity resolved in
        // onAttach.
        mListener.getAssigns();
    }

    /**
     * Go sends state "11" and Cancel sends "2" to the presenter for the clicked assign.
     */
    private AssignAdapter.AssignPendingListener listener = new AssignAdapter.AssignPendingListener() {
        @Override
        public void onGoAssignClicked(Assign clickedAssign) {
            mPresenter.changeAssignState(clickedAssign, "11");
        }

        @Override
        public void onCancelAssignClicked(Assign clickedAssign) {
            mPresenter.changeAssignState(clickedAssign, "2");
        }
    };
}
