/*
 * A codegen format that also carries a list of messaging features, which starts empty. The getter
 * returns the held list itself, so callers add features to it directly.
 */
package welmeto.management.codegen;

import java.util.ArrayList;

public class MessagingCodegenFormat extends CodegenFormat
{	
	private ArrayList<MessagingCodegenFeature> messagingCodegenFeatures = new ArrayList<MessagingCodegenFeature>();
	
	
	public ArrayList<MessagingCodegenFeature> getMessagingCodegenFeatures()
	{
		return messagingCodegenFeatures;
	}
}
