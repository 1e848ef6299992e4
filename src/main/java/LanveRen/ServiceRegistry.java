package LanveRen;

import java.util.Hashtable;
import java.util.Stack;

/**
 * What a running script sees: its variables, the services it may call by name, the handlers
 * it is inside of, and where it stands, for messages.
 */
public class ServiceRegistry
{
	private final Hashtable<String, Object> services = new Hashtable<>();
	private final Hashtable<String, String> variables = new Hashtable<>();
	private final Stack<ScriptHandler> active = new Stack<>();
	private Object location;

	public Object getService(String name) {
		return services.get(name);
	}

	public void setService(String name, Object service) {
		services.put(name, service);
	}

	/** A variable's value, or null; names ignore case. */
	public String getVariable(String name) {
		return variables.get(name.toLowerCase());
	}

	public void setVariable(String name, String value) {
		variables.put(name.toLowerCase(), value);
	}

	public void setLocation(Object location) {
		this.location = location;
	}

	public Object getLocation() {
		return location;
	}

	public void enter(ScriptHandler handler) {
		active.push(handler);
	}

	public void leave(ScriptHandler handler) {
		active.remove(handler);
	}

	/** Records an error raised inside a handler with the place it happened; the handler rethrows it. */
	public void onError(ScriptHandler handler, CrmException ex) {
		setVariable("_error", "[" + location + "] " + StringUtils.getMessage(ex));
	}
}
