package wsa.mobile;

/**
 * Declaration order fixes ordinal(), so reordering changes any stored ordinal values.
 */
public enum DeviceType {

    /** Normal web browsers. */
    NORMAL,

    /** Mobile phones (mobile devices). */
    MOBILE,

    /** Tablet computers. */
    TABLET
}
