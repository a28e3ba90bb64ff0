/*
 * Blocking dialog for network errors that back presses and outside touches cannot close; its
 * confirm button cancels it and then calls HttpTask.executePending. A static flag shared by all
 * instances lets only one be shown at a time: show does nothing while the flag is set, and cancel
 * clears it.
 */
package app.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.mireno.R;
import com.mireno.Utils.HttpTask;

public class NetworkErrorDialog extends Dialog {
    private static boolean showing = false;

    public NetworkErrorDialog(Context context) {
        super(context, R.style.alert_dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void cancel() {
        showing = false;
        super.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_network_error);
        findViewById(R.id.confirm_button).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {
                NetworkErrorDialog.this.onConfirmClicked(view);
            }
        });
    }

    private void onConfirmClicked(View view) {
        // Cancelling first clears the flag, so executePending can show a new dialog.
        cancel();
        HttpTask.executePending();
    }

    @Override
    public void show() {
        if (!showing) {
            showing = true;
            super.show();
        }
    }
}
