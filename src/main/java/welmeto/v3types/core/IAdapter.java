package welmeto.v3types.core;

/**
 * A service adapter (adapter-definition of proxy-config.xml).
 */
public interface IAdapter
{
}
