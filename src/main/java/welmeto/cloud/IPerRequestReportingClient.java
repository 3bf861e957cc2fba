/*
 * Hook for clients that check billing on each incoming request.
 */
package welmeto.cloud;

/**
 * @exclude
 */

public interface IPerRequestReportingClient
  {
  void processPerRequestBilling();
  }
