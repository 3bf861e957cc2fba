/*
 * Holds one activation mode, the class name of the activator serving it, and a ReadOnly flag.
 * ActivatorsConfigurator builds these from the live activator map and reads them back when adding,
 * updating or removing config entries.
 */
package welmeto.management.configuration.serviceactivators;

public class ActivatorDescription {
	public String ActivationMode;
	public String ActivatorName;

	public String getActivationMode() {
		return ActivationMode;
	}

	public void setActivationMode(String activationMode) {
		ActivationMode = activationMode;
	}

	public String getActivatorName() {
		return ActivatorName;
	}

	public void setActivatorName(String activatorName) {
		ActivatorName = activatorName;
	}

	/**
	 * Defaults to false. Among the constructors only the three-argument one sets it, so
	 * descriptions built by getList stay false.
	 */
	public boolean ReadOnly = false;

	public ActivatorDescription() {

	}

	public ActivatorDescription(String mode, String activator) {
		ActivationMode = mode;
		ActivatorName = activator;
	}

	public ActivatorDescription(String mode, String activator, boolean readOnly) {
		ActivationMode = mode;
		ActivatorName = activator;
		ReadOnly = readOnly;
	}

	@Override
	public String toString() {
		//noinspection StringBufferReplaceableByString
		return new StringBuilder().append("ActivatorDescription [ActivationMode=").append(ActivationMode).append(", ActivatorName=").append(ActivatorName).append(", ReadOnly=").append(ReadOnly).append("]").toString();
	}
}
