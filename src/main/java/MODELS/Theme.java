/*
 * Read-only record of a theme's id, name, image string and index, all strings set only by the
 * constructor.
 */
package MODELS;

public class Theme {
    private String id, name, imageString, index;

    public Theme(String id, String name, String imageString, String index) {
        this.id = id;
        this.name = name;
        this.imageString = imageString;
        this.index = index;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageString() {
        return imageString;
    }

    public String getIndex() {
        return index;
    }
}
