/*
 * Holds one product category and loads its products from the backend, filtered by a counter or
 * kitchen id. getProducts clears a per-instance list, builds the query URL, reads the open-table
 * flag from MyPreferences, and passes both the URL and the list to Api.getProducts.
 */
package MODELS;

import API.Api;

import HELPERS.MyPreferences;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.json.simple.JSONObject;

public class Category {
    private String name,id, products_url;
    private int NumOfProducts;
    private ObservableList<Product> Products ;
    public Category(String name, String id, int productCount,String url){
        this.name = name;
        this.id = id;
        this.NumOfProducts = productCount;
        this.products_url = url;
        this.Products = FXCollections.observableArrayList(); ;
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

    public ObservableList<Product> getProducts(String counterId, Boolean isCounter) {
        Products.clear();
        // Example: url "/p" and id "5" give "/p?counter=5" when isCounter is true, else
        // "/p?kitchen=5"; a null isCounter throws on unboxing.
        String finalUrl= (isCounter) ? products_url + "?counter=" + counterId : products_url + "?kitchen=" + counterId;
        String isTableOpen = MyPreferences.getInstance().getOpenTable();
        // Any value containing True counts here, while Counter and Kitchen need exactly "True".
        Boolean isTable = isTableOpen.contains("True");
        Api.getInstance().getProducts(finalUrl,Products,isTable);
        return Products;
    }

    public void setProducts(ObservableList<Product> Products) {
        this.Products = Products;
    }
    /**
     * Size of the list as it stands, which can differ from NumOfProducts taken from
     * total_products.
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

    /**
     * Every key must exist and total_products must parse as an int, or this throws.
     */
    public static Category fromJSON(JSONObject jSONObject){
        return new Category(
                jSONObject.get("name").toString(),
                jSONObject.get("id").toString(),
                Integer.parseInt(jSONObject.get("total_products").toString()),
                jSONObject.get("product_variants_url").toString()
        );
    }

}
