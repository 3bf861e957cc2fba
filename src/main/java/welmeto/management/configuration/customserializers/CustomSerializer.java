/*
 * Holds one custom serializer mapping: a target class name, the writer class that serializes it,
 * and a read-only flag that the comparator sorts on.
 */
package welmeto.management.configuration.customserializers;

import welmeto.writer.IUseDirectFieldAccess;

public class CustomSerializer implements IUseDirectFieldAccess{
	public String WriterClassName;
	public String ClassName;
	public boolean ReadOnly;

	public CustomSerializer() {
	}

	public CustomSerializer(String className, String writerClassName) {
		WriterClassName = writerClassName;
		ClassName = className;
	}
}
