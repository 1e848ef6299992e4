package LanveRen;

/**
 * Builds driver errors from a code and a message pattern with {0}-style arguments.
 */
public class ErrorFactory
{
	public static CrmException create(String code, String message, Object... args) {
		String[] texts = new String[args.length];
		for (int i = 0; i < args.length; i++) texts[i] = String.valueOf(args[i]);
		return new CrmException(code, StringUtils.format(message, texts));
	}
}
