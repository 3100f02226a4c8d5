package app.window;

public class ToolControl extends javafx.scene.layout.HBox {
}
