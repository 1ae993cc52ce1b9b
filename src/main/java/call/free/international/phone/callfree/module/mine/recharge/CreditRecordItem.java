package call.free.international.phone.callfree.module.mine.recharge;

/**
 * One recharge as the server lists it: when, the credits it added (in dollars) and the amount
 * paid in hundredths.
 */
public class CreditRecordItem {
    private String date_created;
    private String credit;
    private String coins;

    public String getDate_created() {
        return date_created;
    }

    public String getCredit() {
        return credit;
    }

    public String getCoins() {
        return coins;
    }
}
