/*
 * Orders service aliases with editable ones before ReadOnly ones, and by alias within each group,
 * using case-sensitive string order.
 */
package welmeto.management.configuration.servicealiasing;

import java.util.Comparator;

class ServiceAliasComparator implements Comparator {
	
	public int compare(Object arg0, Object arg1) {
		if (((ServiceAlias)arg0).ReadOnly != ((ServiceAlias)arg1).ReadOnly){
			if (((ServiceAlias)arg0).ReadOnly) return 1;
			else return -1;
		}
		
		return ((ServiceAlias)arg0).Alias.compareTo(((ServiceAlias)arg1).Alias);
	}

}
