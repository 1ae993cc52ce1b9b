/*
 * Shows a grid of emoji styles, lets the user pick one and stores the choice as a string under
 * kbd_emoji_style in the app preferences. onCreateView builds a header view for the first grid
 * cell and attaches StyleAdapter and StyleClickListener to the grid. On every getView the adapter
 * reads the stored style to draw either a selection mark or a download badge. The click listener
 * writes the new style or opens a store page for a missing plugin. Between onResume and onPause
 * the fragment listens for preference changes and refreshes the grid when the style key changes.
 */
package emoji.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import launcher.AppStoreLauncher;
import analytics.Analytics;
import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.internal.BaseFragment;
import call.free.international.phone.callfree.module.message.keyboard.emoji.emojicion.EmojiconTextView;
import call.free.international.phone.callfree.module.widgets.AutoFitGridView;
import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.EmojiUtils;
import call.free.international.phone.callfree.tools.TextSplitUtils;

public class EmojiStyleSettingsFragment extends BaseFragment implements
      SharedPreferences.OnSharedPreferenceChangeListener {

   // Emoji style ids shown in the grid; the first one is shown by the native header view
   public static final int[] styleIds = {2, 5, 0, 3};

   private AutoFitGridView gridView;
   /**
    * Built by inflateHeader on each onCreateView and returned as-is for grid position 0, so its
    * selection indicator is updated in place rather than re-inflated.
    */
   private View headerView;
   private StyleAdapter adapter;
   private static final String TAG = EmojiStyleSettingsFragment.class.getSimpleName();

   /**
    * Fills twelve text views named tx0 to tx11 in the header layout, resolving each id by name at
    * run time. R.array.emoji_faces must hold at least twelve entries, and each one is turned into
    * display text by TextSplitUtils.decodeCodePoints.
    */
   private void inflateHeader(LayoutInflater inflater) {
      // Inflated with no parent because the adapter later hands this view to the grid as a cell.
      headerView = inflater.inflate(R.layout.griditem_native_emoji_style, null,
            false);
      Context context = getActivity();
      String packageName = context.getPackageName();
      for (int i = 0; i < 12; i++) {
         // Builds the id name from the loop index, so i = 3 looks up the id named tx3.
         int resourceId = getResourceId(context, "tx" + i, "id", packageName);
         String[] strings = getResources().getStringArray(R.array.emoji_faces);
         TextView itemTv = (TextView) headerView.findViewById(resourceId);
         String face = TextSplitUtils.decodeCodePoints(strings[i]);
         itemTv.setText(face);
      }
   }

   private boolean isAppInstalled(Context context, String packageName) {

      return CommonTools.isPackageInstalled(context, packageName);

   }

   /**
    * Wraps Resources.getIdentifier and returns its result, which is 0 when the name is unknown, or
    * -1 if the lookup throws.
    */
   public int getResourceId(Context context, String pVariableName, String pResourcename, String pPackageName) {
      try {
         return context.getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
      } catch (Exception e) {
         return -1;
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
         // Runs once per fragment creation, before onCreateView inflates any emoji views.
         EmojiUtils.initEmojiOneStyleVersion(getActivity());
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
      // The header must exist before the adapter is attached, because getView returns it for
      // position 0.
      this.inflateHeader(inflater);
      View rootView = inflater.inflate(R.layout.fragment_emoji_style_setting,
            container, false);
      gridView = (AutoFitGridView) rootView.findViewById(R.id.emoji_gridview);
      adapter = new StyleAdapter();
      gridView.setAdapter(adapter);
      gridView.setOnItemClickListener(new StyleClickListener());
      // Sets both prompt flags to true each time the view is created. commit writes them
      // synchronously before the view is returned.
      SharedPreferences.Editor editor = AppPrefs.getInstance().getPrefs().edit();
      editor.putBoolean("prefs_twitter_emoji_prompt", true);
      editor.putBoolean("prefs_emojione_color_emoji_prompt", true);
      editor.commit();

      EmojiconTextView emojiconTextView1 = (EmojiconTextView) rootView.findViewById(R.id.emoji_setting_sample_art_part_one);
      EmojiconTextView emojiconTextView2 = (EmojiconTextView) rootView.findViewById(R.id.emoji_setting_sample_art_part_two);
      // Both sample text views are fixed to style 0, whatever style is stored.
      emojiconTextView1.setmEmojiStyle(0);
      emojiconTextView2.setmEmojiStyle(0);


      return rootView;
   }

   @Override
   public void onPause() {
      super.onPause();
      // Pairs with the registration in onResume, so the listener does not stay attached to the
      // shared preferences after the fragment leaves the foreground.
      AppPrefs.getInstance().getPrefs().unregisterOnSharedPreferenceChangeListener(this);
   }

   @Override
   public void onResume() {
      super.onResume();
      AppPrefs.getInstance().getPrefs().registerOnSharedPreferenceChangeListener(this);
      // Rebuilds every cell on return, so the install checks and the selected mark reflect changes
      // made while the fragment was paused, such as a plugin installed from the store page.
      if (adapter != null) {
         adapter.notifyDataSetChanged();
      }
   }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                         String key) {
      // Registered while the fragment is resumed.
      if ("kbd_emoji_style".equals(key)) {
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Exposes one cell per entry of styleIds and uses the position itself as both item and id.
    * Non-header cells are inflated fresh on each call, and convertView is not reused.
    */
   final class StyleAdapter extends BaseAdapter {

      @Override
      public int getCount() {
         return styleIds.length;
      }

      @Override
      public Object getItem(int position) {
         return position;
      }

      @Override
      public long getItemId(int position) {
         return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         boolean needDownloadIcon = false;
         // Read on every call so the mark follows the latest stored value. The default "0" applies
         // when nothing is stored. Integer.decode below needs a numeric string; for example "5"
         // decodes to 5.
         String prefStyleStr = AppPrefs.getInstance().getPrefs()
               .getString("kbd_emoji_style", "0");

         // Position 0 is the header. It is marked selected only when the stored style decodes to
         // 2, which equals styleIds[0].
         if (0 == position) {
            ImageView imageView = (ImageView) headerView
                  .findViewById(R.id.selected_indicator);
            if (2 == Integer
                  .decode(prefStyleStr)) {
               imageView.setImageResource(R.mipmap.ic_selected_circle_pry_clr);
            } else {
               imageView.setImageResource(R.mipmap.ic_con_unselected);
            }
            return headerView;
         }

         // Positions 1 to 3 map to styleIds 5, 0 and 3; for example, position 3 gives style 3, the
         // twitter entry.
         int pos = position;
         int styleId = styleIds[pos];
         Context context = getActivity();
         LayoutInflater inflater = LayoutInflater.from(context);
         View itemView = inflater.inflate(
               R.layout.griditem_emoji_style_setting, null);
         TextView styleNameItem = (TextView) itemView
               .findViewById(R.id.style_name);
         ImageView selectedIndicatorItem = (ImageView) itemView
               .findViewById(R.id.selected_indicator);
         ImageView previewItem = (ImageView) itemView
               .findViewById(R.id.preview_img);
         View superScriptView = (View) itemView.findViewById(R.id.superscriptview);
         // Each case sets the preview image and the title. When a plugin style's package is not
         // installed, the cell shows a download icon instead of a selection mark and sets
         // needDownloadIcon.
         switch (styleId) {
            case 0:
            case 1:
               previewItem.setImageResource(R.mipmap.emoji_preview_android);
               if (styleId == Integer.decode(prefStyleStr)) {
                  selectedIndicatorItem
                        .setImageResource(R.mipmap.ic_selected_circle_pry_clr);
               } else {
                  selectedIndicatorItem.setImageResource(R.mipmap.ic_con_unselected);
               }
               styleNameItem.setText(R.string.android_emoji_title);
               break;
            case 4:
               if (!(isAppInstalled(getActivity(), "com.emojifamily.emoji.keyboard.style.happyemoji"))) {
                  previewItem.setImageResource(R.mipmap.emoji_preview_emojione);
                  superScriptView.setVisibility(View.VISIBLE);
                  selectedIndicatorItem.setImageResource(R.mipmap.ic_setting_download_big);
                  needDownloadIcon = true;
               } else {
                  previewItem.setImageResource(R.mipmap.emoji_preview_emojione);
                  if (styleId == Integer.decode(prefStyleStr)) {
                     selectedIndicatorItem
                           .setImageResource(R.mipmap.ic_selected_circle_pry_clr);
                  } else {
                     selectedIndicatorItem.setImageResource(R.mipmap.ic_con_unselected);
                  }
               }
               styleNameItem.setText(R.string.emojione_emoji_title);
               // falls through to the color emoji check
            case 5:
               if (!(isAppInstalled(getActivity(), "com.emojifamily.emoji.keyboard.style.coloremoji"))) {
                  previewItem.setImageResource(R.mipmap.emoji_preview_emojione);
                  superScriptView.setVisibility(View.VISIBLE);
                  selectedIndicatorItem.setImageResource(R.mipmap.ic_setting_download_big);
                  needDownloadIcon = true;
               } else {
                  previewItem.setImageResource(R.mipmap.emoji_preview_emojione);
                  if (styleId == Integer.decode(prefStyleStr)) {
                     selectedIndicatorItem
                           .setImageResource(R.mipmap.ic_selected_circle_pry_clr);
                  } else {
                     selectedIndicatorItem.setImageResource(R.mipmap.ic_con_unselected);
                  }
               }
               styleNameItem.setText(R.string.emojione_emoji_title);
               break;
            case 3:
               if (!(isAppInstalled(getActivity(), "com.emojifamily.emoji.keyboard.font.twitteremoji"))) {
                  previewItem.setImageResource(R.mipmap.emoji_preview_twitter);
                  superScriptView.setVisibility(View.VISIBLE);
                  selectedIndicatorItem.setImageResource(R.mipmap.ic_setting_download_big);
                  needDownloadIcon = true;
               } else {
                  previewItem.setImageResource(R.mipmap.emoji_preview_twitter);
                  if (styleId == Integer.decode(prefStyleStr)) {
                     selectedIndicatorItem
                           .setImageResource(R.mipmap.ic_selected_circle_pry_clr);
                  } else {
                     selectedIndicatorItem.setImageResource(R.mipmap.ic_con_unselected);
                  }
               }
               styleNameItem.setText(R.string.twitter_emoji_title);
               break;
            default:
               break;
         }

         // The badge's final visibility is decided here from needDownloadIcon. Built-in and
         // installed styles end up INVISIBLE, which hides the badge but keeps its layout space.
         if (needDownloadIcon) {
            superScriptView.setVisibility(View.VISIBLE);
         } else {
            superScriptView.setVisibility(View.INVISIBLE);
         }
         return itemView;
      }
   }

   /**
    * Maps the clicked position through styleIds, the same way the adapter does. It either stores
    * the style as a decimal string or opens the store for a missing plugin, and then refreshes the
    * grid.
    */
   final class StyleClickListener implements AdapterView.OnItemClickListener {

      @Override
      public void onItemClick(AdapterView<?> parent, View view,
                              int position, long id) {
         SharedPreferences prefs = AppPrefs.getInstance().getPrefs();
         String prefStyleStr = prefs.getString(
               "kbd_emoji_style", "0");


         // For example, position 1 reads styleIds[1] = 5, the color plugin style.
         switch (styleIds[position]) {
            case 5:
               if (isAppInstalled(getActivity(), "com.emojifamily.emoji.keyboard.style.coloremoji")) {

                  // Compares string forms, so a stored "5" counts as already selected and neither
                  // the analytics event nor the write is repeated.
                  if (!String.valueOf(styleIds[position]).equals(prefStyleStr)) {
                     Analytics.logEvent("emoji_plugin_emojione_color");
                     prefs.edit()
                             .putString("kbd_emoji_style", "5")
                             .commit();
                  }
               } else {
                  Analytics.logEvent("emoji_plugin_emojione_color_install");
                  // Nothing is stored on this path. The grid picks up the install through the
                  // refresh in onResume when the user comes back.
                  AppStoreLauncher.launch(getContext(), "com.emojifamily.emoji.keyboard.style.coloremoji", "EmojiPlugin");
               }
               break;
            case 4:
               // Style 4 is written as soon as its plugin is installed, without the equality check
               // or analytics event that the other styles use.
               if (isAppInstalled(getActivity(), "com.emojifamily.emoji.keyboard.style.happyemoji")) {
                  prefs.edit()
                        .putString("kbd_emoji_style", "4")
                        .commit();
               } else {
                  AppStoreLauncher.launch(getContext(), "com.emojifamily.emoji.keyboard.style.happyemoji", "EmojiPlugin");
               }
               break;
            case 0:
               if (!String.valueOf(styleIds[position]).equals(prefStyleStr)) {
                  Analytics.logEvent("emoji_plugin_android");
                  prefs.edit()
                        .putString("kbd_emoji_style", "0")
                        .commit();
               }
               break;
            case 3:
               if (isAppInstalled(getActivity(), "com.emojifamily.emoji.keyboard.font.twitteremoji")) {
                  if (!String.valueOf(styleIds[position]).equals(prefStyleStr)) {
                     Analytics.logEvent("emoji_plugin_twitter");
                     prefs.edit().putString("kbd_emoji_style", "3").commit();
                  }
               } else {
                  Analytics.logEvent("emoji_plugin_twitter_install");
                  AppStoreLauncher.launch(getContext(), "com.emojifamily.emoji.keyboard.font.twitteremoji", "EmojiPlugin");
               }
               break;

            case 2:
               if (!String.valueOf(styleIds[position]).equals(prefStyleStr)) {
                  Analytics.logEvent("emoji_plugin_native");
                  prefs.edit().putString("kbd_emoji_style", "2").commit();

               }

               break;

            case 1:
               // Style 1 does nothing when the prime-user flag is set. Otherwise it only opens the
               // store when the colorful plugin is missing, and it never writes the preference.
               if (prefs.getBoolean("pref_is_prime_user_before_300", false)) {
                  break;
               }
               if (!isAppInstalled(getActivity(), "com.emojifamily.emoji.keyboard.font.colorful")) {
                  AppStoreLauncher.launch(getContext(), "com.emojifamily.emoji.keyboard.font.colorful", "EmojiPlugin");
               }
               break;

            default:
               break;
         }
         // Refreshes here as well, because store launches and unchanged selections write nothing
         // and so raise no preference callback.
         adapter.notifyDataSetChanged();
      }
   }
}
