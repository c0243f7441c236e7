package com.soldetix.muse.install.ismp;

/**
 * The XML and HTML character entities known to the installer, looked up by name.
 */
public class EntityTable
{
  /**
   * The lookup by name is case-sensitive, so "AMP" gives 0.
   */
  private static final Entity[] ENTITIES = {
    new Entity("amp", '&'), new Entity("lt", '<'), new Entity("gt", '>'),
    new Entity("quot", '"'), new Entity("apos", '\''), new Entity("nbsp", 160),
    new Entity("copy", 169), new Entity("reg", 174), new Entity("trade", 8482),
    new Entity("euro", 8364), new Entity("pound", 163), new Entity("yen", 165),
    new Entity("sect", 167), new Entity("deg", 176), new Entity("laquo", 171),
    new Entity("raquo", 187), new Entity("ndash", 8211), new Entity("mdash", 8212),
    new Entity("lsquo", 8216), new Entity("rsquo", 8217), new Entity("ldquo", 8220),
    new Entity("rdquo", 8221), new Entity("hellip", 8230)
  };

  /**
   * The character of an entity given by name ("amp", "&amp") or number ("#233", "#xE9");
   * 0 when it is unknown.
   */
  public static char entityCode(String entityName)
  {
    if (entityName == null) return 0;
    // Only one leading '&' is removed and a trailing ';' is kept, so "amp;" is not found and gives
    // 0.
    String name = entityName.startsWith("&") ? entityName.substring(1) : entityName;
    if (name.startsWith("#"))
    {
      try
      {
        if (name.startsWith("#x") || name.startsWith("#X"))
          return (char)Integer.parseInt(name.substring(2), 16);
        // Numeric codes are cast to char, keeping the low 16 bits. For example, "#65" and "#x41"
        // both give 'A'.
        return (char)Integer.parseInt(name.substring(1));
      }
      catch (NumberFormatException e)
      {
        return 0;
      }
    }
    for (int i = 0; i < ENTITIES.length; i++)
    {
      if (ENTITIES[i].name.equals(name)) return ENTITIES[i].code;
    }
    return 0;
  }
}
