/*
 * Exposes a fixed byte array, encoded as US-ASCII, as a public static field.
 */
package app.res;

import java.nio.charset.StandardCharsets;

public final class KeyMaterial {
    public static final byte[] keyBytes = "KEY_PLACEHOLDER".getBytes(StandardCharsets.US_ASCII);
}
