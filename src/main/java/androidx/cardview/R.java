package androidx.cardview;

public final class R {
  private R() {}

  public static final class attr {
    /**
     * The color for the background of the card.
     *
     * <p>May be a color value, in the form of "<code>#<i>rgb</i></code>", "<code>#<i>argb</i></code>",
     * "<code>#<i>rrggbb</i></code>", or "<code>#<i>aarrggbb</i></code>".
     *
     * <p>Must be a color value, in the form of "<code>#<i>rgb</i></code>", "<code>#<i>argb</i></code>",
     * "<code>#<i>rrggbb</i></code>", or "<code>#<i>aarrggbb</i></code>".
     */
    public static final int cardBackgroundColor = 0x7f03007e;
    /**
     * Corner radius for the card.
     *
     * <p>May be a dimension (e.g. "12dp") or a dimension resource (e.g. "@dimen/card_radius").
     *
     * <p>Must be a dimension value, which is a floating point number appended with a unit such as
     * "<code>14.5sp</code>". Available units are: px (pixels), dp (density-independent pixels), sp
     * (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
     *
     * <p>Must be a dimension resource reference, in the form "<code>@[<i>package</i>:]dimen/
     * <i>dimension_name</i></code>" or a theme attribute in the form
     * "<code>?[<i>package</i>:][<i>type</i>:]<i>dimension_name</i></code>".
     */
    public static final int cardCornerRadius = 0x7f03007f;
    /**
     * Elevation for the card in dp.
     *
     * <p>May be a dimension (e.g. "12dp") or a dimension resource (e.g. "@dimen/card_elevation").
     *
     * <p>Must be a dimension value, which is a floating point number appended with a unit such as
     * "<code>14.5sp</code>". Available units are: px (pixels), dp (density-independent pixels), sp
     * (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
     *
     * <p>Must be a dimension resource reference, in the form "<code>@[<i>package</i>:]dimen/
     * <i>dimension_name</i></code>" or a theme attribute in the form
     * "<code>?[<i>package</i>:][<i>type</i>:]<i>dimension_name</i></code>".
     */
    public static final int cardElevation = 0x7f030080;
    /**
     * Maximum Elevation for the card.
     *
     * <p>May be a dimension (e.g. "12dp") or a dimension resource (e.g. "@dimen/card_max_elevation").
     *
     * <p>Must be a dimension value, which is a floating point number appended with a unit such as
     * "<code>14.5sp</code>". Available units are: px (pixels), dp (density-independent pixels), sp
     * (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
     *
     * <p>Must be a dimension resource reference, in the form "<code>@[<i>package</i>:]dimen/
     * <i>dimension_name</i></code>" or a theme attribute in the form
     * "<code>?[<i>package</i>:][<i>type</i>:]<i>dimension_name</i></code>".
     */
    public static final int cardMaxElevation = 0x7f030081;
    /**
     * Add padding to CardView on v20 and before to prevent intersections between the Card content
     * and rounded corners.
     *
     * <p>May be a boolean value, such as "<code>true</code>" or "<code>false</code>".
     *
     * <p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
     */
    public static final int cardPreventCornerOverlap = 0x7f030082;
    /**
     * Whether CardView should add extra padding to content to avoid overlaps with rounded corners on
     * API versions 20 and below. This value is set to false by default so that if your API level is
     * 20 or lower, you need to explicitly set it to true if you are using {@link
     * android.support.v7.widget.CardView#setMaxCardElevation(float)}. This should be done because
     * such versions of CardView has to add padding to CardView in order to have Card with bigger
     * elevation. Since this API level check can be done statically, you can improve API level 21
     * performance by setting this attribute to false when you are certain that your CardView
     * elevation will not change.
     *
     * <p>May be a boolean value, such as "<code>true</code>" or "<code>false</code>".
     *
     * <p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
     */
    public static final int cardUseCompatPadding = 0x7f030083;
    /**
     * Default CardView style.
     *
     * <p>May be a reference to another resource, in the form "<code>@[<i>package</i>:]<i>type</i>:
     * </code>". or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>
     * </code>".
     *
     * <p>May be an integer value, such as "<code>100</code>".
     */
    public static final int cardViewStyle = 0x7f030084;
    /**
     * Inner padding between the borders of the card and its content
     *
     * <p>May be a dimension (e.g. "12dp") or a dimension resource (e.g. "@dimen/content_padding").
     *
     * <p>Must be a dimension value, which is a floating point number appended with a unit such as
     * "<code>14.5sp</code>". Available units are: px (pixels), dp (density-independent pixels), sp
     * (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
     *
     * <p>Must be a dimension resource reference, in the form "<code>@[<i>package</i>:]dimen/
     * <i>dimension_name</i></code>" or a theme attribute in the form
     * "<code>?[<i>package</i>:][<i>type</i>:]<i>dimension_name</i></code>".
     */
    public static final int contentPadding = 0x7f0300dc;
    /**
     * Bottom inner padding between the borders of the card and its content
     *
     * <p>May be a dimension (e.g. "12dp") or a dimension resource (e.g. "@dimen/content_padding").
     *
     * <p>Must be a dimension value, which is a floating point number appended with a unit such as
     * "<code>14.5sp</code>". Available units are: px (pixels), dp (density-independent pixels), sp
     * (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
     *
     * <p>Must be a dimension resource reference, in the form "<code>@[<i>package</i>:]dimen/
     * <i>dimension_name</i></code>" or a theme attribute in the form
     * "<code>?[<i>package</i>:][<i>type</i>:]<i>dimension_name</i></code>".
     */
    public static final int contentPaddingBottom = 0x7f0300dd;
    /**
     * Left inner padding between the borders of the card and its content
     *
     * <p>May be a dimension (e.g. "12dp") or a dimension resource (e.g. "@dimen/content_padding").
     *
     * <p>Must be a dimension value, which is a floating point number appended with a unit such as
     * "<code>14.5sp</code>". Available units are: px (pixels), dp (density-independent pixels), sp
     * (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
     *
     * <p>Must be a dimension resource reference, in the form "<code>@[<i>package</i>:]dimen/
     * <i>dimension_name</i></code>" or a theme attribute in the form
     * "<code>?[<i>package</i>:][<i>type</i>:]<i>dimension_name</i></code>".
     */
    public static final int contentPaddingLeft = 0x7f0300de;
    /**
     * Right inner padding between the borders of the card and its content
     *
     * <p>May be a dimension (e.g. "12dp") or a dimension resource (e.g. "@dimen/content_padding").
     *
     * <p>Must be a dimension value, which is a floating point number appended with a unit such as
     * "<code>14.5sp</code>". Available units are: px (pixels), dp (density-independent pixels), sp
     * (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
     *
     * <p>Must be a dimension resource reference, in the form "<code>@[<i>package</i>:]dimen/
     * <i>dimension_name</i></code>" or a theme attribute in the form
     * "<code>?[<i>package</i>:][<i>type</i>:]<i>dimension_name</i></code>".
     */
    public static final int contentPaddingRight = 0x7f0300df;
    /**
     * Top inner padding between the borders of the card and its content
     *
     * <p>May be a dimension (e.g. "12dp") or a dimension resource (e.g. "@dimen/content_padding").
     *
     * <p>Must be a dimension value, which is a floating point number appended with a unit such as
     * "<code>14.5sp</code>". Available units are: px (pixels), dp (density-independent pixels), sp
     * (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
     *
     * <p>Must be a dimension resource reference, in the form "<code>@[<i>package</i>:]dimen/
     * <i>dimension_name</i></code>" or a theme attribute in the form
     * "<code>?[<i>package</i>:][<i>type</i>:]<i>dimension_name</i></code>".
     */
    public static final int contentPaddingTop = 0x7f0300e0;

