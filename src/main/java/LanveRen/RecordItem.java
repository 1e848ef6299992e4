package LanveRen;

/**
 * A cache item that holds a record.
 */
class RecordItem extends CacheItem
{
}
