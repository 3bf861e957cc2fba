package com.example.shop;

/**
 * A service artefact of the test's Grails application.
 */
public class InvoiceService
{
  public double total( double net, double rate )
  {
    // Gross from net, with the rate as a fraction: 100 at 0.2 gives 120.
    return net * ( 1 + rate );
  }
}
