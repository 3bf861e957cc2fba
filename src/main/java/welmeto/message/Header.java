/*
 * Holds one envelope header as it was read: its name, whether the receiver must understand it, and
 * its value, all fixed at construction with no setters.
 */
package welmeto.message;

import welmeto.types.IAdaptingType;

/**
 * A header of a request or response envelope.
 */
public class Header
{
  private final String name;
  private final boolean mustUnderstand;
  private final IAdaptingType value;

  public Header( String name, boolean mustUnderstand, IAdaptingType value )
  {
    this.name = name;
    this.mustUnderstand = mustUnderstand;
    this.value = value;
  }

  public String getName()
  {
    return name;
  }

  public boolean isMustUnderstand()
  {
    return mustUnderstand;
  }

  public IAdaptingType getValue()
  {
    return value;
  }
}
