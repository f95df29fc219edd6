/*
 * Builds and caches TopBarControlsSpec layouts for top-bar control lists, chosen by list index,
 * layout type and screen rotation. getSpec turns the three inputs into an integer key and returns
 * any cached entry. Otherwise it dispatches on the type to one of four per-type methods, which
 * switch on rotation and then on index. Each branch configures a TopBarControlsSpec.Builder with
 * the unscaled constants below, and the renderer's surface density is applied when the spec is
 * built. The cache is a static map that nothing clears, so the first result for a key, null
 * included, is what every later caller receives.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.textures.TopBarControlsSpec.LayoutDirection;

import java.util.HashMap;
import java.util.Map;

public class TopBarControlSpecFactory {
    /**
     * Defaults the Builder falls back on for widget width, item height and list top margin. No
     * branch in this class overrides them, so every spec starts from 24, 40 and 34 before density
     * scaling.
     */
    public static final int ICON_WIDTH = 24;
    public static final int ITEM_HEIGHT = 40;
    public static final int MARGIN_TOP = 34;
    /**
     * Separates the three parts of the cache key string, giving keys such as
     * 0:LAYOUT_TYPE_2:ROTATION_90.
     */
    private static final String KEY_DELIMITER = ":";

    /**
     * List start margin for every type-1 spec and for type-3 index 1 in ROTATION_0 and
     * ROTATION_180. Type-3 landscape index 1 ends at 162, which equals this value plus 40.
     */
    private static final int MARGIN_13 = 122;
    /**
     * Portrait measurements, applied under ROTATION_0 and ROTATION_180. Width, start padding and
     * gap serve types 1 to 3, the gap also serves type 4 in portrait, and PORTRAIT_MARGIN_2 is
     * read only by type 2.
     */
    private static final int PORTRAIT_ITEM_WIDTH = 180;
    private static final int PORTRAIT_PADDING_START = 48;
    private static final int PORTRAIT_ITEM_GAP = 15;
    private static final int PORTRAIT_MARGIN_2 = 32;
    /**
     * Landscape measurements, applied under ROTATION_90 and ROTATION_270. LANDSCAPE_MARGIN_1 is
     * read only by type 3 and LANDSCAPE_MARGIN_2 only by type 2, while width, start padding and
     * gap are shared by all four types.
     */
    private static final int LANDSCAPE_MARGIN_1 = 40;
    private static final int LANDSCAPE_MARGIN_2 = 67;
    private static final int LANDSCAPE_ITEM_WIDTH = 180;
    private static final int LANDSCAPE_PADDING_START = 28;
    private static final int LANDSCAPE_ITEM_GAP = 14;

    /**
     * Type-4 measurements. The portrait width matches the other portrait widths, but the start
     * padding is 33 rather than 48, and the margin of 90 applies only to the inner indices 1 and
     * 2. In landscape, the outer indices 0 and 3 get 28 and the inner ones get 116.
     */
    private static final int TYPE4_PORTRAIT_MARGIN_START = 90;
    private static final int TYPE4_PORTRAIT_PADDING_START = 33;
    private static final int TYPE4_PORTRAIT_ITEM_WIDTH = 180;
    private static final int TYPE4_LANDSCAPE_MARGIN0 = 28;
    private static final int TYPE4_LANDSCAPE_MARGIN1 = 116;

    /**
     * Maps the getKey hash to the built spec. HashMap accepts the null that a type method returns
     * for an unsupported index, and containsKey then reports that key as present.
     */
    private static Map<Integer, TopBarControlsSpec> specMap = new HashMap<Integer, TopBarControlsSpec>();

    /**
     * Each type N serves list indices 0 through N-1: type 1 serves only index 0 and type 4 serves
     * indices 0 to 3. Any other index yields null, except type 3 under ROTATION_0, which throws.
     */
    public enum LayoutType {
        LAYOUT_TYPE_1,
        LAYOUT_TYPE_2,
        LAYOUT_TYPE_3,
        LAYOUT_TYPE_4
    }

    /**
     * ROTATION_0 and ROTATION_180 take the portrait widths and start paddings. ROTATION_90 and
     * ROTATION_270 take the landscape ones.
     */
    public enum Rotation {
        ROTATION_0,
        ROTATION_90,
        ROTATION_180,
        ROTATION_270
    }

    /**
     * Concatenates the index, the type name and the rotation name (for example
     * 2:LAYOUT_TYPE_3:ROTATION_180) and returns that string's hashCode. The map therefore compares
     * keys only by this int. The renderer plays no part in the key.
     */
    private static int getKey(int index, LayoutType type, Rotation rotation) {
        StringBuilder key = new StringBuilder();
        key.append(index).append(KEY_DELIMITER).append(type).append(KEY_DELIMITER).append(rotation);
        return key.toString().hashCode();
    }

    /**
     * The cache lookup comes first, so the type methods run at most once per key. A spec cached on
     * the first call keeps the density of the renderer passed then, and renderers passed on later
     * calls for the same key are never read. An exception from a type method propagates before the
     * put, so nothing is cached for that key.
     */
    public static TopBarControlsSpec getSpec(iRenderer renderer, int index, LayoutType type, Rotation rotation) {
        int key = getKey(index, type, rotation);
        // Uses containsKey rather than a null check on get, so keys whose spec is null still count
        // as cached and skip the rebuild.
        if (specMap.containsKey(key)) {
            return specMap.get(key);
        }

        TopBarControlsSpec spec = null;
        switch (type) {
            case LAYOUT_TYPE_1:
                spec = getSpecForType1(renderer, index, rotation);
                break;
            case LAYOUT_TYPE_2:
                spec = getSpecForType2(renderer, index, rotation);
                break;
            case LAYOUT_TYPE_3:
                spec = getSpecForType3(renderer, index, rotation);
                break;
            case LAYOUT_TYPE_4:
                spec = getSpecForType4(renderer, index, rotation);
                break;
        }

        // Stores the result even when it is null, so an unsupported combination is looked up again
        // without re-entering the switch.
        specMap.put(key, spec);
        return spec;
    }

    /**
     * Type 1 places a single list at index 0 with start margin 122 in every rotation. The list
     * direction is START at 0 and 270 and END at 90 and 180, and only ROTATION_90 also sets the
     * item direction to END. Any other index leaves spec null.
     */
    private static TopBarControlsSpec getSpecForType1(iRenderer renderer, int index, Rotation rotation) {
        TopBarControlsSpec spec = null;
        switch (rotation) {
            case ROTATION_0: {
                switch (index) {
                    case 0: {
                        spec = new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.START)
                                .listMarginStart(MARGIN_13)
                                .width(PORTRAIT_ITEM_WIDTH)
                                .paddingStart(PORTRAIT_PADDING_START)
                                .gap(PORTRAIT_ITEM_GAP)
                                .build();
                        break;
                    }
                }
                break;
            }

            case ROTATION_90: {
                switch (index) {
                    case 0: {
                        spec = new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.END)
                                .listMarginStart(MARGIN_13)
                                .direction(TopBarControlsSpec.LayoutDirection.END)
                                .width(LANDSCAPE_ITEM_WIDTH)
                                .paddingStart(LANDSCAPE_PADDING_START)
                                .gap(LANDSCAPE_ITEM_GAP)
                                .build();
                        break;
                    }
                }
                break;
            }

            case ROTATION_180: {
                switch (index) {
                    case 0: {
                        spec = new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.END)
                                .listMarginStart(MARGIN_13)
                                .width(PORTRAIT_ITEM_WIDTH)
                                .paddingStart(PORTRAIT_PADDING_START)
                                .gap(PORTRAIT_ITEM_GAP)
                                .build();
                        break;
                    }
                }
                break;
            }

            case ROTATION_270: {
                switch (index) {
                    case 0: {
                        spec = new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.START)
                                .listMarginStart(MARGIN_13)
                                .width(LANDSCAPE_ITEM_WIDTH)
                                .paddingStart(LANDSCAPE_PADDING_START)
                                .gap(LANDSCAPE_ITEM_GAP)
                                .build();
                        break;
                    }
                }
            }
        }

        return spec;
    }

    /**
     * Type 2 pairs a START list at index 0 with an END list at index 1, both at the same margin:
     * 32 in portrait and 67 in landscape. The item direction is END for both at ROTATION_90, for
     * index 1 at ROTATION_0 and for index 0 at ROTATION_180, and it stays START for both at
     * ROTATION_270. Indices other than 0 and 1 leave spec null.
     */
    private static TopBarControlsSpec getSpecForType2(iRenderer renderer, int index, Rotation rotation) {
        TopBarControlsSpec spec = null;
        switch (rotation) {
            case ROTATION_0: {
                switch (index) {
                    case 0: {
                        spec = new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.START)
                                .listMarginStart(PORTRAIT_MARGIN_2)
                                .width(PORTRAIT_ITEM_WIDTH)
                                .paddingStart(PORTRAIT_PADDING_START)
                                .gap(PORTRAIT_ITEM_GAP)
                                .build();
                        break;
                    }

                    case 1: {
                        spec = new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.END)
                                .listMarginStart(PORTRAIT_MARGIN_2)
                                .width(PORTRAIT_ITEM_WIDTH)
                                .paddingStart(PORTRAIT_PADDING_START)
                                .gap(PORTRAIT_ITEM_GAP)
                                .direction(LayoutDirection.END)
                                .build();
                        break;
                    }
                }
                break;
            }

            case ROTATION_90: {
                switch (index) {
                    case 0: {
                        spec = new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.START)
                                .listMarginStart(LANDSCAPE_MARGIN_2)
                                .width(LANDSCAPE_ITEM_WIDTH)
                                .paddingStart(LANDSCAPE_PADDING_START)
                                .gap(LANDSCAPE_ITEM_GAP)
                                .direction(LayoutDirection.END)
                                .build();
                        break;
                    }

                    case 1: {
                        spec = new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.END)
                                .listMarginStart(LANDSCAPE_MARGIN_2)
                                .width(LANDSCAPE_ITEM_WIDTH)
                                .paddingStart(LANDSCAPE_PADDING_START)
                                .gap(LANDSCAPE_ITEM_GAP)
                                .direction(LayoutDirection.END)
                                .build();
                        break;
                    }
                }
                break;
            }

            case ROTATION_180: {
                switch (index) {
                    case 0: {
                        spec = new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.START)
                                .listMarginStart(PORTRAIT_MARGIN_2)
                                .width(PORTRAIT_ITEM_WIDTH)
                                .paddingStart(PORTRAIT_PADDING_START)
                                .gap(PORTRAIT_ITEM_GAP)
                                .direction(LayoutDirection.END)
                                .build();
                        break;
                    }

                    case 1: {
                        spec = new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.END)
                                .listMarginStart(PORTRAIT_MARGIN_2)
                                .width(PORTRAIT_ITEM_WIDTH)
                                .paddingStart(PORTRAIT_PADDING_START)
                                .gap(PORTRAIT_ITEM_GAP)
                                .direction(LayoutDirection.START)
                                .build();
                        break;
                    }
                }
                break;
            }

            case ROTATION_270: {
                switch (index) {
                    case 0: {
                        spec = new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.START)
                                .listMarginStart(LANDSCAPE_MARGIN_2)
                                .width(LANDSCAPE_ITEM_WIDTH)
                                .paddingStart(LANDSCAPE_PADDING_START)
                                .gap(LANDSCAPE_ITEM_GAP)
                                .build();
                        break;
                    }

                    case 1: {
                        spec = new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.END)
                                .listMarginStart(LANDSCAPE_MARGIN_2)
                                .width(LANDSCAPE_ITEM_WIDTH)
                                .paddingStart(LANDSCAPE_PADDING_START)
                                .gap(LANDSCAPE_ITEM_GAP)
                                .build();
                        break;
                    }
                }
            }
        }

        return spec;
    }

    /**
     * Type 3 returns straight from each branch and has three lists. Index 0 is always a START list
     * and index 2 always an END list, at margin 0 in portrait and 40 in landscape. Index 1 sits
     * further in at 122 in portrait and 162 in landscape; it is a START list except at
     * ROTATION_270, where it is an END list. The item direction is END for all three at
     * ROTATION_90, for index 2 at ROTATION_0 and for indices 0 and 1 at ROTATION_180.
     */
    private static TopBarControlsSpec getSpecForType3(iRenderer renderer, int index, Rotation rotation) {
        switch (rotation) {
            case ROTATION_0: {
                switch (index) {
                    case 0: {
                        return new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.START)
                                .width(PORTRAIT_ITEM_WIDTH)
                                .paddingStart(PORTRAIT_PADDING_START)
                                .gap(PORTRAIT_ITEM_GAP)
                                .build();
                    }

                    case 1: {
                        return new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.START)
                                .listMarginStart(MARGIN_13)
                                .width(PORTRAIT_ITEM_WIDTH)
                                .paddingStart(PORTRAIT_PADDING_START)
                                .gap(PORTRAIT_ITEM_GAP)
                                .build();
                    }

                    case 2: {
                        return new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.END)
                                .width(PORTRAIT_ITEM_WIDTH)
                                .paddingStart(PORTRAIT_PADDING_START)
                                .gap(PORTRAIT_ITEM_GAP)
                                .direction(LayoutDirection.END)
                                .build();
                    }

                    // Only ROTATION_0 throws for an index outside 0 to 2. The other rotations
                    // return null for the same input, and getSpec then caches that null.
                    default: {
                        throw new UnsupportedOperationException("Index must be less than type");
                    }
                }
            }

            case ROTATION_180: {
                switch (index) {
                    case 0: {
                        return new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.START)
                                .width(PORTRAIT_ITEM_WIDTH)
                                .paddingStart(PORTRAIT_PADDING_START)
                                .gap(PORTRAIT_ITEM_GAP)
                                .direction(LayoutDirection.END)
                                .build();
                    }

                    case 1: {
                        return new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.START)
                                .listMarginStart(MARGIN_13)
                                .width(PORTRAIT_ITEM_WIDTH)
                                .paddingStart(PORTRAIT_PADDING_START)
                                .gap(PORTRAIT_ITEM_GAP)
                                .direction(LayoutDirection.END)
                                .build();
                    }

                    case 2: {
                        return new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.END)
                                .width(PORTRAIT_ITEM_WIDTH)
                                .paddingStart(PORTRAIT_PADDING_START)
                                .gap(PORTRAIT_ITEM_GAP)
                                .build();
                    }

                    default: {
                        return null;
                    }
                }
            }

            case ROTATION_270: {
                switch (index) {
                    case 0: {
                        return new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.START)
                                .listMarginStart(LANDSCAPE_MARGIN_1)
                                .width(LANDSCAPE_ITEM_WIDTH)
                                .paddingStart(LANDSCAPE_PADDING_START)
                                .gap(PORTRAIT_ITEM_GAP)
                                .build();
                    }

                    case 1: {
                        // The second listMarginStart overwrites the first, so this spec ends with
                        // 122 + 40 = 162, the same margin index 1 gets at ROTATION_90 from 40 +
                        // 122.
                        return new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.END)
                                .listMarginStart(LANDSCAPE_MARGIN_1)
                                .listMarginStart(MARGIN_13 + 40)
                                .width(LANDSCAPE_ITEM_WIDTH)
                                .paddingStart(LANDSCAPE_PADDING_START)
                                .gap(LANDSCAPE_ITEM_GAP)
                                .build();
                    }

                    case 2: {
                        return new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.END)
                                .listMarginStart(LANDSCAPE_MARGIN_1)
                                .width(LANDSCAPE_ITEM_WIDTH)
                                .paddingStart(LANDSCAPE_PADDING_START)
                                .gap(LANDSCAPE_ITEM_GAP)
                                .build();
                    }

                    default: {
                        return null;
                    }
                }
            }

            case ROTATION_90: {
                switch (index) {
                    case 0: {
                        return new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.START)
                                .listMarginStart(LANDSCAPE_MARGIN_1)
                                .width(LANDSCAPE_ITEM_WIDTH)
                                .paddingStart(LANDSCAPE_PADDING_START)
                                .gap(LANDSCAPE_ITEM_GAP)
                                .direction(LayoutDirection.END)
                                .build();
                    }

                    case 1: {
                        return new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.START)
                                .listMarginStart(LANDSCAPE_MARGIN_1 + 122)
                                .width(LANDSCAPE_ITEM_WIDTH)
                                .paddingStart(LANDSCAPE_PADDING_START)
                                .gap(LANDSCAPE_ITEM_GAP)
                                .direction(LayoutDirection.END)
                                .build();
                    }

                    case 2: {
                        return new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.END)
                                .listMarginStart(LANDSCAPE_MARGIN_1)
                                .width(LANDSCAPE_ITEM_WIDTH)
                                .paddingStart(LANDSCAPE_PADDING_START)
                                .gap(LANDSCAPE_ITEM_GAP)
                                .direction(LayoutDirection.END)
                                .build();
                    }

                    default: {
                        return null;
                    }
                }
            }

            // Each of the four Rotation constants has a case above that returns or throws, so only
            // a constant added without its own case would reach this throw.
            default: {
                throw new UnsupportedOperationException("Invalid rotation");
            }
        }
    }

    /**
     * Type 4 has four lists: indices 0 and 1 are START lists and 2 and 3 are END lists, with the
     * inner pair 1 and 2 set further in (90 against 0 in portrait, 116 against 28 in landscape).
     * The item direction is END for all four at ROTATION_90, for 2 and 3 at ROTATION_0 and for 0
     * and 1 at ROTATION_180, so ROTATION_180 mirrors ROTATION_0. Indices outside 0 to 3 leave spec
     * null.
     */
    private static TopBarControlsSpec getSpecForType4(iRenderer renderer, int index, Rotation rotation) {
        TopBarControlsSpec spec = null;
        switch (rotation) {
            case ROTATION_0: {
                switch (index) {
                    case 0: {
                        spec = new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.START)
                                .width(TYPE4_PORTRAIT_ITEM_WIDTH)
                                .paddingStart(TYPE4_PORTRAIT_PADDING_START)
                                .gap(PORTRAIT_ITEM_GAP)
                                .build();
                        break;
                    }

                    case 1: {
                        spec = new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.START)
                                .width(TYPE4_PORTRAIT_ITEM_WIDTH)
                                .paddingStart(TYPE4_PORTRAIT_PADDING_START)
                                .gap(PORTRAIT_ITEM_GAP)
                                .listMarginStart(TYPE4_PORTRAIT_MARGIN_START)
                                .build();
                        break;
                    }

                    case 2: {
                        spec = new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.END)
                                .width(TYPE4_PORTRAIT_ITEM_WIDTH)
                                .paddingStart(TYPE4_PORTRAIT_PADDING_START)
                                .gap(PORTRAIT_ITEM_GAP)
                                .listMarginStart(TYPE4_PORTRAIT_MARGIN_START)
                                .direction(TopBarControlsSpec.LayoutDirection.END)
                                .build();
                        break;
                    }

                    case 3: {
                        spec = new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.END)
                                .width(TYPE4_PORTRAIT_ITEM_WIDTH)
                                .paddingStart(TYPE4_PORTRAIT_PADDING_START)
                                .gap(PORTRAIT_ITEM_GAP)
                                .direction(TopBarControlsSpec.LayoutDirection.END)
                                .build();
                        break;
                    }
                }
                break;
            }

            case ROTATION_180: {
                switch (index) {
                    case 0: {
                        spec = new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.START)
                                .width(TYPE4_PORTRAIT_ITEM_WIDTH)
                                .paddingStart(TYPE4_PORTRAIT_PADDING_START)
                                .gap(PORTRAIT_ITEM_GAP)
                                .direction(LayoutDirection.END)
                                .build();
                        break;
                    }

                    case 1: {
                        spec = new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.START)
                                .width(TYPE4_PORTRAIT_ITEM_WIDTH)
                                .paddingStart(TYPE4_PORTRAIT_PADDING_START)
                                .gap(PORTRAIT_ITEM_GAP)
                                .listMarginStart(TYPE4_PORTRAIT_MARGIN_START)
                                .direction(LayoutDirection.END)
                                .build();
                        break;
                    }

                    case 2: {
                        spec = new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.END)
                                .width(TYPE4_PORTRAIT_ITEM_WIDTH)
                                .paddingStart(TYPE4_PORTRAIT_PADDING_START)
                                .gap(PORTRAIT_ITEM_GAP)
                                .listMarginStart(TYPE4_PORTRAIT_MARGIN_START)
                                .build();
                        break;
                    }

                    case 3: {
                        spec = new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.END)
                                .width(TYPE4_PORTRAIT_ITEM_WIDTH)
                                .paddingStart(TYPE4_PORTRAIT_PADDING_START)
                                .gap(PORTRAIT_ITEM_GAP)
                                .build();
                        break;
                    }
                }
                break;
            }

            case ROTATION_270: {
                switch (index) {
                    case 0: {
                        spec = new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.START)
                                .listMarginStart(TYPE4_LANDSCAPE_MARGIN0)
                                .width(LANDSCAPE_ITEM_WIDTH)
                                .paddingStart(LANDSCAPE_PADDING_START)
                                .gap(LANDSCAPE_ITEM_GAP)
                                .build();
                        break;
                    }

                    case 1: {
                        spec = new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.START)
                                .listMarginStart(TYPE4_LANDSCAPE_MARGIN1)
                                .width(LANDSCAPE_ITEM_WIDTH)
                                .paddingStart(LANDSCAPE_PADDING_START)
                                .gap(LANDSCAPE_ITEM_GAP)
                                .build();
                        break;
                    }
                    case 2: {
                        spec = new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.END)
                                .listMarginStart(TYPE4_LANDSCAPE_MARGIN1)
                                .width(LANDSCAPE_ITEM_WIDTH)
                                .paddingStart(LANDSCAPE_PADDING_START)
                                .gap(LANDSCAPE_ITEM_GAP)
                                .build();
                        break;
                    }
                    case 3: {
                        spec = new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.END)
                                .listMarginStart(TYPE4_LANDSCAPE_MARGIN0)
                                .width(LANDSCAPE_ITEM_WIDTH)
                                .paddingStart(LANDSCAPE_PADDING_START)
                                .gap(LANDSCAPE_ITEM_GAP)
                                .build();
                        break;
                    }
                }
                break;
            }

            case ROTATION_90: {
                switch (index) {
                    case 0: {
                        spec = new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.START)
                                .listMarginStart(TYPE4_LANDSCAPE_MARGIN0)
                                .width(LANDSCAPE_ITEM_WIDTH)
                                .paddingStart(LANDSCAPE_PADDING_START)
                                .gap(LANDSCAPE_ITEM_GAP)
                                .direction(LayoutDirection.END)
                                .build();
                        break;
                    }

                    case 1: {
                        spec = new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.START)
                                .listMarginStart(TYPE4_LANDSCAPE_MARGIN1)
                                .width(LANDSCAPE_ITEM_WIDTH)
                                .paddingStart(LANDSCAPE_PADDING_START)
                                .gap(LANDSCAPE_ITEM_GAP)
                                .direction(LayoutDirection.END)
                                .build();
                        break;
                    }
                    case 2: {
                        spec = new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.END)
                                .listMarginStart(TYPE4_LANDSCAPE_MARGIN1)
                                .width(LANDSCAPE_ITEM_WIDTH)
                                .paddingStart(LANDSCAPE_PADDING_START)
                                .gap(LANDSCAPE_ITEM_GAP)
                                .direction(LayoutDirection.END)
                                .build();
                        break;
                    }
                    case 3: {
                        spec = new TopBarControlsSpec.Builder(renderer)
                                .listDirection(LayoutDirection.END)
                                .listMarginStart(TYPE4_LANDSCAPE_MARGIN0)
                                .width(LANDSCAPE_ITEM_WIDTH)
                                .paddingStart(LANDSCAPE_PADDING_START)
                                .gap(LANDSCAPE_ITEM_GAP)
                                .direction(LayoutDirection.END)
                                .build();
                        break;
                    }
                }
                break;
            }

            // As in type 3, every Rotation constant has a case above, so only a constant added
            // without a case lands here.
            default: {
                throw new UnsupportedOperationException("Invalid rotation");
            }
        }

        return spec;
    }
}
