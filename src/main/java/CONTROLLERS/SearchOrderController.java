/*
 * Lists restaurant orders in a table filtered by search text, selected sale point and order
 * status, and keeps that list refreshed. initialize binds the table to orderList, fills the status
 * and sale point combo boxes, runs one search, then starts a daemon thread that repeats the search
 * every 90 seconds. Each search turns the three filters into a query string and hands it, with
 * orderList and the credit flag, to Api. Changing either combo box, or closing an order's detail
 * window with a true result, triggers another search. Double-clicking a row opens that detail
 * window.
 */
package CONTROLLERS;

import API.Api;

import HELPERS.MyPreferences;
import HELPERS.POSLOGGER;

import MODELS.Order;
import MODELS.Point;

import POS.searchOrderProducts;

import com.jfoenix.controls.JFXComboBox;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import org.apache.log4j.Priority;

public class SearchOrderController implements Initializable {

    /**
     * Backing list of the order table; search passes this same instance to Api.getRestaurantOrders
     * on every run.
     */
    private ObservableList<Order> orderList = FXCollections.observableArrayList();
    /**
     * Sale points fetched from the server. search_queries and showOrderProducts index it with the
     * sale point combo's selected index, so the two line up only once the combo shows this list.
     */
    private ObservableList<Point> sale_points = FXCollections.observableArrayList();
    @FXML
    private TextField searchTF;
    @FXML
    private TableView InvoiceTV;
    @FXML
    private Label topLabel;
    @FXML
    private JFXComboBox status;
    @FXML
    private JFXComboBox sale_point;

    public Order selectedOrder;
    /**
     * Passed unchanged to Api.getRestaurantOrders on every search.
     */
    public boolean credit;
    /**
     * Background poller, started in initialize and stopped in close.
     */
    private Thread thread = null;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
                //Fill tables with current open orders
                InvoiceTV.setItems(orderList);
                // Each row opens its order's products on a double click. The isEmpty check skips
                // the blank filler rows that a TableView draws below its data.
                InvoiceTV.setRowFactory(tv -> {
                    TableRow<Order> row = new TableRow();
                    row.setOnMouseClicked(event -> {
                        if (event.getClickCount() > 1 && (!row.isEmpty())) {
                            //Navigate to Order Products upon double click
                            showOrderProducts(row.getItem());
                        }
                    });
                    return row;
                });
                //Trigger serach to fetch all records
                setUpStatus();
                // Both combo boxes must be filled and have a selection before search runs, because
                // search_queries reads their selected indexes.
                setUpSalePoints();
                search();
                
                
               // The poller runs search, sleeps 90000 ms (90 s) and repeats. Its first pass
               // repeats the search just made above. An interrupt during the sleep ends the
               // thread.
               thread = new Thread(()->{
                    while (true) {
                        search();
                        try{
                             Thread.sleep( 90000 );
                        }catch(InterruptedException e){
                            e.printStackTrace();
                            return;
                        }                        
                        // Checked after each sleep, so once the window is no longer showing the
                        // loop ends before another search.
                        if (!searchTF.getScene().getWindow().isShowing()) {
                            return;
                        }
                    }
                });
               
