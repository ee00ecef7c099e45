/*
 * Holds one kitchen and loads its products through Api.getProducts from the stored URL, passing
 * the open-table flag read from MyPreferences. It mirrors Counter: instances built from JSON carry
 * only a name and id, so setProducts_url must run before getProducts, which otherwise passes a
 * null URL.
 */
package MODELS;

import API.Api;

import HELPERS.MyPreferences;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.json.simple.JSONObject;

public class Kitchen {
    private String name,id, products_url;
    private int NumOfProducts;
    private ObservableList<Product> Products ;
    public Kitchen(String name, String id, int productCount, String url){
        this.name = name;
        this.id = id;
        this.NumOfProducts = productCount;
        this.products_url = url;
        this.Products = FXCollections.observableArrayList(); ;
    }

    /**
     * Used by fromJSON; products_url stays null and NumOfProducts 0.
     */
    public Kitchen(String name, String id) {
        this.name = name;
        this.id = id;

        this.Products = FXCollections.observableArrayList();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getNumOfProducts() {
        return NumOfProducts;
    }

    public void setNumOfProducts(int NumOfProducts) {
        this.NumOfProducts = NumOfProducts;
    }

    /**
     * The list is not cleared and no kitchen query is appended, in contrast to
     * Category.getProducts with isCounter false.
     */
    public ObservableList<Product> getProducts() {
        String isTableOpen = MyPreferences.getInstance().getOpenTable();
        // Exact match on "True"; null or "true" gives false.
        Boolean isTable = ("True".equals(isTableOpen)) ? true : false;
        Api.getInstance().getProducts(products_url,Products,isTable);
        return Products;
    }

    public void setProducts(ObservableList<Product> Products) {
        this.Products = Products;
    }
    /**
     * Counts whatever the list holds now, independent of NumOfProducts.
     */
    public int getCount() {
        return Products.size();
    }
    public String getProducts_url() {
        return products_url;
    }

    public void setProducts_url(String products_url) {
        this.products_url = products_url;
    }

    public static Kitchen fromJSON(JSONObject jSONObject){
        return new Kitchen(
                jSONObject.get("name").toString(),
                jSONObject.get("id").toString()
        );
    }

}
