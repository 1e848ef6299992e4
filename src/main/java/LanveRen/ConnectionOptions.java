package LanveRen;

/**
 * The options a server connection is opened with.
 */
class ConnectionOptions
{
}
