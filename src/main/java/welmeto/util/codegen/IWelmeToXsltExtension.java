package welmeto.util.codegen;

/**
 * This interface should be implemented for each welmeto extension which can be used with the 
 * xslt codegenerator.
 */
public interface IWelmeToXsltExtension
{
}
