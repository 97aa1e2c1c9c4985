package evviVel.Adapters;

/**
 * A display name with a value behind it, for ArrayAdapter lists: the adapter shows toString(),
 * which is the name, and the caller reads the value of the selected item.
 */
public class NameValueObject {
    /**
     * The name is what the list shows and the value is what is read back; neither is checked or
     * changed.
     */
    private String name;
    private String value;

    public NameValueObject(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
