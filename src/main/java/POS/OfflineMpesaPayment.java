/*
 * Opens the OfflineMpesaPayment view in a modal, undecorated window that a given window owns, and
 * returns without waiting for it to close. Each main overload records the owner and the caller's
 * amount field, and optionally the name field or the opened-from-payment-modal flag. It then calls
 * start and afterwards stores the order and the points. start uses show, not showAndWait, so the
 * window is already open when trans and points are assigned. getAmount reads the caller's amount
 * field directly.
 */
package POS;

import CONTROLLERS.OfflineMpesaPaymentController;

import HELPERS.MyPreferences;

import MODELS.Order;

import java.io.IOException;

import javafx.application.Application;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class OfflineMpesaPayment extends Application {

    private Window parent;
    public String amount = "";
    /**
     * This is the caller's own TextField, not a copy, so getAmount sees any edits made to it
     * later.
     */
    public TextField amt_lbl;
    public TextField name_lbl;
    public Order trans;
    public double points = 0d;
    public boolean isFromPaymentModal = false; // whether opened from the payment modal

    @Override
    public void start(Stage primaryStage) throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("VIEWS/OfflineMpesaPayment.fxml"));
        Parent root = loader.load();
        Scene scene = new Scene(root);
        primaryStage.setScene(scene);
        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.setResizable(false);
        primaryStage.setResizable(false);
        primaryStage.setIconified(false);
        // initOwner accepts null, so a missing parent leaves the window without an owner.
        primaryStage.initOwner(parent);
        primaryStage.initModality(Modality.APPLICATION_MODAL);
        // With no parent there is no window to forward events to, so the filter is added only when
        // a parent exists.
        if (parent != null) {
            primaryStage.addEventFilter(Event.ANY, (e) -> {
                if (!e.getEventType().equals(WindowEvent.WINDOW_CLOSE_REQUEST)) {
                    parent.fireEvent(e);
                }
            });
        }
        MyPreferences.getInstance().changeTheme(root, scene);
        ((OfflineMpesaPaymentController) loader.getController()).openedFromModal = isFromPaymentModal;
        // show returns at once, so each main overload continues while the window is still open.
        primaryStage.show();

    }
    
    public void main(Window parent, TextField amt, TextField name, Order trans,double points) throws IOException {
        this.parent = parent;
        this.amt_lbl = amt;
        this.name_lbl = name;
        this.start(new Stage());
        // These assignments happen after the window is already showing.
        this.trans = trans;
        this.points = points;

    }
    
    /**
     * Leaves name_lbl untouched; on a new instance it stays null.
     */
    public void main(Window parent, TextField amt, Order trans,double points) throws IOException {
        this.parent = parent;
        this.amt_lbl = amt;
        this.start(new Stage());
        this.trans = trans;
        this.points = points;
    }

    public void main(Window parent, TextField amt, Order trans,double points, boolean fromPaymentModal) throws IOException {
        // Must be set before start, which copies the flag into the controller; the other overloads
        // leave it at its current value, false by default.
        this.isFromPaymentModal = fromPaymentModal;
        this.parent = parent;
        this.amt_lbl = amt;
        this.start(new Stage());
        this.trans = trans;
        this.points = points;
    }

    /**
     * Requires a main overload to have run first; otherwise amt_lbl is null.
     */
    public String getAmount() {
        return amt_lbl.getText();
    }
}
