/*
 * Lets the user pick, from the orders passed to setOrders, the order an item should move to. The
 * choice is stored in orderToMoveTo for the caller to read after the window closes, and closing
 * without moving leaves it unset.
 */
package CONTROLLERS;

import MODELS.Order;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class ModalOrdersController implements Initializable {
    
    @FXML
    private JFXButton moveItem;
    @FXML
    private JFXButton close;
    @FXML
    private JFXComboBox<String>  ordersComboBox;
    
    public ObservableList<Order> orders = FXCollections.observableArrayList();
    public Order orderToMoveTo;
     @FXML
    private Label orderLabel;
    @FXML
    private Label attributesLabel;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
       
    }  
    
    /**
     * Fills the combo box with order ids and preselects the first one. With exactly one order, the
     * move button is disabled.
     */
    public void setOrders(ObservableList<Order> orders){
        this.orders = orders;       
     orders.stream().forEach($order->ordersComboBox.getItems().add($order.getId()));
     ordersComboBox.getSelectionModel().select(0);
     if(orders.size()==1){
     
         moveItem.setDisable(true);
     }
    }

    @FXML
    private void moveItem(ActionEvent event) {
           // Matches by id. If several orders share an id, the last match wins, because forEach
           // assigns on every match.
           String selectedOrder =ordersComboBox.getSelectionModel().getSelectedItem();
          orders.stream().forEach($order->{
          if(selectedOrder.equals($order.getId())){
              orderToMoveTo = $order;
          }
          });
      
        
        close();
    }

    @FXML
    private void close() {      
        ((Stage)moveItem.getScene().getWindow()).close();  
    }
}
