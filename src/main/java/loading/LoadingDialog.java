package loading;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small modal "loading" box: a spinner in the accent colour beside a message. Its views are
 * made in code. show and dismiss may be called in any state; a second show does not stack a
 * second box.
 */
public class LoadingDialog {
    /**
     * How long the error state stays on screen before the box closes.
     */
    private static final long ERROR_DELAY_MS = 1200;
    private static final int ERROR_COLOR = 0xFFD32F2F;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable closeAfterError = () -> dismiss();

    private Dialog dialog;
    private LinearLayout root;
    private ProgressBar progressBar;
    private TextView messageView;

    private String message = "";
    private int backgroundColor = Color.WHITE;
    private int accentColor = Color.GRAY;
    private int textColor = Color.BLACK;

    public LoadingDialog(Context context) {
        this.context = context;
    }

    public void setMessage(String message) {
        this.message = message != null ? message : "";
        if (messageView != null) {
            messageView.setText(this.message);
        }
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
        if (root != null) {
            root.setBackgroundColor(color);
        }
    }

    public void setAccentColor(int color) {
        accentColor = color;
        if (progressBar != null) {
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
        }
    }

    public void setTextColor(int color) {
        textColor = color;
        if (messageView != null) {
            messageView.setTextColor(color);
        }
    }

    /**
     * Shows the box in its normal state. Cancels a pending close from dismissWithError. Nothing
     * happens when the activity is finishing.
     */
    public void show() {
        handler.removeCallbacks(closeAfterError);
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        if (dialog == null) {
            build();
        }
        applyNormalState();
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Closes the box; harmless when it is not showing.
     */
    public void dismiss() {
        handler.removeCallbacks(closeAfterError);
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The window was already detached together with its activity.
            }
        }
    }

    /**
     * Replaces the spinner with an error mark and colours the message, then closes the box after
     * a short delay. Does nothing when the box is not showing.
     */
    public void dismissWithError() {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        messageView.setText("\u2716  " + message);
        messageView.setTextColor(ERROR_COLOR);
        handler.removeCallbacks(closeAfterError);
        handler.postDelayed(closeAfterError, ERROR_DELAY_MS);
    }

    private void applyNormalState() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(accentColor));
        messageView.setText(message);
        messageView.setTextColor(textColor);
        root.setBackgroundColor(backgroundColor);
    }

    private void build() {
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (20 * density);
        int spinnerSize = (int) (36 * density);

        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        root.addView(progressBar, new LinearLayout.LayoutParams(spinnerSize, spinnerSize));

        messageView = new TextView(context);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = padding;
        root.addView(messageView, textParams);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        // Back closes the box; a touch outside does not.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
