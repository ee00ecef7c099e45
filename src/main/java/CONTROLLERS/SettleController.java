/*
 * Settles an order: the cashier picks a payment type and types the amount paid, and the screen
 * keeps change and the balance field in step with the bill held in tendered. Choosing a non-cash
 * type opens a matching payment dialog that writes into the amount field, and addpayment records
 * split payments. complete and completeAndLock copy the final amount, change and customer onto
 * order, set successFlag and close the window. initialize defers its setup, which reads tendered
 * and order, to a later pulse, and creditSale hands the order to the credit settlement flow
 * instead.
 */
package CONTROLLERS;

import API.Api;

import HELPERS.CreateAlert;
import HELPERS.CustomerAutocomplete;
import HELPERS.Logging;
import HELPERS.MyPreferences;
import HELPERS.POSLOGGER;

import MODELS.Customer;
import MODELS.Order;
import MODELS.PaymentMethod;

import POS.PaidPayment;
import POS.Settle;
import POS.SettleCredit;
import POS.payment;
import POS.visaPayment;

import com.jfoenix.controls.JFXButton;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.apache.log4j.Priority;

public class SettleController implements Initializable {

    /**
     * tendered is the bill total to cover; change is the amount paid minus tendered, recomputed by
     * calculate, and stays negative while money is still owed.
     */
    public double tendered, change;
    public Order order;
    /**
     * Set only when complete or completeAndLock finish, so a completed sale can be told apart from
     * a window that was just closed.
     */
    public boolean successFlag = false;
    /**
     * True once the amount typed before the first added payment has been accounted for, which
     * stops complete and completeAndLock from recording it as a CASH option a second time.
     */
    public boolean initialPaymentOptionSet = false;
    /**
     * Guards addpayment so only the first successful added payment decides
     * initialPaymentOptionSet.
     */
    public boolean addedPaymentOption = false;

    /**
     * Passed to the payment dialogs; addpayment resets it to zero when a points or loyalty type is
     * selected.
     */
    private double myPoints = 0.00;

    @FXML
    private ComboBox type;
    @FXML
    private ComboBox customerCbx;
    @FXML
    private TextField amount;
    @FXML
    private TextField balance;
    @FXML
    private Label tendered_lbl;
    @FXML
    private JFXButton add_pay;
@FXML private StackPane stackPane;

    Logging logger = new Logging();


    private ObservableList<Customer> customerdata
            = FXCollections.observableArrayList();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // A KEY_TYPED filter runs before the text field inserts the character, so a consumed key
        // never reaches the text.
        amount.addEventFilter(KeyEvent.KEY_TYPED, this::NumbersOnly);
        Api.getInstance().getCustomers(customerdata);
        customerCbx.setItems(customerdata);   
        new CustomerAutocomplete<>(customerCbx, customerdata);
        // Deferred to a later pulse, so the code below reads tendered and order only after
        // initialize has returned.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                
                  // The cache is checked twice: once to decide whether to fetch, and again after
                  // the fetch to see whether anything arrived.
                  if (MyPreferences.payments.isEmpty()) {
                    Api api = new Api();
                        api.fetchPayments();

                } 
                if (MyPreferences.payments.isEmpty()){
                    // no payment methods from the server: fall back to the defaults
                    type.getItems().setAll("CASH", "VISA", "VISA OFFLINE", "MPESA", "MPESA OFFLINE");
                    MyPreferences.payments.add(new PaymentMethod("1","CASH","CASH"));
                    MyPreferences.payments.add(new PaymentMethod("2","VISA","VISA"));
                    MyPreferences.payments.add(new PaymentMethod("3","VISA OFFLINE","VISA OFFLINE"));
                    MyPreferences.payments.add(new PaymentMethod("4","MPESA","MPESA"));
                    MyPreferences.payments.add(new PaymentMethod("5","MPESA OFFLINE","MPESA OFFLINE"));
                }
                else{
                   // Names are upper-cased so the listener's tests against "CASH", "VISA" and
                   // "MPESA" match whatever case the server sends.
                   MyPreferences.payments.stream().forEach((pay) -> {
                       type.getItems().add(pay.getName().toUpperCase());
                    });
                }              
                // Selecting index 0 before the listener is added means the starting selection
                // opens no dialog; the second select(0) below changes nothing, so it does not fire
                // the listener either.
                type.getSelectionModel().select(0);
                type.valueProperty().addListener(new ChangeListener() {

                    @Override
                    public void changed(ObservableValue ov, Object t, Object t1) {
                        // Only a non-cash choice opens a dialog; the offline names are tested
                        // first because "VISA OFFLINE" also contains "VISA", and any other name,
                        // such as a points type, falls through to the last branch and opens
                        // payment.
                        if (!t1.equals("CASH")) {
                            try {
                                if (t1.toString().contains("MPESA OFFLINE")) {
                                    OfflineMpesaPaymentController.getInstance().main(amount.getScene().getWindow(), amount, POS.Settle.order, myPoints);//MPESA

                                } else if (t1.toString().contains("VISA OFFLINE")) {
                                    OfflineVisaPaymentController.getInstance().main(amount.getScene().getWindow(), amount, POS.Settle.order, myPoints);//Visa

                                } else if (t1.toString().contains("VISA")) {
                                    visaPayment p = new visaPayment();//Visa
                                    p.main(amount.getScene().getWindow(), t1.toString(), amount, POS.Settle.order);

                                } else {
                                    payment p = new payment();//MPESA
                                    p.main(amount.getScene().getWindow(), t1.toString(), amount, POS.Settle.order);
                                }

                            } catch (IOException ex) {
                                POSLOGGER.getInstance().log(SettleController.class, ex.getMessage(), Priority.FATAL, ex);
                                Logger.getLogger(SettleController.class.getName()).log(Level.SEVERE, null, ex);
                                // When a dialog fails to load, the combo goes back to its first
                                // entry so the cashier is not left on a type whose dialog never
                                // opened.
                                type.getSelectionModel().select(0);
                            }

                        }

                    }
                });;

