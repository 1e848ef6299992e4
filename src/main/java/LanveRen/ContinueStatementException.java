/*
 * Raises a script continue as an exception carrying the rsb:continue code, a usage message and the
 * element.
 */
package LanveRen;

// continue; statement thrown.
public class ContinueStatementException extends ScriptStatementException {
    public ContinueStatementException(ScriptElement obj) {
        super(
            "rsb:continue",
            "rsb:continue can only be used within a enum or call",
            obj
        );
    }
}
