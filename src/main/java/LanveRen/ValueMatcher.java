/*
 * Compiles and runs a 'case' element that tests a text value against the element's value
 * attribute. The constructor checks the parent element and reads the value and match attributes,
 * and in regex mode with a static value it compiles the pattern once. matches then uses exact
 * equality, a wildcard match or a regex find, and run executes the child handlers between enter
 * and leave calls on the registry.
 */
package LanveRen;

import java.util.Enumeration;
import java.util.regex.Pattern;

/**
 * This class reads and processes a 'case' element.<br>
 */
public class ValueMatcher implements ScriptHandler {

	static final TagNames ELEMENT_INFO = new TagNames("case", "rsb:case", "api:case", "arc:case");

	/**
	 * The expression the value is matched against.
	 */
	private TemplateValue valueExpression;

	/**
	 * Match mode : exact, glob or regex. Value from :
	 *   <li>0 : exact<li>
	 *   <li>1 : glob<li>
	 *   <li>2 : regex<li>
	 *   
	 */
	private int matchMode;

	/**
	 * {@link Pattern} for the regex match mode.
	 */
	private Pattern compiledPattern;

	/**
	 * The 'case' element being compiled.
	 */
	private ScriptElement element;
	
	private String displayName = null;

	/**
	 * case element.
	 */
	public ValueMatcher(ScriptElement element) throws ScriptSyntaxException {
		this.element = element;
		displayName = ELEMENT_INFO.resolve(this.element);
		matchMode = 0;
		
		ElementChecks.check(this.element.getParent());
		// The parent's kind must be in the allowed set; any other parent raises a syntax error
		// that names the parent.
		if (!ElementRules.ALLOWED_PARENTS.contains(this.element.getParent().getKind())) {
			throw new ScriptSyntaxException(getDisplayName(), getDisplayName() + " cannot be within " + this.element.getParent().getName() + ".", this.element);
		}

		int attrCount = 0;
		Enumeration attrs = this.element.attributes.elements();
		while (attrs.hasMoreElements()) {
			ScriptAttribute attr = (ScriptAttribute) attrs.nextElement();
			String attrName = attr.getName();
			String attrValue = attr.getValue();
			// Only value and match are accepted, so any other attribute name raises a syntax
			// error, and so does a match value other than exact, glob or regex.
			if (attrName.equals("value")) {
				valueExpression = new TemplateValue(attrValue, this.element);

			} else if (attrName.equals("match")) {
				if (attrValue.equals("exact")) {
					matchMode = 0;
				} else if (attrValue.equals("glob")) {
					matchMode = 1;
				} else if (attrValue.equals("regex")) {
					matchMode = 2;
				} else {
					throw new ScriptSyntaxException(getDisplayName(), "The attribute match can only take the values exact, glob and regex.", this.element);
				}
			} else {
				throw new ScriptSyntaxException(getDisplayName(), "Unknown attribute " + attrName + ".", this.element);
			}
			attrCount++;
		}
		// The value attribute is required; match may be omitted, in which case the mode stays
		// exact (0).
		if (valueExpression == null) {
			throw new ScriptSyntaxException(getDisplayName(), "Attribute value must be specified.", this.element);
		}
		compilePattern();
	}

	/**
	 * Compiles the {@link Pattern} if mode is <em>regex</em> and the value is static.
	 */
	private void compilePattern() throws ScriptSyntaxException {
		if (matchMode == 2) {
			// A dynamic value is known only at match time, so its pattern stays null here and is
			// built in matches.
			if (!valueExpression.isDynamic()) {
				try {
					compiledPattern = Pattern.compile(valueExpression.evaluate(null));
				} catch (CrmException ex) {
					throw new ScriptSyntaxException(getDisplayName(), ex.getMessage(), element);
				}
			}
		}
	}

	/**
	 * Runs the handlers of the child elements.
 	 */
	@Override
	public void run(ServiceRegistry variableMap) throws CrmException {
		variableMap.setLocation(this.element.location);
		variableMap.enter(this);
		try {
			Enumeration children = element.getChildren().elements();
			while (children.hasMoreElements()) {
				ScriptHandler child = (ScriptHandler) ((ScriptElement) children.nextElement()).handler;
				if (child != null) {
					child.run(variableMap);
				}
			}
		} catch (CrmException ex) {
			// The error is reported to the registry and then rethrown; leave runs in the finally
			// block, so enter and leave stay paired on every path.
			variableMap.onError(this, ex);
			throw ex;
		} finally {
			variableMap.leave(this);
		}
	}

	/**
	 * Matches <code>textValue</code>.
	 */
	public boolean matches(String textValue, ServiceRegistry serviceRegistry) throws CrmException {
		switch(matchMode) 
		{
		case 0: if (textValue.equals(valueExpression.evaluate(serviceRegistry))) {	return true; } break;
		case 1: return WildcardMatcher.matches(textValue, valueExpression.evaluate(serviceRegistry));
		case 2: {
			// A dynamic value is recompiled on every call because its text can change, while a
			// static value reuses the pattern compiled in the constructor.
			if (valueExpression.isDynamic() || compiledPattern == null) {
				compiledPattern = Pattern.compile(valueExpression.evaluate(serviceRegistry));
			}
			return compiledPattern.matcher(textValue).find();
		}
		}
		return false;
	}

	public String getDisplayName() {
		return displayName;
	}

}
