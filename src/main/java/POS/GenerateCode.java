/*
 * Opens the view from GenerateCode.fxml in a window sized to the screen, with its background image
 * stretched over it, and logs an INFO launch message. relaunch opens the same view in a new stage
 * and reports an IOException to both java.util.logging and POSLOGGER.
 */
package POS;

import HELPERS.POSLOGGER;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.apache.log4j.Priority;

public class GenerateCode extends Application {

    public void start(Stage primaryStage) throws IOException {
        Parent root = FXMLLoader.load(getClass().getResource("VIEWS/GenerateCode.fxml"));
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

        //set screen dimensions
        Scene scene;
        // Screen size comes from AWT in pixels, so on a 1920x1080 display the scene starts at 1920
        // by 1080.
        scene = new Scene(root, screen.getWidth(), screen.getHeight());

        //stretch background image to fit the screen
        ImageView bac = (ImageView) root.lookup("#backimg");
        bac.setFitHeight(scene.getHeight());
        bac.setFitWidth(scene.getWidth());
        // Through the binding, the image width follows later stage resizes, while its height stays
        // at the initial scene height.
        bac.fitWidthProperty().bind(primaryStage.widthProperty());

        primaryStage.setTitle("Change Password");
        primaryStage.setMinWidth(960);
        primaryStage.setMinHeight(600);

        primaryStage.setScene(scene);
        primaryStage.show();

         POSLOGGER.getInstance().log(GenerateCode.class, "System Launched", Priority.INFO, null);

    }

    public static void main(String[] args) {
        launch(args);
    }

    public void relaunch() {
        try {
            start(new Stage());
        } catch (IOException ex) {
            Logger.getLogger(GenerateCode.class.getName()).log(Level.SEVERE, null, ex);
            POSLOGGER.getInstance().log(GenerateCode.class, ex.getMessage(), Priority.ERROR, ex);
        }

    }
}
