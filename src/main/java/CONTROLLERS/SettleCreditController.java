/*
 * Collects the customer and due date needed to settle an order on credit. initialize shows the
 * total of SettleCredit.order, loads customers into an autocompleting combo and sets the due-date
 * picker to today in yyyy-MM-dd form. complete and completeAndLock both require a customer and a
 * non-negative change before copying customer, due date and the displayed total onto order,
 * setting successFlag and closing the window.
 */
package CONTROLLERS;

import API.Api;
import HELPERS.CreateAlert;
import HELPERS.CustomerAutocomplete;
import HELPERS.Logging;
import HELPERS.MyPreferences;

import MODELS.Customer;
import MODELS.Order;

import POS.SettleCredit;

import com.jfoenix.controls.JFXDatePicker;

import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.util.StringConverter;

public class SettleCreditController implements Initializable {

    /**
     * change starts at 0 and is not recomputed in this class, so the change check passes unless it
     * has been set to a negative value.
     */
    public double tendered, change;
    public Order order;
    /**
     * True only after complete or completeAndLock succeed.
     */
    public boolean successFlag = false;

    private double myPoints = 0.00;

    @FXML
    private ComboBox customerCbx;
    @FXML
    private Label tendered_lbl;

   @FXML private JFXDatePicker dueDate;

    Logging logger = new Logging();


    private ObservableList<Customer> customerdata
            = FXCollections.observableArrayList();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The label text later becomes the paid amount through parseDouble, so it has to hold a
        // plain number for completion to succeed.
        tendered_lbl.setText(SettleCredit.order.getTotal());
        Api.getInstance().getCustomers(customerdata);
        customerCbx.setItems(customerdata);   
        new CustomerAutocomplete<>(customerCbx, customerdata);
        
            // The converter shows and parses dates as yyyy-MM-dd; its initializer block sets the
            // prompt to the lower-case pattern.
            dueDate.setConverter(new StringConverter<LocalDate>() {
                String pattern = "yyyy-MM-dd";
                DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(pattern);

                {
                    dueDate.setPromptText(pattern.toLowerCase());
                }

                @Override
                public String toString(LocalDate localdate) {
                    // A null date renders as an empty field, which is how a cleared picker looks.
                    if (localdate != null) {
                        return dateFormatter.format(localdate);
                    } else {
                        return "";
                    }
                }

                @Override
                public LocalDate fromString(String string) {
                    // Empty text maps to null, a cleared picker; text not matching the pattern
                    // makes LocalDate.parse throw a DateTimeParseException.
                    if (string != null && !string.isEmpty()) {
                        return LocalDate.parse(string, dateFormatter);
                    } else {
                        return null;
                    }
                }
            });
            
             // Defaults to today so a credit sale without a chosen date still carries a due date.
             dueDate.setValue(LocalDate.now());
    
        dueDate.setOnAction((e) -> {
              LocalDate date = dueDate.getValue();
            DateTimeFormatter formatters = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            String formattedString = date.format(formatters);          
        });
    }
    
    /**
     * Complete transaction *
     */
    @FXML
    private void complete() {
        // The customer is checked before the amount, so a missing customer is reported first.
        String customer = null;
            if (customerCbx.getSelectionModel().getSelectedItem() != null) {
                customer = customerCbx.getSelectionModel().getSelectedItem().toString();           
            }
              if (customer == null) {
                    new CreateAlert().CreateAlert("please add the customer", "Error", Alert.AlertType.ERROR);
                        return;
        }
            if (change < 0) {
            new CreateAlert().CreateAlert("Amount Paid not enough", "Error", Alert.AlertType.ERROR);
            return;
        } else {
            
            // Falls back to today when the picker was cleared; either way the date is stored as
            // four-digit year, month and day joined by dashes.
            String dateString = "";
            if(dueDate.getValue() != null){
            LocalDate date = dueDate.getValue();
            dateString = date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            }
            else{
               LocalDate localDate = LocalDate.now();  
             dateString = DateTimeFormatter.ofPattern("yyyy-MM-dd").format(localDate);    
            }
            order.setCreditDueDate(dateString);
            order.setCustomerName(customer);
            // paid is the order total from the label, so a credit sale records the full bill as
            // paid.
            order.setPaid(Double.parseDouble(tendered_lbl.getText()));
            order.setChange(change);
            order.setComplete(true);
            order.setCreateCredit(true);

            successFlag = true;

            close();
            String waiter = MyPreferences.getInstance().getWaiter().getName();
            logger.info("Order " + order.getId() + " sale completed by " + waiter);
        }
    }

    @FXML
    private void completeAndLock() {
        // Same checks as complete, but sets completeAndLock instead of createCredit and detaches
        // the order from its table and room.
        String customer = null;
            if (customerCbx.getSelectionModel().getSelectedItem() != null) {
                customer = customerCbx.getSelectionModel().getSelectedItem().toString();           
            }
              if (customer == null) {
                    new CreateAlert().CreateAlert("please add the customer", "Error", Alert.AlertType.ERROR);
                        return;
        }
            if (change < 0) {
            new CreateAlert().CreateAlert("Amount Paid not enough", "Error", Alert.AlertType.ERROR);
            return;
        } else {

            String dateString = "";
            if(dueDate.getValue() != null){
            LocalDate date = dueDate.getValue();
            dateString = date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            }
            else{
               LocalDate localDate = LocalDate.now();  
             dateString = DateTimeFormatter.ofPattern("yyyy-MM-dd").format(localDate);    
            }
            order.setCreditDueDate(dateString);
            order.setCustomerName(customer);
            order.setPaid(Double.parseDouble(tendered_lbl.getText()));
            order.setChange(change);
            order.setComplete(true);
            order.setCompleteAndLock(true);

            successFlag = true;

            close();
              
            // Removing the order from the table and room order lists means those objects no longer
            // hold it after the sale.
            if(order.getTableObject() != null){
                System.err.println("order room is not null");
                order.getTableObject().getOrders().remove(order);
            }
           if(order.getRoomObject() != null){
                System.err.println("order table is not null");
                order.getRoomObject().getOrders().remove(order);
            }

            String waiter = MyPreferences.getInstance().getWaiter().getName();
            logger.info("Order " + order.getId() + " sale completed and locked by " + waiter);
        }
    }


    /**
     * Close window *
     */
    @FXML
    private void close() {
        ((Stage) customerCbx.getScene().getWindow()).close();
    }

    
    private void CreateAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(title);
        alert.setHeaderText(message);
        alert.showAndWait();
    }
}
