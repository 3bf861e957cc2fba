package welmeto.data.management;

/**
 * A relation to load with a query (QueryOptions LoadRelations). The relation object's class is
 * declared inside the mapper it belongs to, and its toString() is the relation's name.
 */
public class RelationInfo
{
  private DataMapper.Relation relation;

  /**
   * Keeps the given relation as is; null is not rejected.
   */
  public RelationInfo( DataMapper.Relation relation )
  {
    this.relation = relation;
  }

  public DataMapper.Relation getRelation()
  {
    return relation;
  }
}
