/*
 * Shows a near full-screen, undecorated window for one room and returns the room the controller
 * holds when that window closes. launch stores the room, the owner and the list of rooms, then
 * calls start. start sizes the scene, hands the room and the list to the controller, and blocks in
 * showAndWait. It then reads the controller's room back. If start throws, the error is printed and
 * logged as FATAL, and launch returns the last room it stored.
 */
package POS;

import CONTROLLERS.OrderRoomController;

import HELPERS.MyPreferences;
import HELPERS.POSLOGGER;

import MODELS.Room;

import java.awt.Toolkit;
import java.io.IOException;

import javafx.application.Application;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.apache.log4j.Priority;

public class OrderRoom extends Application {

    private Room room;
    private Window Parent;
    private ObservableList<Room> rooms;

    @Override
    public void start(Stage primaryStage) throws IOException {
     FXMLLoader loader = new FXMLLoader(getClass().getResource("VIEWS/OrderRoom.fxml"));
        Parent root = loader.load();
        // The scene takes the full screen width and the height minus 40; for example, a 1920x1080
        // screen gives 1920x1040.
        Scene scene = new Scene(root, Toolkit.getDefaultToolkit().getScreenSize().getWidth(),
                Toolkit.getDefaultToolkit().getScreenSize().getHeight() - 40);

        MyPreferences.getInstance().changeTheme(root, scene);
        ((OrderRoomController) loader.getController()).room = room;
        ((OrderRoomController) loader.getController()).rooms = rooms;
        primaryStage.setTitle("Order Room");
        primaryStage.setScene(scene);
        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.initOwner(Parent);
        // No modality is set, so the default applies; showAndWait still blocks the caller until
        // the window closes.
        primaryStage.showAndWait();
        // Reads back whatever room the controller holds at close, which may not be the room that
        // was passed in.
        room = ((OrderRoomController) loader.getController()).room;

    }

    /**
     * Returns the room passed in if start fails before the read-back.
     */
    public Room launch(Room room, Window parent,ObservableList<Room> rooms) {
        this.room = room;
        this.Parent = parent;
        this.rooms = rooms;
        try {
            start(new Stage());
        } catch (Exception ex) {
            ex.printStackTrace();
            POSLOGGER.getInstance().log(OrderRoom.class, ex.getMessage(), Priority.FATAL, ex);
        }
        return this.room;
    }
}
