/*
 * Holds a nullable Boolean flag paired with a text string, both in public fields, and the flag can
 * be changed after construction.
 */
package app.data.holder;

public class BooleanStringHolder {
    public Boolean flag;
    public String text;

    public BooleanStringHolder(Boolean flag, String text) {
        this.flag = flag;
        this.text = text;
    }

    public void setFlag(Boolean flag) {
        this.flag = flag;
    }

    public Boolean getFlag() {
        return flag;
    }

    public String getText() {
        return text;
    }
}
