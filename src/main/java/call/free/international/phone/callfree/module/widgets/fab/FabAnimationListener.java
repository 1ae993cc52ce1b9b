package call.free.international.phone.callfree.module.widgets.fab;

/**
 * Told when a FloatingActionButton attached to a list has been shown or hidden by scrolling.
 */
public interface FabAnimationListener {
    void onShown();

    void onHidden();
}
