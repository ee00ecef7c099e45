/*
 * Builds a discount from a json-simple object and exposes its schedule fields (times, day, date,
 * date range), quantity and price through getters. fromJSON is the only code that fills the
 * fields: missing keys leave strings null, quantity at 1 and price at 0.0.
 */
package MODELS;

import org.json.simple.JSONObject;

public class Discount {
    private String id, name, description, start_time, end_time, day, date, start_date, end_date;
    /**
     * Stays 1 unless the JSON holds a positive quantity.
     */
    private int quantity = 1;
    private double price;

    public static Discount fromJSON(JSONObject obj) {
        Discount discount = new Discount();
        discount.id = text(obj, "id");
        discount.name = text(obj, "name");
        discount.description = text(obj, "description");
        discount.start_time = text(obj, "start_time");
        discount.end_time = text(obj, "end_time");
        discount.day = text(obj, "day");
        discount.date = text(obj, "date");
        discount.start_date = text(obj, "start_date");
        discount.end_date = text(obj, "end_date");
        // Values are read through toString, so "3" and 3 both give 3; zero or a negative number
        // keeps 1, and a non-integer such as "2.5" throws NumberFormatException.
        if (obj.get("quantity") != null && Integer.parseInt(obj.get("quantity").toString()) > 0) {
            discount.quantity = Integer.parseInt(obj.get("quantity").toString());
        }
        if (obj.get("price") != null) {
            discount.price = Double.parseDouble(obj.get("price").toString());
        }
        return discount;
    }

    /**
     * Returns null for an absent or null key, otherwise the value's string form.
     */
    private static String text(JSONObject obj, String key) {
        return obj.get(key) == null ? null : obj.get(key).toString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getPrice() {
        return price;
    }

    public String getStart_time() {
        return start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public String getDay() {
        return day;
    }

    public String getDate() {
        return date;
    }

    public String getStart_date() {
        return start_date;
    }

    public String getEnd_date() {
        return end_date;
    }
}
