/*
 * Shows a list screen backed by DonationAdapter, with a use button below it. onCreate sets up the
 * views and sends a show event. Once creation is finished, onPostCreate starts an ad load. The
 * back key is overridden to do nothing, so it does not close this screen.
 */
package com.prinono.callfree.modules.donation;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.WindowManager;
import android.widget.TextView;

import call.free.international.phone.call.R;

public class DonationActivity extends AppCompatActivity {

    DonationAdapter adapter;
    private int screenWidth;
    private RecyclerView recyclerView;
    private TextView useButton;

    private void initScreenWidth() {
        WindowManager wm = (WindowManager) getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth();
    }

    private b.d.a.a.a.a_2 adHelper;

    /**
     * Runs from onPostCreate, after onCreate has set the content view, so the ad load starts only
     * once the views exist.
     */
    private void loadAd() {
        adHelper = b.d.a.a.a.a_2.b();
        // 7S
        adHelper.a(1000 * 7);
        AdLoader adLoader = new AdLoader();
        adLoader.load(this, adHelper, new AdCallback(this));
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donation_activity_new_layout);
        initScreenWidth();
        initViews();
        // The bundle tags the event named action_fn_show with param=interface before both go to
        // the static call below.
        Bundle params = new Bundle();
        params.putString("param", "interface");
        b.d.b.a_2.a(this, "action_fn_show", params);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        loadAd();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.rv_number_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DonationAdapter(this);
        recyclerView.setAdapter(adapter);
        useButton = (TextView) findViewById(R.id.tv_use);
        // The listener receives the activity itself.
        useButton.setOnClickListener(new UseClickListener(this));
    }

}
