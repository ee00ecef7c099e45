/*
 * Models one point-of-sale order tied to a table, a room or neither, with its product list, money
 * amounts kept as strings, status flags and the server URLs the server returns for later changes.
 * toJSON builds the request payload. PlaceOrder, PlaceRoomOrder, UpdateOrder, CancelOrder and
 * MarkOrderReady each post it through Api on a new background thread, choosing a transaction type
 * string from the flags. The static fromJSON, fromSearchJSON and fromRoomJSON methods rebuild
 * orders from server JSON. Setters for complete and billed are mirrored onto the attached table or
 * room. setPaymentOptions builds an "id:value," string that toJSON parses back into payment
 * entries.
 */
package MODELS;

import API.Api;

import HELPERS.MyPreferences;
import HELPERS.POSLOGGER;
import HELPERS.ReceiptDiscounted;

import com.jfoenix.controls.JFXButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.apache.log4j.Priority;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * At most one of table and room is expected to decide the payload: toJSON prefers room whenever it
 * is set.
 */
public class Order {

    /**
     * Has no initial value, so getSize, toJSON, isCollected_button and the collect button handler
     * all require setProducts to have been called first.
     */
    private ObservableList<Product> products;
    private String total;
    /**
     * Every constructor starts these at "0". paid and change are reformatted to two decimals by
     * their double setters, while total, tax and discount are stored exactly as given.
     */
    private String paid, change, tax, discount;
    /**
     * complete and newOrder together choose between the create and update transaction types in
     * PlaceOrder and PlaceRoomOrder. complete also picks the status that toJSON sends.
     */
    private boolean complete, completeAndLock, newOrder = false, billed;
    public Table table;
    public Room room;
    /**
     * The three URLs are appended after a prefix such as "update_order-" to form the transaction
     * type passed to PostData.
     */
    private String id, update_URL = "", delete_URL = "", order_ReadyOrCollected_URL = "";
    /**
     * A true update flag forces the update path in PlaceOrder and PlaceRoomOrder whatever complete
     * and newOrder hold. The fromJSON methods set it.
     */
    private boolean placed = false, update = false;
    private int salepoint, Size;
    /**
     * The ids in these lists are sent as old_orders, mpesaIds and visaIds. clone and cloneRoom
     * pass the same list objects to the copy, not copies of them.
     */
    private ArrayList<String> oldorders = new ArrayList<>();
    public ArrayList<String> mpesaIds = new ArrayList<>();
    public ArrayList<String> visaIds = new ArrayList<>();
    /**
     * tableName is only display text. fromSearchJSON sets it to "Take Away" when the JSON has no
     * table.
     */
    private String Created = "", served_by, tableName = "Not Set";
    private boolean ready_status = false, collected_status = false, createCredit = false, updateCredit = false;
    private JFXButton collected_button;
    private Label ready_label;
    /**
     * Holds comma-terminated "paymentId:amount," entries built by setPaymentOptions and split
     * apart again in toJSON.
     */
    public String paymentOptions = "";
    private String waiterId, customerName, creditDueDate;
    private int customer;

    /**
     * Asks Api for a new order number, so each order built this way gets its id from the server
     * side numbering.
     */
    public Order(Table table) {
        this.id = Api.getInstance().getOrderNumber();
        this.table = table;
        this.discount = "0";
        this.tax = "0";
        this.change = "0";
        this.paid = "0";
        this.total = "0";
    }

    public Order(Room room) {
        this.id = Api.getInstance().getOrderNumber();
        this.room = room;
        this.discount = "0";
        this.tax = "0";
        this.change = "0";
        this.paid = "0";
        this.total = "0";
    }

    /**
     * Unlike Order(Table), this constructor requests no order number, so id stays null until setId
     * is called, as fromJSON does.
     */
    public Order(Table table, Boolean exception) {
        this.table = table;
        this.discount = "0";
        this.tax = "0";
        this.change = "0";
        this.paid = "0";
        this.total = "0";
    }

