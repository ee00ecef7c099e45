/*
 * Read-only holder pairing a name with a list URL string, both set in the constructor.
 */
package MODELS;

public class Attributes {
    private String name, listurl;

    public Attributes(String name, String listurl) {
        this.name = name;
        this.listurl = listurl;
    }

    public String getName() {
        return name;
    }

    public String getListurl() {
        return listurl;
    }
}
