/*
 * Holds literal resource ID values in public static int arrays grouped by kind; nothing here
 * resolves or checks them, so each must match the resource IDs built with the app.
 */
package app.demo;

/**
 * 하드코딩된 리소스 ID 배열
 */
public final class ResourceIds {

    /**
     * Five entries, so any index into it must stay below 5.
     */
    public static final int[] iconIds = {
        0x7f03010b,
        0x7f03010d,
        0x7f03010f,
        0x7f030111,
        0x7f030113,
    };

    /**
     * Eight entries in ascending order.
     */
    public static final int[] labelIds = {
        0x7f030083,
        0x7f030109,
        0x7f03010a,
        0x7f03010c,
        0x7f03010e,
        0x7f030110,
        0x7f030112,
        0x7f030114,
    };

    public static final int[] textIds = {
        0x7f03004f,
        0x7f030050,
    };

    /**
     * Nineteen consecutive values.
     */
    public static final int[] stringIds = {
        0x7f03003c,
        0x7f03003d,
        0x7f03003e,
        0x7f03003f,
        0x7f030040,
        0x7f030041,
        0x7f030042,
        0x7f030043,
        0x7f030044,
        0x7f030045,
        0x7f030046,
        0x7f030047,
        0x7f030048,
        0x7f030049,
        0x7f03004a,
        0x7f03004b,
        0x7f03004c,
        0x7f03004d,
        0x7f03004e,
    };

    /**
     * A single entry, so only index 0 is valid.
     */
    public static final int[] boolIds = {
        0x7f030131,
    };

    public static final int[] colorIds = {
        0x7f030032,
        0x7f03006c,
        0x7f030075,
        0x7f0300bb,
        0x7f0300bc,
        0x7f03014c,
        0x7f03014d,
        0x7f03014e,
        0x7f03015c,
        0x7f03015e,
    };

    /**
     * Ten entries, the same count as colorIds.
     */
    public static final int[] sizeIds = {
        0x7f03003b,
        0x7f030062,
        0x7f030088,
        0x7f0300bf,
        0x7f0300c0,
        0x7f0300c1,
        0x7f030130,
        0x7f030143,
        0x7f03015f,
        0x7f030179,
    };
}
