package LanveRen;

import java.util.Map;

/**
 * The function substitutions of FunctionSubstituteRule, function name to replacement. The query
 * model holds no function calls, so both sets are empty.
 */
final class SubstituteSets
{
	static final Map<String, String> FUNCTIONS = Map.of();
	static final Map<String, String> CORE_FUNCTIONS = Map.of();
}
