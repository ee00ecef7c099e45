/*
 * Drives the window that lists one dining table's open orders and shows the products of the
 * selected order. The order list view is bound directly to the table's own order list, so adding
 * or removing an order there updates the list, and selecting one refills the shared order_products
 * list behind the details table. Creating, editing, settling, merging, moving products between
 * orders and changing tables all hand off to dialogs, then update the orders, the available-orders
 * label, the Settle button text and the table button's "btn-table_with_orders" style class. Each
 * action first checks a named permission through MyPreferences and shows an error alert when it is
 * missing.
 */
package CONTROLLERS;

import API.Api;

import HELPERS.CreateAlert;
import HELPERS.Logging;
import HELPERS.MyPreferences;

import MODELS.Order;
import MODELS.Product;
import MODELS.Table;

import POS.ChangeTable;
import POS.ModalOrders;
import POS.Settle;
import POS.SettleCredit;
import POS.table;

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

public class OrderTableController implements Initializable {

    /**
     * Set to the most recently initialized controller so other code can reach the open window
     * without holding a reference.
     */
    public static OrderTableController instance;

    /**
     * The table whose orders are shown; it is read only inside deferred or user-triggered code,
     * never during initialize itself.
     */
    public Table table;
    /**
     * Backing list of the details table; it is cleared and refilled with the products of whichever
     * order is currently selected.
     */
    private ObservableList<Product> order_products = FXCollections.observableArrayList();
    /**
     * Scratch list holding every product of the orders being merged; it is cleared at the start of
     * each merge.
     */
    private ObservableList<Product> mergeProducts = FXCollections.observableArrayList();
    /**
     * Orders picked through the "Select To Merge" menu, with no two sharing an id; it is emptied
     * after a successful merge.
     */
    private ObservableList<Order> ordersToBeMerged = FXCollections.observableArrayList();
    /**
     * Order that owned the product being moved, found by object identity in moveItemToOtherOrder.
     */
    private Order orderToMoveFrom;
    /**
     * Last order chosen as a move target; it is passed back into the picker dialog on the next
     * move.
     */
    private Order orderToMoveTo = null;
    /**
     * Scratch list of order ids, filled for a merge or a remove-all and cleared right after use.
     */
    private ArrayList<String> oldOrders = new ArrayList<>();
    /**
     * Running sums rebuilt from zero for each merge over the deduplicated products.
     */
    private int count = 0;
    private double total = 0;
    private double discout = 0;
    private double tax = 0;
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
     * All tables, handed to the order editor and the change-table dialogs.
     */
    public ObservableList<Table> tables;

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

    private String DEFAULT_CONTROL_INNER_BACKGROUND = "blue";
    private String HIGHLIGHTED_CONTROL_INNER_BACKGROUND = "red";

