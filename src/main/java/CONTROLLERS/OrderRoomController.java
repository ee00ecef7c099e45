/*
 * Runs the dialog that manages one room's open orders: a list view of the orders and a table of
 * the selected order's products, with actions to create, open, cancel, settle, merge, move
 * products between orders and move orders to another room. Selecting an order drives
 * populateTable, which refills the shared order_products list behind the table. Most actions
 * change room.getOrders() directly, and the list view shows that same list. Each action checks a
 * MyPreferences permission before it acts. The room field must be set before the deferred setup
 * block in initialize runs, because that block reads it at once.
 */
package CONTROLLERS;

import API.Api;

import HELPERS.CreateAlert;
import HELPERS.Logging;
import HELPERS.MyPreferences;

import MODELS.Order;
import MODELS.Product;
import MODELS.Room;

import POS.ChangeRoom;
import POS.ModalOrders;
import POS.Settle;
import POS.room;

import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;

public class OrderRoomController implements Initializable {

    /**
     * Set to the latest controller in initialize, so other code can reach the open dialog.
     */
    public static OrderRoomController instance;

    /**
     * The room whose orders are shown; the deferred block in initialize reads it, so it must be
     * assigned before that block runs.
     */
    public Room room;
    /**
     * Backs details_tv for the whole life of the dialog; selection changes clear and refill this
     * list rather than rebinding the table.
     */
    private ObservableList<Product> order_products = FXCollections.observableArrayList();
    /**
     * Scratch list of every product from the orders picked for merging; cleared at the start of
     * each merge.
     */
    private ObservableList<Product> mergeProducts = FXCollections.observableArrayList();

    /**
     * Filled through the list cells' "Select To Merge" menu and cleared once a merge finishes.
     */
    private ObservableList<Order> ordersToBeMerged = FXCollections.observableArrayList();
    /**
     * orderToMoveTo keeps the last target between moves and is passed back into ModalOrders on the
     * next move.
     */
    private Order orderToMoveFrom, orderToMoveTo = null;
    /**
     * Order ids gathered for a delete-all or a merge; cleared after each use so the next batch
     * starts empty.
     */
    private ArrayList<String> oldOrders = new ArrayList<>();
    /**
     * Totals that MergeOrders recomputes; it resets them to zero before each summation.
     */
    private int count = 0;
    private double total = 0.0, discout = 0.0, tax = 0.0;
    public boolean status;

    @FXML
    private TableView details_tv;

    @FXML
    private ListView orders_lv;

    @FXML
    private Label header_lbl;

    @FXML
    private Label available_lbl;

    /**
     * Every room, passed to the order and room-picker dialogs and searched by id in changeTable.
     */
    public ObservableList<Room> rooms;

    @FXML
    private JFXButton settleorder;

    @FXML
    private JFXButton OpenOrderBtn;

    @FXML
    private JFXButton createNewOrderBtn;

    @FXML
    private JFXButton RemoveOrderBtn;

    @FXML
    private JFXButton RemoveAllOrdersBtn;

    @FXML
    private JFXButton printTestBtn;

    @FXML
    private JFXButton MergeOrdersBtn;

    @FXML
    private JFXButton changeTableBtn;

    @FXML
    private AnchorPane rootPane;

    @FXML
    private StackPane stackPane;
    
    Logging logger = new Logging();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        instance = this;

        // making closing of the table open orders false.
        MyPreferences.getInstance().setOpenTable("False");

