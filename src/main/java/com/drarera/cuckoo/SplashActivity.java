/*
 * Opens the main activity at once and finishes itself, so Back never returns to this screen.
 */
package com.drarera.cuckoo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(SplashActivity.this, YourAppMainActivity.class);
        startActivity(intent);
        finish();
    }
}
