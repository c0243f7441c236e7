/*
 * Declares an empty class with only a no-argument constructor and no state.
 */
package com.soldetix.muse.factory.infobase.views;

public class MuseInfoBaseViewFactory
{

  public MuseInfoBaseViewFactory()
  {
  }


}
