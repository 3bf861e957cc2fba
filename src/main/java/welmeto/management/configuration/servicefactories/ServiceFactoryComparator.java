/*
 * Orders service factories with read-only ones after the rest, then by class name in
 * case-sensitive string order.
 */
package welmeto.management.configuration.servicefactories;

import java.util.Comparator;

class ServiceFactoryComparator implements Comparator {
  public int compare(Object o1, Object o2) {
    if (((ServiceFactory) o1).ReadOnly != ((ServiceFactory) o2).ReadOnly) {
      if (((ServiceFactory) o1).ReadOnly) return 1;

      return - 1;
    }

    return ((ServiceFactory) o1).ClassName.compareTo(
            ((ServiceFactory) o2).ClassName);
  }
}
