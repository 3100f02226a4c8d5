package analysis;

/**
 * A study a chart component brings with it (e.g. the study behind an automatic pattern): it is
 * made again with the component, so charts may skip saving it.
 */
public interface BundledStudy
{
}
