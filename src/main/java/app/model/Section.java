/*
 * List entry that is either a HEADER or an ITEM, chosen at construction, holding heading texts, a
 * Keyword list and an optional Offer link. Equality and hash use only the heading, compared
 * without regard to case, so sections with the same heading collapse into one in sets.
 */
package app.model;

import java.util.List;
import java.util.Locale;

public class Section {

    private String heading;

    private String label;

    private String subheading;

    private List<Keyword> items;

    private Offer link;

    private ItemType type;

    public Section(ItemType itemType) {
        this.type = itemType;
    }

    public String getLabel() {
        return label;
    }

    public Offer getLink() {
        return link;
    }

    public String getHeading() {
        return heading;
    }

    /**
     * Any exception while reading the first keyword, such as from a null or empty list, yields "".
     * If the first keyword's word is null, null is returned.
     */
    public String getFirstItemWord() {
        try {
            Keyword item = getItems().get(0);
            return item.getWord();
        } catch (Exception ex) {
            return "";
        }
    }

    public String getSubheading() {
        return subheading;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Section) {
            Section anotherSection = (Section) o;
            return anotherSection.getHeading().equalsIgnoreCase(this.getHeading());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Lowercasing with Locale.ROOT makes "Top" and "TOP" share a hash, matching equals.
        return getHeading() == null ? 0 : getHeading().toLowerCase(Locale.ROOT).hashCode();
    }

    public List<Keyword> getItems() {
        return items;
    }

    public ItemType getType() {
        return type;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLink(Offer link) {
        this.link = link;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public void setSubheading(String subheading) {
        this.subheading = subheading;
    }

    public void setItems(List<Keyword> items) {
        this.items = items;
    }

    public enum ItemType {
        HEADER, ITEM
    }

    /**
     * True once setLink has stored a non-null Offer.
     */
    public boolean hasLink() {
        return getLink() != null;
    }
}
