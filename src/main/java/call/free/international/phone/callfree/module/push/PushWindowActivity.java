/*
 * Shows an upgrade prompt built from a PushData carried in the launching intent, filling the
 * image, title, version and content views and sending the user to the app's store page from the
 * download button. onCreate records the has_force_upgrade preference, reads the extras,
 * substitutes an empty PushData when none arrived, then calls setupViews and logs a display event.
 * When the forced-upgrade extra is true, back presses are ignored and the close button is hidden.
 * onResume and onPause pair the activate and deactivate calls of the Facebook app events logger.
 */
package call.free.international.phone.callfree.module.push;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import analytics.Analytics;

import call.free.international.phone.call.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.appevents.AppEventsLogger;
import call.free.international.phone.callfree.tools.AppPrefs;

public class PushWindowActivity extends Activity {

  PushData pushData;

  private boolean forcedUpgrade;

  private ImageView pushImage;
  private TextView titleView;
  private TextView contentView;
  private TextView versionView;
  private Button downButton;
  private ImageView closeButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.firebase_push_layout);
    // The preference is set on every display, before the intent is read and whether or not the
    // upgrade is forced.
    AppPrefs.getInstance().putBoolean("has_force_upgrade", true);
    Intent intent = this.getIntent();
    if (intent != null) {
      pushData = intent.getParcelableExtra(PushData.EXTRA_PUSH_DATA);
      forcedUpgrade = intent.getBooleanExtra("extra_forced_upgrade", false);
    } 
    // A missing intent or extra leaves pushData null; the empty replacement lets setupViews read
    // its fields without a null check on the object itself.
    if (pushData == null) {
      pushData = new PushData();
    }
    
    setupViews();
    
    Analytics.logEvent("display_upgrade_pop_up");//stats
  }

  @Override
  public void onBackPressed() {
    // For a forced upgrade, back does nothing, so the prompt cannot be dismissed this way.
    if (!forcedUpgrade) {
      super.onBackPressed();
    }
  }

  @Override protected void onPause() {
    super.onPause();
    try {
      AppEventsLogger.deactivateApp(this);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override protected void onResume() {
    super.onResume();
    try {
      AppEventsLogger.activateApp(this);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  
  
  private void setupViews() {
    pushImage = (ImageView)findViewById(R.id.push_image);
    titleView = (TextView)findViewById(R.id.push_title);
    contentView = (TextView)findViewById(R.id.push_content);
    versionView = (TextView)findViewById(R.id.push_version);
    downButton = (Button)findViewById(R.id.push_down_bg);
    closeButton = (ImageView)findViewById(R.id.iv_close_pushpage);

    // Any failure while starting the image load is only logged, leaving the view as the layout
    // defined it; the placeholder shows until the remote image arrives.
    try {
      if(!TextUtils.isEmpty(pushData.imageUrl) && pushData.imageUrl!="") {
        RequestBuilder<Drawable> i = Glide.with(this)
                .load(pushData.imageUrl);
        i.apply(new RequestOptions().placeholder(R.drawable.img_upgrade_top));
        i.into(pushImage);
      } else {
        pushImage.setImageResource(R.drawable.img_upgrade_top);
      }
      
    } catch (Exception e) {
      Log.w("PushWindowActivity", " exception happens "+e.getMessage());
    }

    titleView.setText(pushData.title);
    
      // A version name such as "2.1" is shown as "V2.1"; INVISIBLE rather than GONE keeps the
      // view's space in the layout.
      if (!TextUtils.isEmpty(pushData.versionName)) {
          versionView.setText("V" + pushData.versionName);
      } else {
          versionView.setVisibility(View.INVISIBLE);
      }

    String content = "";
    if (!TextUtils.isEmpty(pushData.content)) {
      // Semicolons become line breaks, so "Faster calls;Bug fixes" shows as two lines; split drops
      // trailing empty pieces, so "a;b;" gives "a\nb" without a final blank line.
      String arr[] = pushData.content.split(";");
      if (arr != null) {
        for (int index=0; index<arr.length; index++) {
          content = content + arr[index];
          if (index!=arr.length-1) {
            content = content + "\n";
          }
        }
      }
      
    }
    contentView.setText(content);

    downButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        final String theAppPackage = getPackageName();
        try {
          // The market URI opens the store app; if nothing handles it, startActivity throws and
          // the web store page for the same package is opened instead, without its own guard.
          PushWindowActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + theAppPackage)));
        } catch (final Exception e) {
          PushWindowActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + theAppPackage)));
        }
      }
    });


    // With a forced upgrade no close listener is set and the button is removed from layout.
    if (forcedUpgrade) {
      closeButton.setVisibility(View.GONE);
    } else {
      closeButton.setVisibility(View.VISIBLE);
      closeButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          finish();
        }
      });
    }
    
  }
}
