package app.window;

public class AccountSelector extends javafx.scene.layout.HBox {
}
