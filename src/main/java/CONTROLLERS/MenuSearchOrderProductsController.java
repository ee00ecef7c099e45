/*
 * Shows the products of one order and lets the user settle the order or print its receipt. The
 * caller supplies productList, selectedOrder and credit, and sets the static parentStage.
 * initialize reads these fields on a later FX pulse. A successful settlement completes and places
 * the order, offers a receipt, and closes this window and parentStage when the order is
 * complete-and-lock.
 */
package CONTROLLERS;

import HELPERS.CreateAlert;
import HELPERS.MyPreferences;
import HELPERS.SearchOrderReceipt;

import MODELS.Order;
import MODELS.Point;
import MODELS.Product;

import POS.Settle;

import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class MenuSearchOrderProductsController implements Initializable {

    public ObservableList<Product> productList;
    /**
     * Static owner window of the order list. It is closed together with this window when a settled
     * order is complete-and-lock.
     */
    public static Window parentStage;
    @FXML
    private TableView InvoiceTV;
    @FXML
    private Label topLabel;
    @FXML
    private JFXButton printOrderBtn;

    public Order selectedOrder;
    public String selectedPoint;
    public boolean credit;
    @FXML
    private JFXButton settleOrderBtn;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The caller's fields are read on a later FX pulse, so they must be set before that pulse
        // runs. A null selectedOrder there throws on getId.
        Platform.runLater(() -> {

            InvoiceTV.setItems(productList);
            topLabel.setText("ORDER " + selectedOrder.getId().toUpperCase() + " PRODUCTS");
            // The credit flag replaces the order-id heading set just above.
            if (credit) {
                topLabel.setText("CREDITED TRANSACTIONS");
            }
            // The settle button is disabled for users lacking the "settle_order" permission.
            if (MyPreferences.getInstance().has_no_permission("settle_order")) {
                settleOrderBtn.setDisable(true);
            }

        });
    }

    @FXML
    private void settleOrder() {

        // Nothing further happens unless Settle.run returns true. In either case close() runs at
        // the end.
        boolean settle = new Settle().run(InvoiceTV.getScene().getWindow(), selectedOrder);
        if (settle) {
            // The order is marked complete before PlaceOrder is called.
            selectedOrder.setComplete(true);
            selectedOrder.PlaceOrder();
            boolean print = new CreateAlert().CreateConfirmDialog("Order has been settled successfully!\nWould you like to print receipt?", "ORDER SETTLED");
            if (print) {
                selectedOrder.PrintReceipt();
            }

            // For a complete-and-lock order, both windows close, and the home tabs refresh and
            // then lock.
            if (selectedOrder.isCompleteAndLock()) {
                ((Stage) InvoiceTV.getScene().getWindow()).close();
                ((Stage) parentStage).close();

                Home_TabsController.instance.refresh();
                Home_TabsController.instance.LockSystem();
            }
        }
        close();
    }

    @FXML
    private void printOrder() {
        boolean print = new CreateAlert().CreateConfirmDialog("Would you like to print the order receipt?", "PRINT ORDER RECEIPT");
        if (print) {
            try {
                // The point is cleared to null and "All" is passed as the last argument, so the
                // receipt is built without a point.
                selectedPoint = null;
                new SearchOrderReceipt().createPdf(
                        selectedOrder,
                        selectedPoint,
                        selectedOrder.getId(),
                        selectedOrder.getCreated(),
                        selectedOrder.getProducts(),
                        "All"
                );
            } catch (Exception ex) {
                // A failure to create the PDF is logged, and the window still closes.
                ex.printStackTrace();
                Logger.getLogger(MenuSearchOrderProductsController.class.getName()).log(Level.SEVERE, null, ex);
            }
            close();
        }
    }

    @FXML
    private void close() {
        ((Stage) InvoiceTV.getScene().getWindow()).fireEvent(new WindowEvent(null, WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    /**
     * Acts only with the "set_ready" permission, and only when every product's counter or kitchen
     * name is a substring of the current point's name. The first product that does not match
     * returns with nothing changed. Example: point "Main Kitchen" accepts "Kitchen" and rejects
     * "Bar".
     */
    private void markReady() {
        if (!MyPreferences.getInstance().getWaiter().getPermissions().contains("set_ready")) {
            return;
        }
        Point setPoint = MyPreferences.getInstance().getPoint();

        for (Product p : selectedOrder.getProducts()) {
            if (!setPoint.getName().contains(p.getCounter_or_kitchen_name())) {
                return;
            }
        }

        for (Product p : selectedOrder.getProducts()) {
            p.setReady_status(true);
        }
        selectedOrder.MarkOrderReady();
        close();
    }

    /**
     * Uses the same checks as markReady but needs "set_collected". It sets each product both ready
     * and collected, then calls MarkOrderCollected.
     */
    private void markCollected() {
        if (!MyPreferences.getInstance().getWaiter().getPermissions().contains("set_collected")) {
            return;
        }

        Point setPoint = MyPreferences.getInstance().getPoint();
        for (Product p : selectedOrder.getProducts()) {
            if (!setPoint.getName().contains(p.getCounter_or_kitchen_name())) {
                return;
            }
        }

        for (Product p : selectedOrder.getProducts()) {
            p.setReady_status(true);
            p.setCollected_status(true);
        }

        selectedOrder.MarkOrderCollected();
        close();
    }

}
