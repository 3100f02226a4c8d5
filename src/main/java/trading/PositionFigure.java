package trading;

public class PositionFigure
{
}
