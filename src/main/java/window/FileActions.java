package window;

public class FileActions {
}
