// Stand-in for the capture agent host's NotificationRequestHandler: answers an API call by sending a
// notification with a Request built from the call's parameters.
package cattura.web.api.vos;

import cattura.agents.configuration.model.vos.Request;
import cattura.utils.parsing.JSON;
import cattura.utils.settings.Settings;

import java.util.Map;
import java.util.concurrent.CompletionException;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class NotificationRequestHandler implements HttpHandler {

	private final Facade _facade;
	private final String _notification;
	private final APIBuilder.APIMethod _method;
	private final JSON _json;

	public NotificationRequestHandler(Facade facade, String notification, APIBuilder.APIMethod method, JSON json) {
		_facade = facade;
		_notification = notification;
		_method = method;
		_json = json;
	}

	@Override
	public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) {
		Request notificationRequest = new Request(new Settings.Default(_method.getParameters(request).asMap()));
		int status = 200;
		Object answer;
		try {
			_facade.sendNotification(_notification, notificationRequest);
			if (!notificationRequest.isDone()) {
				status = 500;
				answer = Map.of("error", _notification + " was not answered");
			} else {
				answer = prepareReturnValue(notificationRequest.join());
			}
		} catch (CompletionException failure) {
			status = 400;
			answer = Map.of("error", String.valueOf(failure.getCause().getMessage()));
		} catch (RuntimeException exception) {
			status = 500;
			answer = Map.of("error", String.valueOf(exception));
		}
		response.status(status).header("Content-Type", "application/json")
				.content(_json.stringify(answer).getOrRethrow()).end();
	}

	protected Object prepareReturnValue(Object returnValue) {
		return returnValue;
	}
}
