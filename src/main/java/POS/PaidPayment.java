/*
 * Shows the PaidPayment view, titled "Added Payments", in an undecorated, non-resizable window and
 * blocks until it closes. The launch instance method stores the owner and puts the order in a
 * static field, then calls start. start passes nothing to the controller itself; the order is left
 * only in the static field.
 */
package POS;

import HELPERS.MyPreferences;
import HELPERS.POSLOGGER;

import MODELS.Order;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.apache.log4j.Priority;

public class PaidPayment extends Application {

    private Window Parent;
	/**
	 * Static, so each launch call replaces it for every instance.
	 */
	public static Order order;

    @Override
    public void start(Stage primaryStage) throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("VIEWS/PaidPayment.fxml"));
        Parent root = loader.load();

        Scene scene = new Scene(root);
        MyPreferences.getInstance().changeTheme(root, scene);
        primaryStage.setTitle("Added Payments");
        primaryStage.setScene(scene);
        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.initOwner(Parent);
        primaryStage.setResizable(false);
        primaryStage.showAndWait();
    }

    /**
     * Standard JavaFX entry point: Application.launch creates a new instance and calls start with
     * its primary stage, so Parent is null and the window has no owner.
     */
    public static void main(String[] args) {
        launch(args);
    }

    /**
     * Overloads the static launch(String...) by its parameter types and runs on the caller's
     * thread, blocking in showAndWait.
     */
    public void launch(Window parent, Order order ) {
        this.Parent = parent;
		PaidPayment.order = order;
        try {
            this.start(new Stage());
        } catch (Exception ex) {
            ex.printStackTrace();
            // A failure is printed and logged as FATAL, and nothing is returned to the caller.
            POSLOGGER.getInstance().log(PaidPayment.class, ex.getMessage(), Priority.FATAL, ex);
        }

    }

}
