/*
 * Label-value pair with an index. toString joins the label and value with " - ", so label "A" and
 * value "1" give "A - 1", and a null label prints as "null". The index has only a setter.
 */
package app.model;

public class Option {

    private String label;

    private String value;

    private int index;

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return getLabel() + " - " + getValue();
    }
}
