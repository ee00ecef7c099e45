/*
 * Shows an undecorated, screen-sized room order window for one order, owned by the caller's
 * window, and returns the controller's order once it closes. run stores the order, owner and room
 * list, then calls start. start hands these to the RoomController, calls set with the order's
 * products, labels the header with the order id, blocks in showAndWait and reads the order back
 * from the controller. If loading fails, run logs to both loggers and returns the order it was
 * given.
 */
package POS;

import CONTROLLERS.RoomController;

import HELPERS.MyPreferences;
import HELPERS.POSLOGGER;

import MODELS.Order;
import MODELS.Room;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.apache.log4j.Priority;

public class room extends Application {
    private Order order;
    private  Window Parent;
    private ObservableList<Room> rooms;
    @Override
    public void start(Stage primaryStage) throws IOException {
              FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("VIEWS/Room.fxml"));
              Parent root=fxmlLoader.load();
                // The controller's fields are filled after load, so its initialize has already
                // run; set comes last, after Id, order and rooms are in place.
                RoomController controller=fxmlLoader.getController();
                controller.Id=order.getId();
                controller.order=order;
                controller.rooms=rooms;
                controller.set(order.getProducts());
                Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
                // The scene is sized to the AWT screen size; unlike the sibling dialogs the stage
                // is neither full screen nor given a modality, so it keeps the default non-modal
                // behaviour.
                Scene scene=new Scene(root,screen.getWidth(),screen.getHeight());
                MyPreferences.getInstance().changeTheme(root, scene);
                Label l= (Label) root.lookup("#table_lbl");
                // An order with id 12 gives the header "ORDER (@12)".
                l.setText("ORDER (@"+order.getId()+")");
                primaryStage.setTitle("Room Order");
                primaryStage.setScene(scene);
                primaryStage.initStyle(StageStyle.UNDECORATED);
                 primaryStage.initOwner(Parent);
                primaryStage.showAndWait();
                // The controller may have replaced or changed the order, so the result comes from
                // the controller rather than the field passed in.
                order=controller.order;
   }
    public Order run(Order table,Window parent,ObservableList<Room> rooms_){
        order=table;
        this.Parent=parent;
        rooms=rooms_;
        try {
            this.start(new Stage());
        } catch (IOException ex) {
            Logger.getLogger(room.class.getName()).log(Level.SEVERE, null, ex);
            POSLOGGER.getInstance().log(room.class, ex.getMessage(),Priority.ERROR,ex);
        }
        // After a load failure this is still the order passed to run, because start never reached
        // the read-back.
        return order;
    }
    
}
