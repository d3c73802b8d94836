/*
 * Holds a code, name and priority; code and name have getters, while priority has only a setter.
 */
package app.model;

public class Tag {

    private String code;

    private String name;

    private int priority;

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
