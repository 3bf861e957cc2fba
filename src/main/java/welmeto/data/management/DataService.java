/*
 * Red5 application that schedules ghost connection cleanup at start and lets clients subscribe or
 * unsubscribe by id through DataServiceClientRegistry; both calls always return true.
 */
package welmeto.data.management;

import org.red5.server.api.IScope;

import welmeto.messaging.WelmeToApplication;

public class DataService extends WelmeToApplication
{
	@Override
	public boolean appStart(IScope scope)
	{
		scheduleGhostConnectionsCleanup();
		return super.appStart(scope);
	}

	public boolean subscribe(String cliendId)
	{
		DataServiceClientRegistry.subscribe(cliendId);
		return true;
	}

	public boolean unsubscribe(String cliendId)
	{
		DataServiceClientRegistry.unsubscribe(cliendId);
		return true;
	}
}
