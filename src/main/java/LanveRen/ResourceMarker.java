/*
 * A marker interface that declares no members beyond those of Marker.
 */
package LanveRen;

interface ResourceMarker extends Marker
{
}
