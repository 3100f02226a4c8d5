package fxcm;

/**
 * A host of the master server's host list (Hosts.jsp): its name, the server id a login names, its
 * address (host and port), whether it is reached over https, and its description.
 */
public class Host
{
  public Host(String name, String host, boolean secure, String description)
  {
    this.name = name;
    this.host = host;
    this.secure = secure;
    this.description = description;
  }

  @Override
  public String toString()
  {
    return name + " " + host;
  }

  public final String name;
  public final String host;
  public final boolean secure;
  public final String description;
}
