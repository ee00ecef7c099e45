/*
 * Lists the payments already recorded on PaidPayment.order in a table of method name and amount.
 * The order's payment options string is split on commas into id:amount entries. Each id is matched
 * against MyPreferences.payments to get the display name.
 */
package CONTROLLERS;

import HELPERS.MyPreferences;

import MODELS.PaymentMethod;
import MODELS.PaymentPaid;

import POS.PaidPayment;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

/**
 * FXML Controller class
 *
 */
public class PaidPaymentController implements Initializable {

    @FXML
    TableView paymentsTV;
    /**
     * Bound to the table in initialize(), so each row added there appears at once.
     */
    private ObservableList<PaymentPaid> payments = FXCollections.observableArrayList();

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        paymentsTV.setItems(payments);
        String options = PaidPayment.order.getPaymentOptions();

        if (!options.isEmpty()) {

            // For example, "3:200,5:50" gives rows for ids 3 and 5 with amounts 200 and 50, when
            // those ids exist. Empty pieces, such as one left by a trailing comma, are skipped.
            for (String opt : options.split(",")) {
                if (!opt.isEmpty()) {
                    // With no payment methods loaded, no entry can be named, so initialization
                    // ends here with the table empty.
                    if (MyPreferences.payments.isEmpty()) {
                        return;
                    }

                    for (PaymentMethod pm : MyPreferences.payments) {
                        // An unknown id adds no row; an id matching several methods adds one row
                        // per match.
                        if (opt.split(":")[0].equals(pm.getId())) {
                            payments.add(new PaymentPaid(pm.getName(), opt.split(":")[1]));
                        }
                    }
                }
            }
        }

    }

    @FXML
    private void close() {

        ((Stage) this.paymentsTV.getScene().getWindow()).close();

    }
}
