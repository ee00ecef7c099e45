/*
 * Lets the user pick a room from a given list in an undecorated window owned by the caller's
 * window, and returns the choice. launch stores the parent and rooms. start hands the rooms to the
 * controller before showing and reads the controller's room after showAndWait returns.
 */
package POS;

import CONTROLLERS.ChangeRoomController;

import HELPERS.MyPreferences;
import HELPERS.POSLOGGER;

import MODELS.Room;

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

public class ChangeRoom extends Application {

    private Window Parent;
    private ObservableList<Room> rooms;
    private Room room;

    @Override
    public void start(Stage primaryStage) throws IOException {
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("VIEWS/ChangeRoom.fxml"));
        Parent root = loader.load();
        Scene scene = new Scene(root);
        // change theme
        MyPreferences.getInstance().changeTheme(root, scene);
        // load the rooms in the controller
        ((ChangeRoomController) loader.getController()).rooms = rooms;
        primaryStage.setTitle("Change Table");
        primaryStage.setScene(scene);
        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.initOwner(this.Parent);
        primaryStage.setResizable(false);
        primaryStage.showAndWait();
        // This is read only after the window has closed, since showAndWait blocks until then.
        room = ((ChangeRoomController) loader.getController()).room;
    }

    public static void main(String[] args) {
        launch(args);
    }


    public Room launch(Window parent, ObservableList<Room> rooms) {
        Parent = parent;
        this.rooms = rooms;
        try {
            start(new Stage());
        } catch (Exception e) {
            e.printStackTrace();
            POSLOGGER.getInstance().log(ChangeRoom.class, e.getMessage(), Priority.FATAL,e);
        }
        // Any failure is printed and logged at FATAL. The method still returns room, which is null
        // on a fresh instance when the failure came before assignment.
        return room;
    }
}
