package app.pattern;

public class PatternResult
{
}
