package welmeto.handler;

import welmeto.exceptions.ServiceException;
import welmeto.inspection.ServiceDescriptor;

/**
 * The Inspection handler is responsible for performing various types of inspections,
 * e.g. inspect the Java class, inspect the EJB object, inspect Hibernate handler,
 * etc.
 */
public interface IInspectionHandler
{
  /**
   * HibernateHandler returns null for targets it does not accept.
   */
  ServiceDescriptor inspect( String targetObject ) throws ServiceException;

  String getName();
}