                type.getSelectionModel().select(0);
                tendered_lbl.setText(new MyPreferences().formart_2dp(tendered));
              
                // Running calculate here sets the balance and the add-payment button for the
                // starting amount; with tendered 450 and an empty field, the field becomes "0.00"
                // and change becomes -450.
                calculate();
                amount.requestFocus();
            }
        });
    }

    /**
     * Complete transaction *
     */
    @FXML
    private void complete() {
        // Example: tendered 450 with amount "500" gives change 50 and the sale completes; "400"
        // gives -50 and only the alert appears.
        if (change < 0) {
            new CreateAlert().CreateAlert("Amount Paid not enough", "Error", Alert.AlertType.ERROR);
            return;
        } else {

            // When no earlier amount has been recorded and the type is CASH, the typed amount
            // becomes the CASH payment option; for other types nothing is added here.
            if (!initialPaymentOptionSet) {
                String selectedOption = type.getSelectionModel().getSelectedItem().toString();
                if (selectedOption.equals("CASH")) {
                    order.setPaymentOptions(selectedOption, amount.getText());
                }
            }
            // The customer is optional; the order keeps its current name when none is selected.
            if (customerCbx.getSelectionModel().getSelectedItem() != null) {
                String customer = customerCbx.getSelectionModel().getSelectedItem().toString();
                System.err.println("customer name " + customer);
                order.setCustomerName(customer);
            }
            order.setPaid(Double.parseDouble(amount.getText()));
            order.setChange(change);
            order.setComplete(true);

            // Set before close so the flag is already true when the window's closing is observed.
            successFlag = true;

            close();
            String waiter = MyPreferences.getInstance().getWaiter().getName();
            logger.info("Order " + order.getId() + " sale completed by " + waiter);
        }
    }

    @FXML
    private void completeAndLock() {
        if (change < 0) {
            new CreateAlert().CreateAlert("Amount Paid not enough", "Error", Alert.AlertType.ERROR);
            return;
        } else {

            if (!initialPaymentOptionSet) {
                String selectedOption = type.getSelectionModel().getSelectedItem().toString();
                if (selectedOption.equals("CASH")) {
                    order.setPaymentOptions(selectedOption, amount.getText());
                }
            }
            if (customerCbx.getSelectionModel().getSelectedItem() != null) {
                String customer = customerCbx.getSelectionModel().getSelectedItem().toString();
                order.setCustomerName(customer);
            }
            order.setPaid(Double.parseDouble(amount.getText()));
            order.setChange(change);
            order.setComplete(true);
             order.setCompleteAndLock(true);
            successFlag = true;

            close();

            String waiter = MyPreferences.getInstance().getWaiter().getName();
            logger.info("Order " + order.getId() + " sale completed and locked by " + waiter);
        }
    }


    /**
     * Close window *
     */
    @FXML
    private void close() {
        ((Stage) type.getScene().getWindow()).close();
    }

    @FXML
    private void NumbersOnly(KeyEvent e) {

        String cha = e.getCharacter();

        if (!cha.matches("[0-9.]")) {
            e.consume();
            return;
        }

        if (((TextField) e.getSource()).getText().contains(".")) {
            /*If DOT is present disable DOT key */
            if (cha.equals(".")) {
                e.consume();
            }
        }

    }

    /**
     * Calculate Bill *
     */
    @FXML
    private void calculate() {

        // An empty field or a lone dot would make parseDouble throw, so the field is reset to
        // "0.00" and selected for overtyping, and the split-payment state is cleared as if
        // starting over.
        if (amount.getText().isEmpty() || amount.getText().equals(".")) {
            amount.setText("0.00");
            amount.selectAll();
            initialPaymentOptionSet = false;
            addedPaymentOption = false;
            order.paymentOptions = "";
        }

        double paid = Double.parseDouble(amount.getText());
        // Example: tendered 1000 and paid 600 give change -400, which puts the "postive" class on
        // balance and shows the add-payment button; paid 1200 gives 200, the "negative" class and
        // a hidden button.
        change = paid - tendered;
        if (change >= 0) {
            // Each class is removed before the other is added so the field carries only one of the
            // two.
            balance.getStyleClass().remove("postive");
            balance.getStyleClass().add("negative");
            add_pay.setVisible(false);
        } else {
            balance.getStyleClass().remove("negative");
            balance.getStyleClass().add("postive");
            add_pay.setVisible(true);
        }
        balance.setText(new MyPreferences().formart_2dp(change));
    }

    /**
     * split*
     */
    @FXML
    private void split() {
    }

    /**
     * add payment*
     */
    @FXML
    private void addpayment() throws IOException {
        
        String newValue = type.getSelectionModel().getSelectedItem().toString();
        
        if (newValue.contains("POINTS") || newValue.contains("LOYALTY")) {
               myPoints = 0.00;

            }
        // The amount is captured before the dialog so a change in it shows that the dialog
        // actually recorded a payment.
        String initialAmount = amount.getText();
       // Goes on only when the dialog reports success, no payment was added before, and the amount
       // field's value differs from what it held before.
       if (AddpaymentController.getInstance().mainWindow(amount.getScene().getWindow(), amount, POS.Settle.order, myPoints)
                && !addedPaymentOption && Double.parseDouble(initialAmount) != Double.parseDouble(amount.getText())) {
addedPaymentOption = true;
            // "0.00".contains is a substring test, so "0", "0.0" and "0.00" all count as nothing
            // entered; any other amount, e.g. "250", is recorded as a CASH option when CASH is
            // selected and marks the initial amount as handled.
            if (!"0.00".contains(initialAmount)) {
                if (newValue.equals("CASH")) {
                    order.setPaymentOptions(newValue, initialAmount);
                }
                initialPaymentOptionSet = true;
            } else {
                initialPaymentOptionSet = false;
            }
        }
    }

    private void CreateAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(title);
        alert.setHeaderText(message);
        alert.showAndWait();
    }

    @FXML
    private void viewPayments() {
        order.getPaymentOptions();
        new PaidPayment().launch(amount.getScene().getWindow(), order);
    }
    
    @FXML
    private void creditSale(){
         // The confirmation is shown inside stackPane; on yes this window closes first and the
         // credit flow runs on a later pulse.
         boolean creditStatusTrue
                    = new CreateAlert().materialAlertConfirm(stackPane, "Settle Order " + order.getId()+ " as a Credit Sale?", "Credit Sale");
          if (creditStatusTrue) {
             close();
                Platform.runLater(() -> {    
        SettleCredit settleCredit = new SettleCredit();
        // The credit window opens over Settle.parent; only a true result marks the order complete,
        // flags it as a credit sale and places it.
        boolean isComplete = settleCredit.run(Settle.parent, order);

        if (isComplete) {
            order.setComplete(true);
            order.setCreateCredit(true);
            order.PlaceOrder();

            boolean printReceipt = new CreateAlert().CreateConfirmDialog("Order has been settled as a credit sale successfully!\nWould you like to print receipt?", "ORDER SETTLED AS CREDIT");
            if (printReceipt) {
                order.PrintReceipt();
            }
            // When the credit form set completeAndLock, the parent settle stage closes and the
            // home tabs lock the system.
            if (order.isCompleteAndLock()) {
                ((Stage) Settle.parent).close();
                Home_TabsController.instance.LockSystem();
            }
        }          
          
     
                });
          }      
    }

}
