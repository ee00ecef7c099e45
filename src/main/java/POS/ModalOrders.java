/*
 * Shows a modal, undecorated list of orders so the user can pick one, and returns that pick. main
 * saves the owner, the list and a default order, then calls start. start passes the list to the
 * controller through setOrders, blocks in showAndWait, and then copies the controller's
 * orderToMoveTo. If anything fails first, the error is logged and main returns the default order
 * it was given.
 */
package POS;

import CONTROLLERS.ModalOrdersController;

import HELPERS.MyPreferences;
import HELPERS.POSLOGGER;

import MODELS.Order;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.apache.log4j.Priority;

public class ModalOrders extends Application {

    public static Window parentStage;
    private boolean success;
    public static String option = "";
    private ObservableList<Order> orders;
    private Order orderToMoveTo;

    @Override
    public void start(Stage stage) throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("VIEWS/ModalOrders.fxml"));
        Parent root = loader.load();

        ((ModalOrdersController) loader.getController()).setOrders(orders);

        Scene scene = new Scene(root);
        MyPreferences.getInstance().changeTheme(root, scene);

        stage.setScene(scene);
        stage.initStyle(StageStyle.UNDECORATED);
        stage.setResizable(false);
        stage.setIconified(false);
        stage.initOwner(parentStage);
        stage.initModality(Modality.APPLICATION_MODAL);

        stage.showAndWait();
        // The controller's value always replaces the default, even if that value is null.
        orderToMoveTo = ((ModalOrdersController) loader.getController()).orderToMoveTo;
    }

    /**
     * Ordinary instance method, not the JavaFX entry point; its third argument is what gets
     * returned if start throws before the selection is read.
     */
    public Order main(Window parent, ObservableList<Order> orders, Order orderToMoveTo) {
        try {
            parentStage = parent;
            this.orderToMoveTo = orderToMoveTo;
            this.orders = orders;
            this.start(new Stage());
        } catch (Exception ex) {
            // The error is recorded twice: at SEVERE in java.util.logging and at ERROR in
            // POSLOGGER.
            Logger.getLogger(ModalOrders.class.getName()).log(Level.SEVERE, null, ex);
            POSLOGGER.getInstance().log(this.getClass(), ex.getMessage(), Priority.ERROR, ex);
        }
        return this.orderToMoveTo;
    }
}
