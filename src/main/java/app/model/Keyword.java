/*
 * Word-and-label pair whose equality and hash use only the label, compared without regard to case.
 */
package app.model;

import java.util.Locale;

public class Keyword {

    private String word;

    private String label;

    public String getWord() {
        return word;
    }

    public String getLabel() {
        return label;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Keywords labelled "Data" and "DATA" are equal whatever their words, so a set keeps only one
     * of them.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Keyword) {
            Keyword otherKeyword = (Keyword) o;
            return otherKeyword.getLabel().equalsIgnoreCase(this.getLabel());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Lowercasing with Locale.ROOT lets labels that differ only in ASCII case hash alike on
        // any device locale.
        return getLabel() == null ? 0 : getLabel().toLowerCase(Locale.ROOT).hashCode();
    }
}
