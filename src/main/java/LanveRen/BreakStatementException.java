/*
 * Raises a script break as an exception carrying the rsb:break code, a usage message and the
 * element.
 */
package LanveRen;

// break; statement thrown.
public class BreakStatementException extends ScriptStatementException {
    public BreakStatementException(ScriptElement obj) {
        super(
            "rsb:break",
            "rsb:break can only be used within a enum or call",
            obj
            );
    }
}
