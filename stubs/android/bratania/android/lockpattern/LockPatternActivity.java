// Stand-in for bratania.android.lockpattern.LockPatternActivity (outside library, served by no registry), written from its callers SeguridadActivity and HomeActivity.
package bratania.android.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LockPatternActivity extends Activity {

    public static final String ACTION_CREATE_PATTERN = "bratania.android.lockpattern.ACTION_CREATE_PATTERN";
    public static final String ACTION_COMPARE_PATTERN = "bratania.android.lockpattern.ACTION_COMPARE_PATTERN";
    public static final String EXTRA_PATTERN = "bratania.android.lockpattern.EXTRA_PATTERN";
    public static final String EXTRA_RETRY_COUNT = "bratania.android.lockpattern.EXTRA_RETRY_COUNT";
    public static final int RESULT_FAILED = RESULT_FIRST_USER + 1;
    public static final int RESULT_FORGOT_PATTERN = RESULT_FIRST_USER + 2;
    private static final int MAX_RETRIES = 5;

    private final StringBuilder drawn = new StringBuilder();
    private GridLayout grid;
    private TextView message;
    private String first;
    private int retries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_RETRY_COUNT, 0));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        message = new TextView(this);
        message.setText("Draw the pattern");
        root.addView(message);
        grid = new GridLayout(this);
        grid.setColumnCount(3);
        for (int i = 1; i <= 9; i++) {
            Button cell = new Button(this);
            cell.setId(i);
            cell.setText(String.valueOf(i));
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawn.append(v.getId());
                    v.setEnabled(false);
                }
            });
            grid.addView(cell);
        }
        root.addView(grid);
        Button confirm = new Button(this);
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });
        root.addView(confirm);
        if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
            Button forgot = new Button(this);
            forgot.setText("Forgot pattern");
            forgot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWith(RESULT_FORGOT_PATTERN, null);
                }
            });
            root.addView(forgot);
        }
        setContentView(root);
    }

    private void onConfirm() {
        String pattern = drawn.toString();
        drawn.setLength(0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            grid.getChildAt(i).setEnabled(true);
        }
        // Any non-empty run of taps counts as a pattern in this stub, while the library's drawn
        // pattern needs a minimum number of connected dots, four unless configured otherwise.
        if (pattern.isEmpty()) {
            return;
        }
        if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
            retries++;
            char[] saved = getIntent().getCharArrayExtra(EXTRA_PATTERN);
            if (saved != null && pattern.equals(String.valueOf(saved))) {
                finishWith(RESULT_OK, null);
            } else if (retries >= MAX_RETRIES) {
                finishWith(RESULT_FAILED, null);
            } else {
                message.setText("Wrong pattern, try again");
            }
        } else if (first == null) {
            first = pattern;
            message.setText("Draw the pattern again to confirm");
        } else if (first.equals(pattern)) {
            finishWith(RESULT_OK, pattern.toCharArray());
        } else {
            first = null;
            message.setText("The patterns differ, draw the pattern");
        }
    }

    private void finishWith(int resultCode, char[] pattern) {
        Intent data = new Intent().putExtra(EXTRA_RETRY_COUNT, retries);
        if (pattern != null) {
            data.putExtra(EXTRA_PATTERN, pattern);
        }
        setResult(resultCode, data);
        finish();
    }
}
