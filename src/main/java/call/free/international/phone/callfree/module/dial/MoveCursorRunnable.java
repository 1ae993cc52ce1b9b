package call.free.international.phone.callfree.module.dial;

/**
 * Puts the caret after the last digit once the new number has been laid out.
 */
class MoveCursorRunnable implements Runnable {
    private final FragmentDial fragment;

    MoveCursorRunnable(FragmentDial fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.getView() != null && fragment.digitsEditText != null) {
            fragment.digitsEditText.setSelection(fragment.digitsEditText.length());
        }
    }
}