    /**
     * Binds the details table and the selection listener at once, but defers everything that reads
     * the table field to a runLater block, so that field can be assigned after FXML loading
     * returns. The test-print button is shown only when the user lacks no "can_testprint"
     * permission.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        instance = this;
        MyPreferences.getInstance().setOpenTable("True");
        details_tv.setItems(order_products);
        // Each selection change, including a cleared selection where newValue is null, repopulates
        // the details table.
        orders_lv.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Order>() {
            @Override
            public void changed(ObservableValue<? extends Order> observable, Order oldValue, Order newValue) {
                populateTable(newValue);
            }
        });

        if (MyPreferences.getInstance().has_no_permission("can_testprint")) {
            printTestBtn.setVisible(false);
        } else {
            printTestBtn.setVisible(true);
        }

        Platform.runLater(new Runnable() {
            @Override
            public void run() {

                // Orders are fetched only when the table has none cached; a table that already
                // holds orders is shown as it is.
                if (table.getOrders().isEmpty()) {
                    Api.getInstance().fetchTableOrders(table);
                }

                header_lbl.setText("TABLE: (" + table.getName().toUpperCase() + ")");
                available_lbl.setText("Available Orders (" + table.getOrders().size() + ")");

                // The list view shares the table's own list, so removals elsewhere in this class
                // show up in the list without extra calls.
                orders_lv.setItems(table.getOrders());
                orders_lv.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
                resetTheOrdersListViewCellFactory();

                // Each product row gets a context menu with one move action, opened by a primary
                // double-click on a non-empty row rather than by a right-click.
                details_tv.setRowFactory(new Callback<TableView<Product>, TableRow<Product>>() {

                    @Override
                    public TableRow<Product> call(TableView<Product> tableView) {

                        final TableRow<Product> row = new TableRow<>();
                        final ContextMenu contextMenu = new ContextMenu();
                        final MenuItem moveMenuItem = new MenuItem("Move product to another order");
                        moveMenuItem.setOnAction((e) -> {
                            moveItemToOtherOrder(row);
                        });

                        contextMenu.getItems().addAll(moveMenuItem);

                        row.setOnMouseClicked(new EventHandler<MouseEvent>() {

                            @Override
                            public void handle(MouseEvent event) {
                                if (event.getButton() == MouseButton.PRIMARY && (!row.isEmpty()) && event.getClickCount() == 2) {
                                    contextMenu.show(row, event.getScreenX(), event.getScreenY());
                                }
                            }

                        });
                        return row;
                    }
                });

                // Before any selection is made, the details table shows the first order's
                // products, matching what a user sees first.
                if (!table.getOrders().isEmpty()) {
                    table.getOrders().get(0).getProducts().stream().forEach((p) -> {
                        order_products.add(p);
                    });
                }

                // Buttons are disabled rather than hidden when the matching permission is missing;
                // the handlers check the same permissions again.
                settleorder.setDisable(MyPreferences.getInstance().has_no_permission("settle_order"));
                createNewOrderBtn.setDisable(MyPreferences.getInstance().has_no_permission("create_order"));
                RemoveOrderBtn.setDisable(MyPreferences.getInstance().has_no_permission("cancel_order"));
                RemoveAllOrdersBtn.setDisable(MyPreferences.getInstance().has_no_permission("cancel_order"));
                MergeOrdersBtn.setDisable(MyPreferences.getInstance().has_no_permission("merge_order"));
                changeTableBtn.setDisable(MyPreferences.getInstance().has_no_permission("change_table"));
            }
        });
    }

    /**
     * Opens the order editor for a new order flagged as new. Only when the editor returns non-null
     * and the order ends up with at least one product is the order kept, unflagged, added to the
     * table and selected as the last item; an empty order is discarded. An order that is not
     * complete also marks the table as active.
     */
    @FXML
    private void createNewOrder() {
        if (MyPreferences.getInstance().has_no_permission("create_order")) {
            new CreateAlert().CreateAlert("Unauthorized Action!", "Invalid Operation", Alert.AlertType.ERROR);
        } else {
            Order order = new Order(table);
            order.setNewOrder(true);

            // The editor works on the passed order object itself, which is why the checks below
            // read order rather than newOrder.
            Order newOrder = new table().run(order, orders_lv.getScene().getWindow(), tables);

            if (newOrder != null) {

                if (order.getProducts() != null) {
                    if (!order.getProducts().isEmpty()) {
                        order.setNewOrder(false);
                        table.getOrders().add(order);
                        details_tv.setItems(order_products);
                        available_lbl.setText("Available Orders (" + table.getOrders().size() + ")");
                        // Selecting the new last item fires the selection listener, which fills
                        // the details table with its products.
                        orders_lv.getSelectionModel().selectLast();
                        if (!order.isComplete()) {
                            addTableActiveOnNewOrder();
                        }
                    }
                }

            }

        }

    }

