/*
 * Orders custom serializers with editable entries before read-only ones, and by class name within
 * each group. Any argument that is not a CustomSerializer makes the casts throw
 * ClassCastException.
 */
package welmeto.management.configuration.customserializers;

import java.util.Comparator;

class CustomSerializerComparator implements Comparator {
	public int compare(Object arg0, Object arg1) {
		if (((CustomSerializer) arg0).ReadOnly == ((CustomSerializer) arg1).ReadOnly) {
			return ((CustomSerializer) arg0).ClassName.compareTo(((CustomSerializer) arg1).ClassName);
		} else if (((CustomSerializer) arg0).ReadOnly) {
			return +1;
		} else {
			return -1;
		}
	}
}
