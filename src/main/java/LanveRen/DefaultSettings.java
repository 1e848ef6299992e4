package LanveRen;

/**
 * Default values for the base settings.
 */
class DefaultSettings extends BaseSettings
{
    public DefaultSettings()
    {
        // Mode is assigned after init, so 3 replaces the 5 init set.
        init(7, 5, false);
        
        mode = 3;
    }
}
