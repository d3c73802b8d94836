/*
 * Gives code outside the generated R class one place to read a resource table.
 */
package app.res;

import mv.com.dhiraagu.youth.R;

public final class ResourceIds {

    /**
     * CircleProgressBar's attributes, in the index order it reads them (res/values/attrs.xml).
     */
    public static final int[] circleProgressBarAttrs = R.styleable.CircleProgressBar;
}
