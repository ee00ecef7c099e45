/*
 * Ties a room's Button to an observable list of orders and restyles that button through CSS
 * classes as orders come and go. The list listener marks the button unsettled when the first order
 * arrives and, when the list empties, strips both status classes and the tooltip; setBilled and
 * setComplete swap the same classes on demand. It also keeps the order URLs, copies itself with a
 * fresh button, moves its orders to another room and passes room JSON to the tabs controller.
 */
package MODELS;

import CONTROLLERS.Home_TabsController;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import org.json.simple.JSONObject;

public class Room {

    private ObservableList<Order> orders;
    private String Name;
    private String id = "";
    private String Orders_URL;
    private String DeleteOrders_URL;
    private Button table;

    public Room(String id, String Name, Button table, String url) {
        this.Name = Name;
        this.id = id;
        this.table = table;
        this.DeleteOrders_URL = url;
        // Orders_URL is the given base URL with the payment-pending query appended, while
        // DeleteOrders_URL keeps the base unchanged.
        this.Orders_URL = url + "?q=payment-pending";
        this.orders = FXCollections.observableArrayList();

        // Only the first sub-change of each event is examined, since next is called once. The
        // listener is attached to the list created here, so a list passed to setOrders does not
        // carry it.
        orders.addListener(new ListChangeListener<Order>() {
            @Override
            public void onChanged(ListChangeListener.Change<? extends Order> c) {
                if (c.next()) {
                    if (c.wasAdded()) {
                        // Size exactly 1 after an add means the list went from empty to one order;
                        // an add that brings several orders into an empty list at once leaves the
                        // style unchanged.
                        if (orders.size() == 1) {
                            setBilled(false);
                        }
                    } else if (orders.isEmpty()) {
                        setBilled(false);
                        setComplete(true);
                        table.setTooltip(null);

                    }

                }

            }
        }
        );
    }

    public ObservableList<Order> getOrders() {
        return orders;
    }

    public void setOrders(ObservableList<Order> orders) {
        this.orders = orders;

    }

    public String getName() {
        return Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Button getTable() {
        return table;
    }

    public void setTable(Button table) {
        this.table = table;
    }

    public String getDeleteOrders_URL() {
        return DeleteOrders_URL;
    }

    public void setDeleteOrders_URL(String DeleteOrders_URL) {
        this.DeleteOrders_URL = DeleteOrders_URL;
    }

    public String getOrders_URL() {
        return Orders_URL;
    }

    public void setOrders_URL(String Orders_URL) {
        this.Orders_URL = Orders_URL;
    }
    

    /**
     * Swaps the button between the product-billed and product-unsettled style classes.
     */
    public void setBilled(boolean billed) {
        if (billed) {
            table.getStyleClass().remove("product-unsettled");
            table.getStyleClass().add("product-billed");

        } else {
            table.getStyleClass().remove("product-billed");
            table.getStyleClass().add("product-unsettled");

        }
    }

    /**
     * Clears both status classes only when complete is true and the list is empty; in every other
     * case it adds product-unsettled.
     */
    public void setComplete(boolean complete) {
        if (complete && orders.isEmpty()) {
            table.getStyleClass().removeAll(new String[]{"product-billed", "product-unsettled"});
        } else {
            table.getStyleClass().add("product-unsettled");

        }

    }

    /**
     * Returns the position of the first order whose id equals the given one, or -1 when none does.
     */
    public int order_exists(String id) {
        int count = 0;

        for (Order p : orders) {
            if (p.getId().equals(id)) {
                return count;
            }
            count++;
        }
        return -1;
    }

    /**
     * Builds a new button with this one's size and font and passes the base URL to the
     * constructor. setAll then fills the copy's list with the same Order objects, which fires the
     * copy's listener, so a single order marks the new button unsettled.
     */
    @Override
    public Room clone() {

        Button btn = new Button(Name);

        btn.setPrefWidth(table.getWidth());
        btn.setPrefHeight(table.getHeight());
        btn.setMaxHeight(table.getMaxHeight());
        btn.setMaxWidth(table.getMaxWidth());

        GridPane.setHgrow(btn, Priority.ALWAYS);
        GridPane.setVgrow(btn, Priority.ALWAYS);
        btn.getStyleClass().add("btn-table");
        btn.setFont(table.getFont());

        // the constructor expects the base URL and appends the pending-orders query itself
        Room tb = new Room(id, Name, btn, DeleteOrders_URL);
        tb.getOrders().setAll(orders);
        return tb;
    }

    /**
     * Adds the orders to the other room before clearing them here; the clear fires this room's
     * listener, which removes the status classes and tooltip from this button.
     */
    public void ChangeRoom(Room Newtable) {
        Newtable.getOrders().addAll(orders);
        this.getOrders().clear();
    }
    
    /**
     * Passes room_id, room_name, orders_url and new_orders (parsed as an int) to the tabs
     * controller's shared instance; a missing key makes toString throw NullPointerException.
     */
    public static void JSONtoTabsRoom(JSONObject jSONObject ){
        
         Home_TabsController.instance.createRoomButton(
                 jSONObject.get("room_id").toString(),
                 jSONObject.get("room_name").toString(),
                 jSONObject.get("orders_url").toString(),
               ( Integer.parseInt(jSONObject.get("new_orders").toString()))
                 );
    }

    /**
     * Controls that render items through toString show the room name.
     */
    @Override
    public String toString() {
        return Name;
    }

}
