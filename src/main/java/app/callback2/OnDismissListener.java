/*
 * Single-method callback that takes no arguments and returns nothing.
 */
package app.callback2;

public interface OnDismissListener {
    public void onDismiss();
}
