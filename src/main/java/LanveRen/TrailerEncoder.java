package LanveRen;

/**
 * The optional last part of a ByteEncoder message; written only when enabled.
 */
class TrailerEncoder extends AbstractEncoder {
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
