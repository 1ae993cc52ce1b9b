/*
 * Package-private App Startup initializer with no dependencies whose create step does no work and
 * returns null. It also holds a private routine that collects a logging switch, the package name,
 * a key from CipherUtils and the signing fingerprint into a Bundle. The routine passes that Bundle
 * to the NetHunter singleton, following the same steps as the one in CommonInitializer.
 */
package call.free.international.phone.callfree.module.startup;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.startup.Initializer;

import com.cysabex.nethunter.NetHunter;
import com.cipher.CipherUtils;

import java.util.Collections;
import java.util.List;

class NetInitializer implements Initializer<Void> {
    @NonNull
    @Override
    public Void create(@NonNull Context context) {
        return null;
    }

    //初始化NetHunter
      private void initNetHunter(@NonNull Context context) {
        // The Bundle is handed over whole in the setInitBackpack call at the end, so every entry
        // must be put before that line.
        Bundle mBackpack = new Bundle();
        //日志开关
        mBackpack.putBoolean("nethunter_init_log_enable", false);
        //应用包名
        mBackpack.putString("nethunter_init_log_property_value", context.getPackageName());
        //apiKey
        mBackpack.putString("nethunter_init_api_key", CipherUtils.getCipherKeyFromJNI());
        //签名文件md5指纹
        mBackpack.putString("nethunter_init_finger_print", CipherUtils.getFingerPrint(context));
        //初始化
        NetHunter.getInstance().setInitBackpack(mBackpack);
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        return Collections.emptyList();
    }
}
