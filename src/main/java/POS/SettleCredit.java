/*
 * Shows a modal, undecorated dialog for settling an order on credit and returns whether the
 * controller set its success flag. run stores the owner in an instance field and the order in a
 * static field shared by all instances, then calls start. start parses the order total, passes it
 * to the controller as the tendered amount together with the order, blocks in showAndWait and
 * copies successFlag. An IOException while loading is logged, and run then returns false on a new
 * instance.
 */
package POS;

import CONTROLLERS.SettleCreditController;

import HELPERS.MyPreferences;

import MODELS.Order;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class SettleCredit extends Application{
    private double total=0;
    public Window parent;
    /**
     * Static, unlike parent, so a later run on any instance replaces the order that start reads.
     */
    public static Order order;
    private boolean success=false;
    @Override
    public void start(Stage primaryStage) throws IOException {
         FXMLLoader fxmlLoader=new FXMLLoader(getClass().getResource("VIEWS/SettleCredit.fxml"));
        Parent root=fxmlLoader.load();
        SettleCreditController controller=fxmlLoader.getController();
        // A total of "80" gives 80.0 as the tendered amount; a non-numeric total throws
        // NumberFormatException, which run does not catch.
        total=Double.parseDouble(order.getTotal());
        controller.tendered=total;
        controller.order=order;
        Scene scene=new Scene(root);

        MyPreferences.getInstance().changeTheme(root, scene);
        primaryStage.setScene(scene);
        primaryStage.setTitle("Settle");
        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.initModality(Modality.APPLICATION_MODAL);
        primaryStage.initOwner(parent);
        // Blocks here, so the flag read on the next line reflects how the dialog was closed.
        primaryStage.showAndWait();
        success=controller.successFlag;
    }
    
    public boolean run(Window owner,Order items_){
        parent=owner;
        order=items_;
        try {
            this.start(new Stage());
        } catch (IOException ex) {
            Logger.getLogger(SettleCredit.class.getName()).log(Level.SEVERE, null, ex);
        }
        // If start threw, this is the initial false, so a load failure reads the same as an
        // unsettled credit.
        return success;
    }

    
}
