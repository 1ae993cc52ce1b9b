/*
 * Serves as a launch screen. On creation it runs app-wide setup, reads push-notification extras
 * from the launching intent, runs startup and version checks, then starts MainActivity and
 * finishes itself. handlePushIntent collects the extras into a PushData plus a type string. Some
 * types post a message to mHandler carrying a target code, while invite and credit types only set
 * the two reward flags. launchMainActivity reads those flags, so the push parsing must run before
 * it.
 */
package com.prinono.callfree.modules.main;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import call.free.international.phone.call.R;

import com.common.firebase.database.CommonUser;
import com.common.firebase.push.PushData;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.constant.UIConstant;
import com.prinono.callfree.modules.version.VersionChecker;
import com.prinono.callfree.utils.AppInitializer;
import com.prinono.callfree.utils.PermissionUtils;
import com.prinono.callfree.utils.ToastUtil;

import common.lib.core.startup.StartupManager;
import common.lib.stats.EventLogger;

import java.lang.reflect.Field;

public class InitialActivity extends BaseActivity {
    /**
     * Set by an invite_reward push; together with a logged-in user it lets the original intent's
     * action and data reach MainActivity.
     */
    private boolean hasInviteReward;
    private boolean hasCreditReward;


    /**
     * Receives messages with what 0, the target code in arg1 and the PushData in obj, posted from
     * handlePushIntent.
     */
    private Handler mHandler = new PushMessageHandler(this);


    private void handlePushIntent() {
        if (getIntent() == null || getIntent().getExtras() == null) {
            return;
        }
        PushData data = new PushData();
        String type = null;
        Object value;

        // Values for the recognised keys are cast to String, so a non-String extra under one of
        // those keys throws ClassCastException; unrecognised keys are ignored.
        for (String key : getIntent().getExtras().keySet()) {
            value = getIntent().getExtras().get(key);

            if (TextUtils.equals(PushData.KEY_MESSAGE_ID, key)) {
                data.messageId=(String)value;

            } else if (TextUtils.equals(PushData.KEY_TITLE, key)) {
                data.title =(String)value;

            } else if (TextUtils.equals(PushData.KEY_CONTENT, key)) {
                data.content =(String)value;

            } else if (TextUtils.equals(PushData.KEY_URL, key)) {
                data.url =(String)value;

            } else if (TextUtils.equals(PushData.KEY_PACKAGE, key)) {
                data.packageName =(String)value;

            } else if (TextUtils.equals(PushData.KEY_IMAGE, key)) {
                data.image =(String)value;

            } else if (TextUtils.equals(PushData.KEY_ICON, key)) {
                data.icon =(String)value;

            } else if (TextUtils.equals(PushData.KEY_EXTRA, key)) {
                data.extra =(String)value;

            } else if (TextUtils.equals(PushData.KEY_VERSION, key)) {
                data.version =(String)value;

            } else if (TextUtils.equals(PushData.KEY_TYPE, key)) {
                // 从推送消息获得类型
                type = (String) value;
            }
        }

        // With no type extra nothing is routed and the collected PushData is dropped.
        if (TextUtils.isEmpty(type)) {
            return;
        }

        // 判断跳转的界面
        int where = 3;
        // Maps type to target code: upgrade 0, recommend_app 1, theme 2, emergency keeps 3, and
        // any other type becomes -1, which posts nothing; invite_reward and credit return before
        // any message.
        switch (type) {
            case "upgrade":
                where = 0;
                break;

            case "emergency":
                // 保持默认值 3
                break;

            case "recommend_app":
                where = 1;
                break;

            case "theme":
                where = 2;
                break;

            case "invite_reward":
                // type invite_reward，直接跳转
                hasInviteReward = true;
                return;

            case "credit":
                // 引用来源为本应用（或 API 22 以下）时直接领取
                boolean fromOwnApp = true;
                // On API 22 and above the credit is granted only when the referrer equals the
                // package name; below 22 it is always granted.
                if (Build.VERSION.SDK_INT >= 22) {
                    fromOwnApp = TextUtils.equals(getReferrerName(), "call.free.international.phone.call");
                }

                if (fromOwnApp) {
                    hasCreditReward = true;
                }
                return;

            default:
                where = -1;
                break;
        }

        if (where != -1) {
            Message msg = new Message();
            msg.what = 0;
            msg.arg1 = where;
            msg.obj = data;
            mHandler.sendMessage(msg);
        }
    }

    private void launchMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        Intent origIntent = getIntent();
        if (origIntent != null) {
            String action = origIntent.getAction();
            boolean dialForegroundCallState = false;
            boolean showCallLogPage = false;
            if (action != null) {
                dialForegroundCallState = action.equals(Intent.ACTION_CALL);
                showCallLogPage = action.equals("com.prinono.callfree.ACTION_CALL_LOG");

                if (dialForegroundCallState && !PermissionUtils.hasPermission(this, UIConstant.PHONE_PERMISSIONS)) {
                    ToastUtil.show(getResources().getString(R.string.no_phone_permission));
                }
            }
            // A user counts as logged in when the current user's uid is non-empty.
            boolean isLogin = !TextUtils.isEmpty(CommonUser.getCurrentUser().getUid());
            // For example, ACTION_CALL with phone permission copies the original action and data
            // into MainActivity's intent; without permission only the toast above is shown and
            // MainActivity opens with a plain intent.
            if ((dialForegroundCallState && PermissionUtils.hasPermission(this, UIConstant.PHONE_PERMISSIONS)) || showCallLogPage
                    || (hasInviteReward && isLogin) || (hasCreditReward && isLogin)) {
                intent.fillIn(origIntent, Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA);
            }
            // Any ACTION_CALL intent starts MainActivity in a new, cleared task, whether or not
            // the permission check passed.
            if (origIntent.getAction() != null && origIntent.getAction().equals(Intent.ACTION_CALL)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            EventLogger.logEvent(this, "enter_main");
            startActivity(intent);

        }
        // Runs even when there is no original intent, in which case nothing is started.
        finish();
    }

    /**
     * Reads Activity's private mReferrer field by reflection; on any exception it returns "No
     * referrer", which never matches the package name, so no credit is granted.
     */
    private String getReferrerName() {
        String referrer = "No referrer";
        try {
            Class<?> activityClz = Class.forName("android.app.Activity");
            Field referrerField = activityClz.getDeclaredField("mReferrer");
            referrerField.setAccessible(true);
            referrer = (String) referrerField.get(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return referrer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInitializer.init(this);

        // Must run before launchMainActivity because it sets the reward flags that method checks.
        handlePushIntent();

        StartupManager.init();

        VersionChecker.checkVersion(this);
        launchMainActivity();
    }

    @Override
    protected void onDestroy() {
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Parses push extras again for an intent delivered to an existing instance, without
        // relaunching MainActivity.
        handlePushIntent();
    }
}
