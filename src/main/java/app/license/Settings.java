package app.license;

/** The licence settings under the name License reads them by; every member is AppSettings'. */
public class Settings extends AppSettings
{
}
