package app.window;

public class QuantityControl extends javafx.scene.layout.HBox {
}
