/*
 * Base fragment that keeps its arguments in its own Bundle and offers no-op hooks for page
 * selection, back presses and native-ad cleanup, which subclasses override.
 */
package call.free.international.phone.callfree.module.internal;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
    /**
     * Always non-null, so getBundle never returns null even before setBundle is called.
     */
    protected Bundle mBundle = new Bundle();
    public boolean nativeAdShowing = false;
    public void setBundle(Bundle bundle) {
        // Merges instead of replacing: keys from earlier calls stay, and a repeated key takes the
        // newer value until clearArgs empties the bundle.
        mBundle.putAll(bundle);
    }

    protected Bundle getBundle(){
        return mBundle;
    }

    public String getFragmentTag() {
        // Built from the simple class name, so two instances of the same fragment class get the
        // same tag.
        return this.getClass().getSimpleName();
    }

    public void clearArgs() {
        mBundle.clear();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onPageSelected() {}



    // 点击物理返回键，返回true , 告诉activity, 已经被我处理过了
    public boolean onBackPressed() {
        return false;
    }

    public void destroyNativeAd(){}
}