        // The table is bound once here; every later update mutates order_products instead.
        details_tv.setItems(order_products);
        // Every selection change repopulates the table; when the selection is cleared newValue is
        // null, and populateTable then resets the settle button text.
        orders_lv.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Order>() {

            @Override
            public void changed(ObservableValue<? extends Order> observable, Order oldValue, Order newValue) {
                populateTable(newValue);
            }

        });

        // A test print is allowed only with the can_testprint permission, so printTest needs no
        // check of its own.
        if (MyPreferences.getInstance().has_no_permission("can_testprint")) {
            printTestBtn.setVisible(false);
        } else {
            printTestBtn.setVisible(true);
        }

        // Deferred because it reads room, which is assigned after FXML loading has already called
        // initialize.
        Platform.runLater(new Runnable() {

            @Override
            public void run() {

                // Orders are fetched only when the room has none cached, so a non-empty list is
                // never reloaded here.
                if (room.getOrders().isEmpty()) {
                    Api.getInstance().fetchRoomOrders(room);
                }

                header_lbl.setText("ROOM: (" + room.getName().toUpperCase() + ")");
                available_lbl.setText("Available Orders (" + room.getOrders().size() + ")");

                // The list view shows the room's live list, so adds and removes on
                // room.getOrders() show up without calling setItems again.
                orders_lv.setItems(room.getOrders());

                orders_lv.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
                // Each time the cell factory is installed, new cells are built, which also drops
                // any merge highlight styles.
                resetTheOrdersListViewCellFactory();

                // Context menu on table rows, opened by double click
                details_tv.setRowFactory(new Callback<TableView<Product>, TableRow<Product>>() {
                    @Override
                    public TableRow<Product> call(final TableView<Product> tableView) {
                        // One context menu per row, holding a single move action.
                        final TableRow<Product> row = new TableRow<>();
                        final ContextMenu contextMenu = new ContextMenu();
                        final MenuItem moveMenuItem = new MenuItem("Move product to another order");

                        // clicked on a row
                        moveMenuItem.setOnAction(e -> {
                            // The row is passed rather than its item, so the move acts on whatever
                            // product the row shows when the menu is used.
                            moveItemToOtherOrder(row);
                        });

                        contextMenu.getItems().addAll(moveMenuItem);
                        // only display context menu for non-empty rows:
                        row.setOnMouseClicked(new EventHandler<MouseEvent>() {
                            @Override
                            public void handle(MouseEvent event) {
                                // The menu opens only on a primary double click over a row that
                                // holds a product.
                                if (event.getButton() == MouseButton.PRIMARY && (!row.isEmpty()) && event.getClickCount() == 2) {
                                    contextMenu.show(row, event.getScreenX(), event.getScreenY());
                                }
                            }
                        });

                        return row;
                    }
                });

                if (!room.getOrders().isEmpty()) {
                    // The first order's products are shown at start, though nothing in the list is
                    // selected yet.
                    room.getOrders().get(0).getProducts().stream().forEach(p -> order_products.add(p));
                }

                // Buttons are disabled by permission here, and each handler checks the same
                // permission again.
                settleorder.setDisable(MyPreferences.getInstance().has_no_permission("settle_order"));
                createNewOrderBtn.setDisable(MyPreferences.getInstance().has_no_permission("create_order"));
                RemoveOrderBtn.setDisable(MyPreferences.getInstance().has_no_permission("cancel_order"));
                RemoveAllOrdersBtn.setDisable(MyPreferences.getInstance().has_no_permission("cancel_order"));
                MergeOrdersBtn.setDisable(MyPreferences.getInstance().has_no_permission("merge_order"));
                changeTableBtn.setDisable(MyPreferences.getInstance().has_no_permission("change_table"));

            }
        });

    }

    @FXML
    private void createNewOrder() {

        if (MyPreferences.getInstance().has_no_permission("create_order")) {
            new CreateAlert().CreateAlert("Unauthorized Action!", "Invalid Operation", Alert.AlertType.ERROR);
            return;
        }
        
        // A fresh order for this room, marked as new while the order dialog edits it.
        final Order order = new Order(room);
        order.setNewOrder(true);
        // The result is only tested for null; the products are read from the order passed in,
        // which the dialog must have filled for the order to be kept.
        Order newOrder = new room().run(order, orders_lv.getScene().getWindow(), rooms);
        // If the result is null or the order has no products, the order is dropped and the room
        // list stays the same.
        if (newOrder != null && order.getProducts() != null && !order.getProducts().isEmpty()) {

            order.setNewOrder(false);
            room.getOrders().add(order);
            details_tv.setItems(order_products);
            available_lbl.setText("Available Orders (" + room.getOrders().size() + ")");
            // Selecting the last item picks the order just added, and the selection listener loads
            // its products.
            orders_lv.getSelectionModel().selectLast();

            // This method is an UI change
            if (!order.isComplete()) {
                addTableActiveOnNewOrder();
            }
        }
    }

    @FXML
    private void OpenOrder() {

        if (MyPreferences.getInstance().has_no_permission("update_order")) {
            new CreateAlert().CreateAlert("Unauthorized Action!", "Invalid Operation", Alert.AlertType.ERROR);
            return;
        }

        // A negative index means no selection; without this guard the get below would fail.
        if (orders_lv.getSelectionModel().getSelectedIndex() < 0) {
            new CreateAlert().CreateAlert("No Order is selected", "Null", Alert.AlertType.WARNING);
            return;
        }
        
        // The list view shows room.getOrders(), so its selected index maps straight into that
        // list.
        final Order selectedOrder = room.getOrders().get(orders_lv.getSelectionModel().getSelectedIndex());
        selectedOrder.setUpdate(true);
       
        Order run = new room().run(selectedOrder, orders_lv.getScene().getWindow(), rooms);
        // An order that comes back with products stays and the table is refreshed from it.
        if (run != null && !run.getProducts().isEmpty()) {
            
            populateTable(run);
            
        } else {
            // An emptied order marked complete-and-lock is removed, then the window closes and the
            // whole system locks.
            if (run != null && run.getProducts().isEmpty() && run.isCompleteAndLock()) {

                room.getOrders().remove(orders_lv.getSelectionModel().getSelectedIndex());

                ((Stage) orders_lv.getScene().getWindow()).close();

                //Lock the system
                Home_TabsController.instance.LockSystem();

            } else {
                // Any other outcome, including a null result, removes the selected order from the
                // room list and clears the table.
                room.getOrders().remove(orders_lv.getSelectionModel().getSelectedIndex());
                available_lbl.setText("Available Orders (" + room.getOrders().size() + ")");
                details_tv.getItems().clear();
            }
            // If that was the last order, the room's table button loses its busy style.
            checkOrdersToRemoveTableActive();
        }
    }

    @FXML
    public void RemoveOrder() {

        if (MyPreferences.getInstance().has_no_permission("cancel_order")) {
            new CreateAlert().CreateAlert("Unauthorized Action!", "Invalid Operation", Alert.AlertType.ERROR);
            return;
        }

        if (orders_lv.getSelectionModel().getSelectedIndex() < 0) {
            new CreateAlert().CreateAlert("No Order is selected", "Null", Alert.AlertType.WARNING);
            return;
        }

        if (new CreateAlert().CreateConfirmDialog("Remove Selected Order?", "Remove")) {
        	
        	// The id is read before removal so the log line can still name the order.
        	final Order ord = room.getOrders().get(orders_lv.getSelectionModel().getSelectedIndex());
        	String orderId = ord.getId();
            // The order is cancelled first, then taken out of the local list by the same selected
            // index.
            ord.CancelOrder();
            room.getOrders().remove(orders_lv.getSelectionModel().getSelectedIndex());
            orders_lv.autosize();
            orders_lv.layout();
            available_lbl.setText("Available Orders (" + room.getOrders().size() + ")");
            // The table is cleared only when no orders remain.
            if (room.getOrders().size() < 1) {
                details_tv.getItems().clear();
            }
            checkOrdersToRemoveTableActive();
            // The settle button label follows whatever is selected after the removal.
            renameSettleButton();
            
            String waiter = MyPreferences.getInstance().getWaiter().getName();
            logger.info("Order " + orderId + " removed by " + waiter);
        }

    }

    @FXML
    private void RemoveAllOrders() {

        if (MyPreferences.getInstance().has_no_permission("cancel_order")) {
            new CreateAlert().CreateAlert("Unauthorized Action!", "Invalid Operation", Alert.AlertType.ERROR);
            return;
        }

        // With no orders there is nothing to delete, so no API call is made.
        if (room.getOrders().size() < 1) {
            new CreateAlert().CreateAlert("No Orders available", "Null", Alert.AlertType.WARNING);
            return;
        }

        if (new CreateAlert().CreateConfirmDialog("Clear All Orders?", "Remove")) {
        	// All ids go to the API in one deleteRoomOrders call rather than one cancel per order.
        	for (final Order o : room.getOrders()) {
                oldOrders.add(o.getId());
            }
        	
        	Api.getInstance().deleteRoomOrders(room, oldOrders);
        	
            oldOrders.clear();
            details_tv.getItems().clear();
            // These items are the room's own order list, so clearing them also empties
            // room.getOrders().
            orders_lv.getItems().clear();
            orders_lv.autosize();
            orders_lv.layout();
            available_lbl.setText("Available Orders (0)");
            // With the list now empty, this always removes the room's busy style.
            checkOrdersToRemoveTableActive();
            renameSettleButton();
            
            String waiter = MyPreferences.getInstance().getWaiter().getName();
            logger.info("Remove all Orders by " + waiter);
        }
    }

    @FXML
    private void close() {
        ((Stage) orders_lv.getScene().getWindow()).close();
    }

    /**
     * The table empties at once and refills later on the FX thread; a null order only resets the
     * settle button label.
     */
    private void populateTable(final Order order) {
        order_products.clear();
        if (order != null) {

            settleorder.setText(("Settle " + order.getId()).toUpperCase());

            Platform.runLater(() -> {
                order.getProducts().stream().forEach(p -> order_products.add(p));
                // Without update_order, Open stays enabled only when the current waiter's user id
                // contains the order's waiter id.
                if (MyPreferences.getInstance().has_no_permission("update_order")) {
                	
                    if (MyPreferences.getInstance().getWaiter().getUser_id().contains(order.getWaiterId())) {
                        OpenOrderBtn.setDisable(false);

                    } else {
                        OpenOrderBtn.setDisable(true);
                    }

                } else {
                    OpenOrderBtn.setDisable(false);
                }
            });
        } else {
            // Reached when the selection is cleared.
            settleorder.setText("SETTLE ORDER");
        }
    }

    @FXML
    private void refresh() {

        // Like the startup fetch, this runs only when the room has no orders loaded.
        if (room.getOrders().isEmpty()) {
            Api.getInstance().fetchRoomOrders(room);
        }
    }

    @FXML
    private void settlePayment() {

        if (MyPreferences.getInstance().has_no_permission("settle_order")) {
            new CreateAlert().CreateAlert("Unauthorized Action!", "Invalid Operation", Alert.AlertType.ERROR);
            return;
        }

        if (orders_lv.getSelectionModel().getSelectedIndex() < 0) {
            new CreateAlert().CreateAlert("No Selected Order!", "Empty", Alert.AlertType.WARNING);
            return;
        }
        // The selected index maps into room.getOrders(), which the list view shows.
        final Order order = room.getOrders().get(orders_lv.getSelectionModel().getSelectedIndex());
        // Nothing changes unless the Settle dialog reports success.
        if (new Settle().run(orders_lv.getScene().getWindow(), order)) {

            // The order is marked complete before PlaceOrder so the placed order carries that
            // state.
            order.setComplete(true);
            order.PlaceOrder();

            if (new CreateAlert().CreateConfirmDialog("Order has been settled successfully!\nWould you like to print receipt?", "ORDER SETTLED")) {
                order.PrintReceipt();
            }
            
            // A complete-and-lock order closes the dialog and locks the system once it is removed;
            // otherwise it is only removed.
            if(order.isCompleteAndLock()) {
            	
                room.getOrders().remove(orders_lv.getSelectionModel().getSelectedIndex());
        		((Stage) orders_lv.getScene().getWindow()).close();
        		
        		//Lock the system
        		Home_TabsController.instance.LockSystem();
        		
            }else {
            	
            	room.getOrders().remove(orders_lv.getSelectionModel().getSelectedIndex());
            }
            renameSettleButton();
            checkOrdersToRemoveTableActive();
            available_lbl.setText("Available Orders (" + room.getOrders().size() + ")");
            orders_lv.autosize();
            orders_lv.layout();

            // After removal the table is refilled from whichever order is now selected, deferred
            // to the FX thread.
            if (room.getOrders().size() >= 1) {
                Platform.runLater(() -> {
                    order_products.clear();
                    final Order neworder = room.getOrders().get(orders_lv.getSelectionModel().getSelectedIndex());
                    for (final Product p : neworder.getProducts()) {
                        order_products.add(p);
                    }
                });
            } else if (room.getOrders().size() < 1) {
                details_tv.getItems().clear();
            }

        }
    }

    @FXML
    private void MergeOrders() {

        if (MyPreferences.getInstance().has_no_permission("merge_order")) {
            new CreateAlert().CreateAlert("Unauthorized Action!", "Invalid Operation", Alert.AlertType.ERROR);
            return;
        }

        //Cannot merge a table on null
        if (ordersToBeMerged.size() < 1) {

            new CreateAlert().CreateAlert("No Merge Orders available", "Null", Alert.AlertType.WARNING);
            return;

        } else if (ordersToBeMerged.size() == 1) {

            new CreateAlert().CreateAlert("More than one order needed to merge", "Merge", Alert.AlertType.WARNING);
            return;

        }

        //Begin merging
        mergeProducts.clear();

        // Each source order's id is recorded and its products are gathered into one list.
        for (final Order o : ordersToBeMerged) {

            oldOrders.add(o.getId());

            for (final Product p : o.getProducts()) {

                mergeProducts.add(p);
            }
        }

        count = 0;
        total = 0.0;
        tax = 0.0;
        discout = 0.0;
        // removeDuplications works in place: matching lines fold into the first Product object,
        // which the source orders still share, then counts and money are summed over the folded
        // list.
        for (final Product p : removeDuplications(mergeProducts)) {
            count += p.getQuantity();
            total += p.getTotal();
            tax += p.getTax();
            discout += p.getDiscount();
        }

        final Order order = new Order(room);
        // The second call finds no matching pairs left, so it returns the same folded list
        // unchanged.
        order.setProducts(removeDuplications(mergeProducts));
        order.setTotal(new MyPreferences().formart_2dp(total));
        order.setBilled(true);
        order.setTax(new MyPreferences().formart_2dp(tax));
        order.setDiscount(new MyPreferences().formart_2dp(discout));
        // A copy is taken because oldOrders is cleared a few lines below.
        order.setOldorders(new ArrayList<>(oldOrders));
        // The merged order belongs to the current waiter, whoever owned the source orders.
        order.setWaiterId(MyPreferences.getInstance().getWaiter().getUser_id());

        // The merged order is placed and its bill printed before the source orders leave the local
        // list.
        order.PlaceOrder();
        order.PrintBill();
        
        new CreateAlert().CreateAlert("Merged", "merged", Alert.AlertType.CONFIRMATION);

        // Orders are removed by object, not by index, since the merge list is not tied to the list
        // view's selection.
        for (final Order o : ordersToBeMerged) {
        	
            room.getOrders().remove(o);
        }
        
        room.getOrders().add(order);
        available_lbl.setText("Available Orders (" + room.getOrders().size() + ")");
        // then go ahead and select the newly added order;
        orders_lv.getSelectionModel().select(order);
        oldOrders.clear();
        ordersToBeMerged.clear();
        
        String user = MyPreferences.getInstance().getWaiter().getName();
        logger.info("orders merged by " + user);

        // A new cell factory builds new cells, which drops the merge highlight styles, and the
        // table then shows the merged order.
        Platform.runLater(new Runnable() {

            @Override
            public void run() {

                resetTheOrdersListViewCellFactory();
                populateTable(order);
            }
        });
    }

    private void putToMergeOrders(ListCell<Order> cell) {

        // An order is added once only; a repeat pick is ignored without any prompt.
        for (final Order o : ordersToBeMerged) {

            if (o.getId().equals(cell.getItem().getId())) {
                return;
            }
        }

        // The confirmation is drawn inside stackPane rather than as a separate window.
        boolean mergeStatusTrue = new CreateAlert().materialAlertConfirm(stackPane, "Add Order " + cell.getItem().getId() + " for Merge?", "Merge");
        if (mergeStatusTrue) {

            Notifications.create()
                    .title("Success")
                    .text("Added Order " + cell.getItem().getId() + " to Merge List")
                    .hideAfter(Duration.seconds(2.0))
                    .position(Pos.TOP_RIGHT)
                    .show();

            // The highlight is set on the cell itself and stays until the cell factory is reset
            // after a merge.
            String mergeStyle = "-fx-background-color: -fx-primary;"
                    + "-fx-text-fill: white;"
                    + "-fx-cursor: hand;";
            cell.setStyle(mergeStyle);

            ordersToBeMerged.add(cell.getItem());

        }
    }

    private void moveItemToOtherOrder(TableRow<Product> row) {

        if (new CreateAlert().CreateConfirmDialog("Move " + row.getItem().getName() + " to another order?", "Merge")) {

            // Opens an order picker; a null result ends the move with nothing changed.
            orderToMoveTo = new ModalOrders().main(orders_lv.getScene().getWindow(), room.getOrders(), orderToMoveTo);

            // The source order is found by reference, not by product code, so a matching product
            // in another order is not taken for it; break leaves only the inner loop.
            for (final Order o : room.getOrders()) {
                for (final Product p : o.getProducts()) {

                    if (row.getItem() == p) {
                        orderToMoveFrom = o;
                        break;
                    }

                }
            }

            if (orderToMoveTo != null) {
                // removing from the old order
                orderToMoveFrom.getProducts().remove(row.getItem());

                // removing from the order table view
                order_products.remove(row.getItem());

                // adding to the new order
                orderToMoveTo.getProducts().add(row.getItem());

                // The moved line folds into any target line with the same code, name and
                // counter/kitchen name.
                orderToMoveTo.setProducts(removeDuplications(orderToMoveTo.getProducts()));

                // if old order has no more products
                if (orderToMoveFrom.getProducts().size() == 0) {

                    // cancel and remove the emptied order
                    orderToMoveFrom.CancelOrder();
                    room.getOrders().remove(orderToMoveFrom);
                    orders_lv.autosize();
                    orders_lv.layout();
                    available_lbl.setText("Available Orders (" + room.getOrders().size() + ")");
                    if (room.getOrders().size() < 1) {
                        details_tv.getItems().clear();
                    }
                    checkOrdersToRemoveTableActive();
                    renameSettleButton();

                } else {

                    orderToMoveFrom.UpdateOrder();
                }
                // The target is always updated once the move has gone ahead.
                orderToMoveTo.UpdateOrder();

                // Success notifications
                Notifications.create()
                        .title("Success")
                        .text("Moved Item from Order " + orderToMoveFrom.getId() + " to Order " + orderToMoveTo.getId())
                        .hideAfter(Duration.seconds(2.0))
                        .position(Pos.TOP_RIGHT)
                        .show();
            }

        }
    }

    /**
     * Pairwise scan that keeps the first of each line with equal code, name and counter/kitchen
     * name and folds later matches into it. The list and its first Product objects are changed in
     * place, and the same list is returned.
     */
    private ObservableList<Product> removeDuplications(ObservableList<Product> mergeProducts) {
        for (int i = 0; i < mergeProducts.size(); i++) {
            Product current = mergeProducts.get(i);

            for (int j = i + 1; j < mergeProducts.size(); j++) {
                Product compare = mergeProducts.get(j);
                if (current.getCode().equals(compare.getCode())
                        && current.getName().equals(compare.getName())
                        && current.getCounter_or_kitchen_name().equals(compare.getCounter_or_kitchen_name())) {

                    // For example, quantities 2 and 2 with totals 10 and 10 become quantity 4,
                    // total 20.
                    final int currentQuantity = current.getQuantity() + compare.getQuantity();
                    final double currentTotal = current.getTotal() + compare.getTotal();
                    // Summed discounts are divided by the new quantity: discounts 1 and 1 over
                    // quantity 4 give 0.5.
                    final double currentDiscount = (current.getDiscount() + compare.getDiscount()) / currentQuantity;

                    current.setId(current.getId());
                    current.setQuantity(currentQuantity);
                    current.setTotal(currentTotal);
                    current.setDiscount(currentDiscount);
                    // remove compare
                    mergeProducts.remove(compare);
                    // Removing compare shifts later items down one place, so j steps back to avoid
                    // skipping the next one.
                    j--;
                }
            }
        }

        return mergeProducts;
    }

    /**
     * Marks the room's table button as having orders, adding the style only when absent, then
     * enables the settle button in a later FX pulse.
     */
    public void addTableActiveOnNewOrder() {

        Platform.runLater(() -> {

            if (!room.getTable().getStyleClass().contains("btn-table_with_orders")) {
                room.getTable().getStyleClass().add("btn-table_with_orders");
            }

            Platform.runLater(() -> {
                settleorder.setDisable(false);
            });
        });
    }

    /**
     * The busy style is removed only when the room has no orders left.
     */
    public void checkOrdersToRemoveTableActive() {

        if (room.getOrders().size() == 0) {

            Platform.runLater(() -> {
                room.getTable().getStyleClass().remove("btn-table_with_orders");
            });
        }
    }

    private void renameSettleButton() {

        // With no selection the label falls back to the generic text.
        if (orders_lv.getSelectionModel().getSelectedIndex() >= 0) {
            settleorder.setText("Settle Order:" + room.getOrders().get(orders_lv.getSelectionModel().getSelectedIndex()).getId());
        } else {
            settleorder.setText("Settle Order");
        }
    }

    @FXML
    private void changeTable() {

        // A room with no orders has nothing to move.
        if (room.getOrders().size() == 0) {

            new CreateAlert().CreateAlert("No Orders have been ordered!", "Empty", Alert.AlertType.WARNING);
            return;
        }
        // The picker returns the target room, or null when nothing is chosen.
        Room tb = new ChangeRoom().launch(details_tv.getScene().getWindow(), rooms);

        if (tb == null) {
            return;
        }

        // The target is matched by id within rooms, so the move acts on that list's Room instance.
        rooms.stream().forEach(t -> {

            if (t.getId().equals(tb.getId())) {

                // if an order is selected
                if (orders_lv.getSelectionModel().getSelectedIndex() >= 0) {

                    Order selectedOrder = room.getOrders().get(orders_lv.getSelectionModel().getSelectedIndex());

                    // The order is cloned into the target room, placed there, then removed from
                    // this room.
                    Platform.runLater(() -> {

                        selectedOrder.setUpdate(true);
                        Order clone = selectedOrder.cloneRoom(t);
                        t.getOrders().add(clone);
                        clone.PlaceOrder();
                        room.getOrders().remove(selectedOrder);

                    });

                } else {

                    // The loop only schedules work; removals run later on the FX thread, so the
                    // list is not changed while it is being iterated.
                    for (final Order o : room.getOrders()) {
                        Platform.runLater(() -> {
                            o.setUpdate(true);
                            Order clone = o.cloneRoom(t);
                            t.getOrders().add(clone);
                            clone.PlaceOrder();
                            room.getOrders().remove(o);
                        });
                    }
                }

                // runLater runs tasks in the order they were queued, so this check sees the room
                // after all the moves above.
                Platform.runLater(() -> {

                    if (!t.getTable().getStyleClass().contains("btn-table_with_orders")) {
                        t.getTable().getStyleClass().add("btn-table_with_orders");
                    }

                    if (room.getOrders().size() == 0) {
                        room.getTable().getStyleClass().remove("btn-table_with_orders");
                        room.getOrders().clear();
                    }

                });

                ((Stage) details_tv.getScene().getWindow()).close();
                
                // Logged once for the whole move, whether one order or all orders moved.
                String user = MyPreferences.getInstance().getWaiter().getName();
                logger.info("orders moved from table " + room.getName() + " to " + tb.getName() + " by " + user);

            }

        });

    }

    /**
     * Closes this dialog before locking so it does not stay open behind the lock screen.
     */
    @FXML
    private void lock() {
    	
    	((Stage) details_tv.getScene().getWindow()).close();
    	
        //Lock the system
        Home_TabsController.instance.LockSystem();
    }

    private void resetTheOrdersListViewCellFactory() {

        orders_lv.setCellFactory(new Callback<ListView<Order>, ListCell<Order>>() {

            @Override
            public ListCell<Order> call(ListView<Order> listView) {

                ListCell<Order> cell = new ListCell<Order>() {

                    {
                        // Cell width follows the list width minus 2, with max and min size pinned
                        // to the preferred size.
                        prefWidthProperty().bind(orders_lv.widthProperty().subtract(2));
                        setMaxWidth(Region.USE_PREF_SIZE);
                        setMinHeight(Region.USE_PREF_SIZE);
                        setTextAlignment(TextAlignment.CENTER);
                    }

                    @Override
                    protected void updateItem(Order t, boolean bln) {
                        // Calling super first keeps the cell's empty and item state correct before
                        // it is styled.
                        super.updateItem(t, bln);

                        if (t != null) {
                            setText("Order " + t.getId());

                            // Orders that belong to another waiter get the waiter_orders style;
                            // removeAll clears any duplicate copies of it added across updates.
                            if (!MyPreferences.getInstance().getWaiter().getUser_id().equals(this.getItem().getWaiterId())) {
                                this.getStyleClass().add("waiter_orders");
                            } else {
                                this.getStyleClass().removeAll("waiter_orders");
                            }

                        } else {
                            // Empty cells are reset so a reused cell shows no stale text or style.
                            setText("");
                            this.getStyleClass().removeAll("waiter_orders");
                        }
                    }
                };
                // Context menu on list cells, opened by double click
                final ContextMenu contextMenu = new ContextMenu();
                // to merge Orders
                final MenuItem mergeItem = new MenuItem("Select To Merge");

                // clicked on a cell
                mergeItem.setOnAction(e -> {
                    // go ahead and add this cell to the merge.

                    putToMergeOrders(cell);

                });

                contextMenu.getItems().addAll(mergeItem);

                // only display context menu for non-empty rows:
                cell.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent t) {
                        // The merge menu opens only on a primary double click over a cell that
                        // holds an order.
                        if (t.getButton() == MouseButton.PRIMARY && (!cell.isEmpty()) && t.getClickCount() == 2) {
                            contextMenu.show(cell, t.getScreenX(), t.getScreenY());
                        }
                    }
                });

                return cell;
            }
        });
    }

    @FXML
    private void printTest() {

        // Only the selection is checked here; access is controlled by hiding the button in
        // initialize.
        if (orders_lv.getSelectionModel().getSelectedIndex() < 0) {

            new CreateAlert().CreateAlert("No Orders have been ordered!", "Empty", Alert.AlertType.WARNING);
            return;

        }
        final Order order = room.getOrders().get(orders_lv.getSelectionModel().getSelectedIndex());
        // A test print is just a receipt print of the selected order after confirmation; the order
        // itself is left unchanged.
        if (new CreateAlert().CreateConfirmDialog("Test Order Receipt!\nWould you like to print the receipt?", "TEST ORDER")) {
            order.PrintReceipt();
        }
    }
}
