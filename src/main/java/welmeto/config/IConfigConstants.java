package welmeto.config;

/**
 * Shared by the configuration sections and the configurators that edit them.
 */
public interface IConfigConstants
{
}
