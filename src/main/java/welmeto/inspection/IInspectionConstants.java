/*
 * Shared type-name strings that the descriptor classes return from getTypeName.
 */
package welmeto.inspection;

public interface IInspectionConstants
{
 public static final String ARGUMENTMETADATA = "ArgumentMetadata";
 public static final String FUNCTIONMETADATA = "FunctionMetadata";
 public static final String SERVICEMETADATA = "ServiceMetadata";
}
