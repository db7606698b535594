package com.lorrerel.joker;

/**
 * Generated resource ids that the views read by index.
 */
final class ResourceIds {

    static final class StyleableAttributes {
        // Indexes: 0 boundDimension, 1 heightRatio, 2 parentId, 3 widthRatio.
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
