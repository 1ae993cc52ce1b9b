/*
 * App Startup initializer that sets up Firebase and needs no other initializer to run first.
 */
package call.free.international.phone.callfree.module.startup;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.startup.Initializer;

import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.List;

public class FirebaseInitializer implements Initializer<FirebaseApp>  {
    @NonNull
    @Override
    public FirebaseApp create(@NonNull Context context) {
       // initializeApp builds the default FirebaseApp from the options in the app's resources; the
       // instance it returns is not kept.
       FirebaseApp.initializeApp(context);
       return null;
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        return Collections.emptyList();
    }
}