    private attr() {}
  }

  public static final class color {
    public static final int cardview_dark_background = 0x7f050031;
    public static final int cardview_light_background = 0x7f050032;
    public static final int cardview_shadow_end_color = 0x7f050033;
    public static final int cardview_shadow_start_color = 0x7f050034;

    private color() {}
  }

  public static final class dimen {
    public static final int cardview_compat_inset_shadow = 0x7f060053;
    public static final int cardview_default_elevation = 0x7f060054;
    public static final int cardview_default_radius = 0x7f060055;

    private dimen() {}
  }

  public static final class style {
    public static final int Base_CardView = 0x7f0f0013;
    public static final int CardView = 0x7f0f00ce;
    public static final int CardView_Dark = 0x7f0f00cf;
    public static final int CardView_Light = 0x7f0f00d0;

    private style() {}
  }

  public static final class styleable {
    /**
     * Attribute name array details:
     * android:minWidth: Used when the content size is smaller than minimum width. When the user sets
     * this value, the CardView does not add padding to the sides. If API level is lower than 21, use
     * card_view:cardUseCompatPadding to force CardView to add padding anyway.
     * android:minHeight: Used when the content size is smaller than minimum height. When the user
     * sets this value, the CardView does not add padding to top and bottom. If API level is lower
     * than 21, use card_view:cardUseCompatPadding to force CardView to add padding anyway.
     * card_view:cardBackgroundColor: Background color for CardView.
     * card_view:cardCornerRadius: Corner radius for CardView.
     * card_view:cardElevation: Base elevation value for the CardView.
     * card_view:cardMaxElevation: Maximum elevation value for the CardView.
     * card_view:cardUseCompatPadding: Whether CardView should add extra padding to content to avoid
     * overlaps with the CardView corners. This value is set to false by default and if you want to
     * set CardView's elevation higher on API &lt; 21, also set this value to true.
     * card_view:contentPadding: Inner padding between the edges of the Card and children of the
     * CardView.
     * card_view:contentPaddingLeft: Inner padding between the left edge of the Card and children of
     * the CardView.
     * card_view:contentPaddingRight: Inner padding between the right edge of the Card and children
     * of the CardView.
     * card_view:contentPaddingTop: Inner padding between the top edge of the Card and children of
     * the CardView.
     * card_view:contentPaddingBottom: Inner padding between the bottom edge of the Card and children
     * of the CardView.
     *
     * @see #CardView_android_minHeight
     * @see #CardView_android_minWidth
     * @see #CardView_cardBackgroundColor
     * @see #CardView_cardCornerRadius
     * @see #CardView_cardElevation
     * @see #CardView_cardMaxElevation
     * @see #CardView_cardPreventCornerOverlap
     * @see #CardView_cardUseCompatPadding
     * @see #CardView_contentPadding
     * @see #CardView_contentPaddingBottom
     * @see #CardView_contentPaddingLeft
     * @see #CardView_contentPaddingRight
     * @see #CardView_contentPaddingTop
     */
    public static final int[] CardView = {
      0x0101013f,
      0x01010140,
      0x7f03007e,
      0x7f03007f,
      0x7f030080,
      0x7f030081,
      0x7f030082,
      0x7f030083,
      0x7f0300dc,
      0x7f0300dd,
      0x7f0300de,
      0x7f0300df,
      0x7f0300e0,
    };

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#minHeight}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * <p>Use with {@link android.content.res.TypedArray#getDimension(int, float)}
     * or {@link android.content.res.TypedArray#getDimensionPixelSize(int, int)} to get
     * the attribute value.
     */
    public static final int CardView_android_minHeight = 1;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#minWidth}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * <p>Use with {@link android.content.res.TypedArray#getDimension(int, float)}
     * or {@link android.content.res.TypedArray#getDimensionPixelSize(int, int)} to get
     * the attribute value.
     */
    public static final int CardView_android_minWidth = 0;

    /**
     * <p>This symbol is the offset where the {@link
     * androidx.cardview.R.attr#cardBackgroundColor}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * <p>Must be a color value, in the form of "<code>#<i>rgb</i></code>",
     * "<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>",
     * or "<code>#<i>aarrggbb</i></code>".
     */
    public static final int CardView_cardBackgroundColor = 2;

    /**
     * <p>This symbol is the offset where the {@link
     * androidx.cardview.R.attr#cardCornerRadius}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * <p>Use with {@link android.content.res.TypedArray#getDimension(int, float)}
     * or {@link android.content.res.TypedArray#getDimensionPixelSize(int, int)} to get
     * the attribute value.
     */
    public static final int CardView_cardCornerRadius = 3;

    /**
     * <p>This symbol is the offset where the {@link
     * androidx.cardview.R.attr#cardElevation}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * <p>Use with {@link android.content.res.TypedArray#getDimension(int, float)}
     * or {@link android.content.res.TypedArray#getDimensionPixelSize(int, int)} to get
     * the attribute value.
     */
    public static final int CardView_cardElevation = 4;

    /**
     * <p>This symbol is the offset where the {@link
     * androidx.cardview.R.attr#cardMaxElevation}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * <p>Use with {@link android.content.res.TypedArray#getDimension(int, float)}
     * or {@link android.content.res.TypedArray#getDimensionPixelSize(int, int)} to get
     * the attribute value.
     */
    public static final int CardView_cardMaxElevation = 5;

    /**
     * <p>This symbol is the offset where the {@link
     * androidx.cardview.R.attr#cardPreventCornerOverlap}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * <p>May be a boolean value, such as "<code>true</code>" or
     * "<code>false</code>".
     */
    public static final int CardView_cardPreventCornerOverlap = 6;

    /**
     * <p>This symbol is the offset where the {@link
     * androidx.cardview.R.attr#cardUseCompatPadding}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * <p>May be a boolean value, such as "<code>true</code>" or
     * "<code>false</code>".
     */
    public static final int CardView_cardUseCompatPadding = 7;

    /**
     * <p>This symbol is the offset where the {@link
     * androidx.cardview.R.attr#contentPadding}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * <p>Use with {@link android.content.res.TypedArray#getDimension(int, float)}
     * or {@link android.content.res.TypedArray#getDimensionPixelSize(int, int)} to get
     * the attribute value.
     */
    public static final int CardView_contentPadding = 8;

    /**
     * <p>This symbol is the offset where the {@link
     * androidx.cardview.R.attr#contentPaddingBottom}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * <p>Use with {@link android.content.res.TypedArray#getDimension(int, float)}
     * or {@link android.content.res.TypedArray#getDimensionPixelSize(int, int)} to get
     * the attribute value.
     */
    public static final int CardView_contentPaddingBottom = 9;

    /**
     * <p>This symbol is the offset where the {@link
     * androidx.cardview.R.attr#contentPaddingLeft}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * <p>Use with {@link android.content.res.TypedArray#getDimension(int, float)}
     * or {@link android.content.res.TypedArray#getDimensionPixelSize(int, int)} to get
     * the attribute value.
     */
    public static final int CardView_contentPaddingLeft = 10;

    /**
     * <p>This symbol is the offset where the {@link
     * androidx.cardview.R.attr#contentPaddingRight}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * <p>Use with {@link android.content.res.TypedArray#getDimension(int, float)}
     * or {@link android.content.res.TypedArray#getDimensionPixelSize(int, int)} to get
     * the attribute value.
     */
    public static final int CardView_contentPaddingRight = 11;

    /**
     * <p>This symbol is the offset where the {@link
     * androidx.cardview.R.attr#contentPaddingTop}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * <p>Use with {@link android.content.res.TypedArray#getDimension(int, float)}
     * or {@link android.content.res.TypedArray#getDimensionPixelSize(int, int)} to get
     * the attribute value.
     */
    public static final int CardView_contentPaddingTop = 12;

    private styleable() {}
  }
}
