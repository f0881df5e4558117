/*
 * Shows one message passed as the Parcelable EXTRA_MESSAGE: its name and friendly date in text
 * views and its body rendered as HTML in a WebView. findAndInitViews makes the WebView
 * non-interactive, since a touch listener consumes every event and the view is disabled and not
 * clickable. When the extra is missing, the views keep their layout defaults.
 */
package com.renvatro.android.vigicontrol.features.inbox;

import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;
import com.renvatro.android.vigicontrol.features.inbox.entity.MessageEntity;

public class InboxMessageActivity extends RenvaTroActivity {

    static final String TAG = "InboxMessageActivity";
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

    TextView nameLabel, dateLabel;
    WebView body;

    private MessageEntity message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox_message);

        Log.d(TAG, "onCreate");
        findAndInitViews();
        setBackgroundImage();

        // getParcelableExtra returns null when the extra is absent, and the null check below then
        // skips filling the views.
        message = getIntent().getParcelableExtra(EXTRA_MESSAGE);

        if (message != null) {
            nameLabel.setText(message.getName());
            dateLabel.setText(message.getFriendlyDateCreated());

            String messageBody = message.getBody();

            // The body is rendered as HTML with UTF-8 encoding, so any markup in the message is
            // displayed rather than shown as text.
            body.loadDataWithBaseURL("", messageBody, "text/html", "UTF-8", "");
        }
    }

    @Override
    protected void findAndInitViews() {

        nameLabel = findViewById(R.id.inboxMessageName);
        dateLabel = findViewById(R.id.inboxMessageDate);
        body = findViewById(R.id.act_inbox_msg_txt_message);
        // Returning true consumes each touch event before the WebView handles it, so the body
        // cannot be scrolled or tapped by touch.
        body.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        body.setEnabled(false);
        body.setClickable(false);
    }
}
