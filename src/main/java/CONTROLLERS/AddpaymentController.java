/*
 * Controls a small dialog that adds one payment line to an AddPayment screen. getInstance creates
 * that AddPayment and keeps it in a static field, which both the combo-box listener and finish
 * read, so it must be called before the dialog is used. initialize fills the payment types from
 * the MyPreferences cache, fetching them or falling back to three defaults. Choosing a type either
 * fills in the loyalty points or opens a card or mobile-money dialog. finish adds the typed amount
 * to the screen's total, fires an END key release on that total field and records the payment
 * option.
 */
package CONTROLLERS;

import API.Api;

import HELPERS.MyPreferences;

import MODELS.PaymentMethod;
import MODELS.Product;

import POS.AddPayment;
import POS.payment;
import POS.visaPayment;

import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

public class AddpaymentController implements Initializable {

    @FXML
    private ComboBox type_cb;
    @FXML
    private TextField total_lbl;

    /**
     * Shared by every dialog instance and replaced on each getInstance call. The listener and
     * finish always act on the most recently created AddPayment.
     */
    private static AddPayment addPayment;
    
    /**
     * Set only when finish records a non-empty amount. The opener can read it to tell a recorded
     * payment from a cancelled dialog.
     */
    public boolean wasOpened = false;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        total_lbl.addEventFilter(KeyEvent.KEY_TYPED, this::NumberOnly);
        // Fetches only when the cache is empty, so later dialogs reuse the loaded list.
        if (MyPreferences.payments.isEmpty()) {
            new Api().fetchPayments();
        }
        // Checked again because the fetch may leave the cache empty. The three defaults are then
        // added both to the combo and to the cache, in the same order.
        if(MyPreferences.payments.isEmpty()){
            type_cb.getItems().setAll("CASH", "VISA", "MPESA");
            MyPreferences.payments.add(new PaymentMethod("1", "CASH", "CASH"));
            MyPreferences.payments.add(new PaymentMethod("2", "VISA", "VISA"));
            MyPreferences.payments.add(new PaymentMethod("3", "MPESA", "MPESA"));
        }else{
            MyPreferences.payments.stream().forEach((pay) -> {
                type_cb.getItems().add(pay.getName().toUpperCase());
            });
        }
            
        // Selecting index 0 before the listener is attached means this first selection opens no
        // payment dialog.
        type_cb.getSelectionModel().select(0);
        type_cb.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue ov, String oldt, String newt) {
                // For points, the available points replace the amount. If there is less than 1
                // point, an alert is shown and the selection resets to the first entry.
                if (newt.contains("POINTS") || newt.contains("LOYALTY")) {
                    double points = addPayment.points;

                    if (points < 1) {
                        CreateAlert("NO ENOUGH POINTS", "Either ustomer is not selected or has no enough points to Redeem");
                        type_cb.getSelectionModel().select(0);
                        return;
                    }
                    total_lbl.setText(points + "");
                } else if (!newt.equals("CASH")) {
                    try {
                        // The offline checks must come before the plain "VISA" test.
                        // contains("VISA") also matches "VISA OFFLINE", which would otherwise open
                        // the online card dialog.
                        if(newt.toString().contains("MPESA OFFLINE")){
                            OfflineMpesaPaymentController.getInstance().main(total_lbl.getScene().getWindow(), total_lbl,addPayment.trans,addPayment.points,true);
                        }else if(newt.toString().contains("VISA OFFLINE")){
                            OfflineVisaPaymentController.getInstance().main(total_lbl.getScene().getWindow(), total_lbl,addPayment.trans,addPayment.points,true);
                        }else if(newt.toString().contains("VISA")){
                            new visaPayment().main(total_lbl.getScene().getWindow(), newt, total_lbl, addPayment.name_lbl, addPayment.trans, true);
                        }else{
                            new payment().main(total_lbl.getScene().getWindow(), newt, total_lbl, addPayment.name_lbl,addPayment.trans,true);
                        }
                    } catch (IOException ex) {
                        Logger.getLogger(SettleController.class.getName()).log(Level.SEVERE, null, ex);
                        type_cb.getSelectionModel().select(0);
                    }

                }
            }
        });
    }

    @FXML
    private void finish() {
        final String newt = type_cb.getSelectionModel().getSelectedItem().toString();
        // Rejects a points amount above the available points. For example, 120 typed against 100
        // points resets the field to "0" and keeps the dialog open.
        if ((newt.contains("POINTS") || newt.contains("LOYALTY")) && !total_lbl.getText().isEmpty() && addPayment.points < Double.parseDouble(total_lbl.getText())) {
            CreateAlert(newt, "Value must be less than or equal to available points");
            total_lbl.setText("0");
        } else {
            if (!total_lbl.getText().isEmpty()) {
                java.awt.Toolkit.getDefaultToolkit().beep();

                addPayment.amt_lbl.setText(sum_up());

                // The synthetic END key release lets any key handlers on amt_lbl react to the new
                // total as if the user had typed it.
                KeyEvent ke = new KeyEvent(KeyEvent.KEY_RELEASED, KeyCode.END.toString(), KeyCode.END.toString(),
                        KeyCode.END, false, false, false, false);
                KeyEvent.fireEvent(addPayment.amt_lbl, ke);
                addPayment.trans.setPaymentOptions(type_cb.getSelectionModel().getSelectedItem().toString(),total_lbl.getText());
                wasOpened = true;
            }
            // The dialog closes even when the amount is empty, in which case nothing is recorded.
            close();
        }
    }

    /**
     * Adds the typed amount to the current total. For example, an existing "150" plus "50" gives
     * 200, formatted by Product.formart. The old value is 0 when the AddPayment amount is empty.
     */
    private String sum_up() {
        double old = 0, New = 0;
        if (!addPayment.getAmount().isEmpty()) {
            old = Double.parseDouble(addPayment.amt_lbl.getText());
        }
        New = Double.parseDouble(total_lbl.getText());
        System.err.println("labels:" + addPayment.getAmount() + " -" + total_lbl.getText());
        System.err.println("Old+new: " + (old + New));
        return Product.formart(old + New);
    }

    @FXML
    private void NumberOnly(KeyEvent e) {
        String value = e.getCharacter();
        if (!value.matches("[0-9.]")) {
            java.awt.Toolkit.getDefaultToolkit().beep();
            e.consume();
        } else if (value.equals(".") && total_lbl.getText().contains(".")) {
            e.consume();
        }
    }

    @FXML
    private void close() {
        Stage s = (Stage) total_lbl.getScene().getWindow();
        s.close();
        try {
            // Any Throwable raised by finalize is logged, not thrown, so close always returns
            // after the window is shut.
            finalize();
        } catch (Throwable ex) {
            Logger.getLogger(AddpaymentController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static AddPayment getInstance() {
        addPayment = new AddPayment();
        return addPayment;
    }

    /**
     * Uses showAndWait, so it blocks the listener or finish until the warning is dismissed.
     */
    private void CreateAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(title);
        alert.setHeaderText(message);
        alert.showAndWait();
    }
}
