/*
 * Shows a short text message as a view added to the activity's body wrapper, centred horizontally
 * on a given x position, and removes it later. showMessage inflates and places the view and
 * attaches a vertical unfold animation. A handler then waits 1500 ms and calls scheduleRemoval,
 * which waits another 1500 ms before removeMessage hides and detaches the view, so each message
 * stays about three seconds.
 */
package app.utils;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mireno.MainActivity;
import com.mireno.R;

public class FloatingMessage {
    private static void removeMessage(View view, MainActivity activity) {
        view.setVisibility(View.GONE);
        activity.getBodyWrapper().removeView(view);
    }

    private static void scheduleRemoval(Handler handler, View layout, MainActivity activity) {
        new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).setDuration(1000);
        handler.postDelayed(new Runnable() {
            public void run() {
                removeMessage(layout, activity);
            }
        }, 1500);
    }

    public static void showMessage(MainActivity activity, String message, int leftmargin, int topmargin) {
        final View layout = LayoutInflater.from(activity).inflate(R.layout.msg, null);
        activity.getBodyWrapper().addView(layout);
        TextView msg = (TextView) layout.findViewById(R.id.text);
        msg.setText(message);
        int width = (int) (msg.getPaint().measureText(message) + activity.getDensity() * 14.0f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Subtracting half the estimated width centres the message on leftmargin: a 100 px text at
        // density 2 gives width 128, so leftmargin 300 becomes a left margin of 236.
        params.setMargins(leftmargin - (width / 2), topmargin, 0, 0);
        layout.setLayoutParams(params);
        Animation animation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        layout.setAnimation(animation);
        // A Handler built with no arguments binds to the calling thread's Looper, so showMessage
        // must run on a thread that has one.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                scheduleRemoval(handler, layout, activity);
            }
        }, 1500);
    }
}
