// The example host: it does the capture agent host's part for the scheduler plug-in and no more.
// It registers the host's stand-in proxies on a data folder, loads SchedulerPlugin, sends it the
// host's events and serves its web API and services on 127.0.0.1.
package cattura.example;

import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.agents.configuration.model.interfaces.Plugin;
import cattura.agents.configuration.model.proxies.DataStorageProxy;
import cattura.agents.configuration.model.proxies.EnvironmentProxy;
import cattura.agents.configuration.model.proxies.FileStorageProxy;
import cattura.agents.configuration.model.proxies.ORMProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureSessionProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureStateProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureTemplateProxy;
import cattura.agents.configuration.model.proxies.capture.MediaPackageProxy;
import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.agents.configuration.model.vos.capture.TemplateGraph;
import cattura.agents.configuration.model.vos.events.internal.ConfiguratorPluginsFoundEvent;
import cattura.agents.configuration.model.vos.events.internal.DeleteLectureTemplateRequestEvent;
import cattura.agents.configuration.model.vos.events.internal.ImminentRestartEvent;
import cattura.agents.configuration.model.vos.plugin.PluginInfo;
import cattura.scheduler.model.abstracts.Event;
import cattura.scheduling.scheduler.SchedulerPlugin;
import cattura.scheduling.scheduler.model.proxies.SchedulerProxy;
import cattura.utils.parsing.JSON;
import cattura.utils.settings.Settings;
import cattura.web.api.vos.APIBuilder;
import cattura.web.api.vos.events.BuildAPIEvent;

import com.cattura.share.processor.Processor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;
import org.webbitserver.WebServer;
import org.webbitserver.WebServers;

/**
 * Serves HTTP for one PureMVC core. It is added to the web server after the API that the plug-ins
 * build, so handleHttpRequest sees only requests that the API passes on. close() stops the server
 * and then drops the core.
 */
public class ExampleHost implements HttpHandler, AutoCloseable {

	/**
	 * Counts the hosts created in this JVM so that each facade gets its own multicore key, and
	 * several hosts can live side by side without sharing a core.
	 */
	private static final AtomicInteger HOSTS = new AtomicInteger();

	/**
	 * The first host gets "example-host-1", the next "example-host-2", and so on. close() removes
	 * the core under this key.
	 */
	private final String _key = "example-host-" + HOSTS.incrementAndGet();
	private final ApplicationFacade _facade = new ApplicationFacade(_key);
	/**
	 * Each plug-in's SystemSettings field gets this same object, and it is read and written
	 * through /settings/system. _userSettings plays the same part for UserSettings and
	 * /settings/user.
	 */
	private final Settings _systemSettings = new Settings.Default();
	private final Settings _userSettings = new Settings.Default();
	/**
	 * Built from the templates.json resource. It is kept as a field because the DELETE /templates
	 * route looks templates up in it and removes them from it.
	 */
	private final CaptureTemplateProxy _templates;
	private final WebServer _server;

	public static void main(String[] args) throws Exception {
		// The first argument is the data folder and the second is the port. A port that is not a
		// number throws NumberFormatException before anything starts.
		File data = new File(args.length > 0 ? args[0] : "target/example-data");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		new ExampleHost(data, port);
		System.out.println("Scheduler example host on http://127.0.0.1:" + port + "/ with data in " + data);
	}

