/*
 * Constants only. String values are channel keys of the kind EventMessenger looks up by exact
 * text, and int values are flag codes of the kind ValueBox.flag carries, grouped under the
 * comments beside them.
 */
package call.free.international.phone.callfree.module.event;

public class MessengerAddressBook {

    //Remote Config Push
    public final static String MESSENGER_REMOTE_CONFIG = "messenger_remote_config";

    public final static String MESSENGER_REFRESH_CALLER_ID = "messenger_refresh_caller_id";
    public final static String MESSENGER_REFRESH_CREDIT = "messenger_refresh_credit";
    public final static String MESSENGER_REFRESH_RATE = "messenger_refresh_rate";
    public final static String MESSENGER_CLEAR_USER = "messenger_clear_user";
    //Jump to where
    public final static String MESSENGER_JUMP = "messenger_jump";

    /**
     * Jump destinations use codes 0 to 6, all distinct, so a receiver can switch on them.
     */
    public final static int JUMP_TARGET_CONTACT = 0;
    public final static int JUMP_TARGET_MESSAGE = 1;
    public final static int JUMP_TARGET_DIAL = 2;
    public final static int JUMP_TARGET_CREDIT = 3;
    public final static int JUMP_TARGET_MINE = 4;
    public final static int JUMP_TARGET_DIAL_DELIVER = 5;
    public final static int JUMP_TARGET_DIAL_SHOW_PAD = 6;

    //message send result
    public final static String MESSENGER_SMS_SEND_SUCCESS = "messenger_sms_send_success";
    public final static String MESSENGER_SMS_SEND_FAILED = "messenger_sms_send_failed";
    /**
     * These failure reasons, 0 and 1, equal two of the jump codes numerically, so a code has
     * meaning only together with the channel key it arrives on.
     */
    public final static int SMS_FAILED_INSUFFICIENT = 0;
    public final static int SMS_FAILED_EXPIRED = 1;

    //dial state changed
    public final static String MESSENGER_DIAL_STATE_CHANGED = "messenger_dial_state_changed";
    public final static String MESSENGER_TWILIO_STATE_CHANGED = "messenger_twilio_state_changed";

    public final static String MESSENGER_BUY_NUMBER = "messenger_buy_number";
    public final static String MESSENGER_BUY_NUMBER_SUCCESS = "messenger_buy_number_success";
    public final static String MESSENGER_DIAL_FINISH = "messenger_dial_finish";

    /**
     * The value ends with a space, and that space is part of the key; the same text without it
     * names a different key.
     */
    public final static String DIFFERENT_DEVICEID = "different_deviceid ";

    /**
     * Dial states run from 1000 to 1004.
     */
    public final static int DIAL_STATE_CONNECTING = 1000;
    public final static int DIAL_STATE_CONNECTED = 1001;
    public final static int DIAL_STATE_DISCONNECTED = 1002;
    public final static int DIAL_STATE_PENDING = 1003;
    public final static int DIAL_STATE_CANCELED = 1004;

    /**
     * These reuse 1000 and 1001, the same numbers as DIAL_STATE_CONNECTING and
     * DIAL_STATE_CONNECTED, so the two sets are told apart only by their channel.
     */
    public final static int TWILIO_STATE_SUCCESS = 1000;
    public final static int TWILIO_STATE_FAILED = 1001;

    public final static String MESSENGER_DIAL_DISCONNECTED = "messenger_dial_disconnected";

    //start make call
    public final static String MESSENGER_START_MAKE_CALL = "pop_make_call";

    //emergency push
    public final static String MESSENGER_EMERGENCY_PUSH = "messenger_emergency_push";

    //start sub ad
    public final static String MESSENGER_START_SUB = "messenger_start_sub";

    //关闭订阅及内购页面
    public final static String CLOSE_SUBSCRIBE_AND_IAP_EVENT = "close_subscribe_and_iap_event";

    //关闭订阅引导页
    public final static String CLOSE_SUBSCRIBE_ENTRY_EVENT = "close_subscribe_entry_event";
    public final static String RESET_SUBSCRIBE_ENTRY_EVENT = "reset_subscribe_entry_event";

    public final static String SubscribeUserTipEvent = "subscribeUser_tip_event";


    //START IAP
    public final static String MESSENGER_START_IAP = "messenger_start_iap";

    //login success event
    public final static String LOGIN_SUCCESS_EVENT = "login_success_event";

    //重置onResume计费状态
    public final static String MESSENGER_RESET_BILLING_STATE = "messenger_reset_billing_state";



}