    /**
     * salepoint must be a decimal integer string, or Integer.parseInt throws NumberFormatException
     * before the constructor finishes.
     */
    public Order(Table table, Boolean exception, String salepoint) {
        this.table = table;
        this.discount = "0";
        this.tax = "0";
        this.change = "0";
        this.paid = "0";
        this.total = "0";
        this.salepoint = Integer.parseInt(salepoint);
    }

    /**
     * Used by fromSearchJSON. The order ends up with neither a table nor a room, so setComplete,
     * setBilled and setProducts have nothing to mirror onto.
     */
    public Order(Boolean exception) {
        this.table = table;
        this.discount = "0";
        this.tax = "0";
        this.change = "0";
        this.paid = "0";
        this.total = "0";
    }

    public Order(Room room, Boolean exception, String salepoint) {
        this.room = room;
        this.discount = "0";
        this.tax = "0";
        this.change = "0";
        this.paid = "0";
        this.total = "0";
        this.salepoint = Integer.parseInt(salepoint);
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public ArrayList<String> getOldorders() {
        return oldorders;
    }

    public void setOldorders(ArrayList<String> oldorders) {
        this.oldorders = oldorders;
    }

    public ArrayList<String> getMpesaIds() {
        return mpesaIds;
    }

    public void setMpesaIds(ArrayList<String> mpesaIds) {
        this.mpesaIds = mpesaIds;
    }

    public ArrayList<String> getVisaIds() {
        return visaIds;
    }

    public void setVisaIds(ArrayList<String> visaIds) {
        this.visaIds = visaIds;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Counts the current product list, not the Size field.
     */
    public int getSize() {
        return this.products.size();
    }

    public String getCreated() {
        return Created;
    }

    public void setCreated(String Created) {
        this.Created = Created;
    }

    public ObservableList<Product> getProducts() {
        return products;
    }

    /**
     * An empty list marks the attached table or room complete, but this order's own complete flag
     * is left unchanged. A non-empty list never clears the table's or room's flag.
     */
    public void setProducts(ObservableList<Product> products) {
        this.products = products;
        if (products.isEmpty()) {
            if (table != null) {
                table.setComplete(true);
            }
            if (room != null) {
                room.setComplete(true);
            }
        }
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public boolean isComplete() {
        return complete;
    }

    /**
     * Keeps the table's or room's complete state in step with the order.
     */
    public void setComplete(boolean complete) {
        this.complete = complete;
        if (table != null) {
            table.setComplete(complete);
        }
        if (room != null) {
            room.setComplete(complete);
        }
    }

    public boolean isCompleteAndLock() {
        return completeAndLock;
    }

    public void setCompleteAndLock(boolean completeAndLock) {
        this.completeAndLock = completeAndLock;
    }

    public boolean isNewOrder() {
        return newOrder;
    }

    public void setNewOrder(boolean newOrder) {
        this.newOrder = newOrder;
    }

    /**
     * Returns the table's button if a table is attached, otherwise the room's button.
     */
    public Button getTable() {
        if (table != null) {
            return table.getTable();
        }
        if (room != null) {
            return room.getTable();
        }
        return this.table.getTable();
    }

    public boolean isBilled() {
        return billed;
    }

    /**
     * Mirrors the billed flag onto whichever of table or room is attached.
     */
    public void setBilled(boolean billed) {
        this.billed = billed;
        if (table != null) {
            this.table.setBilled(billed);
        }
        if (room != null) {
            this.room.setBilled(billed);
        }
    }

    public Table getTableObject() {
        return table;
    }

    public Room getRoomObject() {
        return room;
    }

    public String getPaid() {
        return paid;
    }

    /**
     * Stored as a formatted string. clone parses it back with Double.parseDouble, so the format
     * must stay parseable as a double.
     */
    public void setPaid(double amt) {
        this.paid = new MyPreferences().formart_2dp(amt);
    }

    public String getChange() {
        return change;
    }

    public void setChange(double change) {
        this.change = new MyPreferences().formart_2dp(change);
    }

    /**
     * Built from the current user id followed by the epoch milliseconds with the first five
     * characters dropped. For example, user "7" at millis 1234567890123 gives "7" plus "67890123",
     * which is "767890123". It is recomputed on every call and never stored.
     */
    public String getReceipt_No() {
        return new MyPreferences().getUser().getUser_id() + (new Date().getTime() + "").substring(5);
    }

    /**
     * Formats the moment of the call, not the order's creation, on a 12-hour clock with an AM/PM
     * marker.
     */
    public String getTime() {
        Date tim = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy  hh:mm:ss a");
        return sdf.format(tim);
    }

    /**
     * Reads the waiter currently in preferences, not the waiterId field.
     */
    public String getWaiter() {
        return new MyPreferences().getWaiter().getName();
    }

    public String getTax() {
        return tax;
    }

    public void setTax(String tax) {
        this.tax = tax;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getUpdate_URL() {
        return update_URL;
    }

    public void setUpdate_URL(String update_URL) {
        this.update_URL = update_URL;
    }

    public String getDelete_URL() {
        return delete_URL;
    }

    public void setDelete_URL(String delete_URL) {
        this.delete_URL = delete_URL;
    }

    public String getOrder_ReadyOrCollected_URL() {
        return order_ReadyOrCollected_URL;
    }

    public void setOrder_ReadyOrCollected_URL(String order_ReadyOrCollected_URL) {
        this.order_ReadyOrCollected_URL = order_ReadyOrCollected_URL;
    }

    public boolean isPlaced() {
        return placed;
    }

    public void setPlaced(boolean placed) {
        this.placed = placed;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public int getSalepoint() {
        return salepoint;
    }

    public void setSalepoint(int salepoint) {
        this.salepoint = salepoint;
    }

    public String getServed_by() {
        return served_by;
    }

    public void setServed_by(String served_by) {
        this.served_by = served_by;
    }

    public boolean isReady_status() {
        return ready_status;
    }

    public void setReady_status(boolean ready_status) {
        this.ready_status = ready_status;
    }

    public Label getReady_label() {
        return ready_label;
    }

    /**
     * Reads collected_status at the time of the call, so setCollected_status must come first, as
     * it does in fromSearchJSON. ready true with collected gives "Collected"; ready true without
     * it gives "Ready". ready false gives "Not Ready" even if collected is true.
     */
    public void setReady_label(boolean ready_status) {
        ready_label = new Label(ready_status ? collected_status ? "Collected" : "Ready" : "Not Ready");
    }

    public boolean isCollected_status() {
        return collected_status;
    }

    public void setCollected_status(boolean collected_status) {
        this.collected_status = collected_status;
    }

    public String getWaiterId() {
        return waiterId;
    }

    public void setWaiterId(String waiterId) {
        this.waiterId = waiterId;
    }

    /**
     * setCollected_button must have run first. The button is disabled if the waiter lacks
     * "set_collected" or if any product's counter or kitchen name is not contained in the current
     * point's name. Nothing here re-enables a disabled button.
     */
    public Button isCollected_button() {

        if (!MyPreferences.getInstance().getWaiter().getPermissions().contains("set_collected")) {
            collected_button.setDisable(true);
        }

        Point setPoint = MyPreferences.getInstance().getPoint();
        for (Product p : getProducts()) {
            if (!setPoint.getName().contains(p.getCounter_or_kitchen_name())) {
                collected_button.setDisable(true);
            }
        }

        return collected_button;
    }

    /**
     * The button starts as "Collected" or "Collect" to match the given status. Its handler makes a
     * one-way change and checks the permission on each click.
     */
    public void setCollected_button(boolean collected_status) {
        final JFXButton btn = new JFXButton(collected_status ? "Collected" : "Collect");
        btn.getStyleClass().add(collected_status ? "invoice-credit-button" : "collect-button");

        btn.setOnAction(event -> {
            if (!MyPreferences.getInstance().getWaiter().getPermissions().contains("set_collected")) {
                return;
            }

            // Once collected_status is true, later clicks do nothing, so the order is posted as
            // collected at most once per order object.
            if (!this.collected_status) {
                this.collected_status = true;

                btn.setText("Collected");
                btn.getStyleClass().remove("collect-button");
                btn.getStyleClass().add("invoice-credit-button");

                ready_status = true;
                // Assumes ready_label already exists. fromSearchJSON creates it right after this
                // button, before any click can happen.
                ready_label.setText("Collected");

                for (Product p : getProducts()) {
                    p.setReady_status(true);
                    p.setCollected_status(true);
                }

                // The request uses the ready/collected URL with the payload built after every
                // product has been flagged above.
                MarkOrderCollected();
            }
        });

        collected_button = btn;
    }

    public boolean isCreateCredit() {
        return createCredit;
    }

    public void setCreateCredit(boolean createCredit) {
        this.createCredit = createCredit;
    }

    public boolean isUpdateCredit() {
        return updateCredit;
    }

    public void setUpdateCredit(boolean updateCredit) {
        this.updateCredit = updateCredit;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public int getCustomer() {
        return customer;
    }

    public void setCustomer(int customer) {
        this.customer = customer;
    }

    public String getCreditDueDate() {
        return creditDueDate;
    }

    public void setCreditDueDate(String creditDueDate) {
        this.creditDueDate = creditDueDate;
    }

    /**
     * Choosing the type: "create_order" by default; the update type when the order is complete and
     * not new, or when update is set; updateCredit overrides both. For example, complete=true,
     * newOrder=false, updateCredit=false gives "update_order-" + update_URL.
     */
    public void PlaceOrder() {

        Order thisOrder = this;

        Task task = new Task() {
            @Override
            protected Object call() {
                try {
                    String transType = "create_order";
                    if ((complete && !newOrder) || update) {
                        transType = "update_order-" + update_URL;
                    }
                    if (updateCredit) {
                        transType = "update_credit-" + update_URL;
                    }
                    // toJSON runs on the worker thread, so it sees the fields as they are when the
                    // task runs, not when PlaceOrder was called.
                    Api.getInstance().PostData(toJSON().toJSONString(), transType);

                    // After posting, the update URL is fetched for real tables. Takeaway orders
                    // and orders without a table skip this step.
                    if (table != null && thisOrder != null && !table.getId().equals("takeaway")) {
                        Api.getInstance().fetchOrderUpdateUrl(getTableObject(), thisOrder);
                    }
                } catch (Exception ex) {
                    Logger.getLogger(Order.class.getName()).log(Level.SEVERE, null, ex);
                    POSLOGGER.getInstance().log(this.getClass(), change, Priority.ERROR, ex);
                }

                return null;
            }
        };
        new Thread(task).start();
    }

    /**
     * Here && binds tighter than ||, so the condition is (complete && !newOrder) || update, the
     * same as PlaceOrder but without the updateCredit branch. The room's update URL is fetched
     * afterwards whatever the transaction type.
     */
    public void PlaceRoomOrder() {

        Order thisOrder = this;

        Task task = new Task() {
            @Override
            protected Object call() {
                try {
                    Api.getInstance().PostData(toJSON().toJSONString(), complete && !newOrder || update ? "update_order-" + update_URL : "create_order");
                    Api.getInstance().fetchRoomOrderUpdateUrl(getRoomObject(), thisOrder);
                } catch (Exception ex) {
                    Logger.getLogger(Order.class.getName()).log(Level.SEVERE, null, ex);
                    POSLOGGER.getInstance().log(this.getClass(), change, Priority.ERROR, ex);
                }
                return null;
            }
        };
        new Thread(task).start();
    }

    /**
     * Always uses the update type, whatever complete, newOrder or updateCredit hold.
     */
    public void UpdateOrder() {
        Task task = new Task() {
            @Override
            protected Object call() {
                try {
                    Api.getInstance().PostData(toJSON().toJSONString(), "update_order-" + update_URL);
                } catch (Exception ex) {
                    Logger.getLogger(Order.class.getName()).log(Level.SEVERE, null, ex);
                    POSLOGGER.getInstance().log(this.getClass(), change, Priority.ERROR, ex);
                }
                return null;
            }
        };
        new Thread(task).start();
    }

    /**
     * Runs on the calling thread. The false argument marks a receipt, while PrintBill passes true
     * for a bill. Exceptions are printed and logged, not rethrown.
     */
    public void PrintReceipt() {
        try {
            new ReceiptDiscounted().createPdf(this, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            POSLOGGER.getInstance().log(Order.class, ex.getMessage(), Priority.ERROR, ex);
        }
    }

    public void PrintBill() {
        try {
            new ReceiptDiscounted().createPdf(this, true);
        } catch (Exception ex) {
            ex.printStackTrace();
            POSLOGGER.getInstance().log(Order.class, ex.getMessage(), Priority.ERROR, ex);
        }
    }

    /**
     * Sends the full toJSON payload with "status" replaced by "cancelled", since put overwrites
     * the status toJSON set. Errors go only to the java.util.logging logger.
     */
    public void CancelOrder() {
        Task task = new Task() {
            @Override
            protected Object call() throws Exception {
                try {

                    JSONObject JSONOrder = toJSON();
                    JSONOrder.put("status", "cancelled");
                    Api.getInstance().PostData(JSONOrder.toJSONString(), "delete_order-" + delete_URL);

                } catch (Exception ex) {
                    Logger.getLogger(Order.class.getName()).log(Level.SEVERE, null, ex);
                }
                return null;
            }
        };
        new Thread(task).start();
    }

    /**
     * Posts the current payload with the ready/collected URL as an update. Which state it reports
     * depends on the product and order flags set before the call.
     */
    public void MarkOrderReady() {
        Task task = new Task() {
            @Override
            protected Object call() {
                try {
                    Api.getInstance().PostData(toJSON().toJSONString(), "update_order-" + order_ReadyOrCollected_URL);
                } catch (Exception ex) {
                    Logger.getLogger(Order.class.getName()).log(Level.SEVERE, null, ex);
                    POSLOGGER.getInstance().log(this.getClass(), change, Priority.ERROR, ex);
                }
                return null;
            }
        };
        new Thread(task).start();
    }

    /**
     * Sends exactly the same request as MarkOrderReady. Only the flags changed beforehand, as in
     * the collect button handler, make it a collection.
     */
    public void MarkOrderCollected() {
        MarkOrderReady();
    }

    /**
     * Requires products to be set. The point id, waiter user id and terminal id from preferences
     * must be integer strings, or Integer.parseInt throws and the post is abandoned.
     */
    public JSONObject toJSON() {
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("total_net", total);
        // The same total string is sent as both total_net and sub_total.
        jSONObject.put("sub_total", total);
        JSONArray prods = new JSONArray();
        products.stream().forEach(p -> {
            prods.add(p.toJSON());
        });
        jSONObject.put("ordered_items", prods);
        // A room wins over a table. A takeaway table gets no "table" key at all, only an empty
        // "room".
        if (room != null) {
            jSONObject.put("room", room.getId());
            jSONObject.put("table", "");
        } else {
            if (table != null && !table.getId().equals("takeaway")) {
                jSONObject.put("table", table.getId());
            }
            jSONObject.put("room", "");
        }
        jSONObject.put("amount_paid", paid);
        jSONObject.put("balance", change);

        JSONObject PointjSONObject = new JSONObject();
        PointjSONObject.put("id", Integer.parseInt(MyPreferences.getInstance().getPoint().getId()));
        PointjSONObject.put("point", MyPreferences.getInstance().getPoint().getPoint());

        jSONObject.put("point", PointjSONObject);
        jSONObject.put("waiter", Integer.parseInt(MyPreferences.getInstance().getWaiter().getUser_id()));
        jSONObject.put("terminal", Integer.parseInt(MyPreferences.getInstance().getTerminal().getId()));
        jSONObject.put("invoice_number", id);
        jSONObject.put("total_tax", tax);
        JSONArray payArray = new JSONArray();

        if (!paymentOptions.isEmpty()) {
            // Each entry is "id:value". An entry without a value, such as "5:", splits into one
            // element, so reading index 1 throws and the order's paid amount is used instead.
            // Empty pieces from the trailing comma are skipped.
            for (String opt : paymentOptions.split(",")) {
                if (opt.isEmpty()) continue;

                JSONObject jput = new JSONObject();
                jput.put("payment_id", opt.split(":")[0]);
                try {
                    jput.put("value", opt.split(":")[1]);
                } catch (Exception ex) {
                    jput.put("value", paid);
                }

                payArray.add(jput);
            }
        }

        jSONObject.put("payment_data", payArray);

        // Takeaway orders are always reported fully paid. Otherwise credit comes first, then
        // complete gives "fully-paid" and anything else gives "payment-pending".
        if (table != null && table.getId().equals("takeaway")) {
            jSONObject.put("status", "fully-paid");
        } else {
            jSONObject.put("status", createCredit ? "credited" : (complete ? "fully-paid" : "payment-pending"));
        }

        jSONObject.put("create_credit", createCredit);
        jSONObject.put("update_credit", updateCredit);
        jSONObject.put("discount_amount", discount);
        // Always sent as an empty array. The real payments travel in payment_data above.
        jSONObject.put("payment_options", new JSONArray());

        JSONArray oldOrdrs = new JSONArray();
        oldorders.stream().forEach(order -> {
            oldOrdrs.add(order);
        });

        jSONObject.put("old_orders", oldOrdrs);

        jSONObject.put("mpesaIds", mpesaIds);
        jSONObject.put("visaIds", visaIds);

        // customer is left out when it is 0, its default. customer_name and due_date are left out
        // when null.
        if (customer != 0) {
            jSONObject.put("customer", customer);
        }

        if (customerName != null) {
            jSONObject.put("customer_name", customerName);
        }

        if (creditDueDate != null) {
            jSONObject.put("due_date", creditDueDate);
        }

        return jSONObject;
    }

    /**
     * The constructor requests an order number that is then overwritten with this order's id. Tax,
     * discount, payment options, credit flags, old orders and customer data are not copied.
     * setBilled and setComplete also push the flags onto the new table.
     */
    public Order clone(Table table) {
        Order order = new Order(table);
        order.setBilled(this.billed);
        // change is a formatted string, so it is parsed back to a double and reformatted by
        // setChange.
        order.setChange(this.change == null ? 0 : Double.parseDouble(change));
        order.setComplete(this.complete);
        order.setId(this.id);
        order.setPaid(this.paid == null ? 0 : Double.parseDouble(this.paid));
        order.setProducts(this.products);
        order.setTotal(this.total == null ? "0.00" : this.total);
        order.setUpdate(this.update);
        order.setUpdate_URL(this.update_URL);
        order.setDelete_URL(this.delete_URL);
        order.setMpesaIds(this.mpesaIds);
        order.setVisaIds(this.visaIds);
        order.setWaiterId(this.waiterId);
        return order;
    }

    /**
     * Same as clone but for a room, and it also copies customer and customerName.
     */
    public Order cloneRoom(Room room) {
        Order order = new Order(room);
        order.setBilled(this.billed);
        order.setChange(this.change == null ? 0 : Double.parseDouble(change));
        order.setComplete(this.complete);
        order.setId(this.id);
        order.setPaid(this.paid == null ? 0 : Double.parseDouble(this.paid));
        order.setProducts(this.products);
        order.setTotal(this.total == null ? "0.00" : this.total);
        order.setUpdate(this.update);
        order.setUpdate_URL(this.update_URL);
        order.setDelete_URL(this.delete_URL);
        order.setMpesaIds(this.mpesaIds);
        order.setVisaIds(this.visaIds);
        order.setWaiterId(this.waiterId);
        order.setCustomer(this.customer);
        order.setCustomerName(this.customerName);
        return order;
    }

    /**
     * invoice_number, update_url, total_net, discount_amount and total_tax must be present,
     * because toString on a missing key throws NullPointerException. delete_url, user, customer
     * and customer_name are optional.
     */
    public static Order fromJSON(JSONObject jsonOrder, Table table) {
        Order order = new Order(table, false);
        order.setBilled(true);
        order.setId(jsonOrder.get("invoice_number").toString());
        ObservableList<Product> products = FXCollections.observableArrayList();
        // Normal orders list their items under ordered_items. Credit orders fall back to
        // credititems.
        JSONArray jsonproducts = (jsonOrder.get("ordered_items") != null) ? (JSONArray) jsonOrder.get("ordered_items") : (JSONArray) jsonOrder.get("credititems");
        jsonproducts.stream().forEach((object) -> {
            products.add(Product.fromJSON((JSONObject) object, true));
        });
        order.setUpdate_URL(jsonOrder.get("update_url").toString());
        if (jsonOrder.get("delete_url") != null) {
            order.setDelete_URL(jsonOrder.get("delete_url").toString());
        }
        order.setTotal(jsonOrder.get("total_net").toString());
        order.setDiscount(jsonOrder.get("discount_amount").toString());
        order.setTax(jsonOrder.get("total_tax").toString());
        // An empty item list here marks the table complete through setProducts.
        order.setProducts(products);
        if (jsonOrder.get("user") != null) {
            order.setWaiterId(jsonOrder.get("user").toString());
        }

        if (jsonOrder.get("customer") != null) {
            order.setCustomer(Integer.parseInt(jsonOrder.get("customer").toString()));
        }

        if (jsonOrder.get("customer_name") != null) {
            order.setCustomerName(jsonOrder.get("customer_name").toString());
        }

        // Marked as an update so that a later PlaceOrder sends the update type with the stored
        // update_url.
        order.setUpdate(true);
        return order;
    }

    /**
     * Used for search results, so no table or room is attached. Items from ordered_items and
     * credititems are merged into one list when both are present.
     */
    public static Order fromSearchJSON(JSONObject jsonOrder) {
        Order order = new Order(false);
        order.setCreated(jsonOrder.get("created") == null ? "" : jsonOrder.get("created").toString());
        order.setBilled(true);
        order.setId(jsonOrder.get("invoice_number") == null ? "" : jsonOrder.get("invoice_number").toString());
        order.setServed_by(jsonOrder.get("user").toString());
        order.setTableName(jsonOrder.get("table") == null ? "Take Away" : jsonOrder.get("table").toString());
        ObservableList<Product> products = FXCollections.observableArrayList();
        if (jsonOrder.get("ordered_items") != null) {
            JSONArray jsonproducts = (JSONArray) jsonOrder.get("ordered_items");
            jsonproducts.stream().forEach((object) -> {
                products.add(Product.fromSearchJSON((JSONObject) object, true));
            });
        }
        if (jsonOrder.get("credititems") != null) {
            JSONArray jsonproducts = (JSONArray) jsonOrder.get("credititems");
            jsonproducts.stream().forEach((object) -> {
                products.add(Product.fromSearchJSON((JSONObject) object, true));
            });
        }
        if (jsonOrder.get("update_url") != null) {
            order.setUpdate_URL(jsonOrder.get("update_url").toString());
        }
        if (jsonOrder.get("delete_url") != null) {
            order.setDelete_URL(jsonOrder.get("delete_url").toString());
        }
        if (jsonOrder.get("ready_collect_url") != null) {
            order.setOrder_ReadyOrCollected_URL(jsonOrder.get("ready_collect_url").toString());
        }
        order.setTotal(jsonOrder.get("total_net").toString());
        order.setDiscount(jsonOrder.get("discount_amount").toString());
        order.setTax(jsonOrder.get("total_tax").toString());
        order.setProducts(products);
        if (jsonOrder.get("user") != null) {
            order.setWaiterId(jsonOrder.get("user").toString());
        }
        order.setUpdate(true);

        // The order counts as ready if any product is ready, and as collected if any product is
        // collected. For example, two products with one ready and none collected give a "Ready"
        // label and a "Collect" button.
        boolean productReadyStatus = false;
        boolean productCollectedStatus = false;
        for (Product p : products) {
            if (p.isReady_status()) {
                productReadyStatus = true;
            }
            if (p.isCollected_status()) {
                productCollectedStatus = true;
            }
        }

        // Collected status must be set before setReady_label, which reads it to choose between
        // "Ready" and "Collected".
        order.setCollected_button(productCollectedStatus);
        order.setCollected_status(productCollectedStatus);
        order.setReady_label(productReadyStatus);
        order.setReady_status(productReadyStatus);
        return order;
    }

    /**
     * Unlike fromJSON, there is no credititems fallback, and delete_url is required. Waiter and
     * customer fields are not read. The room constructor's new order number is replaced by
     * invoice_number.
     */
    public static Order fromRoomJSON(JSONObject jsonOrder, Room room) {
        Order order = new Order(room);
        order.setBilled(true);
        order.setId(jsonOrder.get("invoice_number").toString());
        ObservableList<Product> products = FXCollections.observableArrayList();
        JSONArray jsonproducts = (JSONArray) jsonOrder.get("ordered_items");
        jsonproducts.stream().forEach((object) -> {
            products.add(Product.fromJSON((JSONObject) object, true));
        });
        order.setUpdate_URL(jsonOrder.get("update_url").toString());
        order.setDelete_URL(jsonOrder.get("delete_url").toString());
        order.setTotal(jsonOrder.get("total_net").toString());
        order.setDiscount(jsonOrder.get("discount_amount").toString());
        order.setTax(jsonOrder.get("total_tax").toString());
        order.setProducts(products);
        order.setUpdate(true);
        return order;
    }

    public String getPaymentOptions() {
        return paymentOptions;
    }

    /**
     * Only the first payment method whose name contains paymentOption, compared
     * case-insensitively, is used. If none matches, nothing changes. A new method adds an entry,
     * for example "" plus cash id 2 with value "100" gives "2:100,".
     */
    public void setPaymentOptions(String paymentOption, String value) {
        for (PaymentMethod payment : MyPreferences.payments) {
            if (payment.getName().toLowerCase().contains(paymentOption.toLowerCase())) {
                // The leading comma makes the check match whole ids only. With "11:20," present,
                // adding id 1 looks for ",1:", which is not found, so id 11 is not mistaken for id
                // 1.
                if (!("," + this.paymentOptions).contains("," + payment.getId() + ":")) {
                    this.paymentOptions += (payment.getId() + ":" + value + ",");
                } else { // Means an amount was already paid using this payment method
                    // split drops the trailing empty string, so each element is a full "id:amount"
                    // entry.
                    String[] payments = this.paymentOptions.split(",");
                    List<String> list = new ArrayList<>(Arrays.asList(payments)); // List with existing payment methods
                    String foundPayment = "";
                    String paymentToRemoved = "";

                    for (String pymt : list) {
                        String id = pymt.split(":")[0];
                        String amount = pymt.split(":")[1];

                        if (id.equals(payment.getId())) {
                            paymentToRemoved = pymt;

                            // Add the amount with the new amount
                            String newAmount = Double.toString(Double.parseDouble(amount) + Double.parseDouble(value));
                            foundPayment = id + ":" + newAmount;
                        }
                    }

                    // The merged entry moves to the end. For example, "2:100,4:30," plus 50 for id
                    // 2 becomes "4:30,2:150.0,".
                    list.remove(paymentToRemoved); // Remove the found payment
                    list.add(foundPayment); // Add the new payment

                    // Keep the trailing separator so later entries are appended correctly
                    String newPaymentOptions = String.join(",", list) + ",";
                    this.paymentOptions = newPaymentOptions;
                }
                break;
            }
        }
    }

}
