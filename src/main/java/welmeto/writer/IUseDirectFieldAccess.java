package welmeto.writer;

/**
 * Marker: objects of an implementing class are serialized from their public fields.
 */
public interface IUseDirectFieldAccess
{
}
