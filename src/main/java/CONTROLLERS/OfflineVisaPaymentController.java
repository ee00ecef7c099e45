/*
 * Collects an offline Visa payment in a dialog and adds it to the owning OfflineVisaPayment
 * screen. finish() validates the amount and transaction id, adds the amount to the screen's amount
 * field and sets the Visa offline payment option. It then creates a visa_vcard record, links the
 * fetched payment id to the transaction and closes the window. getInstance() must run first,
 * because it sets the static offlineVisaPayment that finish() and sum_up() read. initialize()
 * restricts the amount field to digits and one dot, and fetches payment methods when none are
 * loaded.
 */
package CONTROLLERS;

import API.Api;

import HELPERS.MyPreferences;

import MODELS.PaymentMethod;
import MODELS.Product;
import MODELS.mpesa_vcard;
import MODELS.visa_vcard;

import POS.OfflineVisaPayment;

import com.jfoenix.controls.JFXTextField;

import java.awt.Toolkit;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

public class OfflineVisaPaymentController implements Initializable {

    @FXML
    private TextField total_lbl;
    @FXML
    private JFXTextField trans_id_txt;
    @FXML
    private JFXTextField msisdn_txt;

    /**
     * One field shared across instances; each getInstance() call overwrites it with a new screen
     * object.
     */
    private static OfflineVisaPayment offlineVisaPayment;
    /**
     * When true, the transaction's payment options are not changed, but the payment is still
     * created and linked.
     */
    public boolean openedFromModal;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Registered as a filter on KEY_TYPED so rejected characters are consumed before the field
        // inserts them.
        total_lbl.addEventFilter(KeyEvent.KEY_TYPED, this::NumberOnly);
        // Payment methods are loaded only when the shared list is empty, since the loop in
        // finish() needs them.
        if (MyPreferences.payments.isEmpty()) {
            new Api().fetchPayments();
        }
    }

    @FXML
    private void finish() {
        // The msisdn field is not required; only the amount and transaction id must be filled.
        if (!total_lbl.getText().isEmpty() && !trans_id_txt.getText().isEmpty()) {
            Toolkit.getDefaultToolkit().beep();
            offlineVisaPayment.amt_lbl.setText(sum_up());
            // Firing a synthetic END release on amt_lbl makes that field's key handlers run
            // against the updated total.
            KeyEvent ke = new KeyEvent(KeyEvent.KEY_RELEASED, KeyCode.END.toString(),
                    KeyCode.END.toString(), KeyCode.END,
                    false, false, false, false);
            KeyEvent.fireEvent(offlineVisaPayment.amt_lbl, ke);


            // The first method whose name contains either casing of "Visa Offline" wins, and the
            // loop then breaks.
            for (PaymentMethod pay : MyPreferences.payments) {
                if (pay.getName().contains("Visa Offline") || pay.getName().contains("VISA OFFLINE")) {
                    if (!openedFromModal) {
                        offlineVisaPayment.trans.setPaymentOptions(pay.getName(), total_lbl.getText());
                    }
                    break;
                }
            }

            // The record is built from the three fields, and the most recent Visa payment for that
            // msisdn is then fetched to obtain its id.
            visa_vcard payment = new visa_vcard();
            payment.setMsisdn(msisdn_txt.getText());
            payment.setTrans_amount(total_lbl.getText());
            payment.setTrans_id(trans_id_txt.getText());
            payment.CreatePayment();

            mpesa_vcard new_payment = new Api().fetchLastVisaPayment(msisdn_txt.getText());
            // A null result or an id already in the Visa id list adds nothing, which keeps the
            // list free of duplicates.
            if (new_payment != null && !offlineVisaPayment.trans.getVisaIds().contains(new_payment.getId())) {
                offlineVisaPayment.trans.getVisaIds().add(new_payment.getId());
            }
            close();
        } else {
            CreateAlert("Input validation", "Please fill in all the fields");
        }
    }

    /**
     * Returns the current screen amount plus the typed one, formatted by Product.formart. For
     * example, 300 already shown and 25.75 typed give 325.75 before formatting. The current amount
     * counts as 0 when getAmount() is empty.
     */
    private String sum_up() {

        double old = 0;
        double New = 0;

        if (!offlineVisaPayment.getAmount().isEmpty()) {
            old = Double.parseDouble(offlineVisaPayment.amt_lbl.getText());
        }
        New = Double.parseDouble(total_lbl.getText());
        System.err.println("Old+new: " + (old + New));
        return Product.formart(old + New);
    }

    @FXML
    private void NumberOnly(KeyEvent e) {
        // Non-digit, non-dot characters beep and are consumed. A dot is also consumed when the
        // field already holds one, so only one decimal point is possible.
        if (!e.getCharacter().matches("[0-9.]")) {
            Toolkit.getDefaultToolkit().beep();
            e.consume();
        } else if (e.getCharacter().equals(".") && total_lbl.getText().contains(".")) {
            e.consume();
        }
    }

    @FXML
    private void close() {

        ((Stage) total_lbl.getScene().getWindow()).close();


        try {
            this.finalize();
        } catch (Throwable ex) {
            Logger.getLogger(OfflineVisaPaymentController.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Replaces the static screen reference with a new OfflineVisaPayment and returns it; the
     * dialog's later writes go to this object.
     */
    public static OfflineVisaPayment getInstance() {
        offlineVisaPayment = new OfflineVisaPayment();
        return offlineVisaPayment;
    }

    /**
     * Blocks on a modal warning until it is closed.
     */
    private void CreateAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(title);
        alert.setHeaderText(message);
        alert.showAndWait();
    }
}
