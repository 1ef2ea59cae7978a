package app.model;

/**
 * flag is not set by the constructor and starts false.
 */
public class NamedValue {
    public String name;
    public int value;
    public boolean flag;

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

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
