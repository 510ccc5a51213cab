/* Stand-in for android.arch.lifecycle:viewmodel (not served): the type FragmentActivity implements. */
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
