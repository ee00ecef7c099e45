/*
 * Lists orders that match the text in searchTF and shows the sum of their totals in amountLabel.
 * The list loads once on a later FX pulse, and a daemon thread also reloads it every 90 seconds.
 * Api.getSearchOrders fills orderList in place, and search then recounts totals from it.
 * Double-clicking a filled row opens that order's products through MenuSearchOrderProducts, and a
 * true result from that call triggers a new search.
 */
package CONTROLLERS;

import API.Api;

import HELPERS.POSLOGGER;

import MODELS.Order;

import POS.MenuSearchOrderProducts;

import com.jfoenix.controls.JFXComboBox;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.log4j.Priority;

public class MenuSearchOrderController implements Initializable {

    /**
     * Bound to InvoiceTV in initialize and refilled in place by Api, so each refresh appears in
     * the table.
     */
    private ObservableList<Order> orderList = FXCollections.observableArrayList();
    @FXML
    private TextField searchTF;
    @FXML
    private TableView InvoiceTV;
    @FXML
    private Label topLabel;
    @FXML
    private Label amountLabel;


    private JFXComboBox status;
    @FXML
    private JFXComboBox sale_point;


    public Order selectedOrder;
    public boolean isCashier;

    private Thread thread = null;
private static double totals=0;
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        InvoiceTV.setItems(orderList);
        // Each row gets a double-click handler, and empty rows are skipped so no null order
        // reaches showOrderProducts.
        InvoiceTV.setRowFactory(tv -> {
            TableRow<Order> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() > 1 && (!row.isEmpty())) {
                    showOrderProducts(row.getItem());
                }
            });
            return row;
        });

        Platform.runLater(this::search);
        // Searches, then sleeps 90000 ms (90 s), in a loop with no exit condition. An interrupted
        // sleep is only printed and the loop goes on, so the thread runs until close stops it or
        // the JVM exits.
        thread = new Thread(() -> {
            while (true) {
                search();

                try {
                    Thread.sleep(90000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        // As a daemon, the thread does not keep the JVM alive after the application exits.
        thread.setDaemon(true);
        Platform.runLater(thread::start);
    }

    /**
     * URL-encodes the search text as UTF-8, for example "a&b" becomes "a%26b". On any exception it
     * logs and returns an empty string.
     */
    private String search_queries() {
        try {
            String search_needle = searchTF.getText();

            return URLEncoder.encode(search_needle, "UTF-8");
        } catch (Exception ex) {
            Logger.getLogger(Api.class.getName()).log(Level.SEVERE, null, ex);
            POSLOGGER.getInstance().log(this.getClass(), ex.getMessage(), Priority.ERROR, ex);
        }

        return "";
    }

    @FXML
    private void search() {
        try {
            String needle = search_queries();

            Api.getInstance().getSearchOrders(orderList, needle, isCashier);
            // Reset before each recount. Example: totals "100" and "25.5" give "Totals: KShs
            // 125.5". A total that is not numeric throws and is caught below, and the label is
            // left unchanged.
            totals=0;
            for (Order o : orderList) {
                totals += Double.parseDouble(o.getTotal());
            }
            // The label is updated through runLater because search may be running on the refresh
            // thread.
            Platform.runLater(() -> amountLabel.setText("Totals: KShs " + Double.toString(totals)));

        } catch (Exception ex) {
            POSLOGGER.getInstance().log(this.getClass(), ex.getMessage(), Priority.ERROR, ex);
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
        }

    }

    private void showOrderProducts(Order order) {
        try {


            boolean searchOpen = new MenuSearchOrderProducts().Search(searchTF.getScene().getWindow(), order);
            if (searchOpen) {
                search();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.getLogger(MenuSearchOrderController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void close() {
        ((Stage) searchTF.getScene().getWindow()).fireEvent(new WindowEvent(null, WindowEvent.WINDOW_CLOSE_REQUEST));
        thread.stop();
    }
}
