package com.belrivio.implayer.guides;

import android.app.Activity;
import android.os.Bundle;

import implayer.apphosts1.highway.R;

/**
 * A one-screen how-to of the catch-up screen; Back closes it.
 */
public class CatchupGuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catchup_guide);
    }
}
