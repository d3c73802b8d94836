/*
 * Single-method callback that receives one String result and returns nothing.
 */
package app.callback2;

public interface OnResultListener {
    public void onResult(String result);
}
