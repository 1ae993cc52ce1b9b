/*
 * Shows a cover image for an emoji plugin and turns a tap on the action area into a listener call.
 * onCreate inflates the layout, then binds the views in setupViews, then reads the intent in
 * setupFromIntent. That order matters because the intent step writes to the bound views. The
 * "target" extra picks the cover and, together with "campaign", is given to
 * EmojiMediumTargetListener.
 */
package com.prinono.callfree.modules.msg.settings.emoji;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import call.free.international.phone.call.R;

import com.prinono.callfree.modules.BaseActivity;

public class EmojiMediumActivity extends BaseActivity {
    private Toolbar toolbar;
    private ImageView imageView;
    private FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emoji_medium_activity);

        setupViews();
        setupFromIntent();
    }

    private void setupFromIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        }

        String target = intent.getStringExtra("target");
        String campaign = intent.getStringExtra("campaign");
        if (TextUtils.isEmpty(target)) {
            finish();
        }
        // Two known target strings each pick their own cover. Any other target falls back to the
        // same image as the first string.
        if ("com.emojifamily.emoji.keyboard.style.coloremoji".equals(target)) {
            imageView.setImageResource(R.drawable.img_emoji_one);
        } else if ("com.emojifamily.emoji.keyboard.font.twitteremoji".equals(target)) {
            imageView.setImageResource(R.drawable.img_emoji_twitter);
        } else {
            imageView.setImageResource(R.drawable.img_emoji_one);
        }
        // Target and campaign are passed exactly as they were read from the intent extras.
        container.setOnClickListener(new com.prinono.callfree.modules.msg.settings.emoji.EmojiMediumTargetListener(this, target, campaign));
    }

    private void setupViews() {
        toolbar = findViewById(com.amazon.device.ads.R.id.toolbar);
        // The title is a literal string rather than a resource, so it stays the same in every
        // locale.
        toolbar.setTitle("Emoji Plugin");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_nav_back);
        toolbar.setNavigationOnClickListener(new com.prinono.callfree.modules.msg.settings.emoji.EmojiMediumBackListener(this));

        imageView = findViewById(R.id.iv_cover);
        container = findViewById(R.id.fl_action);
    }

}
