package app.window;

public class BarThicknessControl extends javafx.scene.layout.HBox {
}
