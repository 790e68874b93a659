package com.pelnelio.bgxempty;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before any other setup, since AppCompat initialises its delegate here.
        super.onCreate(savedInstanceState);
    }
}
