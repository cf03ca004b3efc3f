package com.gemius.mobilemeter;

import android.app.Activity;
import android.os.Bundle;

import com.gemius.netpanel.R;

import unnamed.LegalLinksBinder;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        LegalLinksBinder.bindLinks(this);
    }
}
