/*
 * Read-only record of an id, name, point and index, all kept as strings and fixed by the
 * constructor.
 */
package MODELS;

public class Point {
    private String id, name, point, index;

    public Point(String id, String name, String point, String index) {
        this.id = id;
        this.name = name;
        this.point = point;
        this.index = index;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPoint() {
        return point;
    }

    public String getIndex() {
        return index;
    }
}