	/** Loads the scheduler plug-in, and any other plug-ins given, and serves them on the port. */
	public ExampleHost(File data, int port, Object... otherPlugins) throws Exception {
		// If the resource is absent, getResourceAsStream returns null, so readAllBytes throws
		// NullPointerException and no host is built.
		_templates = new CaptureTemplateProxy(new String(
				ExampleHost.class.getResourceAsStream("/templates.json").readAllBytes(), StandardCharsets.UTF_8));
		DataStorageProxy dataStorage = new DataStorageProxy(new File(data, "store"));
		CaptureStateProxy captureState = new CaptureStateProxy();
		MediaPackageProxy mediaPackages = new MediaPackageProxy();
		// The session proxy is given the templates, capture state and media packages, so those
		// three are created first. Each proxy works under its own subfolder of the data folder.
		CaptureSessionProxy sessions = new CaptureSessionProxy(new File(data, "captures"), _templates, captureState, mediaPackages);
		// Every proxy is registered before any plug-in is injected or loaded, so a plug-in's load
		// method can already retrieve them by name.
		_facade.registerProxy(new ORMProxy(new File(data, "database/agent")));
		_facade.registerProxy(dataStorage);
		_facade.registerProxy(new EnvironmentProxy(new File(data, "storage")));
		_facade.registerProxy(new FileStorageProxy(new File(data, "files")));
		_facade.registerProxy(_templates);
		_facade.registerProxy(captureState);
		_facade.registerProxy(mediaPackages);
		_facade.registerProxy(sessions);
		// The body must be a CaptureRequest, or the cast throws ClassCastException inside the
		// command.
		command("REQUEST_START_CAPTURE", body -> sessions.startCapture((CaptureRequest) body));
		command("REQUEST_STOP_CAPTURE", body -> sessions.stop());
		// The EMIT_EVENT command must be registered before the constructor and the request handler
		// send EMIT_EVENT notifications, since those notifications reach the facade's emit only
		// through this command.
		command("EMIT_EVENT", _facade::emit);
		command("HANDLE_EXCEPTION", _facade::handleException);

		// Arrays.asList gives a fixed-size list, so it is copied before add(0, ...). For example,
		// a recorder passed in becomes [SchedulerPlugin, recorder], so the scheduler is always
		// injected, added and loaded first.
		List<Object> plugins = new java.util.ArrayList<>(Arrays.asList(otherPlugins));
		plugins.add(0, new SchedulerPlugin());
		for (Object plugin : plugins) {
			// The supplier runs only for fields that carry the annotation. The configuration store
			// is keyed by the plug-in's class name, so each plug-in class gets its own store.
			inject(plugin, Plugin.Inject.Info.class, () -> new PluginInfo.Configuration(dataStorage.getStore(plugin.getClass().getName())));
			inject(plugin, Plugin.Inject.Facade.class, () -> _facade);
			inject(plugin, Plugin.Inject.SystemSettings.class, () -> _systemSettings);
			inject(plugin, Plugin.Inject.UserSettings.class, () -> _userSettings);
			_facade.addPlugin(plugin);
			// getMethods returns only public methods, inherited ones included. Each On.Load method
			// is invoked with no arguments, and an exception it throws arrives wrapped in
			// InvocationTargetException and aborts the constructor.
			for (Method method : plugin.getClass().getMethods()) {
				if (method.isAnnotationPresent(Plugin.On.Load.class)) {
					method.invoke(plugin);
				}
			}
		}
		// These two events go out only after every plug-in has loaded. BuildAPIEvent lets
		// subscribers add routes to api, and the server is created from api only after they have
		// done so.
		_facade.sendNotification("EMIT_EVENT", new ConfiguratorPluginsFoundEvent());
		APIBuilder api = new APIBuilder();
		_facade.sendNotification("EMIT_EVENT", new BuildAPIEvent(api));
		// Binds to the loopback address only. Handlers are tried in the order they were added: the
		// plug-in API first, then this host.
		_server = WebServers.createWebServer(Executors.newCachedThreadPool(), new InetSocketAddress("127.0.0.1", port),
				URI.create("http://127.0.0.1:" + port)).add(api).add(this);
		// get() blocks until the server is listening, so a new host can take requests at once. A
		// failure to bind comes out as an exception from the constructor.
		_server.start().get();
	}

	public Facade getFacade() {
		return _facade;
	}

	public Settings getSystemSettings() {
		return _systemSettings;
	}

	@Override
	public void close() throws Exception {
		_server.stop().get();
		_facade.removeProxy(ORMProxy.NAME);
		Facade.removeCore(_key);
	}

	private void command(String name, Consumer<Object> action) {
		_facade.registerCommand(name, new SimpleCommand() {
			@Override
			public void execute(INotification notification) {
				// Only the notification body reaches the action; the notification's type is
				// ignored.
				action.accept(notification.getBody());
			}
		});
	}

	/**
	 * getDeclaredFields covers only fields declared on the plug-in's own class, not those of its
	 * superclasses. The supplier is called once for each matching field, and setAccessible lets
	 * private fields be set.
	 */
	private static void inject(Object plugin, Class<? extends java.lang.annotation.Annotation> annotation, Supplier<Object> value)
			throws IllegalAccessException {
		for (Field field : plugin.getClass().getDeclaredFields()) {
			if (field.isAnnotationPresent(annotation)) {
				field.setAccessible(true);
				field.set(plugin, value.get());
			}
		}
	}

