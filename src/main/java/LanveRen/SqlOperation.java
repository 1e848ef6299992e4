package LanveRen;

/**
 * The kind of statement a parsed query runs; EXEC calls a procedure.
 */
public enum SqlOperation
{
	SELECT, INSERT, UPDATE, DELETE, UPSERT, GETDELETED, EXEC
}