                // Make it a daemon thread
                thread.setDaemon(true);
                thread.start();

    }
    /**
     * Builds the query for Api from the search text, the selected sale point and the selected
     * status. The text and the lower-cased status are URL-encoded as UTF-8, so spaces become '+'.
     * The point id and point value are appended as they are. Example: text "a b", point id 3 and
     * status "Not Ready" give "a+b&counter=3&point=...&status=not+ready". Any exception, such as
     * an index out of range when sale_points is empty or nothing is selected, is logged and yields
     * "".
     */
    private String search_queries() {
        try {
            String search_needle = searchTF.getText();
            final Point point = sale_points.get(sale_point.getSelectionModel().getSelectedIndex());
            String order_status = ((String) status.getItems().get(status.getSelectionModel().getSelectedIndex())).toLowerCase();
            return URLEncoder.encode(search_needle, "UTF-8") + "&counter=" + point.getId()
            + "&point=" + point.getPoint()+"&status="+URLEncoder.encode(order_status, "UTF-8");
        } catch (Exception ex) {
            Logger.getLogger(Api.class.getName()).log(Level.SEVERE, null, ex);
            POSLOGGER.getInstance().log(this.getClass(), ex.getMessage(), Priority.ERROR, ex);
            return "";
        }
    }

    @FXML
    private void search() {
            // Runs both on the FX thread (initialize, combo listeners) and on the poller thread.
            // Errors are logged and not rethrown, so the poller loop keeps going.
            try {
                String needle = search_queries();
                Api.getInstance().getRestaurantOrders(orderList, needle, this.credit);
            } catch (Exception ex) {
                POSLOGGER.getInstance().log(this.getClass(), ex.getMessage(), Priority.ERROR, ex);
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            }
    }

    @FXML
    private void showOrderProducts(Order order) {
       
        // Opens the products window for the double-clicked order, passing the owner window and the
        // selected sale point's name. A true return from Search triggers a fresh search of the
        // order list.
        try {
            String pointName = sale_points.get(sale_point.getSelectionModel().getSelectedIndex()).getName();
            boolean searchOpen = new searchOrderProducts().Search(searchTF.getScene().getWindow(), order,pointName); 
            if(searchOpen) search();
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.getLogger(SearchOrderController.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }

    @FXML
    private void close() {
        ((Stage) searchTF.getScene().getWindow()).fireEvent(
                new WindowEvent(
                        null,
                        WindowEvent.WINDOW_CLOSE_REQUEST));
        // Sends a close request rather than closing the stage directly, so close-request handlers
        // on the stage run; then stops the poller thread.
        thread.stop();
        
    }
    
    /**
     * Fills the status combo with four fixed labels and selects the first. The selected label,
     * lower-cased, becomes the status filter in search_queries.
     */
    private void setUpStatus(){
        
                status.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
                    @Override
                    public ListCell<String> call(ListView<String> listView) {

                        return new ListCell<String>() {

                            @Override
                            protected void updateItem(String item, boolean empty) {
                                super.updateItem(item, empty);

                                if (item != null) {
                                    setText(item);
                                } else {
                                    setText(null);
                                }
                            }
                        };
                    }
                });
                status.setButtonCell(new ListCell<String>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);

                        if (item != null) {
                            setText(item);
                        } else {
                            setText(null);
                        }
                    }
                });
                status.getItems().add("Not Ready");
                status.getItems().add("Ready");
                status.getItems().add("Not Collected");
                status.getItems().add("Collected");
                // Index 0, "Not Ready", is the default filter.
                status.getSelectionModel().select(0);
                // Attached after select(0), so the initial selection starts no search; each later
                // change does.
                status.valueProperty().addListener(new ChangeListener<String>() {
                    @Override
                    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                        String statusValue = newValue;
                        search();
                    }
                });
    }
    /**
     * Shows sale points by name, both in the dropdown list and on the combo button.
     */
    private void setUpSalePoints() {
                sale_point.setCellFactory(new Callback<ListView<Point>, ListCell<Point>>() {
                    @Override
                    public ListCell<Point> call(ListView<Point> listView) {

                        return new ListCell<Point>() {

                            @Override
                            protected void updateItem(Point item, boolean empty) {
                                super.updateItem(item, empty);

                                if (item != null) {
                                    setText(item.getName());
                                } else {
                                    setText(null);
                                }
                            }
                        };
                    }
                });
                sale_point.setButtonCell(new ListCell<Point>() {
                    @Override
                    protected void updateItem(Point item, boolean empty) {
                        super.updateItem(item, empty);

                        if (item != null) {
                            setText(item.getName());
                        } else {
                            setText(null);
                        }
                    }
                });
                // Before any server data the combo holds only the stored point. It stays that way
                // when the user token is empty or the fetch returns nothing.
                sale_point.getItems().add(MyPreferences.getInstance().getPoint());
                // Sale points are fetched from the server only when the user token is non-empty.
                if (!MyPreferences.getInstance().getUser().getToken().isEmpty()) {
                    Api.getInstance().getSalePoints(sale_points);
                    // When nothing comes back the combo keeps the stored point, but sale_points
                    // stays empty, so search_queries ends in its catch and returns "".
                    if (sale_points.isEmpty()) {
                        Alert alert = new Alert(Alert.AlertType.ERROR);
                        alert.setTitle("Error");
                        alert.setHeaderText("We couldn't fetch sale_points (counters / kitchenss) from the server, Contact admin to register Sale Points");
                        alert.showAndWait();
                    } else {
                        sale_point.setItems(sale_points);
                    }

                }
                Point setPoint = MyPreferences.getInstance().getPoint();
                // The stored index string must parse as an int, or parseInt throws
                // NumberFormatException. Example: "2" selects the third item.
                sale_point.getSelectionModel().select(Integer.parseInt(setPoint.getIndex()));
                // Added after the initial select, so only later changes trigger a search.
                sale_point.valueProperty().addListener(new ChangeListener<Point>() {
                    @Override
                    public void changed(ObservableValue<? extends Point> observable, Point oldValue, Point newValue) {
                        String statusValue = newValue.getName();
                        search();
                    }
                });
    }
    

}
