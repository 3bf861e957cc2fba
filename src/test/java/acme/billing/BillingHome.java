/*
 * EJB 2 home interface whose create method returns the remote Billing bean.
 */
package acme.billing;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface BillingHome extends EJBHome
{
  Billing create() throws RemoteException, CreateException;
}
