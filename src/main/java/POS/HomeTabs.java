/*
 * Opens the tables-and-rooms main view in a new screen-sized, themed stage. launch logs any
 * failure at FATAL, and relaunch closes the given stage before opening a fresh one.
 */
package POS;

import HELPERS.MyPreferences;
import HELPERS.POSLOGGER;

import java.awt.Dimension;
import java.awt.Toolkit;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.apache.log4j.Priority;

public class HomeTabs extends Application {

	private String title;

	@Override
	public void start(Stage stage) throws Exception {
		Parent root = FXMLLoader.load(getClass().getResource("VIEWS/Home_Tabs.fxml"));
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		//set screen dimensions
		Scene scene = new Scene(root, screen.getWidth(), screen.getHeight());
		// set theme use
		MyPreferences.getInstance().changeTheme(root, scene);
		stage.setScene(scene);
		// show returns at once, unlike showAndWait, so launch does not block.
		stage.show();
		stage.setTitle("Tables and Rooms Main Interface");
	}

	public void launch() {
		try {
			start(new Stage());
		} catch (Exception e) {
			e.printStackTrace();
			POSLOGGER.getInstance().log(HomeTabs.class, e.getMessage(), Priority.FATAL,e);
		}
	}

	public void relaunch(Stage oldStage) {
		// The old stage is closed before the new one opens, so this method never leaves both
		// windows up.
		oldStage.close();
		launch();
	}

}