    /**
     * Reopens the selected order in the editor with its update flag set. If the edited order still
     * has products the details are refreshed. If it came back empty and complete-and-lock, it is
     * removed, the window closes and the system locks; in the remaining case it is removed and the
     * details cleared. Both removal branches then drop the table's active style once no orders
     * remain.
     */
    @FXML
    private void OpenOrder() {
        if (MyPreferences.getInstance().has_no_permission("update_order")) {
            new CreateAlert().CreateAlert("Unauthorized Action!", "Invalid Operation", Alert.AlertType.ERROR);
        } else {

            if (orders_lv.getSelectionModel().getSelectedIndex() < 0) {
                new CreateAlert().CreateAlert("No Order is selected", "Null", Alert.AlertType.WARNING);
            } else {
                Order selectedOrder = table.getOrders().get(orders_lv.getSelectionModel().getSelectedIndex());
                selectedOrder.setUpdate(true);
                Order run = new table().run(selectedOrder, orders_lv.getScene().getWindow(), tables);

                if (run != null && !run.getProducts().isEmpty()) {
                    populateTable(run);
                } else {
                    if (run != null && run.getProducts().isEmpty() && run.isCompleteAndLock()) {
                        table.getOrders().remove(orders_lv.getSelectionModel().getSelectedIndex());
                        ((Stage) orders_lv.getScene().getWindow()).close();
                        Home_TabsController.instance.LockSystem();
                    } else {
                        table.getOrders().remove(orders_lv.getSelectionModel().getSelectedIndex());
                        available_lbl.setText("Available Orders (" + table.getOrders().size() + ")");
                        details_tv.getItems().clear();
                    }
                    checkOrdersToRemoveTableActive();
                }

            }
        }
    }

    /**
     * Cancels the selected order after confirmation, removes it from the table and logs its id
     * with the current waiter's name. The id is read before CancelOrder and removal so it is still
     * available for the log line.
     */
    @FXML
    public void RemoveOrder() {
        if (MyPreferences.getInstance().has_no_permission("cancel_order")) {
            new CreateAlert().CreateAlert("Unauthorized Action!", "Invalid Operation", Alert.AlertType.ERROR);
        } else {

            if (orders_lv.getSelectionModel().getSelectedIndex() < 0) {
                new CreateAlert().CreateAlert("No Order is selected", "Null", Alert.AlertType.WARNING);
            } else {
                if (new CreateAlert().CreateConfirmDialog("Remove Selected Order?", "Remove")) {
                    Order ord = table.getOrders().get(orders_lv.getSelectionModel().getSelectedIndex());
                    String orderId = ord.getId();
                    ord.CancelOrder();
                    table.getOrders().remove(orders_lv.getSelectionModel().getSelectedIndex());
                    orders_lv.autosize();
                    orders_lv.layout();
                    available_lbl.setText("Available Orders (" + table.getOrders().size() + ")");
                    // With no orders left, the details table would otherwise keep showing the
                    // removed order's products.
                    if (table.getOrders().size() < 1) {
                        details_tv.getItems().clear();
                    }
                    checkOrdersToRemoveTableActive();
                    renameSettleButton();
                    String waiter = MyPreferences.getInstance().getWaiter().getName();
                    logger.info("Order " + orderId + " removed by " + waiter);
                }
            }
        }
    }

    /**
     * Deletes every order of the table in one API call after confirmation, passing all their ids
     * collected into oldOrders, which is cleared again straight after. Clearing the list view's
     * items clears the table's own order list, since the two are the same list.
     */
    @FXML
    private void RemoveAllOrders() {
        if (MyPreferences.getInstance().has_no_permission("cancel_order")) {
            new CreateAlert().CreateAlert("Unauthorized Action!", "Invalid Operation", Alert.AlertType.ERROR);
        } else {
            if (table.getOrders().size() < 1) {
                new CreateAlert().CreateAlert("No Orders available", "Null", Alert.AlertType.WARNING);
            } else {
                if (new CreateAlert().CreateConfirmDialog("Clear All Orders?", "Remove")) {
                    for (Order o : table.getOrders()) {
                        oldOrders.add(o.getId());
                    }
                    Api.getInstance().deleteTableOrders(table, oldOrders);
                    oldOrders.clear();
                    details_tv.getItems().clear();
                    orders_lv.getItems().clear();
                    orders_lv.autosize();
                    orders_lv.layout();
                    available_lbl.setText("Available Orders (0)");
                    checkOrdersToRemoveTableActive();
                    renameSettleButton();
                    String waiter = MyPreferences.getInstance().getWaiter().getName();
                    logger.info("Remove all Orders by " + waiter);
                }
            }
        }
    }

    @FXML
    private void close() {
        ((Stage) orders_lv.getScene().getWindow()).close();
    }

