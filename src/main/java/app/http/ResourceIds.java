/*
 * Holds a single integer identifier as a public compile-time constant.
 */
package app.http;

public final class ResourceIds {

    public static final int defaultStringId = 2131689787;
}
