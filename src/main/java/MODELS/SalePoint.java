/*
 * Holds one sale point's id, name and three endpoint URLs, and rebuilds the shared
 * MyPreferences.salePoints list from a JSON array. fromJSON resets that list and keeps only points
 * whose name mentions a restaurant or bar. It reports through a boolean and an error alert whether
 * any point was kept.
 */
package MODELS;

import HELPERS.CreateAlert;
import HELPERS.MyPreferences;

import javafx.scene.control.Alert;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SalePoint {

    private String id;
    private String name;
    private String orders_url;
    private String category_url;
    private String tables_url;

    public SalePoint(String id, String name, String orders_url, String category_url, String tables_url) {

        this.id = id;
        this.orders_url = orders_url;
        this.category_url = category_url;
        this.tables_url = tables_url;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrders_url() {
        return orders_url;
    }

    public void setOrders_url(String orders_url) {
        this.orders_url = orders_url;
    }

    public String getCategory_url() {
        return category_url;
    }

    public void setCategory_url(String category_url) {
        this.category_url = category_url;
    }

    public String getTables_url() {
        return tables_url;
    }

    public void setTables_url(String tables_url) {
        this.tables_url = tables_url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns true when at least one element is kept. With an empty array or no matching name it
     * shows an error alert and returns false, leaving the list as resetSalePoints left it.
     */
    public static boolean fromJSON(JSONArray pointArray) {
        MyPreferences.getInstance().resetSalePoints();
        int salePoints = 0;
        for (Object point : pointArray) {
            JSONObject Jpoint = (JSONObject) point;
            // This is a case-insensitive substring test: "Main Bar" lowercases to "main bar" and
            // is kept, while "Lobby Cafe" is skipped. Every element must carry a name key, or
            // toString on the missing value throws NullPointerException.
            if ((Jpoint.get("name").toString().toLowerCase().contains("restaurant") || Jpoint.get("name").toString().toLowerCase().contains("bar"))) {
                MyPreferences.salePoints.add(new SalePoint(Jpoint.get("id").toString(), Jpoint.get("name").toString(), Jpoint.get("orders_url").toString(),
                        Jpoint.get("category_url").toString(), Jpoint.get("tables_url").toString()));
                salePoints++;
            }
        }
        if (salePoints >= 1) {
            return true;
        } else {
            new CreateAlert().CreateAlert("Error while processing SalePoints, make sure you have Sale point with name restaurant and bar", "Error", Alert.AlertType.ERROR);
        }
        return false;
    }
}
