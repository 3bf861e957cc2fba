package welmeto.management.configuration.servicealiasing;

import welmeto.writer.IUseDirectFieldAccess;

/**
 * One alias-to-service mapping. ReadOnly marks built-in welmeto services that the UI must not edit.
 */
public class ServiceAlias implements IUseDirectFieldAccess {
	public String Service;
	public String Alias;

	public boolean ReadOnly;

	public ServiceAlias() {

	}

	public ServiceAlias(String service, String alias) {
		this.Service = service;
		this.Alias = alias;
	}

}
