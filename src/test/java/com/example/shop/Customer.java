package com.example.shop;

/**
 * A row of the customer table of the test database, mapped by Customer.hbm.xml.
 */
public class Customer
{
  /**
   * Private: these are written through the getters, or as private fields when configured.
   */
  private Integer id;
  private String name;

  public Integer getId()
  {
    return id;
  }

  public void setId( Integer id )
  {
    this.id = id;
  }

  public String getName()
  {
    return name;
  }

  public void setName( String name )
  {
    this.name = name;
  }
}
