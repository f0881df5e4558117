/*
 * Inbox screen that loads messages, marks them read and archives selected ones. Loads run through
 * GetInboxMessagesUseCase; read and archive updates share one UpdateMessageStateUseCase. Tapping a
 * row sends event messages (an event id plus either flag equal to "1") to a read-only update,
 * while other messages are marked read first if needed and then opened in InboxMessageActivity.
 * Archiving snapshots the selected entities, confirms through a child dialog that calls
 * onDeleteClick, and then sends one update per message. A shared counter detects when the last
 * callback has arrived. An id from the arguments opens the matching message once, after the first
 * successful load.
 */
package com.renvatro.android.vigicontrol.features.inbox;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.features.inbox.entity.MessageEntity;
import com.renvatro.android.vigicontrol.features.inbox.usecase.GetInboxMessagesUseCase;
import com.renvatro.android.vigicontrol.features.inbox.usecase.UpdateMessageStateUseCase;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class InboxMainFragment extends Fragment implements DeleteWarningDialogFragment.OnDeleteListener {

    private final static String TAG = "InboxMainFragment";

    private ListView mInboxList;
    private InboxAdapter mInboxAdapter;
    /**
     * Same list object the adapter displays, so click positions index it directly, and removals
     * here appear on the next adapter refresh.
     */
    private List<MessageEntity> mCurrentListMessages;
    /**
     * Snapshot taken when archive is pressed; its size is the number of callbacks
     * onDeletingFinished waits for.
     */
    private List<MessageEntity> mCurrentSelectedMessages;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private GetInboxMessagesUseCase mGetInboxMessagesUseCase;
    private UpdateMessageStateUseCase mUpdateMessageStateUseCase;


    private ImageButton mBtnSelectAll, mBtnUnselectAll, mBtnArchive;
    private RelativeLayout mLayLoading, mLayRetry;
    private Button mBtnRetry;

    /**
     * Both are reset in onDeleteClick and updated from archive callbacks for the current batch.
     */
    private int mCountDelete;
    private boolean mHasErrorDeleting;

    /**
     * onCreate always replaces this value; "" means there is no message to open.
     */
    private String openId = "-1";


    public static InboxMainFragment newInstance() {
        return new InboxMainFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        if (getArguments() != null) {
            // A missing key yields "", the same value used when there are no arguments.
            this.openId = getArguments().getString(InboxActivity.EXTRA_ID,"");

        }else{
            openId = "";
        }

        // Both use cases get the I/O scheduler and the Android main-thread scheduler, created once
        // per fragment and disposed in onDestroy.
        mGetInboxMessagesUseCase = new GetInboxMessagesUseCase(Schedulers.io(), AndroidSchedulers.mainThread());
        mUpdateMessageStateUseCase = new UpdateMessageStateUseCase(Schedulers.io(), AndroidSchedulers.mainThread());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inbox, container, false);
    }

    void initViews(View view) {
        mLayLoading = view.findViewById(R.id.view_loading);
        mLayRetry = view.findViewById(R.id.rl_retry);
        mBtnRetry = view.findViewById(R.id.btn_retry);
        mInboxList = view.findViewById(R.id.listInbox);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        mBtnSelectAll = view.findViewById(R.id.inbox_button_select_all);
        mBtnUnselectAll = view.findViewById(R.id.inbox_button_select_none);
        mBtnArchive = view.findViewById(R.id.inbox_button_archive);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);

        mInboxAdapter = new InboxAdapter(getActivity());
        mInboxList.setAdapter(mInboxAdapter);
        mInboxList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Example: with event id "12", Nspip "0" and Nspsms "1", the row goes to getEvent.
                // With a null event id, it goes to openMessage whatever the flags are.
                final MessageEntity message = mCurrentListMessages.get(position);

                if ((message.getEventId() != null) && ((message.getRxtNspip() != null && message.getRxtNspip().equals("1")) || (message.getRxtNspsms() != null && message.getRxtNspsms().equals("1")))) {
                    getEvent(message);
                } else {
                    openMessage(message);
                }
            }
        });

        mInboxList.setItemsCanFocus(true);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe passes true, so the loading overlay stays hidden (the swipe spinner
                // shows progress) and errors become a toast instead of the retry panel.
                getInboxMessages(true);
            }
        });

        mBtnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInboxMessages(false);
            }
        });

        mBtnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAll();
            }
        });

        mBtnUnselectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
            }
        });

        mBtnArchive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createSelectedMessagesList();
                // With nothing selected, no dialog is shown and no request is made.
                if (mCurrentSelectedMessages.size() > 0)
                    showDeleteWarningDialog();
            }
        });

        // The first load starts once the views and the adapter exist, because the callbacks touch
        // both.
        getInboxMessages(false);
    }

    public void getInboxMessages(final boolean isFromSwipe) {
        // The retry panel is hidden on every attempt; for non-swipe loads the loading overlay
        // takes its place.
        hideRetry();
        if (!isFromSwipe) {
            showLoading();
        }

        mGetInboxMessagesUseCase.execute(new DisposableObserver<List<MessageEntity>>() {
            @Override
            public void onNext(List<MessageEntity> messageResponseEntities) {
                mSwipeRefreshLayout.setRefreshing(false);
                // Stored before the adapter gets the same list, so item clicks, selection and
                // archive all work on these entities.
                mCurrentListMessages = messageResponseEntities;

                mInboxAdapter.showItems(messageResponseEntities);

                // The loop does not stop at a match, so every message with the requested id is
                // opened.
                if (!openId.contentEquals("")) {
                    for (MessageEntity m : messageResponseEntities) {
                        if (m.getId().contentEquals(openId)) {
                            openMessage(m);
                        }
                    }
                    // Clearing the field and removing the argument stops refreshes, and a
                    // recreated fragment reading its saved arguments, from opening the message
                    // again.
                    openId = "";
                    if (getArguments() != null) {
                        getArguments().remove(InboxActivity.EXTRA_ID);
                    }
                }

                hideLoading();
            }

            @Override
            public void onError(Throwable e) {
                mSwipeRefreshLayout.setRefreshing(false);
                hideLoading();
                // A failed initial or retry load shows the retry panel; a failed swipe keeps the
                // current list and only shows a toast.
                if (!isFromSwipe)
                    showRetry();
                else
                    Toast.makeText(getActivity(), R.string.connection_error_android, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    void showDeleteWarningDialog() {
        DeleteWarningDialogFragment deleteWarningDialogFragment = DeleteWarningDialogFragment.newInstance();
        // Shown with the child manager so the dialog's getParentFragment is this fragment, which
        // receives onDeleteClick.
        deleteWarningDialogFragment.show(getChildFragmentManager(), null);
    }

    public void showLoading() {
        this.mLayLoading.setVisibility(View.VISIBLE);
    }
    public void hideLoading() {
        this.mLayLoading.setVisibility(View.GONE);
    }

    private void selectAll() {
        if (mCurrentListMessages != null) {
            for (MessageEntity m : mCurrentListMessages) {
                m.setSelected(true);
            }
            mInboxAdapter.notifyDataSetChanged();
        }
    }

    private void clearSelection() {
        if (mCurrentListMessages != null) {
            for (MessageEntity m : mCurrentListMessages) {
                m.setSelected(false);
            }
            mInboxAdapter.notifyDataSetChanged();
        }
    }

    private void openMessage(MessageEntity message) {
        // Unread messages open only after the read update succeeds; already read messages open
        // immediately.
        if(!message.getRead()){
            markMessageEventRead(message, true);;
        }else{
            openActivityMessage(message);
        }
    }

    private void openActivityMessage(MessageEntity message){
        Intent intent = new Intent(InboxMainFragment.this.getActivity(), InboxMessageActivity.class);
        intent.putExtra(InboxMessageActivity.EXTRA_MESSAGE, message);
        startActivity(intent);
        // Clears the overlay that markMessageEventRead showed before sending its update.
        hideLoading();
    }

    private void markMessageEventRead(final MessageEntity message, final boolean isMessage) {
        InboxMainFragment.this.showLoading();
        // The entity is changed before it is handed to the use case so the request carries the new
        // date and status; onError sets the status back to "0".
        message.setCurrentDate();
        message.setStatus("1");
        // The shared use case holds the entity as state, so it must be set before execute.
        mUpdateMessageStateUseCase.setMessageEntity(message);
        mUpdateMessageStateUseCase.execute(new DisposableObserver<JsonObject>() {
            @Override
            public void onNext(@NonNull JsonObject jsonObject) {
                // isMessage true continues to the message screen, which hides loading itself;
                // false (the event path) only hides loading.
                mInboxAdapter.notifyDataSetChanged();
                if(isMessage)
                    openActivityMessage(message);
                else
                    InboxMainFragment.this.hideLoading();
            }

            @Override
            public void onError(@NonNull Throwable e) {
                InboxMainFragment.this.hideLoading();
                message.setStatus("0");
                Toast.makeText(InboxMainFragment.this.getActivity(), InboxMainFragment.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    public void getEvent(final MessageEntity messageEntity){
        // An event message is marked read without opening the message screen.
        markMessageEventRead(messageEntity, false);
    }

    private void markMessageEventArchive(final MessageEntity message) {
        // The previous status is saved so a failed archive restores it exactly, whatever it was.
        final String status = message.getStatus();
        message.setCurrentDate();
        message.setStatus("2");
        mUpdateMessageStateUseCase.setMessageEntity(message);
        mUpdateMessageStateUseCase.execute(new DisposableObserver<JsonObject>() {
            @Override
            public void onNext(@NonNull JsonObject jsonObject) {
                // Removal happens only on success; the adapter shows it at the batch's final
                // refresh in onDeletingFinished.
                mCurrentListMessages.remove(message);
                InboxMainFragment.this.onDeletingFinished();
            }

            @Override
            public void onError(@NonNull Throwable e) {
                message.setStatus(status);
                mHasErrorDeleting = true;
                InboxMainFragment.this.onDeletingFinished();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Runs once per archive callback, success or failure. Example: with 3 selected and 1 failure,
     * the third call brings the count to 3, hides loading, refreshes the list and shows the error
     * toast.
     */
    synchronized public void onDeletingFinished() {
        mCountDelete++;
        if (mCountDelete == mCurrentSelectedMessages.size()) {
            hideLoading();
            mInboxAdapter.notifyDataSetChanged();
            if (mHasErrorDeleting) {
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mGetInboxMessagesUseCase.dispose();
        mUpdateMessageStateUseCase.dispose();
    }

    void showRetry() {
        this.mLayRetry.setVisibility(View.VISIBLE);
    }
    void hideRetry() {
        this.mLayRetry.setVisibility(View.GONE);
    }

    public void createSelectedMessagesList() {
        // A new list each time; it stays empty if nothing has loaded, which the archive button
        // checks.
        mCurrentSelectedMessages = new ArrayList<>();

        if (mCurrentListMessages != null) {
            for (MessageEntity m : mCurrentListMessages) {

                if (m.isSelected()) {
                    mCurrentSelectedMessages.add(m);
                }
            }
        }
    }

    @Override
    public void onDeleteClick() {

        showLoading();
        // Reset before any request starts, so this batch's callbacks count from zero.
        mCountDelete = 0;
        mHasErrorDeleting = false;

        // All requests start together, and completion order does not matter because only the count
        // is compared.
        for (MessageEntity m : mCurrentSelectedMessages) {
            markMessageEventArchive(m);
        }

    }
}
