/*
 * Pairs an observer class name with the class or package name it applies to.
 */
package welmeto.management.configuration.invocation;

public class ObserverDescription {
	public String className;
	public String appliesTo;
	
	public ObserverDescription() {
	}
	
	public ObserverDescription(String className, String appliesTo){
		this.className = className;
		this.appliesTo = appliesTo;
	}
}
