/*
 * Read-only record of a terminal's id, name, number and index, all held as strings and set only
 * through the constructor.
 */
package MODELS;

public class Terminal {
    private String id, name, number, index;

    public Terminal(String id, String name, String number, String index) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.index = index;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getIndex() {
        return index;
    }
}
