/*
 * Builds a modal progress box entirely in code: a horizontal layout holding a ProgressBar and a
 * message TextView, with setters for the background, spinner and text colours. show cancels any
 * pending delayed dismiss and restores the normal look, so the same box can be shown again after
 * dismissWithError.
 */
package loading;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A modal loading box: a spinner in the accent colour beside the message, its views made in code.
 * A second show does not stack a second box. dismissWithError shows the error state for a moment,
 * then closes the box.
 */
public class LoadingDialog extends Dialog {
    private final LinearLayout root;
    private final ProgressBar progressBar;
    private final TextView messageView;
    /**
     * The handler is made on the constructing thread, so the delayed dismiss runs on that thread's
     * looper.
     */
    private final Handler handler = new Handler();
    private int textColor = Color.BLACK;

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        // 20 dp in pixels: at density 2 this is 40 px, used on every side and between the spinner
        // and the text.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        root = new LinearLayout(context);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        progressBar = new ProgressBar(context);
        root.addView(progressBar);
        messageView = new TextView(context);
        messageView.setPadding(padding, 0, 0, 0);
        root.addView(messageView);
        setContentView(root);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setBackgroundColor(int color) {
        root.setBackgroundColor(color);
    }

    public void setAccentColor(int color) {
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
    }

    public void setTextColor(int color) {
        // The colour is kept so show can restore it after the error state has turned the text red.
        textColor = color;
        messageView.setTextColor(color);
    }

    @Override
    public void show() {
        // Dropping a pending dismiss stops a box shown again within 1200 ms of an error from
        // closing.
        handler.removeCallbacksAndMessages(null);
        progressBar.setVisibility(View.VISIBLE);
        messageView.setTextColor(textColor);
        super.show();
    }

    public void dismissWithError() {
        progressBar.setVisibility(View.GONE);
        messageView.setTextColor(Color.RED);
        handler.postDelayed(this::dismiss, 1200);
    }
}
