package LanveRen;

/**
 * Categories of log lines.
 */
public class LogCategories {
    public static final String SSL = "SSL";
}
