/*
 * Holds a customer record with every field, including the loyalty figures, kept as a string.
 * fromJSONString reads seven keys and turns missing or null values into empty strings. toJSON
 * writes the same seven keys back, so a parsed customer serializes under the same key names.
 */
package MODELS;

import org.json.simple.JSONObject;

public class Customer {
    /**
     * Points and cash values stay strings; only getLoyalty_points converts, and redeemed points
     * and cash equivalency are returned as stored.
     */
    private String id,name,email,mobile,loyalty_points,redeemed_loyalty_points,cash_equivalency;
    public Customer(String id,String name,String email,String mobile,String loyalty_points,String redeemed_loyalty_points,String cash_equivalency){
        this.id = id;
        this.name = name;
        this.email = email;
        this.mobile = mobile;
        this.loyalty_points = loyalty_points;
        this.redeemed_loyalty_points = redeemed_loyalty_points;
        this.cash_equivalency = cash_equivalency;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * Parses on each call; a non-integer such as "" (from a missing key) or "12.5" is caught,
     * printed, and yields 0, while "40" yields 40.
     */
    public int getLoyalty_points() {
        int points = 0;
        try{
            points = Integer.parseInt(loyalty_points);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return points;
    }

    public void setLoyalty_points(String loyalty_points) {
        this.loyalty_points = loyalty_points;
    }

    public String getRedeemed_loyalty_points() {
        return redeemed_loyalty_points;
    }

    public void setRedeemed_loyalty_points(String redeemed_loyalty_points) {
        this.redeemed_loyalty_points = redeemed_loyalty_points;
    }

    public String getCash_equivalency() {
        return cash_equivalency;
    }

    public void setCash_equivalency(String cash_equivalency) {
        this.cash_equivalency = cash_equivalency;
    }

    /**
     * Writes fields as stored, so loyalty_points goes out as a string, and a field set to null
     * through a setter is put as a null value.
     */
    public JSONObject toJSON(){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id",id);
        jsonObject.put("name",name);
        jsonObject.put("email",email);
        jsonObject.put("mobile",mobile);
        jsonObject.put("loyalty_points",loyalty_points);
        jsonObject.put("redeemed_loyalty_points",redeemed_loyalty_points);
        jsonObject.put("cash_equivalency",cash_equivalency);
        return jsonObject;
    }

    /**
     * Each missing or JSON-null key becomes "", so no field is null afterwards, though
     * getLoyalty_points then returns 0 for that customer.
     */
    public static Customer fromJSONString(JSONObject jsonCustomer){
        return new Customer(
                jsonCustomer.get("id") == null ? "" :jsonCustomer.get("id").toString(),
                jsonCustomer.get("name") == null ? "" :jsonCustomer.get("name").toString(),
                jsonCustomer.get("email") == null ? "" :jsonCustomer.get("email").toString(),
                jsonCustomer.get("mobile") == null ? "" :jsonCustomer.get("mobile").toString(),
                jsonCustomer.get("loyalty_points") == null ? "" :jsonCustomer.get("loyalty_points").toString(),
                jsonCustomer.get("redeemed_loyalty_points") == null ? "" :jsonCustomer.get("redeemed_loyalty_points").toString(),
                jsonCustomer.get("cash_equivalency") == null ? "" :jsonCustomer.get("cash_equivalency").toString());

    }

    /**
     * String conversion shows only the name, which is "" when built from JSON without a name.
     */
    @Override
    public String toString(){
        return this.name;
    }


}
