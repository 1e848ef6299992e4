package LanveRen;

import java.util.HashMap;
import java.util.List;

/**
 * The items a Replacer has recorded, each under the key of the items alike to it.
 */
class ReplacementMap extends HashMap<List<Object>, NodeItem>
{
}
