/*
 * Shows the add-payment dialog as an undecorated, application-modal window owned by a
 * caller-supplied window, and blocks until it closes. The entry methods store the parent, text
 * fields, order and points in public fields and call start. start loads the view, applies the
 * theme and relays events to the parent. mainWindow returns the controller's wasOpened flag as
 * read after the dialog closed.
 */
package POS;

import CONTROLLERS.AddpaymentController;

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

public class AddPayment extends Application {

    private Window parent;
    public TextField amt_lbl;
    public TextField name_lbl;
    public Order trans;
    public double points = 0d;
    private boolean wasOpened = false;

    @Override
    public void start(Stage primaryStage) throws IOException {
        //initialize the fxml loader
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("VIEWS/AddPayment.fxml"));
        //load the view in the memory
        Parent root = loader.load();
        //load the controller in the memory
        AddpaymentController controller = loader.getController();
        Scene scene = new Scene(root);
        primaryStage.setScene(scene);
        // initStyle, initOwner and initModality must run before the stage is first shown, since
        // JavaFX rejects them afterwards with IllegalStateException.
        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.setResizable(false);
        primaryStage.setResizable(false);
        primaryStage.setIconified(false);
        primaryStage.initOwner(parent);
        primaryStage.initModality(Modality.APPLICATION_MODAL);
        //forward every event except close requests to the parent window
        primaryStage.addEventFilter(Event.ANY, e -> {
            if (!e.getEventType().equals(WindowEvent.WINDOW_CLOSE_REQUEST)) {
                // parent must already be set by one of the entry methods, because each relayed
                // event dereferences it.
                parent.fireEvent(e);
            }
        });
        // set theme use
        MyPreferences.getInstance().changeTheme(root, scene);
        //show the window
        primaryStage.showAndWait();
        // showAndWait blocks until the dialog closes, so this copies the controller's final
        // wasOpened value.
        wasOpened = controller.wasOpened;

    }

    public void main(Window parent, TextField amt, TextField name, Order trans, double points) throws IOException {
        this.parent = parent;
        this.amt_lbl = amt;
        this.name_lbl = name;
        this.start(new Stage());
        this.trans = trans;
        this.points = points;
    }

    public void main(Window parent, TextField amt, Order trans, double points) throws IOException {
        this.parent = parent;
        this.amt_lbl = amt;
        this.start(new Stage());
        this.trans = trans;
        this.points = points;
    }


    /**
     * Stores every argument before opening the dialog, then returns the wasOpened flag that start
     * copied from the controller.
     */
    public boolean mainWindow(Window parent, TextField amt, Order trans, double points) throws IOException {
        this.parent = parent;
        this.amt_lbl = amt;
        this.trans = trans;
        this.points = points;

        this.start(new Stage());
        return wasOpened;
    }

    /**
     * Reads the current text of the field the caller passed in.
     */
    public String getAmount() {
        return amt_lbl.getText();
    }

}
