package welmeto.client;

/**
 * Receives the outcome of a WelmetoClient call.
 */
public interface IResponder
{
  /**
   * The call's result: an Object[] whose element 0 is the returned value as a Java object.
   */
  void responseHandler( Object adaptedObject );

  /**
   * The fault the server answered with.
   */
  void errorHandler( Fault fault );
}
