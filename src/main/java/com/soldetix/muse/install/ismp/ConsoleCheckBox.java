package com.soldetix.muse.install.ismp;

/**
 * A named choice that is on or off, listed and toggled by the console views of the service
 * panels.
 */
public class ConsoleCheckBox
{
  /**
   * The name is set once in the constructor, and only the selected state can change afterwards.
   */
  private String name;
  private boolean selected;

  public ConsoleCheckBox(String name, boolean selected)
  {
    this.name = name;
    this.selected = selected;
  }

  public String getName()
  {
    return name;
  }

  public boolean isSelected()
  {
    return selected;
  }

  public void setSelected(boolean selected)
  {
    this.selected = selected;
  }
}
