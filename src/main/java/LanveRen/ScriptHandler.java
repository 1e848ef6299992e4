package LanveRen;

/**
 * Runs one script element against the script's registry of variables and services.
 */
public interface ScriptHandler
{
	void run(ServiceRegistry registry) throws CrmException;
}
