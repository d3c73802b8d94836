/*
 * Single-method callback that receives an int position and returns nothing.
 */
package app.callback2;

public interface OnItemSelectedListener {

    public void onItemSelected(int position);
}
