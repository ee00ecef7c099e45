/*
 * Holds one line of a sale or order (unit price, quantity, stock, kitchen or counter routing, cold
 * status and bundle discounts) and converts it to and from json-simple objects. setQuantity drives
 * the pricing: it resets the total to price times quantity, then tests each Discount in the
 * Discounts list against today's clock time plus a weekday, date or date range, and on a match
 * rewrites the total and the discount fields. fromJSON and update both set price and the discount
 * list before calling setQuantity, so discounts are applied from the final quantity.
 */
package MODELS;

import HELPERS.MyPreferences;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Product {

     private String name;
     private String category;
     private double price;
     private double total;
     private String code;
     private int quantity;
     /**
      * Set from the stock argument by each argument-taking constructor, not from the quantity;
      * setQuantity leaves it unchanged.
      */
     private int quantity_display;
     private double tax;
     private double discount;
     private int Stock;
     private int transferredStock;
     private String id;
     private String transfer_id;
     private int SalePoint;

     private String table;
     private String counter;
     private String kitchen;
     private String counter_or_kitchen_name;
     private String product_name_with_cold_status;
     private String order;

     private double unitpurchase;
     private double totalpurchase;
      
      private boolean ready_status = false;
      private boolean collected_status = false;

      private boolean cold = false;
      private int coldQuantity = 0;
      
      /**
       * Discount bookkeeping written by setQuantity: discountTotal is the bundle price times the
       * number of bundles, discountPrice the bundle price and discountedQuantity the units covered
       * by bundles; all are reset to zero or false at the start of every setQuantity call.
       */
      private double discountTotal = 0.0;
      private double discountPrice = 0.0;
      private boolean discountSet = false;
      private int discountedQuantity = 0;
      
      /**
       * quantityLessDiscount and totalLessDiscount hold the units and amount left outside any
       * bundle, and quantityDividentRemainder holds that same leftover count; without a matching
       * discount they equal quantity, total and zero.
       */
      private int quantityLessDiscount = 0;
      private int quantityDividentRemainder = 0;
      private double totalLessDiscount = 0.0;
      
      /**
       * The Discount that last matched in setQuantity, or null when none did; toJSON sends its id.
       */
      private Discount selectedDiscount; 
      /**
       * Kept as given and written back under attributes by toJSON; fromJSON fills it from the
       * first entry of attributes_list.
       */
      private Object attributeItems; 
      
     public Product() {
        
    }
    
    /**
     * Starts the line at one unit with total equal to the unit price; the stock argument feeds
     * both Stock and quantity_display, SalePoint stays 0 and the discount list stays empty until
     * set.
     */
    public Product(String name, String category, double price, String code, double tax, double discount, int stock) {
        this.name = name;
        this.category = category;
        this.price = price;
        this.code = code;
        quantity = 1;
        quantity_display = stock;
        this.total = this.price;
        Stock = stock;
        this.discount = discount;
        this.tax = tax;
        this.product_name_with_cold_status = name;
        quantityLessDiscount = 1;
        totalLessDiscount = total;
        
    }
    
    public Product(String name, String category, double price, String code, double tax, double discount, int stock, Object attributeItems) {
        this.name = name;
        this.category = category;
        this.price = price;
        this.code = code;
        quantity = 1;
        quantity_display = stock;
        this.total = this.price;
        Stock = stock;
        this.discount = discount;
        this.tax = tax;
        this.attributeItems = attributeItems;
        this.product_name_with_cold_status = name;
        quantityLessDiscount = 1;
        totalLessDiscount = total;
    }
    
    /**
     * Unlike the other constructors, this one uses stock as the quantity too, takes total from the
     * caller instead of computing it, and reads SalePoint from the MyPreferences singleton.
     */
    public Product(String name, String category,
            double price, double total,
            String code, int tax, double discount, int stock) {
        this.name = name;
        this.category = category;
        this.price = price;
        this.code = code;
        quantity = stock;
        quantityLessDiscount = stock;
        quantity_display = stock;
        this.total = total;
        Stock = stock;
        this.discount = discount;
        this.tax = tax;
        SalePoint = MyPreferences.getInstance().getSale_Point();
        this.product_name_with_cold_status = name;
        totalLessDiscount = this.total;
       
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Returns a display string from MyPreferences.formart_2dp, not the number itself.
     */
    public String getPrice() {
        return new MyPreferences().formart_2dp(price);
        
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }
    
    /**
     * Casting to int truncates toward zero before formatting: a total of 12.75 is formatted from
     * 12, and -3.6 from -3.
     */
    public String getTotalFlat() {
        int total_int = (int) total;
        return new MyPreferences().formart_2dp(total_int);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isDiscountSet() {
        return discountSet;
    }

    public void setDiscountSet(boolean discountSet) {
        this.discountSet = discountSet;
    }

    public double getTotalLessDiscount() {
        return totalLessDiscount;
    }

    public void setTotalLessDiscount(double totalLessDiscount) {
        this.totalLessDiscount = totalLessDiscount;
    }

    public int getQuantityDividentRemainder() {
        return quantityDividentRemainder;
    }

    public void setQuantityDividentRemainder(int quantityDividentRemainder) {
        this.quantityDividentRemainder = quantityDividentRemainder;
    }

    public int getQuantityLessDiscount() {
        return quantityLessDiscount;
    }

    public void setQuantityLessDiscount(int quantityLessDiscount) {
        this.quantityLessDiscount = quantityLessDiscount;
    }

    public int getDiscountedQuantity() {
        return discountedQuantity;
    }

    public void setDiscountedQuantity(int discountedQuantity) {
        this.discountedQuantity = discountedQuantity;
    }
    
    public Discount getSelectedDiscount() {
        return selectedDiscount;
    }

    public void setSelectedDiscount(Discount selectedDiscount) {
        this.selectedDiscount = selectedDiscount;
    }
    
    public int getQuantity() {
        return quantity;
    }

    /**
     * Recomputes the line from scratch: every discount field is cleared and total set to price
     * times quantity, so when no discount matches the line stays undiscounted. With price 100 and
     * quantity 7, total is 700 before the discount loop.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
        quantityLessDiscount = quantity;
        this.total = price * this.quantity;
        totalLessDiscount = total;
        discountedQuantity = 0;
         discountPrice = 0.0;
         discountTotal = 0.0;
         discountSet = false;
         selectedDiscount = null;
         quantityDividentRemainder = 0;
        

        // Discounts are checked in list order and each match overwrites all discount fields, so
        // when several match, the last matching one in the list wins; a discount that does not
        // match leaves earlier results in place.
        if (Discounts != null) {
            for (Discount disc : Discounts) {
                // quotient counts whole bundles and remainder the units left over. With quantity 7
                // and a discount of 3 units for 250 at unit price 100: quotient 2, remainder 1,
                // total 2*250 + 1*100 = 600, discountedQuantity 6, discountTotal 500,
                // quantityLessDiscount 1, totalLessDiscount 100.
                int quotient = quantity / disc.getQuantity();
                int remainder = quantity % disc.getQuantity();
                // A failure while parsing this discount's times or dates is printed, and the loop
                // carries on with the next discount.
                try {
                    Date startTime = getCalendarTimeToday(disc.getStart_time());
                    Date endTime = getCalendarTimeToday(disc.getEnd_time());
                    Date currentTime = getCurrentTime();
                    Date now = new Date();

                    // The time-of-day window gates all three rule kinds below and is exclusive at
                    // both ends, so a current time exactly equal to the start or end does not
                    // match.
                    if (currentTime.after(startTime) && currentTime.before(endTime)) {
                        // A weekday rule matches when getDay contains today's full weekday name as
                        // formatted in the JVM's default locale, so the rule text must use that
                        // locale's names.
                        if (disc.getDay() != null) {

                            SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE"); // the day of the week spelled out completely
                            String day = simpleDateformat.format(now);
                            if (disc.getDay().contains(day)) {
                                total = (quotient * disc.getPrice()) + (remainder * price);
                                discountedQuantity = (quotient * disc.getQuantity());
                                discountPrice = disc.getPrice();
                                discountTotal = quotient * disc.getPrice();
                                discountSet = true;
                                selectedDiscount = disc;
                                
                                quantityLessDiscount = quantity- discountedQuantity;
                                totalLessDiscount = total - discountTotal;
                                
                                quantityDividentRemainder = remainder;
                                
                            }
                        }
                        // A date rule matches when getDate contains today's date in yyyy-MM-dd
                        // form; it is checked even after a weekday match, and a match here writes
                        // the same values again.
                        if (disc.getDate() != null) {
                            SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd");
                            String date = simpleDateformat.format(now);
                            if (disc.getDate().contains(date)) {
                                total = (quotient * disc.getPrice()) + (remainder * price);
                                discountedQuantity = (quotient * disc.getQuantity());
                                discountPrice = disc.getPrice();
                                discountTotal = quotient * disc.getPrice();
                                discountSet = true;
                                selectedDiscount = disc;
                                
                                 quantityLessDiscount = quantity- discountedQuantity;
                                totalLessDiscount = total - discountTotal;
                                
                                quantityDividentRemainder = remainder;
                            }
                        }
                        // The real current moment is compared with start and end dates parsed at
                        // midnight in the default zone, both exclusive, so the whole end day is
                        // excluded while the start day counts from just after its midnight.
                        if (disc.getStart_date() != null && disc.getEnd_date() != null) {
                            SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd");

                            Date startDate = simpleDateformat.parse(disc.getStart_date());
                            Date endDate = simpleDateformat.parse(disc.getEnd_date());
                              if (now.after(startDate) && now.before(endDate)) {
                                  System.err.println("within date range ");
                                  total = (quotient * disc.getPrice()) + (remainder * price);
                                discountedQuantity = (quotient * disc.getQuantity());
                                discountPrice = disc.getPrice();
                                discountTotal = quotient * disc.getPrice();
                                discountSet = true;
                                selectedDiscount = disc;
                                
                                quantityLessDiscount = quantity - discountedQuantity;
                                totalLessDiscount = total - discountTotal;
                                
                                quantityDividentRemainder = remainder;
                              }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
        }else{
            discountedQuantity = 0;
             discountPrice = 0.0;
             discountTotal = 0.0;
             discountSet = false;
             selectedDiscount = null;
             quantityLessDiscount = quantity;
             totalLessDiscount = this.total;
             quantityDividentRemainder = 0;
        }

    }

    public int getQuantity_display() {
        return quantity_display;
    }

    public void setQuantity_display(int quantity_display) {
        this.quantity_display = quantity_display;
    }

    /**
     * The stored tax is cast to int first, then the expression runs left to right and the result
     * is truncated: tax 16, price 116, per-unit discount 0 and quantity 2 give 16*116/116*2 = 32,
     * while tax 16, price 100 and quantity 1 give 13.79, returned as 13.
     */
    public int getTax() {
        return (int) ((int) tax * (price - discount) / 116 * quantity);
    }

    public void setTax(int tax) {
        this.tax = tax;
    }

    /**
     * Scales the per-unit discount by the current quantity, so 5 per unit over 3 units returns 15;
     * it is separate from the bundle discount fields that setQuantity fills.
     */
    public double getDiscount() {
        return discount * quantity;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public double getDiscountPrice() {
        return discountPrice;
    }

    public void setDiscountPrice(double discountPrice) {
        this.discountPrice = discountPrice;
    }

    public double getDiscountTotal() {
        return discountTotal;
    }

    public void setDiscountTotal(double discountTotal) {
        this.discountTotal = discountTotal;
    }
    
    public int getStock() {
        return Stock;
    }

    public void setStock(int Stock) {
        this.Stock = Stock;
    }

    public int getTransferredStock() {
        return transferredStock;
    }

    public void setTransferredStock(int transferredStock) {
        this.transferredStock = transferredStock;
    }
    
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTransfer_id() {
        return transfer_id;
    }

    public void setTransfer_id(String transfer_id) {
        this.transfer_id = transfer_id;
    }

    public int getSalePoint() {
        return SalePoint;
    }

    public void setSalePoint(int SalePoint) {
        this.SalePoint = SalePoint;
    }

    /**
     * Prices the line as unit price minus the per-unit discount, times quantity, and leaves the
     * bundle discount fields untouched.
     */
    private void fire_updates() {
        this.total = (this.price - this.discount) * this.quantity;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getCounter() {
        return counter;
    }

    public void setCounter(String counter) {
        this.counter = counter;
    }

    public String getKitchen() {
        return kitchen;
    }

    public void setKitchen(String kitchen) {
        this.kitchen = kitchen;
    }

    public String getCounter_or_kitchen_name() {
        return counter_or_kitchen_name;
    }

    public void setCounter_or_kitchen_name(String counter_or_kitchen_name) {
        this.counter_or_kitchen_name = counter_or_kitchen_name;
    }

    public String getProduct_name_with_cold_status() {
        return product_name_with_cold_status;
    }

    public void setProduct_name_with_cold_status(String product_name_with_cold_status) {
        this.product_name_with_cold_status = product_name_with_cold_status;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public boolean isReady_status() {
        return ready_status;
    }

    public void setReady_status(boolean ready_status) {
        this.ready_status = ready_status;
    }

    public boolean isCollected_status() {
        return collected_status;
    }

    public void setCollected_status(boolean collected_status) {
        this.collected_status = collected_status;
    }

    public boolean isCold() {
        return cold;
    }

    public void setCold(boolean cold) {
        this.cold = cold;
    }

    public int getColdQuantity() {
        return coldQuantity;
    }

    public void setColdQuantity(int coldQuantity) {
        this.coldQuantity = coldQuantity;
    }

    public Object getAttributeItems() {
        return attributeItems;
    }

    public void setAttributeItems(Object attributeItems) {
        this.attributeItems = attributeItems;
    }

    public double getUnitpurchase() {
        return unitpurchase;
    }

    public void setUnitpurchase(double unitpurchase) {
        this.unitpurchase = unitpurchase;
    }

    public double getTotalpurchase() {
        return totalpurchase;
    }

    public void setTotalpurchase(double totalpurchase) {
        this.totalpurchase = totalpurchase;
    }

    public ObservableList<Discount> getDiscounts() {
        return Discounts;
    }

    public void setDiscounts(ObservableList<Discount> Discounts) {
        this.Discounts = Discounts;
    }
    
    /**
     * Returns a new Product instead of changing this one, with quantity raised by qua (a negative
     * qua lowers it). Price and the discount list must be set before setQuantity, which reads both
     * to compute total and discounts. The per-unit discount, quantity_display, SalePoint, table,
     * order, ready and collected flags and totalpurchase are not copied and keep their defaults.
     */
    public Product update(int qua) {
        Product p = new Product();
        p.setCategory(this.category);
        p.setCounter(this.counter);
        p.setKitchen(this.kitchen);
        p.setCounter_or_kitchen_name(this.counter_or_kitchen_name);
        p.setCode(this.code);
        p.setName(this.name);
        p.setPrice(this.price);
        // The copy shares this product's discount list object, so later changes to that list show
        // in both.
        p.setDiscounts(Discounts);
        
        p.setQuantity(this.quantity + qua);
        p.setStock(this.Stock);
        p.setTransferredStock(this.transferredStock);
        // The cast drops any fractional part of the tax in the copy.
        p.setTax((int) this.tax);
        p.setId(this.id);
        p.setTransfer_id(this.transfer_id);
        p.setCold(this.cold);
        p.setColdQuantity(this.coldQuantity);
        p.setAttributeItems(this.attributeItems);
        p.setUnitpurchase(this.unitpurchase);
        
        p.setProduct_name_with_cold_status(this.product_name_with_cold_status);
        return p;
    }
    /**
     * Starts empty rather than null, so setQuantity runs its discount loop unless a caller passes
     * null to setDiscounts.
     */
    private ObservableList<Discount> Discounts = FXCollections.observableArrayList();

    /**
     * Serialises the current line: quantity, totals, prices, routing ids and status flags.
     * Discount keys other than discount_set_status are added only when set, so a line without a
     * bundle discount carries just that flag.
     */
    public JSONObject toJSON() {

        JSONObject obj = new JSONObject();
        obj.put("sku", code);
        obj.put("quantity", quantity);
        obj.put("total_cost", total);
        obj.put("unit_cost", price);
        obj.put("product_name", name);
        obj.put("product_category", category);
        obj.put("total_cost", total);
        obj.put("transfer_id", transfer_id);
        
        // counter and kitchen are held as strings but sent as integers; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException out of toJSON.
        if (counter != null) {
            obj.put("counter", Integer.parseInt(counter));
        }
        if (kitchen != null) {
            obj.put("kitchen", Integer.parseInt(kitchen));
        }
        obj.put("collected", collected_status);
        obj.put("ready", ready_status);
        obj.put("cold", cold);
        obj.put("cold_quantity", coldQuantity);
        if(attributeItems != null){
            obj.put("attributes",attributeItems );
            
        }
        obj.put("unit_purchase",unitpurchase );
        // total_purchase is computed here from unitpurchase times quantity, not read from the
        // totalpurchase field.
        obj.put("total_purchase",unitpurchase * quantity );
       
        if(discountTotal != 0.0){
            obj.put("discount_total", discountTotal);
        }
        
        obj.put("discount_set_status",discountSet);
        
         if(discountedQuantity != 0){
            obj.put("discount_quantity", discountedQuantity);
            
        }
         if(selectedDiscount != null){
            obj.put("discount_id", selectedDiscount.getId());
            
        }
      
        return obj;
    }
    
     /**
      * Reads product_name, product_category, unit_cost, sku, tax, discount, quantity and id
      * unconditionally, so if any of them is missing, toString throws NullPointerException; the
      * remaining keys are optional. The quantity also seeds Stock until available_stock replaces
      * it.
      */
     public static Product fromJSON(JSONObject obj, boolean isOrder) {
        Product product = new Product(
                (obj.get("product_name").toString()),
                obj.get("product_category").toString(),
                Double.parseDouble(obj.get("unit_cost").toString()),
                (obj.get("sku").toString()),
                Double.parseDouble(obj.get("tax").toString()),
                Double.parseDouble(obj.get("discount").toString()),
                Integer.parseInt(obj.get("quantity").toString())
        );
        product.setId(obj.get("id").toString());
        if(obj.get("unit_purchase") != null){
           product.setUnitpurchase(Double.parseDouble( obj.get("unit_purchase").toString())); 
        }
        // Without its own transfer_id, the product's id is used in its place.
        if(obj.get("transfer_id") != null){
           product.setTransfer_id(obj.get("transfer_id").toString()); 
        }else{
            product.setTransfer_id(obj.get("id").toString());

        }
        // Only the first entry of attributes_list is read: its attributes value when present,
        // otherwise the whole entry; an empty list makes get(0) throw.
        if(obj.get("attributes_list") != null){
            JSONArray msg = (JSONArray) obj.get("attributes_list");
            if( ((JSONObject)msg.get(0)).get("attributes")  != null){
                product.setAttributeItems(((JSONObject)msg.get(0)).get("attributes"));
            }else{
              JSONObject firstListItem = ((JSONObject)msg.get(0));
              product.setAttributeItems(firstListItem);
            }   

        }

        // The display name gains a cold suffix only for a nonzero cold quantity: Juice with
        // cold_quantity 2 becomes "Juice  -  COLD (2)", with two spaces on each side of the dash.
        if (obj.get("cold") != null) {
            product.setCold(Boolean.parseBoolean(obj.get("cold").toString()));
             if (obj.get("cold_quantity") != null) {
                 int cold_quantity  = Integer.parseInt(obj.get("cold_quantity").toString());
                 if(cold_quantity != 0){
                    product.setColdQuantity(cold_quantity);
                    product.setProduct_name_with_cold_status(product.getName() + "  -  COLD (".concat(String.valueOf(cold_quantity)).concat(")"));
                 }
               
             }
        }

        // Counter and kitchen arrive as nested objects with id and name; when both are present,
        // the kitchen name ends up in counter_or_kitchen_name because it is set second.
        if (obj.get("counter") != null) {
            JSONObject jsonCounter = (JSONObject) obj.get("counter");
            product.setCounter(jsonCounter.get("id").toString());
            product.setCounter_or_kitchen_name(jsonCounter.get("name").toString());
        }
        if (obj.get("kitchen") != null) {
            JSONObject jsonKitchen = (JSONObject) obj.get("kitchen");
            product.setKitchen(jsonKitchen.get("id").toString());
            product.setCounter_or_kitchen_name(jsonKitchen.get("name").toString());
        }

        // A missing or non-numeric sale_point is ignored, and SalePoint stays 0 as the
        // seven-argument constructor leaves it.
        try {
            product.setSalePoint(Integer.parseInt(obj.get("sale_point").toString()));
        } catch (Exception e) {
            
        }
        // Each entry is parsed by Discount.fromJSON into a fresh list, which must be in place
        // before setQuantity below so that the bundle discounts are applied.
        if(obj.get("discounts") != null){
            JSONArray discounts = (JSONArray) obj.get("discounts");
            
            ObservableList<Discount> discountsList = FXCollections.observableArrayList();
            discounts.stream().forEach((discObj) -> {
                discountsList.add( Discount.fromJSON( (JSONObject)discObj) );
            });
           
            product.setDiscounts(discountsList);
        }
        if (obj.get("discount_quantity") != null) {
            product.setDiscountedQuantity(Integer.parseInt(obj.get("discount_quantity").toString()));
        }
         if (obj.get("discount_total") != null) {
            product.setDiscountTotal(Double.parseDouble(obj.get("discount_total").toString()));
        }
        if (obj.get("discount_set_status") != null) {
            product.setDiscountSet(Boolean.parseBoolean(obj.get("discount_set_status").toString()));
        }

        // Orders keep the sent quantity; otherwise the line starts at one unit. Either way,
        // setQuantity recomputes total and the discount fields.
        if (isOrder) {
            product.setQuantity(Integer.parseInt(obj.get("quantity").toString()));
        } else {
            product.setQuantity(1);
        }
        
        // When present, available_stock replaces the stock the constructor took from quantity.
        if ( obj.get("available_stock") != null) {
            product.setStock(Integer.parseInt(obj.get("available_stock").toString()));
        }
        if ( obj.get("transferred_qty") != null) {
            product.setTransferredStock(Integer.parseInt(obj.get("transferred_qty").toString()));
        }
        
        return product;
    }
     /**
      * Adds the collected and ready flags to the fromJSON result; they are parsed with
      * Boolean.parseBoolean and stay false when absent.
      */
     public static Product fromSearchJSON(JSONObject obj, boolean isOrder) {
        Product product =fromJSON(obj,isOrder);

        if (obj.get("collected") != null) {
            product.setCollected_status(Boolean.parseBoolean(obj.get("collected").toString()));
            
        }
        if (obj.get("ready") != null) {
            product.setReady_status(Boolean.parseBoolean(obj.get("ready").toString()));
            
        }
        
        return product;
    }
    /**
     * Always gives two decimal places, using DecimalFormat's default half-even rounding and the
     * default locale's separator: 3 gives 3.00 and 1.125 gives 1.12.
     */
    public static String formart(double value) {
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(value);

    }
     /**
      * Converts a 12-hour time written with spaces around the colon, such as 02 : 30 PM, to
      * 24-hour HH:mm, here 14:30, reading the AM/PM marker in the default locale. Text in any
      * other shape fails to parse and is returned unchanged after the stack trace is printed.
      */
     public String timeIn24Hours(String time) {
        String parsedTime = time;
        try {
            SimpleDateFormat date12Format = new SimpleDateFormat("hh : mm a");
            SimpleDateFormat date24Format = new SimpleDateFormat("HH:mm");
            parsedTime = date24Format.format(date12Format.parse(time));
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return parsedTime;
    }
      /**
       * Returns the current instant moved forward by the raw offset of the Africa/Nairobi zone;
       * the zones set on the Calendars do not change the instant a Date holds, so only the added
       * offset has an effect. Against values from getCalendarTimeToday, which are built in the JVM
       * default zone, this matches that zone's wall clock when the default zone is UTC.
       */
      public Date getCurrentTime() {
        Calendar cSchedStartCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        long gmtTime = cSchedStartCal.getTime().getTime();
        long timezoneAlteredTime = gmtTime + TimeZone.getTimeZone("Africa/Nairobi").getRawOffset();
        Calendar cSchedStartCal1 = Calendar.getInstance(TimeZone.getTimeZone("Africa/Nairobi"));
        cSchedStartCal1.setTimeInMillis(timezoneAlteredTime);
        return cSchedStartCal1.getTime();
    }
     /**
      * Turns a 12-hour time string into that clock time on today's date in the default zone: the
      * HH:mm parse gives a time on the epoch day, and then year, month and day are replaced with
      * today's. On a parse failure, the current moment is returned instead.
      */
     public Date getCalendarTimeToday(String timeString) {

        Date timeToday = new Date();
        try {
            LocalDateTime now = LocalDateTime.now();
            String time_string = timeIn24Hours(timeString);

            Date time = new SimpleDateFormat("HH:mm").parse(time_string);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(time);

            calendar.set(Calendar.YEAR, now.getYear());
            // Calendar months count from 0 while LocalDateTime months count from 1, hence the
            // minus one.
            calendar.set(Calendar.MONTH, now.getMonthValue() - 1);
            calendar.set(Calendar.DAY_OF_MONTH, now.getDayOfMonth());

            timeToday = calendar.getTime();
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return timeToday;

    }

}
