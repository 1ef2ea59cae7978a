/*
 * Pairs a name with a byte array; the array reference is stored and returned exactly as given.
 */
package app.data.holder;

public class NameDataHolder {
    public String name;
    public byte[] data;

    public NameDataHolder(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public String getName() {
        return name;
    }
}
