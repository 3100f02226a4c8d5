package app.search;

/**
 * What a symbol search may return. The search looks through every supported instrument type and
 * exchange unless told otherwise; these are the options with nothing narrowed.
 */
public class SearchOptions {
}
