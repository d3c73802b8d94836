/*
 * Holds one header name and value and lets collections treat headers by name alone. Equality
 * ignores case and ignores the value, and the hash uses the lower-cased name, so "content-type"
 * and "Content-Type" count as the same header.
 */
package app.http;

import java.util.Locale;

/**
 * One HTTP header. Two headers are equal when their names match ignoring case, whatever their
 * values, so adding a header to a list through HttpRequest.addHeader replaces the one of the same
 * name.
 */
public class Header {

    private final String name;
    private final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Header)) {
            return false;
        }
        return name.equalsIgnoreCase(((Header) o).name);
    }

    @Override
    public int hashCode() {
        // Locale.ROOT keeps the lower-casing the same whatever the device's language is, so two
        // names that equalsIgnoreCase matches get one hash on every phone.
        return name.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
