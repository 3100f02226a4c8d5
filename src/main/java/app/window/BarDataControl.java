package app.window;

public class BarDataControl extends javafx.scene.layout.HBox {
}
