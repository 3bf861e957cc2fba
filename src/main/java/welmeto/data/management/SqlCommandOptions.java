package welmeto.data.management;

import java.util.ArrayList;
import java.util.Hashtable;

public class SqlCommandOptions
{
  public boolean CreateIfNotFound = false;
  public boolean InitializeIfNotFound = false;
  public String Conditions = "";
  public ArrayList Include = new ArrayList();
  public ArrayList Select = new ArrayList();
  public ArrayList Group = new ArrayList();
  public Hashtable Fields = new Hashtable();

  public boolean IsStrongCondition()
  {
    // A condition counts as strong only when it has no lowercase " or " with surrounding spaces;
    // the test is case-sensitive.
    return Conditions.indexOf( " or " ) == -1;
  }
}
