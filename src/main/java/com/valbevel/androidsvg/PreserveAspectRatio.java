/*
 * Holds a pairing of an alignment and a scale mode, with no setters, plus shared preset instances
 * for common combinations. Instances compare by value: two are equal when they are the same class
 * and both enum fields are identical, nulls included.
 */
package com.valbevel.androidsvg;

public class PreserveAspectRatio {

    /**
     * Both fields are null here. equals treats this as equal to any other instance built with two
     * nulls, because null == null holds in each field check.
     */
    public static final PreserveAspectRatio DEFAULT = new PreserveAspectRatio(null, null);

    /**
     * Scale is null, so NONE equals only another instance with Alignment.None and a null scale,
     * not one that uses Meet or Slice.
     */
    public static final PreserveAspectRatio NONE = new PreserveAspectRatio(Alignment.None, null);

    public static final PreserveAspectRatio XMID_YMID_MEET = new PreserveAspectRatio(Alignment.XMidYMid, Scale.Meet);
    public static final PreserveAspectRatio XMIN_YMIN_MEET = new PreserveAspectRatio(Alignment.XMinYMin, Scale.Meet);
    public static final PreserveAspectRatio XMAX_YMAX_MEET = new PreserveAspectRatio(Alignment.XMaxYMax, Scale.Meet);
    public static final PreserveAspectRatio XMID_YMIN_MEET = new PreserveAspectRatio(Alignment.XMidYMin, Scale.Meet);
    public static final PreserveAspectRatio XMID_YMAX_MEET = new PreserveAspectRatio(Alignment.XMidYMax, Scale.Meet);
    public static final PreserveAspectRatio XMID_YMID_SLICE = new PreserveAspectRatio(Alignment.XMidYMid, Scale.Slice);
    public static final PreserveAspectRatio XMIN_YMIN_SLICE = new PreserveAspectRatio(Alignment.XMinYMin, Scale.Slice);


    private Alignment  alignment;   // Defines how to align aspect ratios
    private Scale scale;       // Defines how to scale when aspect ratios differ


    public PreserveAspectRatio(Alignment alignment, Scale scale)
    {
        this.alignment = alignment;
        this.scale = scale;
    }


    // Enums
    public enum Alignment
    {
        None, XMinYMin, XMidYMin, XMaxYMin, XMinYMid, XMidYMid, XMaxYMid, XMinYMax, XMidYMax, XMaxYMax
    }

    public enum Scale
    {
        Meet, Slice
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public Scale getScale() {
        return scale;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The class must match exactly, so a subclass instance never equals a base instance, even
        // with the same fields.
        if (getClass() != obj.getClass())
            return false;
        PreserveAspectRatio other = (PreserveAspectRatio) obj;
        // Enum constants are singletons, so comparing references is enough, and it handles null
        // without a method call.
        if (alignment != other.alignment)
            return false;
        if (scale != other.scale)
            return false;
        return true;
    }

}
