package LanveRen;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An attribute value of a script element. Each [name] in the text is an expression that evaluates
 * to the script variable of that name (empty when it is not set); text without one is static.
 */
public class TemplateValue
{
	private static final Pattern EXPRESSION = Pattern.compile("\\[([^\\[\\]]+)\\]");
	private final String text;

	public TemplateValue(String text, ScriptElement element) {
		this.text = text;
	}

	public boolean isDynamic() {
		return EXPRESSION.matcher(text).find();
	}

	/** The text with its expressions replaced; static text needs no registry. */
	public String evaluate(ServiceRegistry registry) throws CrmException {
		if (!isDynamic()) return text;
		if (registry == null) throw new CrmException("500", "The value " + text + " cannot be evaluated without the script's variables.");
		return EXPRESSION.matcher(text).replaceAll(m -> Matcher.quoteReplacement(StringUtils.valueOrDefault(registry.getVariable(m.group(1).trim()), "")));
	}
}