	/** The host's own routes: services, settings, "start now", restart and template removal. */
	@Override
	@SuppressWarnings("unchecked")
	public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) throws Exception {
		// For "/services/exportToIcal?x=1", getPath drops the query and the leading slash is cut,
		// leaving ["services", "exportToIcal"]. split also drops trailing empty strings, so a
		// trailing slash does not change the length.
		String[] path = URI.create(request.uri()).getPath().substring(1).split("/");
		// A missing or blank body parses as an empty object. A service with no parameters then
		// matches, and a settings POST changes nothing.
		String body = request.body() == null || request.body().isBlank() ? "{}" : request.body();
		int status = 200;
		Object answer;
		try {
			if (path.length == 2 && path[0].equals("services") && request.method().equals("POST")) {
				answer = callService(path[1], JSON.JSON.parse(body, Map.class).getOrRethrow());
			} else if (path.length == 2 && path[0].equals("settings") && Set.of("system", "user").contains(path[1])) {
				Settings settings = path[1].equals("system") ? _systemSettings : _userSettings;
				if (request.method().equals("POST")) {
					((Map<String, Object>) JSON.JSON.parse(body, Map.class).getOrRethrow()).forEach(settings::set);
				}
				// POST writes every given key first, so the reply always shows the full settings
				// after the change.
				answer = settings.keys().stream().collect(Collectors.toMap(key -> key, key -> settings.get(key).get()));
			} else if (path.length == 3 && path[0].equals("captures") && path[2].equals("start") && request.method().equals("POST")) {
				// An unknown id comes back as the INVALID option, which is compared by identity
				// and turned into a 400.
				Event event = ((SchedulerProxy) _facade.retrieveProxy(SchedulerProxy.NAME)).getEvent(path[1]);
				if (event == Event.Option.INVALID) {
					throw new IllegalArgumentException("No capture [" + path[1] + "]");
				}
				_facade.sendNotification("EARLY_START_SCHEDULED_CAPTURE", event);
				answer = Map.of("started", path[1]);
			} else if (path.length == 2 && path[0].equals("system") && path[1].equals("restart") && request.method().equals("POST")) {
				ImminentRestartEvent restart = new ImminentRestartEvent();
				_facade.sendNotification("EMIT_EVENT", restart);
				// isPostponed is read after the notification returns, so only handlers that mark
				// the event during that call affect the answer.
				answer = Map.of("postponed", restart.isPostponed());
			} else if (path.length == 2 && path[0].equals("templates") && request.method().equals("DELETE")) {
				// An unknown template id becomes a 400 through the IllegalArgumentException
				// handler below.
				TemplateGraph template = _templates.findTemplate(path[1])
						.orElseThrow(() -> new IllegalArgumentException("No template [" + path[1] + "]"));
				DeleteLectureTemplateRequestEvent deletion = new DeleteLectureTemplateRequestEvent(template);
				_facade.sendNotification("EMIT_EVENT", deletion);
				// A veto reason set by any handler turns the request into a 409 carrying that
				// reason, and the template stays in place.
				if (deletion.getVetoReason().isPresent()) {
					status = 409;
					answer = Map.of("error", deletion.getVetoReason().get());
				} else {
					_templates.removeTemplate(template);
					answer = Map.of("removed", template.getID());
				}
			} else {
				// Any other path or method goes to the next handler. Returning here keeps this
				// handler from writing a second response.
				control.nextHandler();
				return;
			}
		} catch (IllegalArgumentException exception) {
			status = 400;
			// String.valueOf turns a null message into "null", because Map.of rejects null values.
			answer = Map.of("error", String.valueOf(exception.getMessage()));
		} catch (InvocationTargetException exception) {
			status = 500;
			// An exception thrown inside a service method arrives wrapped by reflection, so the
			// reply reports its cause.
			answer = Map.of("error", String.valueOf(exception.getCause()));
		}
		response.status(status).header("Content-Type", "application/json")
				.content(JSON.JSON.stringify(answer).getOrRethrow()).end();
	}

	/** Calls the loaded plug-ins' service of that name whose parameter names are the given keys. */
	private Object callService(String name, Map<String, Object> arguments) throws ReflectiveOperationException {
		// Plug-ins and their methods are searched in turn, and the first method whose service name
		// and parameter names both match is invoked.
		for (Object plugin : _facade.getPlugins()) {
			for (Method method : plugin.getClass().getMethods()) {
				Processor.Factory.Service service = method.getAnnotation(Processor.Factory.Service.class);
				// An empty name in the annotation falls back to the Java method name.
				if (service == null || !(service.name().isEmpty() ? method.getName() : service.name()).equals(name)) {
					continue;
				}
				// A LinkedHashMap keeps declaration order, so the values built below line up with
				// the method's parameters.
				Map<String, Parameter> parameters = new LinkedHashMap<>();
				for (Parameter parameter : method.getParameters()) {
					parameters.put(parameter.getAnnotation(Processor.Factory.Service.Parameter.class).name(), parameter);
				}
				// The key sets must match exactly, so one service name can have several methods
				// told apart by their keys. exportToIcal, for example, is called with {range},
				// with {from, to} and with no keys.
				if (!parameters.keySet().equals(arguments.keySet())) {
					continue;
				}
				Object[] values = new Object[parameters.size()];
				int i = 0;
				for (Map.Entry<String, Parameter> parameter : parameters.entrySet()) {
					// Each JSON value is converted to its parameter's declared type, such as a
					// list of maps into the parameter's own type.
					values[i++] = JSON.JSON.convert(arguments.get(parameter.getKey()), parameter.getValue().getType()).getOrRethrow();
				}
				return method.invoke(plugin, values);
			}
		}
		// This is reached only when no plug-in method matched, and it becomes a 400.
		throw new IllegalArgumentException("No service " + name + " taking " + arguments.keySet());
	}
}
