package acme.billing;

import java.rmi.RemoteException;
import java.util.List;

import javax.ejb.EJBObject;

/**
 * Remote interface of a billing bean (EJB 2), the service the console finds through its home.
 */
public interface Billing extends EJBObject
{
  Invoice bill( String customer, double amount ) throws RemoteException;

  /**
   * The list goes out as an array or an ArrayCollection, depending on the serialization section.
   */
  List<Invoice> getInvoices( String customer ) throws RemoteException;
}
