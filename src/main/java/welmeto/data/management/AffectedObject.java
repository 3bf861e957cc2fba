/*
 * Pairs a domain object with a data mapper and an integer operation code; the empty constructor
 * leaves all unset.
 */
package welmeto.data.management;

public class AffectedObject
{
  public DomainObject DomainObject;
  public IDataMapper DataMapper;
  public int Operation;

  public AffectedObject()
  {
  }

  public AffectedObject(DomainObject domainObject, IDataMapper dataMapper, int operation)
  {
    DomainObject = domainObject;
    DataMapper = dataMapper;
    Operation = operation;
  }

}