    /**
     * Clears the details at once, but refills them later on the FX thread. Settle text follows the
     * order id uppercased, so id "a12" gives "SETTLE A12". A null order, as when the selection is
     * cleared, only resets the button text.
     */
    private void populateTable(Order order) {
        order_products.clear();
        if (order != null) {
            settleorder.setText(("Settle " + order.getId()).toUpperCase());
            Platform.runLater(() -> {
                order.getProducts().stream().forEach((p) -> {
                    order_products.add(p);
                });

                // Without "update_order", the Open button is enabled only when the order's waiter
                // id is contained in the current waiter's user id; with that permission it is
                // always enabled.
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
            settleorder.setText("SETTLE ORDER");
        }
    }

    /**
     * Fetches from the API only when the table holds no orders; it never reloads a non-empty list.
     */
    @FXML
    private void refresh() {
        if (table.getOrders().isEmpty()) {
            Api.getInstance().fetchTableOrders(table);
        }
    }

    /**
     * Runs the settle dialog for the selected order; on success it marks the order complete,
     * places it, and offers a receipt print. The order is then removed from the table, and for a
     * complete-and-lock order the window closes and the system locks. Afterwards the button, table
     * style and label are refreshed, and the details are refilled from whichever order the list
     * then has selected, or cleared when none remain.
     */
    @FXML
    private void settlePayment() {
        if (MyPreferences.getInstance().has_no_permission("settle_order")) {
            new CreateAlert().CreateAlert("Unauthorized Action!", "Invalid Operation", Alert.AlertType.ERROR);
        } else {
            if (orders_lv.getSelectionModel().getSelectedIndex() < 0) {
                new CreateAlert().CreateAlert("No Selected Order!", "Empty", Alert.AlertType.WARNING);
            } else {
                Order order = table.getOrders().get(orders_lv.getSelectionModel().getSelectedIndex());
                if (new Settle().run(orders_lv.getScene().getWindow(), order)) {
                    order.setComplete(true);
                    // PlaceOrder is called after setComplete so the placed order carries the
                    // completed state.
                    order.PlaceOrder();

                    if (new CreateAlert().CreateConfirmDialog("Order has been settled successfully!\nWould you like to print receipt?", "ORDER SETTLED")) {
                        order.PrintReceipt();
                    }

                    if (order.isCompleteAndLock()) {
                        table.getOrders().remove(orders_lv.getSelectionModel().getSelectedIndex());
                        ((Stage) orders_lv.getScene().getWindow()).close();
                        Home_TabsController.instance.LockSystem();
                    } else {
                        table.getOrders().remove(orders_lv.getSelectionModel().getSelectedIndex());
                    }
                    renameSettleButton();
                    checkOrdersToRemoveTableActive();
                    available_lbl.setText("Available Orders (" + table.getOrders().size() + ")");
                    orders_lv.autosize();
                    orders_lv.layout();

                    if (table.getOrders().size() >= 1) {
                        // Deferred so the list view has applied the removal and moved its
                        // selection before the selected index is read.
                        Platform.runLater(() -> {
                            order_products.clear();
                            Order neworder = table.getOrders().get(orders_lv.getSelectionModel().getSelectedIndex());
                            for (Product p : neworder.getProducts()) {
                                order_products.add(p);
                            }
                        });
                    } else if (table.getOrders().size() < 1) {
                        details_tv.getItems().clear();
                    }
                }
            }
        }
    }

    /**
     * Combines every order in ordersToBeMerged into one new billed order for the same table, which
     * needs at least two picked orders. Products of all picked orders are gathered, deduplicated,
     * and summed into the count, total, tax and discount; the new order keeps a copy of the old
     * order ids, is placed and its bill printed, then replaces the picked orders in the table and
     * is selected.
     */
    @FXML
    private void MergeOrders() {
        if (MyPreferences.getInstance().has_no_permission("merge_order")) {
            new CreateAlert().CreateAlert("Unauthorized Action!", "Invalid Operation", Alert.AlertType.ERROR);
        } else {
            if (ordersToBeMerged.size() < 1) {
                new CreateAlert().CreateAlert("No Merge Orders available", "Null", Alert.AlertType.WARNING);
            } else if (ordersToBeMerged.size() == 1) {
                new CreateAlert().CreateAlert("More than one order needed to merge", "Merge", Alert.AlertType.WARNING);
            } else {
                // Accumulators are reset because they are fields that still hold the previous
                // merge's sums.
                mergeProducts.clear();
                count = 0;
                total = 0;
                tax = 0;
                discout = 0;
                //loop through all orders selected for merging
                for (Order o : ordersToBeMerged) {
                    // add the current orders to the merge list
                    oldOrders.add(o.getId());
                    //going through all products in the current order
                    for (Product p : o.getProducts()) {
                        //add the product to the current merge list object
                        mergeProducts.add(p);
                    }
                }
                //sum up the merged products after combining duplicates in the merge list
                for (Product p : removeDuplications(mergeProducts)) {
                    // For example two lines of the same product, 2 items totalling 10.00 and 1
                    // item totalling 5.00, are first merged into one line, so count grows by 3 and
                    // total by 15.00.
                    count += p.getQuantity();
                    total += p.getTotal();
                    tax += p.getTax();
                    discout += p.getDiscount();
                }
                Order order = new Order(table);
                // removeDuplications edits mergeProducts in place, so this second call sees a list
                // that is already merged and returns it unchanged.
                order.setProducts(removeDuplications(mergeProducts));
                order.setTotal(new MyPreferences().formart_2dp(total));
                order.setBilled(true);
                order.setTax(new MyPreferences().formart_2dp(tax));
                order.setDiscount(new MyPreferences().formart_2dp(discout));
                // A copy is stored because oldOrders is cleared a few lines below.
                order.setOldorders(new ArrayList<>(oldOrders));
                order.setWaiterId(MyPreferences.getInstance().getWaiter().getUser_id());
                order.PlaceOrder();
                order.PrintBill();
                new CreateAlert().CreateAlert("Merged", "merged", Alert.AlertType.CONFIRMATION);
                for (Order o : ordersToBeMerged) {
                    table.getOrders().remove(o);
                }
                table.getOrders().add(order);
                available_lbl.setText("Available Orders (" + table.getOrders().size() + ")");
                orders_lv.getSelectionModel().select(order);
                oldOrders.clear();
                ordersToBeMerged.clear();
                String user = MyPreferences.getInstance().getWaiter().getName();
                logger.info("orders merged by " + user);
                // Recreating the cell factory rebuilds the list cells, dropping the inline
                // highlight that putToMergeOrders set on the picked cells.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        resetTheOrdersListViewCellFactory();
                        populateTable(order);
                    }
                });
            }
        }
    }

    /**
     * Adds the clicked cell's order to the merge list after a confirmation shown in the stack
     * pane. An order whose id is already picked returns at once with no dialog, so the list holds
     * each id once. A picked cell is highlighted with an inline style and a short notification
     * confirms it.
     */
    private void putToMergeOrders(ListCell<Order> cell) {

        for (Order o : ordersToBeMerged) {
            if (o.getId().equals(cell.getItem().getId())) {
                return;
            }
        }
        boolean mergeStatusTrue = new CreateAlert().materialAlertConfirm(stackPane, "Add Order " + cell.getItem().getId() + " for Merge?", "Merge");
        if (mergeStatusTrue) {

            Notifications.create().title("Success")
                    .text("Added Order " + cell.getItem().getId() + " to Merge List")
                    .hideAfter(Duration.seconds(2)).position(Pos.TOP_RIGHT).show();

            String mergeStyle = "-fx-background-color: -fx-primary;"
                    + "-fx-text-fill: white;-fx-cursor: hand;";
            cell.setStyle(mergeStyle);
            ordersToBeMerged.add(cell.getItem());
        }

    }

    /**
     * Settles the clicked cell's order as a credit sale after confirmation and after the credit
     * dialog succeeds. The order is marked complete and as a credit creation before it is placed,
     * a receipt is offered, and it is removed from the table; a complete-and-lock order also
     * closes the window and locks the system. The remaining refresh steps match settlePayment.
     */
    private void settleAsCredit(ListCell<Order> cell) {

        boolean creditStatusTrue = new CreateAlert().materialAlertConfirm(stackPane, "Settle Order " + cell.getItem().getId() + " as a Credit Sale?", "Credit Sale");

        if (creditStatusTrue) {

            Order order = cell.getItem();
            if (new SettleCredit().run(orders_lv.getScene().getWindow(), order)) {
                order.setComplete(true);
                order.setCreateCredit(true);
                order.PlaceOrder();

                if (new CreateAlert().CreateConfirmDialog("Order has been settled a credit sale successfully!\nWould you like to print receipt?", "ORDER SETTLED AS CREDIT")) {
                    order.PrintReceipt();
                }

                if (order.isCompleteAndLock()) {
                    table.getOrders().remove(order);
                    ((Stage) orders_lv.getScene().getWindow()).close();
                    Home_TabsController.instance.LockSystem();
                } else {
                    table.getOrders().remove(orders_lv.getSelectionModel().getSelectedIndex());
                }
                renameSettleButton();
                checkOrdersToRemoveTableActive();
                available_lbl.setText("Available Orders (" + table.getOrders().size() + ")");
                orders_lv.autosize();
                orders_lv.layout();

                if (table.getOrders().size() >= 1) {
                    // Deferred so the list view's selection reflects the removal before the index
                    // is read.
                    Platform.runLater(() -> {
                        order_products.clear();
                        Order neworder = table.getOrders().get(orders_lv.getSelectionModel().getSelectedIndex());
                        for (Product p : neworder.getProducts()) {
                            order_products.add(p);
                        }
                    });
                } else if (table.getOrders().size() < 1) {
                    details_tv.getItems().clear();
                }
            }
        }
    }

    /**
     * Moves the product in the given row to another order of the same table after confirmation.
     * The source order is the one whose product list holds this exact Product object, compared by
     * identity rather than by code. A source left empty is cancelled and removed from the table;
     * otherwise it is updated. The target is deduplicated so a product already there is merged
     * into its existing line, then updated too.
     */
    private void moveItemToOtherOrder(TableRow<Product> row) {

        if (!new CreateAlert().CreateConfirmDialog("Move " + row.getItem().getName() + " to another order?", "Merge")) {
            return;
        }

        // A null result from the picker means nothing was chosen and the move below is skipped.
        orderToMoveTo = new ModalOrders().main(orders_lv.getScene().getWindow(), table.getOrders(), orderToMoveTo);

        for (Order o : table.getOrders()) {
            for (Product p : o.getProducts()) {
                if (row.getItem() == p) {
                    orderToMoveFrom = o;
                    break;
                }
            }
        }

        if (orderToMoveTo != null) {
            // The product is taken off both the source order and the shown details, since the
            // details list is a separate list from the order's own products.
            orderToMoveFrom.getProducts().remove(row.getItem());
            order_products.remove(row.getItem());
            orderToMoveTo.getProducts().add(row.getItem());
            orderToMoveTo.setProducts(removeDuplications(orderToMoveTo.getProducts()));

            if (orderToMoveFrom.getProducts().size() == 0) {
                orderToMoveFrom.CancelOrder();
                table.getOrders().remove(orderToMoveFrom);
                orders_lv.autosize();
                orders_lv.layout();
                available_lbl.setText("Available Orders (" + table.getOrders().size() + ")");
                if (table.getOrders().size() < 1) {
                    details_tv.getItems().clear();
                }
                checkOrdersToRemoveTableActive();
                renameSettleButton();
            } else {
                orderToMoveFrom.UpdateOrder();
            }
            orderToMoveTo.UpdateOrder();

            Notifications.create().title("Success")
                    .text("Moved Item from Order " + orderToMoveFrom.getId() + " to Order " + orderToMoveTo.getId())
                    .hideAfter(Duration.seconds(2)).position(Pos.TOP_RIGHT).show();
        }

    }

    /**
     * Merges, in place, products that share code, name and counter-or-kitchen name, and returns
     * the same list. Each pair adds its quantities and totals onto the earlier entry and removes
     * the later one; for example quantities 2 and 1 with totals 10.00 and 5.00 leave one entry of
     * quantity 3 and total 15.00. Earlier entries keep their position, and an empty or single-item
     * list comes back unchanged.
     */
    private ObservableList<Product> removeDuplications(ObservableList<Product> mergeProducts) {
        for (int i = 0; i < mergeProducts.size(); i++) {
            Product current = mergeProducts.get(i);
            for (int j = i + 1; j < mergeProducts.size(); j++) {
                Product compare = mergeProducts.get(j);
                if (current.getCode().equals(compare.getCode())
                        && current.getName().equals(compare.getName())
                        && current.getCounter_or_kitchen_name().equals(compare.getCounter_or_kitchen_name())) {

                    int currentQuantity = current.getQuantity() + compare.getQuantity();
                    double currentTotal = current.getTotal() + compare.getTotal();
                    double currentDiscount = (current.getDiscount() + compare.getDiscount()) / currentQuantity;

                    current.setId(current.getId());
                    current.setQuantity(currentQuantity);
                    current.setTotal(currentTotal);
                    current.setDiscount(currentDiscount);

                    mergeProducts.remove(compare);
                    // Stepping j back keeps the next item from being skipped after the removal
                    // shifts it down into slot j.
                    j--;

                }
            }
        }

        return mergeProducts;
    }

    /**
     * Marks the table button as holding orders and enables the Settle button, both on the FX
     * thread. The contains check keeps the style class from being added twice, since a style class
     * list accepts duplicates.
     */
    public void addTableActiveOnNewOrder() {
        Platform.runLater(() -> {
            if (!table.getTable().getStyleClass().contains("btn-table_with_orders")) {
                table.getTable().getStyleClass().add("btn-table_with_orders");
            }
            Platform.runLater(() -> {
                settleorder.setDisable(false);
            });
        });
    }

    /**
     * Removes the active style only when the table has no orders left; with any order left it does
     * nothing.
     */
    public void checkOrdersToRemoveTableActive() {
        if (table.getOrders().size() == 0) {
            Platform.runLater(() -> {
                table.getTable().getStyleClass().remove("btn-table_with_orders");
            });
        }
    }

    /**
     * With no selection the text falls back to "Settle Order", otherwise it shows the selected
     * order's id after "Settle Order:".
     */
    private void renameSettleButton() {
        if (orders_lv.getSelectionModel().getSelectedIndex() >= 0) {
            settleorder.setText("Settle Order:" + table.getOrders().get(orders_lv.getSelectionModel().getSelectedIndex()).getId());
        } else {
            settleorder.setText("Settle Order");
        }
    }

    /**
     * Moves orders to a table chosen in the change-table dialog: only the selected order when one
     * is selected, otherwise all of them. Each moved order is flagged for update, cloned onto the
     * target table, the clone is placed, and the original is removed from this table. The target
     * gets the active style, this table loses it once empty, then the window closes and the move
     * is logged.
     */
    @FXML
    private void changeTable() {
        if (MyPreferences.getInstance().has_no_permission("change_table")) {
            new CreateAlert().CreateAlert("Unauthorized Action!", "Invalid Operation", Alert.AlertType.ERROR);
        } else {
            if (table.getOrders().size() == 0) {
                new CreateAlert().CreateAlert("No Orders have been ordered!", "Empty", Alert.AlertType.WARNING);
            } else {
                Table tb = new ChangeTable().launch(details_tv.getScene().getWindow(), tables);

                if (tb != null) {
                    // The dialog's result is matched by id against the tables list so the moved
                    // orders go to the instance held in that list.
                    tables.stream().forEach(t -> {

                        if (t.getId().equals(tb.getId())) {

                            if (orders_lv.getSelectionModel().getSelectedIndex() >= 0) {
                                Order selectedOrder = table.getOrders().get(orders_lv.getSelectionModel().getSelectedIndex());
                                Platform.runLater(() -> {
                                    selectedOrder.setUpdate(true);
                                    //add it to the new table
                                    Order clone = selectedOrder.clone(t);
                                    t.getOrders().add(clone);
                                    clone.PlaceOrder();
                                    //remove it from the current table
                                    table.getOrders().remove(selectedOrder);

                                });
                            } else {
                                for (Order o : table.getOrders()) {
                                    // Each move is queued rather than run directly, so the loop
                                    // finishes reading table.getOrders() before any removal
                                    // changes that list.
                                    Platform.runLater(() -> {

                                        o.setUpdate(true);
                                        //add it to the new table
                                        Order clone = o.clone(t);
                                        t.getOrders().add(clone);
                                        clone.PlaceOrder();
                                        //remove it from the current table
                                        table.getOrders().remove(o);
                                    });
                                }
                            }

                            // Queued after the moves, so by the time it runs the orders have been
                            // removed and the empty check sees the final count.
                            Platform.runLater(() -> {
                                if (!t.getTable().getStyleClass().contains("btn-table_with_orders")) {
                                    t.getTable().getStyleClass().add("btn-table_with_orders");
                                }
                                if (table.getOrders().size() == 0) {
                                    table.getTable().getStyleClass().remove("btn-table_with_orders");
                                    table.getOrders().clear();
                                }
                            });

                            ((Stage) details_tv.getScene().getWindow()).close();
                            String user = MyPreferences.getInstance().getWaiter().getName();
                            logger.info("orders moved from table " + table.getName() + " to " + tb.getName() + " by " + user);

                        }
                    });

                }
            }
        }
    }

    /**
     * Closes this window before asking the home controller to lock the system.
     */
    @FXML
    private void lock() {
        ((Stage) details_tv.getScene().getWindow()).close();
        Home_TabsController.instance.LockSystem();
    }

    /**
     * Installs a cell factory for the order list: each cell spans the list width minus 2 pixels
     * and shows "Order " plus the id. Orders belonging to another waiter get the "waiter_orders"
     * style class. A primary double-click on a non-empty cell opens a menu to pick the order for
     * merging or to settle it as credit. Calling it again replaces every cell, which also clears
     * any inline merge highlight.
     */
    private void resetTheOrdersListViewCellFactory() {
        //cell factory with a context menu for each order cell
        orders_lv.setCellFactory(new Callback<ListView<Order>, ListCell<Order>>() {

            @Override
            public ListCell<Order> call(ListView<Order> listView) {

                final ListCell<Order> cell = new ListCell<Order>() {
                    {
                        prefWidthProperty().bind(orders_lv.widthProperty().subtract(2));
                        setMaxWidth(Region.USE_PREF_SIZE);
                        setMinHeight(Region.USE_PREF_SIZE);
                        setTextAlignment(TextAlignment.CENTER);
                    }

                    @Override
                    protected void updateItem(Order item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null) {
                            setText("Order " + item.getId());

                            // The class is removed again for the current waiter's orders and for
                            // empty cells because cells are reused for different items as the list
                            // scrolls or changes.
                            if (!MyPreferences.getInstance().getWaiter().getUser_id().equals(getItem().getWaiterId())) {
                                this.getStyleClass().add("waiter_orders");

                            } else {
                                this.getStyleClass().removeAll("waiter_orders");
                            }

                        } else {
                            setText("");
                            this.getStyleClass().removeAll("waiter_orders");
                        }

                    }

                };

                final ContextMenu contextMenu = new ContextMenu();
                final MenuItem mergeItem = new MenuItem("Select To Merge");
                final MenuItem creditItem = new MenuItem("Credit Sale");
                // Both menu actions receive the cell rather than its order, so they act on
                // whatever order the cell holds when clicked.
                mergeItem.setOnAction((e) -> {
                    putToMergeOrders(cell);
                });

                creditItem.setOnAction((e) -> {
                    settleAsCredit(cell);
                });

                contextMenu.getItems().addAll(mergeItem, creditItem);

                cell.addEventHandler(MouseEvent.MOUSE_CLICKED,
                        new EventHandler<MouseEvent>() {

                            @Override
                            public void handle(MouseEvent t) {
                                if (t.getButton() == MouseButton.PRIMARY && (!cell.isEmpty()) && t.getClickCount() == 2) {
                                    contextMenu.show(cell, t.getScreenX(), t.getScreenY());
                                }
                            }

                        });
                return cell;
            }
        });
    }

    /**
     * Prints the selected order's receipt after confirmation, with no settling and no change to
     * the order list; with no selection it only warns.
     */
    @FXML
    private void printTest() {
        if (orders_lv.getSelectionModel().getSelectedIndex() < 0) {
            new CreateAlert().CreateAlert("No Orders have been ordered!", "Empty", Alert.AlertType.WARNING);
        } else {
            Order order = table.getOrders().get(orders_lv.getSelectionModel().getSelectedIndex());

            if (new CreateAlert().CreateConfirmDialog("Test Order Receipt!\nWould you like to print the receipt?", "TEST ORDER")) {
                order.PrintReceipt();
            }
        }
    }

}
