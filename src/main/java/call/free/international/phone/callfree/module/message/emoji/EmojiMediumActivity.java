/*
 * Promotes an emoji plugin: the launching intent names a target and a campaign, the target picks
 * the cover image, and tapping the action area hands both to AppStoreLauncher and closes the
 * screen. onCreate must call setupToolbar before bindIntent, because setupToolbar finds the cover
 * and action views that bindIntent fills and wires.
 */
package call.free.international.phone.callfree.module.message.emoji;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import launcher.AppStoreLauncher;
import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.internal.PermissionActivity;

public class EmojiMediumActivity extends PermissionActivity  {

    private Toolbar toolbar;
    private ImageView iconView ;
    private FrameLayout actionFrame ;

    /**
     * Reads the "target" and "campaign" string extras and uses them both for the cover image and
     * for the click on the action frame.
     */
    private void bindIntent(){
        Intent intent = getIntent() ;
        if(intent == null) {
            finish();
        }
        final String target = intent.getStringExtra("target");
        final String campaign = intent.getStringExtra("campaign");
        if(TextUtils.isEmpty(target)) finish();
        // Only the second recognised target gets its own cover; the first target and any other
        // value get the same default image.
        if("com.emojifamily.emoji.keyboard.style.coloremoji".equals(target)) {
            iconView.setImageResource(R.mipmap.img_emoji_one);
        } else if("com.emojifamily.emoji.keyboard.font.twitteremoji".equals(target)) {
            iconView.setImageResource(R.mipmap.img_emoji_twitter);
        } else {
            iconView.setImageResource(R.mipmap.img_emoji_one);
        }
        // target and campaign are final locals, so the listener holds on to the values read when
        // the screen was bound.
        actionFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppStoreLauncher.launch(EmojiMediumActivity.this, target, campaign);
                EmojiMediumActivity.this.finish();
            }
        });
    }

    /**
     * Besides the toolbar, this looks up iconView and actionFrame, which stay null until it runs.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Emoji Plugin");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EmojiMediumActivity.this.finish();
            }
        });
        iconView = findViewById(R.id.iv_cover);
        actionFrame = findViewById(R.id.fl_action);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emoji_medium_activity);
        setupToolbar();
        bindIntent();
    }
}
