/*
 * Lets the user pick a target table from a given list in an undecorated window owned by the
 * caller's window, and returns the chosen Table. launch stores the parent and tables. start passes
 * the list to the controller before showing and reads the controller's table once showAndWait
 * returns.
 */
package POS;

import CONTROLLERS.ChangeTableController;

import HELPERS.MyPreferences;
import HELPERS.POSLOGGER;

import MODELS.Table;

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

public class ChangeTable extends Application {

    private Window Parent;
    private ObservableList<Table> tables;
    private Table table;

    @Override
    public void start(Stage primaryStage) throws IOException {
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("VIEWS/ChangeTable.fxml"));
        Parent root = loader.load();
        Scene scene = new Scene(root);
        // change theme
        MyPreferences.getInstance().changeTheme(root, scene);
        // load the tables in the controller
        ((ChangeTableController) loader.getController()).tables = tables;
        primaryStage.setTitle("Change Table");
        primaryStage.setScene(scene);
        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.initOwner(this.Parent);
        primaryStage.setResizable(false);
        primaryStage.showAndWait();
        // Reading after showAndWait means the controller has finished; a window closed without a
        // pick yields whatever the controller's table field holds.
        table = ((ChangeTableController) loader.getController()).table;
    }

    public static void main(String[] args) {
        launch(args);
    }


    public Table launch(Window parent, ObservableList<Table> tables) {
        Parent = parent;
        this.tables = tables;
        try {
            start(new Stage());
        } catch (Exception e) {
            e.printStackTrace();
            POSLOGGER.getInstance().log(ChangeTable.class, e.getMessage(), Priority.FATAL,e);
        }
        // If start throws, the error is printed and logged at FATAL, and the previous table value
        // is returned, which is null for a new instance.
        return table;
    }
}
