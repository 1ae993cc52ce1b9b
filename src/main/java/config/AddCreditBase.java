/*
 * Builds an explicit intent addressed to this LocalService class. It carries the add-credit
 * action, a double extra "credit" and an int extra "int_utm".
 */
package config;

import android.content.Context;
import android.content.Intent;

import com.cysabex.localpreferences.components.LocalService;

public abstract class AddCreditBase extends LocalService {

    public static Intent createAddCreditIntent(Context context, double outgoingCredit, int outgoingSource) {
        Intent intent = new Intent(context, AddCreditBase.class);
        intent.setAction("com.prinono.callfree.ACTION_ADD_CREDIT");
        // The credit is stored as a double, so the receiver must read it with getDoubleExtra;
        // another typed getter would return its default instead.
        intent.putExtra("credit", outgoingCredit);
        intent.putExtra("int_utm", outgoingSource);
        return intent;
    }

}
