/*
 * Shows an undecorated window for one table, sized to almost the whole screen, and returns the
 * controller's table after the window closes. launch saves the table, the owner and the list of
 * tables, then runs start. start injects the table and the list into the controller and blocks in
 * showAndWait. Once the window closes it copies the controller's table back into the field.
 * Exceptions are printed and logged as FATAL, and launch still returns the field.
 */
package POS;

import CONTROLLERS.OrderTableController;

import HELPERS.MyPreferences;
import HELPERS.POSLOGGER;

import MODELS.Table;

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

public class OrderTable extends Application {

    private Table table;
    /**
     * Public, unlike the other fields, so other code can read or replace the owner before start
     * runs.
     */
    public Window Parent;
    private ObservableList<Table> tables;

    @Override
    public void start(Stage primaryStage) throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("VIEWS/OrderTable.fxml"));
        Parent root = loader.load();
        // The width is the screen width and the height is the screen height minus 40 pixels; a
        // 1366x768 screen gives 1366x728.
        Scene scene = new Scene(root, Toolkit.getDefaultToolkit().getScreenSize().getWidth(),
                Toolkit.getDefaultToolkit().getScreenSize().getHeight() - 40);

        MyPreferences.getInstance().changeTheme(root, scene);
        ((OrderTableController) loader.getController()).table = table;
        ((OrderTableController) loader.getController()).tables = tables;
        primaryStage.setTitle("OrderTable");
        primaryStage.setScene(scene);
        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.initOwner(Parent);
        // No initModality call here, so other windows stay usable, but the caller still waits
        // until this window closes.
        primaryStage.showAndWait();
        // Replaces the table that was passed in with the controller's current table.
        table = ((OrderTableController) loader.getController()).table;

    }

    /**
     * If start fails before the read-back, this returns the table argument unchanged.
     */
    public Table launch(Table table, Window parent,ObservableList<Table> tables) {
        this.table = table;
        this.Parent = parent;
        this.tables = tables;
        try {
            start(new Stage());
        } catch (Exception ex) {
            ex.printStackTrace();
            POSLOGGER.getInstance().log(OrderTable.class, ex.getMessage(), Priority.FATAL, ex);
        }
        return this.table;
    }
}
