/*
 * Invoice with public fields for customer, amount and payment status, for tests.
 */
package acme.billing;

public class Invoice
{
  public enum Status
  {
    OPEN, PAID
  }

  public static final int DAYS_TO_PAY = 30;

  public String customer;
  public double amount;
  public Status status;
}
