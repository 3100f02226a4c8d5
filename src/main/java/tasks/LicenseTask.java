package tasks;

import notice.LicenseNotice;

/** The licence notice as the scanner schedules it. */
public class LicenseTask extends LicenseNotice
{
}
