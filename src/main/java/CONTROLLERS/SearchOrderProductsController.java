/*
 * Shows one order's products and lets the user print a receipt or mark the whole order ready or
 * collected. The opener must set productList, selectedOrder, selectedPoint and credit before
 * initialize's runLater body runs, because that body and the action methods read them. Both mark
 * actions need the waiter's permission and need every product to belong to the stored sale point.
 * They then update each product, call the order's own mark method and close the window.
 */
package CONTROLLERS;

import HELPERS.MyPreferences;
import HELPERS.SearchOrderReceipt;

import MODELS.Order;
import MODELS.Point;
import MODELS.Product;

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
import javafx.stage.WindowEvent;

public class SearchOrderProductsController implements Initializable {

    public ObservableList<Product> productList;
    @FXML
    private TableView InvoiceTV;
    @FXML
    private Label topLabel;
    @FXML
    private JFXButton ready_button;
    @FXML
    private JFXButton collected_button;

    public Order selectedOrder;
    public String selectedPoint;
    public boolean credit;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // runLater defers this body until after the current FX event finishes. Any public field
        // still unset by then is read as null or false.
        Platform.runLater(() -> {
                //Fill tables with current open orders
                InvoiceTV.setItems(productList);
                topLabel.setText("ORDER " + selectedOrder.getId().toUpperCase() + " PRODUCTS");
                // For credited transactions this title replaces the order title.
                if (credit) {
                    topLabel.setText("CREDITED TRANSACTIONS");
                }
                // Permissions only ever enable the buttons here. The loop below then overwrites
                // both buttons for each product, so the final state comes from the last product:
                // enabled when the stored point's name contains that product's counter or kitchen
                // name. With no products, the state set by the permission checks stands.
                if(MyPreferences.getInstance().getWaiter().getPermissions().contains("set_ready")) ready_button.setDisable(false);
                if(MyPreferences.getInstance().getWaiter().getPermissions().contains("set_collected")) collected_button.setDisable(false);
                final Point setPoint = MyPreferences.getInstance().getPoint();
                for (Product p : selectedOrder.getProducts()) {
                    // contains is a substring test. For example, a point named "Main Kitchen"
                    // matches a product whose kitchen name is "Kitchen".
                    if (!setPoint.getName().contains(p.getCounter_or_kitchen_name())) {
                        ready_button.setDisable(true);
                        collected_button.setDisable(true);
                    } else {
                        ready_button.setDisable(false);
                        collected_button.setDisable(false);
                    }
                }
        });
    }

    @FXML
    private void complete() {
        try {
            // Builds a receipt covering all the order's products. A failure is logged, and the
            // window closes anyway.
            new SearchOrderReceipt().createPdf(selectedOrder, selectedPoint, selectedOrder.getId(),selectedOrder.getCreated(), selectedOrder.getProducts(), "All");
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.getLogger(SearchOrderProductsController.class.getName()).log(Level.SEVERE, null, ex);
        }

        close();
    }

    @FXML
    private void close() {
        ((Stage) InvoiceTV.getScene().getWindow()).fireEvent(
                new WindowEvent(
                        null,
                        WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    @FXML
    private void markReady() {
        // The permission is checked again here, apart from the button state. An early return
        // leaves the window open and changes nothing.
        if (!MyPreferences.getInstance().getWaiter().getPermissions().contains("set_ready")) {
            return;
        }
        final Point setPoint = MyPreferences.getInstance().getPoint();
        // Every product must match the stored point; a single mismatch aborts before any flag is
        // changed.
        for (Product p : selectedOrder.getProducts()) {
            if (!setPoint.getName().contains(p.getCounter_or_kitchen_name())) {
                return;
            }
        }
        for(Product p : selectedOrder.getProducts()) {
            p.setReady_status(true);
        }
        selectedOrder.MarkOrderReady();
        close();
    }

    @FXML
    private void markCollected() {
        
        if (!MyPreferences.getInstance().getWaiter().getPermissions().contains("set_collected")) {
            return;
        }
        final Point setPoint = MyPreferences.getInstance().getPoint();
        for (Product p : selectedOrder.getProducts()) {
            if (!setPoint.getName().contains(p.getCounter_or_kitchen_name())) {
                return;
            }
        }
        for(Product p : selectedOrder.getProducts()) {
            // Marking collected also marks ready, so both flags end up true.
            p.setReady_status(true);
            p.setCollected_status(true);
        }
        selectedOrder.MarkOrderCollected();
        close();
        
    }
}
