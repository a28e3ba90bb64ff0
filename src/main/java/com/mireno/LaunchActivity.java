/*
 * Launch screen that sets a version label on its layout, then opens MainActivity after a fixed
 * delay and removes itself from the back stack.
 */
package com.mireno;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class LaunchActivity extends AppCompatActivity {

    private void openMainActivity() {
        Intent mainIntent = new Intent(this, MainActivity.class);

        startActivity(mainIntent);
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launch);

        // The cast and setText assume the layout contains a TextView with id version; otherwise
        // this throws.
        TextView versionTextView = (TextView)findViewById(R.id.version);
        versionTextView.setText("version: 1.2.1 (20)");

        Handler handler = new Handler();
        // MainActivity opens after 1000 ms, and this activity finishes, so back does not return to
        // it.
        handler.postDelayed(() -> {
            openMainActivity();
        }, 1000);
    }
}
