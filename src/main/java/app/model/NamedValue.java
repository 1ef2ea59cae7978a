/*
 * Pairs a label with an integer value plus a selection flag that callers flip through setChecked;
 * all fields are public and nothing is validated.
 */
package app.model;

/**
 * checked is not set by the constructor and starts false.
 */
public class NamedValue {
    public String name;
    public int value;
    public boolean checked;

    public NamedValue(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
