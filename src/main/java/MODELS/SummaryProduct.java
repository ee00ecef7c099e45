/*
 * Carries one product line of a sales summary (name, total, tax and quantity) and converts it to
 * and from org.json.simple objects. The two factories read different server key sets, and tax
 * stays at zero unless a tax key is present.
 */
package MODELS;

import HELPERS.MyPreferences;

import org.json.simple.JSONObject;

public class SummaryProduct {

    private String name;
    private double total;
    private double tax;
    private int quantity;

    public SummaryProduct() {
    }

    public SummaryProduct(String name, double total, int quantity) {
        this.name = name;
        this.quantity = quantity;
        this.total = total;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getTax() {
        return tax;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public String getTotalFlat() {
        // The cast drops the fraction toward zero before formatting, so a total of 12.75 is passed
        // as 12 and -3.9 as -3.
        int total_int = (int) total;
        return new MyPreferences().formart_2dp(total_int);
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        obj.put("quantity__sum", quantity);
        obj.put("total_cost", total);
        obj.put("product_name", name);
        obj.put("total_cost", total);
        return obj;
    }

    public static SummaryProduct fromSaleJSON(JSONObject obj, boolean isOrder) {
        // Numeric fields are parsed from their string form, so a quantity of 5.0 throws
        // NumberFormatException, and any missing key throws NullPointerException.
        return new SummaryProduct(obj.get("attribute_value").toString(), Double.parseDouble(obj.get("sum").toString()), Integer.parseInt(obj.get("quantity").toString()));
    }

    public static SummaryProduct fromProductsSaleJSON(JSONObject obj, boolean isOrder) {
        SummaryProduct product = new SummaryProduct(obj.get("product_name").toString(), Double.parseDouble(obj.get("total_cost__sum").toString()), Integer.parseInt(obj.get("quantity__sum").toString()));
        // Tax is optional here; when the key is absent the field keeps its default of 0.0.
        if (obj.get("tax") != null) {
            product.setTax(Double.parseDouble(obj.get("tax").toString()));
        }
        return product;
    }
}
