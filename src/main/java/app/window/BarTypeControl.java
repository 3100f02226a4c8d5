package app.window;

public class BarTypeControl extends javafx.scene.layout.HBox {
}
