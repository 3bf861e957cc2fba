/*
 * Message body pushed to data-service subscribers: operation code, affected object and, for
 * creates, the ids of the matching queries.
 */
package welmeto.data.management;

import java.util.ArrayList;

public class DataServiceMessage
{
  public static final int OPERATION_CREATE = 1;
  public static final int OPERATION_UPDATE = 2;
  public static final int OPERATION_DELETE = 3;

  public int operation;
  public DomainObject activeRecord;
  public ArrayList<String> matchQueries;
}
