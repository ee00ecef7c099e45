/*
 * Drives the order screen for one room or takeaway order: it loads counters, kitchens and
 * categories, shows a category's products as a grid of buttons, and keeps an order table in step
 * with running count, total, tax and discount figures. Items can be added, given a new quantity,
 * marked cold or removed. Choosing a category starts a background task that picks a counter or
 * kitchen id, fetches that category's products and hands them to setProducts, which rebuilds the
 * grid on the FX thread. Each product button's id carries its index into the current page, and
 * ProductSelected reads that index back when the button is clicked. The caller must set the order
 * field; billing, settling, test printing and moving tables each fill it through CreateOrder
 * before acting on it, and a successful bill, settle or move closes the window.
 */
package CONTROLLERS;

import API.Api;

import HELPERS.CreateAlert;
import HELPERS.Logging;
import HELPERS.MyPreferences;

import MODELS.Category;
import MODELS.Counter;
import MODELS.Kitchen;
import MODELS.Order;
import MODELS.Product;
import MODELS.Room;

import POS.ChangeRoom;
import POS.SearchItem;
import POS.Settle;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXProgressBar;

import java.awt.Toolkit;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Duration;

public class RoomController implements Initializable {

    /**
     * Assigned in initialize, so it points at the most recently initialised controller.
     */
    public static RoomController instance;
    /**
     * Rows of the order table. The running figures below change through updateOrder or are reset
     * together in clear and finish, so they track this list.
     */
    private ObservableList<Product> OrderProducts = FXCollections.observableArrayList();
    private ObservableList<Category> CategoryData = FXCollections.observableArrayList();
    /**
     * Index 0 of counters and of kitchens is a placeholder with id "0", added in initialize before
     * the list is passed to the Api. A size of 1 is therefore shown as "No Counter(s)" or "No
     * Kitchen(s)".
     */
    private ObservableList<Counter> counters = FXCollections.observableArrayList();
    private ObservableList<Kitchen> kitchens = FXCollections.observableArrayList();
    private int count = 0;
    private double total = 0.0;
    private double discout = 0.0;
    private double tax = 0.0;
    /**
     * Stays false until bill runs. CreateOrder copies it into the order.
     */
    private boolean billFlag = false;
    /**
     * True while products should come from a counter and false for a kitchen. The category
     * listener uses it to pick which id to send and passes it to getProducts.
     */
    private boolean counterSelected = true;
    public ObservableList<Room> rooms;
    /**
     * Copied into MyPreferences.id before ChangeTable opens the room picker.
     */
    public String Id;
    public boolean changeTable = false;
    private int orderIndex = -1;
    /**
     * The order being edited. The after-render runnable in initialize reads its update URL, so it
     * must be assigned by then. ChangeTable sets it to null after a move.
     */
    public Order order;
    @FXML
    JFXButton printTestBtn;
    ToggleGroup toggleGroup = new ToggleGroup();
    Logging logger = new Logging();
    @FXML
    private TableView order_tb;
    @FXML
    private ListView category;
    @FXML
    private GridPane grid;
    @FXML
    private Label count_lbl;
    @FXML
    private Label total_lbl;
    @FXML
    private Label productsLabel;
    @FXML
    private JFXProgressBar progressbar;
    @FXML
    private JFXButton counterButton;
    @FXML
    private JFXButton searchButton;
    @FXML
    private JFXButton kitchenButton;
    @FXML
    private JFXButton settlePayment;
    @FXML
    private JFXButton back;
    /**
     * Template button. makeTable copies its size, font and text colour onto every product button.
     */
    @FXML
    private JFXButton samplebtn;
    @FXML
    private JFXButton changeTableBtn;
    @FXML
    private JFXButton close;
    @FXML
    public JFXButton prevButton;
    @FXML
    public JFXButton nextButton;
    @FXML
    private Label table_lbl;
    @FXML
    private MenuButton options;
    @FXML
    private MenuButton kitchenMenuButton;
    @FXML
    private JFXComboBox countersComboBox;
    @FXML
    private JFXComboBox kitchensComboBox;
    /**
     * The page currently drawn in the grid. Button ids are indexes into this list, and setProducts
     * replaces the list and the grid together.
     */
    ObservableList<Product> products;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Set before anything else so the static reference is available as soon as setup starts.
        instance = this;
        // Placeholder entries make index 0 and the id "0" always present, which the category
        // listener falls back to.
        counters.add(new Counter("Counter", "0"));
        kitchens.add(new Kitchen("Kitchen", "0"));
        Api.getInstance().getCounters(counters);
        Api.getInstance().getKitchens(kitchens);
        // These run after the Api calls because the choice between a combo box and a single button
        // depends on the list sizes at this point.
        fillCounterComboBox(countersComboBox, counterButton, counters);
        fillKitchenComboBox(kitchensComboBox, kitchenButton, kitchens);
        order_tb.setItems(OrderProducts);
        category.setItems(CategoryData);
        //---------------------------listeners
        category.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Category>() {
            @Override
            public void changed(ObservableValue<? extends Category> observable, Category oldValue, Category newValue) {
                // A null selection, as when refreshcats clears the category list, starts no fetch.
                if (newValue == null) {
                    return;
                }
                // Row constraints are dropped so setProducts can add exactly as many fixed-height
                // rows as the new page needs.
                grid.getRowConstraints().clear();
                progressbar.setVisible(true);
                Task task = new Task() {
                    @Override
                    protected Object call() throws Exception {
                        // A combo index of -1, meaning nothing is selected or the combo was never
                        // filled, falls back to the placeholder at index 0, whose id is "0".
                        String counterPoint = countersComboBox.getSelectionModel().getSelectedIndex() != -1
                                ? counters.get(countersComboBox.getSelectionModel().getSelectedIndex()).getId() : counters.get(0).getId();
                        String kitchenPoint = kitchensComboBox.getSelectionModel().getSelectedIndex() != -1
                                ? kitchens.get(kitchensComboBox.getSelectionModel().getSelectedIndex()).getId() : kitchens.get(0).getId();
                        // Only one id is sent, chosen by counterSelected. For example, after a
                        // kitchen button click this is the kitchen id.
                        String pointId = counterSelected ? counterPoint : kitchenPoint;
                        // The fetch runs on this worker thread. setProducts posts all of its grid
                        // changes to the FX thread.
                        setProducts(newValue.getProducts(pointId, counterSelected));
                        // Each paging button is enabled only when its stored URL is non-empty
                        // after the fetch.
                        Platform.runLater(() -> {
                            progressbar.setVisible(false);
                            nextButton.setDisable(MyPreferences.getInstance().getNEXT_URL().equals(""));
                            prevButton.setDisable(MyPreferences.getInstance().getPREV_URL().equals(""));
                        });
                        return null;
                    }
                };
                new Thread(task).start();
            }
        });
        resetTheCategoryListViewCellFactory();
        // Each row gets its own context menu, whose actions work on the table's selected row.
        order_tb.setRowFactory((Callback<TableView<Product>, TableRow<Product>>) (TableView<Product> tableView) -> {
            final TableRow<Product> row = new TableRow<>();
            final ContextMenu contextMenu = new ContextMenu();
            final MenuItem removeMenuItem = new MenuItem("Remove");
            final MenuItem changeQty = new MenuItem("Edit Quantity");
            final CheckMenuItem makeCold = new CheckMenuItem("As Cold");
            makeCold.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    // If marking cold fails, the product's cold state is reset and the check mark
                    // is cleared, so the menu item matches the product.
                    if (((CheckMenuItem) e.getSource()).isSelected()) {
                        if (!makeCold()) {
                            undoCold();
                            ((CheckMenuItem) e.getSource()).setSelected(false);
                        }
                    } else {
                        undoCold();
                    }
                }
            });
            removeMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    boolean res = new CreateAlert().CreateConfirmDialog("Remove selected product from the list?", "Remove");
                    if (!res) {
                        return;
                    }
                    // The product is read before removal so its figures can be subtracted from the
                    // running totals.
                    int index = order_tb.getSelectionModel().getSelectedIndex();
                    Product p = OrderProducts.get(index);
                    order_tb.getItems().remove(row.getItem());
                    updateOrder(p, false);
                    // The buttons are disabled only if this removal emptied the table.
                    disablePlaceOrderAndSettleButtons();

                }
            });
            changeQty.setOnAction(e -> changeQty());
            contextMenu.getItems().addAll(removeMenuItem, changeQty
            );
            // Show the context menu on a double click of a non-empty row
            row.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    // Only a double primary click on a filled row opens the menu; a single click
                    // just selects the row.
                    if (event.getButton() == MouseButton.PRIMARY && !row.isEmpty()
                            && event.getClickCount() == 2) {
                        contextMenu.show(row, event.getScreenX(), event.getScreenY());
                    }
                }
            });
            return row;
        });
        // Test printing is hidden when the stored user lacks the can_testprint permission.
        if (MyPreferences.getInstance().has_no_permission("can_testprint")) {
            printTestBtn.setVisible(false);
        } else {
            printTestBtn.setVisible(true);
        }
        //---------------------------after render
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Runs after initialize returns, so order is read when this runnable executes,
                // which lets the caller assign it after loading.
                Api.getInstance().getCategories(CategoryData);
                // A non-empty update URL makes bill update the order rather than place it, so the
                // button reads UPDATE.
                if (!order.getUpdate_URL().equals("")) {
                    close.setText("UPDATE");
                }
                // Enables the action buttons only if products are already in the table at this
                // point, for example loaded through set.
                enablePlaceOrderAndSettleButtons();

            }
        });
    }

    /**
     * Replaces the product page and redraws the grid with four buttons per row. Both runnables run
     * on the FX thread in the order posted, so the grid is cleared before it is refilled. With 10
     * products, row 0 holds indexes 0-3, row 1 holds 4-7 and row 2 holds 8 and 9. Then get(10)
     * throws, the inner loop breaks, and 10 >= 10 ends the outer loop.
     */
    private void setProducts(ObservableList<Product> products) {
        this.products = products;
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                grid.getChildren().clear();
            }
        });
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                int index = 0;
                for (int r = 0; ; r++) {
                    // A fixed 112-pixel row is added only when the grid has fewer rows than the
                    // current r; existing constraints are reused.
                    if (r >= grid.getRowConstraints().size()) {
                        RowConstraints row = new RowConstraints();
                        row.setMinHeight(112);
                        row.setMaxHeight(112);
                        row.setFillHeight(true);
                        row.setVgrow(Priority.ALWAYS);
                        grid.getRowConstraints().add(row);
                        grid.autosize();
                    }
                    // Layout is requested again on a later pulse, once this row's buttons are in
                    // place.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            grid.layout();
                            grid.autosize();
                        }
                    });
                    // An empty page gets a single inert "No Products" button at cell 0,0. The
                    // column loop then fails on get(0), and index 0 >= size 0 ends the outer loop.
                    if (products.isEmpty()) {
                        grid.add(makeTable("No Products", 0, 0), 0, 0);
                    }
                    for (int c = 0; c < 4; c++) {
                        // Running past the end of the page throws, and that exception is what
                        // stops a partial last row.
                        try {
                            grid.add(makeTable(products.get(index).getName(), products.get(index).getStock(), index), c, r);
                            index++;
                        } catch (Exception ex) {
                            break;
                        }
                    }
                    if (index >= products.size()) {
                        break;
                    }
                }
            }
        });
    }

    /**
     * Builds one product button styled from samplebtn and fades it in over 300 ms. A quantity of 0
     * leaves out the stock line and makes a click do nothing; otherwise a name "Tea" with qty 5
     * shows "Tea" and "Qty: 5" on two lines. The id btn_<index> ties the button to its position in
     * products.
     */
    private Button makeTable(String name, int qty, int index) {
        JFXButton btn = new JFXButton(name + (qty == 0 ? "" : "\nQty: " + Integer.toString(qty)));
        btn.setPrefSize(samplebtn.getPrefWidth(), samplebtn.getPrefHeight());
        btn.setTextAlignment(TextAlignment.CENTER);
        GridPane.setVgrow(btn, Priority.ALWAYS);
        GridPane.setHgrow(btn, Priority.ALWAYS);
        btn.setMaxHeight(samplebtn.getMaxHeight());
        btn.setMaxWidth(samplebtn.getMaxWidth());
        btn.getStyleClass().add("product");
        btn.setMinHeight(samplebtn.getMinHeight());
        btn.setFont(samplebtn.getFont());
        btn.setTextFill(samplebtn.getTextFill());
        btn.setOnAction(e -> {
            if (qty != 0) {
                ProductSelected(e);
            }
        });
        btn.setId("btn_" + index);
        FadeTransition fadeIn = new FadeTransition(Duration.millis(300), btn);
        fadeIn.setFromValue(0.0);
        fadeIn.setToValue(1.0);
        fadeIn.setCycleCount(1);
        fadeIn.setAutoReverse(false);
        fadeIn.play();
        return btn;
    }

    @FXML
    private void ProductSelected(ActionEvent e) {
        // The index is recovered from the button id, so "btn_7" gives 7, and then looked up in the
        // current page.
        int index = Integer.parseInt(((Button) e.getSource()).getId().replace("btn_", ""));
        Product selected = products.get(index);
        Product test = null;
        int counter = 0;
        for (Product p : OrderProducts) {
            // A line matches only on the same code and the same counter or kitchen name, so one
            // product taken from two points stays on two lines.
            if (p.getCode().equals(selected.getCode()) && p.getCounter_or_kitchen_name().equals(selected.getCounter_or_kitchen_name())) {
                // Adding stops once the line already holds the full stock. With stock 5 and
                // quantity 5, the next click shows this error.
                if (selected.getStock() <= p.getQuantity()) {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Error");
                    alert.setHeaderText("Quantity Exceeds available stock of(" + selected.getStock() + ")");
                    alert.showAndWait();
                    return;
                }
                // The line is replaced by the product that update returns. The totals move by the
                // difference: the old line's figures are subtracted and the new line's figures are
                // added.
                Product clone = p.update(selected.getQuantity());
                updateOrder(p, false);
                updateOrder(clone, true);
                OrderProducts.set(counter, clone);
                order_tb.getSelectionModel().select(counter);
                test = clone;
                return;
            }
            counter++;
        }
        // A new line goes to the top of the table and is selected. The action buttons are enabled
        // because the order is no longer empty.
        OrderProducts.add(0, selected);
        order_tb.getSelectionModel().select(0);
        updateOrder(selected, true);
        settlePayment.setDisable(false);
        close.setDisable(false);
        changeTableBtn.setDisable(false);
        printTestBtn.setDisable(false);
    }

    /**
     * Adds or subtracts one line's quantity, total, tax and discount from the running figures,
     * then refreshes the count label and the two-decimal total label. Callers replace a line by
     * subtracting the old product and adding the new one. For example, a line going from quantity
     * 2 to 3 moves count by -2 and then +3.
     */
    private void updateOrder(Product p, boolean isAdd) {
        if (isAdd) {
            count += p.getQuantity();
            total += p.getTotal();
            tax += p.getTax();
            discout += p.getDiscount();
        } else {
            count -= p.getQuantity();
            total -= p.getTotal();
            tax -= p.getTax();
            discout -= p.getDiscount();
        }
        total_lbl.setText(new MyPreferences().formart_2dp(total));
        count_lbl.setText(count + "");
    }

    @FXML
    private void remove() {
        // An index of -1 means nothing is selected, so nothing is removed.
        int index = order_tb.getSelectionModel().getSelectedIndex();
        if (index < 0) {
            return;
        }
        Product p = OrderProducts.get(index);
        boolean res = new CreateAlert().CreateConfirmDialog("Remove selected product from the list?", "Remove");
        if (!res) {
            return;
        }

        // Removing by the same index keeps the subtraction below tied to the line that was
        // actually removed.
        order_tb.getItems().remove(index);
        updateOrder(p, false);
        disablePlaceOrderAndSettleButtons();
    }

    /**
     * Asks how many units of the selected line are cold and records the answer on the product and
     * in its displayed name. Returns false when nothing is selected, when the answer is 0, or when
     * it exceeds the ordered quantity; for example, quantity 3 and input 4 shows an error. On
     * success the name reads like "Tea  -  COLD (2)", and the row is replaced with update(0) so
     * the table shows the change.
     */
    @FXML
    private boolean makeCold() {
        int index = order_tb.getSelectionModel().getSelectedIndex();
        if (index < 0) {
            return false;
        }
        Product p = OrderProducts.get(index);
        String quantityString = Integer.toString(p.getQuantity());
        int res = new CreateAlert().CreateColdQuantity(quantityString);
        if (res != 0 && p.getQuantity() < res) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Error");
            alert.setHeaderText("Exceeds ordered quantity of(" + p.getQuantity() + ")");
            alert.showAndWait();
            return false;
        }
        if (res == 0) {
            return false;
        }
        p.setColdQuantity(res);
        p.setProduct_name_with_cold_status(p.getName() + "  -  COLD (" + res + ")");
        p.setCold(true);
        Product clone = p.update(0);
        OrderProducts.set(index, clone);
        order_tb.getSelectionModel().select(index);
        return true;
    }

    /**
     * Restores the plain name and clears the cold flag on the selected line, then replaces the row
     * so the table redraws it.
     */
    @FXML
    private void undoCold() {
        int index = order_tb.getSelectionModel().getSelectedIndex();
        if (index < 0) {
            return;
        }
        Product p = OrderProducts.get(index);
        p.setProduct_name_with_cold_status(p.getName());
        p.setCold(false);
        Product clone = p.update(0);
        OrderProducts.set(index, clone);
        order_tb.getSelectionModel().select(index);
    }

    /**
     * Sets the selected line's quantity to the dialog result. A result above stock is rejected
     * with an error, and 0 or the current quantity leaves the line unchanged. Otherwise the line
     * is swapped for a copy with the new quantity and the totals move by the difference; for
     * example, going from quantity 2 to 5 adds 3 to the count.
     */
    @FXML
    private void changeQty() {
        int index = order_tb.getSelectionModel().getSelectedIndex();
        if (index < 0) {
            return;
        }
        Product p = OrderProducts.get(index);
        String quantityString = Integer.toString(p.getQuantity());
        int res = new CreateAlert().CreateInputDialogue(quantityString, true);
        if (res != 0 && p.getStock() < res) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Error");
            alert.setHeaderText("Quantity Exceeds available stock of(" + p.getStock() + ")");
            alert.showAndWait();
            return;
        }
        if (res == p.getQuantity() || res == 0) {
            return;
        }

        Product clone = p.update(0);
        clone.setQuantity(res);
        updateOrder(p, false);
        updateOrder(clone, true);
        OrderProducts.set(index, clone);
        order_tb.getSelectionModel().select(index);
    }

    /**
     * Clears the stored paging URLs before closing, so the next product screen does not start from
     * this screen's pages.
     */
    private void close() {
        MyPreferences.getInstance().setNEXT_URL("");
        MyPreferences.getInstance().setPREV_URL("");
        ((Stage) grid.getScene().getWindow()).close();
    }

    @FXML
    private void clear() {
        // An empty order needs no confirmation and changes nothing.
        if (OrderProducts.isEmpty()) {
            return;
        }
        if (new CreateAlert().CreateConfirmDialog("Clear all items?", "Reset")) {
            OrderProducts.clear();
            count = 0;
            total = 0;
            tax = 0;
            discout = 0;
            total_lbl.setText(new MyPreferences().formart_2dp(total));
            count_lbl.setText(count + "");
            disablePlaceOrderAndSettleButtons();
        }
    }

    /**
     * Used after a settle: empties the order, zeroes count and total, then closes the window. Does
     * nothing if the order is already empty.
     */
    private void finish() {
        if (OrderProducts.isEmpty()) {
            return;
        }
        OrderProducts.clear();
        count = 0;
        total = 0;
        total_lbl.setText(new MyPreferences().formart_2dp(total));
        count_lbl.setText(count + "");
        ((Stage) grid.getScene().getWindow()).close();
    }

    /**
     * Copies the table rows, the running figures formatted to two decimals, the bill flag and the
     * waiter id into the shared order, and returns that same object.
     */
    private Order CreateOrder() {
        order.setProducts(OrderProducts);
        order.setTotal(new MyPreferences().formart_2dp(total));
        order.setBilled(billFlag);
        order.setTax(new MyPreferences().formart_2dp(tax));
        order.setDiscount(new MyPreferences().formart_2dp(discout));
        order.setWaiterId(MyPreferences.getInstance().getWaiter().getUser_id());
        return this.order;
    }

    /**
     * Loads existing products into the table and adds each product's figures to the running
     * totals. A null or empty list leaves the current order untouched.
     */
    public void set(ObservableList<Product> data) {
        if (data == null) {
            return;
        }
        if (data.isEmpty()) {
            return;
        }
        OrderProducts.clear();
        data.stream().forEach((e) -> {
            OrderProducts.add(e);
            updateOrder(e, true);
        });
    }

    /**
     * Bills a room order; takeaway orders go straight to settlePayment instead. The bill flag is
     * set before CreateOrder so the order carries it. An empty update URL places the order and a
     * non-empty one updates it. The bill is then printed, the window is closed, and the action is
     * logged with the waiter's name.
     */
    @FXML
    private void bill() {
        if (OrderProducts.isEmpty()) {
            new CreateAlert().CreateAlert("No products have been ordered!", "Empty", Alert.AlertType.WARNING);
            return;
        }
        if (order.getRoomObject().getId().equals("takeaway")) {
            settlePayment();
            return;
        }
        billFlag = true;
        CreateOrder();
        String action = "created";
        if (order.getUpdate_URL().isEmpty()) {
            order.PlaceRoomOrder();
        } else {
            order.UpdateOrder();
            action = "updated";
        }
        order.PrintBill();
        new CreateAlert().CreateAlert("Billed", "bill", Alert.AlertType.CONFIRMATION);
        close();
        String waiter = MyPreferences.getInstance().getWaiter().getName();
        logger.info("Order " + order.getId() + " " + action + " by " + waiter);
    }

    /**
     * Opens the settle dialog for the built order and stops if the dialog returns false. For
     * takeaway orders, and for orders that are not updates, completion follows isNewOrder; an
     * update of a room order is always marked complete. The order is then placed, a receipt is
     * printed if the user agrees, and finish clears the screen and closes it.
     */
    @FXML
    private void settlePayment() {
        if (OrderProducts.isEmpty()) {
            new CreateAlert().CreateAlert("No products have been ordered!", "Empty", Alert.AlertType.WARNING);
            return;
        }
        // CreateOrder returns the shared order field, so this local refers to the same object.
        Order order = CreateOrder();
        Settle settle = new Settle();
        boolean res = settle.run(order_tb.getScene().getWindow(), order);
        if (!res) {
            return;
        }
        if (order.getRoomObject().getId().equals("takeaway") || !order.isUpdate()) {
            if (order.isNewOrder()) {
                order.setComplete(true);
            } else {
                order.setComplete(false);
            }
        } else {
            order.setComplete(true);
        }
        order.PlaceRoomOrder();
        res = new CreateAlert().CreateConfirmDialog("Order has been settled successfully!\nWould you like to print receipt?", "ORDER SETTLED");
        if (res) {
            order.PrintReceipt();
            
        }
       finish();
    }

    @FXML
    private void back() {
        ((Stage) grid.getScene().getWindow()).close();

    }

    /**
     * Moves the order to a room picked in ChangeRoom; a null pick only logs and returns. For the
     * matching room, a clone of the order is added to that room and placed, and the room's button
     * is marked as having orders. The source button loses that mark when this order was its only
     * one, since size 1 minus 1 is zero. The order field is then cleared and the window closed.
     */
    @FXML
    private void ChangeTable() {
        MyPreferences.id = this.Id;
        CreateOrder();
        ChangeRoom ct = new ChangeRoom();
        Room tb = ct.launch(order_tb.getScene().getWindow(), rooms);
        if (tb == null) {
            logger.info("null table");
            return;
        }
        rooms.stream().forEach((t) -> {
            if (t.getId().equals(tb.getId())) {
                Order clone = order.cloneRoom(t);
                t.getOrders().add(clone);
                clone.PlaceRoomOrder();
                Room currentOrderTableObject = order.getRoomObject();
                Button currentTableButton = order.getTable();
                if (!t.getTable().getStyleClass().contains("btn-table_with_orders")) {
                    t.getTable().getStyleClass().add("btn-table_with_orders");
                }
                if ((currentOrderTableObject.getOrders().size() - 1) == 0) {
                    currentTableButton.getStyleClass().remove("btn-table_with_orders");
                }
                order = null;
                ((Stage) grid.getScene().getWindow()).close();
                String user = MyPreferences.getInstance().getWaiter().getName();
                logger.info("orders moved from table " + currentOrderTableObject.getName() + " to " + tb.getName() + " by " + user);
            }
        });
    }

    /**
     * Disables the clicked control and empties the category list, which clears the selection
     * without a fetch. Categories are then reloaded on a worker thread, and the control is
     * re-enabled on the FX thread.
     */
    @FXML
    private void refreshcats(ActionEvent e) {
        Node node = ((Node) e.getSource());
        node.setDisable(true);
        CategoryData.clear();
        progressbar.setVisible(true);
        Task task = new Task() {
            @Override
            protected Object call() throws Exception {
                Api.getInstance().getCategories(CategoryData);
                Platform.runLater(() -> {
                    progressbar.setVisible(false);
                    node.setDisable(false);
                });
                return null;
            }
        };
        new Thread(task).start();
    }

    /**
     * Only relabels the kitchen menu button; it loads nothing.
     */
    @FXML
    private void resetToKitchens() {
        kitchenMenuButton.setText("Counters");
    }

    /**
     * Chooses between a combo box and a single button by list size, counting the placeholder. More
     * than 2 entries means at least two real counters, so the combo is shown. 2 means one real
     * counter, whose name goes on the button. 1 means there are none. Choosing a counter sets
     * counterSelected and reloads categories, except that the combo does not reload for the
     * placeholder.
     */
    private void fillCounterComboBox(JFXComboBox comboBox, JFXButton button, ObservableList<Counter> counters
    ) {

        if (counters.size() > 2) {
            button.setVisible(false);
            comboBox.setVisible(true);

            comboBox.setItems(counters);
            // Selecting index 0 happens before the listener below is added, so it triggers no
            // reload.
            comboBox.getSelectionModel().select(0);
            comboBox.setCellFactory(
                    new Callback<ListView<Counter>, ListCell<Counter>>() {
                @Override
                public ListCell<Counter> call(ListView<Counter> p) {

                    return new ListCell<Counter>() {
                        @Override
                        protected void updateItem(Counter t, boolean bln) {
                            super.updateItem(t, bln);

                            if (t != null) {
                                setText(t.getName());
                            } else {
                                setText(null);
                            }
                        }
                    };
                }
            });

            comboBox.setButtonCell(new ListCell<Counter>() {
                @Override
                protected void updateItem(Counter t, boolean bln) {
                    super.updateItem(t, bln);
                    if (t != null) {
                        setText(t.getName());
                    } else {
                        setText(null);
                    }
                }
            });
            comboBox.valueProperty().addListener(new ChangeListener<Counter>() {
                @Override
                public void changed(ObservableValue<? extends Counter> observable, Counter oldValue, Counter newValue) {
                    newValue.getName();
                    counterSelected = true;
                    // Index 0 is the placeholder: choosing it sets counterSelected but does not
                    // reload categories.
                    if (comboBox.getSelectionModel().getSelectedIndex() != 0) {
                        Api.getInstance().getCategories(CategoryData);
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                // The category cells are rebuilt on a later FX pulse, after the
                                // reload call has returned.
                                resetTheCategoryListViewCellFactory();
                            }
                        });
                    }
                    progressbar.setVisible(false);
                }
            });

        } else {
            button.setVisible(true);
            comboBox.setVisible(false);
            if (counters.size() == 1) {
                button.setText("No Counter(s)");
            } else {
                button.setText(counters.get(1).getName());
                button.setOnAction(e -> {
                    counterSelected = true;
                    Api.getInstance().getCategories(CategoryData);
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            resetTheCategoryListViewCellFactory();
                        }
                    });
                    progressbar.setVisible(false);
                });
            }
        }
    }

    /**
     * Mirrors fillCounterComboBox for kitchens, except that a choice clears counterSelected and
     * loads kitchen categories.
     */
    private void fillKitchenComboBox(JFXComboBox comboBox, JFXButton button, ObservableList<Kitchen> kitchens
    ) {
        if (kitchens.size() > 2) {
            button.setVisible(false);
            comboBox.setVisible(true);
            //---------------------- fill box
            comboBox.setItems(kitchens);
            comboBox.getSelectionModel().select(0);
            comboBox.setCellFactory(
                    new Callback<ListView<Kitchen>, ListCell<Kitchen>>() {
                @Override
                public ListCell<Kitchen> call(ListView<Kitchen> p) {

                    return new ListCell<Kitchen>() {
                        @Override
                        protected void updateItem(Kitchen t, boolean bln) {
                            super.updateItem(t, bln);

                            if (t != null) {
                                setText(t.getName());
                            } else {
                                setText(null);
                            }
                        }
                    };
                }
            });

            comboBox.setButtonCell(new ListCell<Kitchen>() {
                @Override
                protected void updateItem(Kitchen t, boolean bln) {
                    super.updateItem(t, bln);
                    if (t != null) {
                        setText(t.getName());
                    } else {
                        setText(null);
                    }
                }
            });
            comboBox.valueProperty().addListener(new ChangeListener<Kitchen>() {
                @Override
                public void changed(ObservableValue<? extends Kitchen> observable, Kitchen oldValue, Kitchen newValue) {
                    newValue.getName();
                    counterSelected = false;
                    if (comboBox.getSelectionModel().getSelectedIndex() != 0) {
                        Api.getInstance().getKitchenCategories(CategoryData);
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                resetTheCategoryListViewCellFactory();
                            }
                        });
                    }
                    progressbar.setVisible(false);
                }
            });

        } else {
            button.setVisible(true);
            comboBox.setVisible(false);
            if (kitchens.size() == 1) {
                button.setText("No Kitchen(s)");
            } else {
                button.setText(kitchens.get(1).getName());
                button.setOnAction(e -> {
                    counterSelected = false;
                    Api.getInstance().getKitchenCategories(CategoryData);
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            resetTheCategoryListViewCellFactory();
                        }
                    });
                    progressbar.setVisible(false);
                });
            }
        }

    }

    /**
     * Acts only when the order is empty; it never re-enables anything.
     */
    private void disablePlaceOrderAndSettleButtons() {
        if (OrderProducts.size() == 0) {
            settlePayment.setDisable(true);
            close.setDisable(true);
            changeTableBtn.setDisable(true);
            printTestBtn.setDisable(true);
        }
    }

    /**
     * Acts only when the order has lines; when the order is empty the buttons are left as they
     * are.
     */
    private void enablePlaceOrderAndSettleButtons() {
        if (OrderProducts.size() > 0) {
            settlePayment.setDisable(false);
            close.setDisable(false);
            changeTableBtn.setDisable(false);
            printTestBtn.setDisable(false);
        }
    }

    private void beep() {
        Toolkit.getDefaultToolkit().beep();
    }

    /**
     * Only F8 opens the item search, after a beep. A found product goes through add, and any
     * exception from the search is logged rather than shown.
     */
    @FXML
    private void Firekey(KeyEvent event) {
        KeyCode code = event.getCode();
        if (code.equals(KeyCode.F8)) {
            beep();
            SearchItem src = new SearchItem();
            try {
                Product search = src.search(searchButton.getScene().getWindow());
                if (search != null) {
                    add(search);
                }

            } catch (Exception ex) {
                Logger.getLogger(RoomController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Fires a synthetic F8 key-pressed event at the search button, so a click takes the same path
     * as the key for any F8 handler on that button or its parents.
     */
    @FXML
    private void f8_click() {
        KeyEvent ke = new KeyEvent(KeyEvent.KEY_PRESSED, KeyCode.F8.toString(), KeyCode.F8.toString(), KeyCode.F8, false, false, false, false);
        KeyEvent.fireEvent(searchButton, ke);

    }

    /**
     * Adds a searched product under the same rules as ProductSelected. A line with the same code
     * and counter or kitchen name grows through update unless it already holds the full stock;
     * otherwise the product becomes a new line at the top of the table.
     */
    private void add(Product item) {
        Product selected = item;
        int counter = 0;
        for (Product p : OrderProducts) {
            if (p.getCode().equals(selected.getCode()) && p.getCounter_or_kitchen_name().equals(selected.getCounter_or_kitchen_name())) {
                if (selected.getStock() <= p.getQuantity()) {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Error");
                    alert.setHeaderText("Quantity Exceeds available stock of(" + selected.getStock() + ")");
                    alert.showAndWait();
                    return;
                }
                Product clone = p.update(selected.getQuantity());
                updateOrder(p, false);
                updateOrder(clone, true);
                OrderProducts.set(counter, clone);
                order_tb.getSelectionModel().select(counter);
                return;
            }
            counter++;
        }
        OrderProducts.add(0, selected);
        order_tb.getSelectionModel().select(0);
        updateOrder(selected, true);
        settlePayment.setDisable(false);
        close.setDisable(false);
        changeTableBtn.setDisable(false);
        printTestBtn.setDisable(false);
    }

    /**
     * Loads the previous page on the calling thread and redraws the grid. The paging buttons are
     * then set from whatever URLs are stored after the fetch. Nothing happens when no previous URL
     * is stored.
     */
    @FXML
    private void getPrevData() {
        if (!MyPreferences.getInstance().getPREV_URL().equals("")) {
            ObservableList<Product> products = FXCollections.observableArrayList();
            Api.getInstance().getProducts(MyPreferences.getInstance().getPREV_URL(), products, false);
            setProducts(products);
            nextButton.setDisable(MyPreferences.getInstance().getNEXT_URL().equals(""));
            prevButton.setDisable(MyPreferences.getInstance().getPREV_URL().equals(""));
        }
    }

    /**
     * Works as getPrevData does, but with the stored next-page URL.
     */
    @FXML
    private void getNextData() {
        if (!MyPreferences.getInstance().getNEXT_URL().equals("")) {
            ObservableList<Product> products = FXCollections.observableArrayList();
            Api.getInstance().getProducts(MyPreferences.getInstance().getNEXT_URL(), products, false);
            setProducts(products);
            nextButton.setDisable(MyPreferences.getInstance().getNEXT_URL().equals(""));
            prevButton.setDisable(MyPreferences.getInstance().getPREV_URL().equals(""));
        }
    }

    /**
     * Installs category cells that are centred, stretched to the list width minus 2 pixels, and
     * disabled when a category reports zero products.
     */
    private void resetTheCategoryListViewCellFactory() {
        category.setCellFactory(new Callback<ListView<Category>, ListCell<Category>>() {
            @Override
            public ListCell<Category> call(ListView<Category> p) {

                ListCell<Category> cell = new ListCell<Category>() {
                    {
                        prefWidthProperty().bind(category.widthProperty().subtract(2));
                        setMaxWidth(Control.USE_PREF_SIZE);
                        setMinHeight(Control.USE_PREF_SIZE);
                        setTextAlignment(TextAlignment.CENTER);
                    }

                    @Override
                    protected void updateItem(Category t, boolean bln) {
                        super.updateItem(t, bln);
                        if (t != null) {
                            setText(t.getName());
                            if (t.getNumOfProducts() == 0) {
                                setDisabled(true);
                            } else {
                                setDisabled(false);
                            }
                        }
                    }

                };
                return cell;
            }
        }
        );
    }

    /**
     * Builds the order and, after confirmation, prints its receipt without placing or billing it.
     * An empty order shows a warning instead.
     */
    @FXML
    private void printTest() {
        if (OrderProducts.isEmpty()) {
            new CreateAlert().CreateAlert("No products have been ordered!", "Empty", Alert.AlertType.WARNING);
            return;
        }
        Order order = CreateOrder();
        boolean res = new CreateAlert().CreateConfirmDialog("Test Order Receipt!\nWould you like to print the receipt?", "TEST ORDER");
        if (res) {
             order.PrintReceipt();
        }

    }

}
