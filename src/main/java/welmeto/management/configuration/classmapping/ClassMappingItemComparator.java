package welmeto.management.configuration.classmapping;

import java.util.Comparator;

// Editable mappings first, read-only ones last; each group by client class name
class ClassMappingItemComparator
        implements Comparator
{
  /**
   * Example: read-only versus editable returns 1, so the read-only item sorts later. Items that
   * are not ClassMappingItem throw ClassCastException.
   */
  public int compare( Object item1, Object item2 )
  {
    // A ReadOnly difference decides before any names are compared.
    if(((ClassMappingItem) item1).ReadOnly != ((ClassMappingItem) item2).ReadOnly )
    {
      if(((ClassMappingItem) item1).ReadOnly )
      {
        return 1;
      }
      else
      {
        return -1;
      }
    }
    // Within a group, case-sensitive String order of ClientClass; a null ClientClass throws
    // NullPointerException.
    return((ClassMappingItem) item1).ClientClass.compareTo(((ClassMappingItem) item2).ClientClass );
  }
}
