/*
 * Wraps a single primitive float in a public field.
 */
package app.data.holder;

public class FloatHolder {
    public float value;

    public FloatHolder(float value) {
        super();
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
