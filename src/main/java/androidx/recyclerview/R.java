package androidx.recyclerview;

public final class R {
  private R() {}

  public static final class attr {

    public static final int fastScrollEnabled = 0x7f0301ba;

    public static final int fastScrollHorizontalThumbDrawable = 0x7f0301bb;

    public static final int fastScrollHorizontalTrackDrawable = 0x7f0301bc;

    public static final int fastScrollVerticalThumbDrawable = 0x7f0301bd;

    public static final int fastScrollVerticalTrackDrawable = 0x7f0301be;

    public static final int layoutManager = 0x7f030254;

    public static final int reverseLayout = 0x7f030386;

    public static final int spanCount = 0x7f0303c1;

    public static final int stackFromEnd = 0x7f0303cc;

    public static final int recyclerViewStyle;

    static {
      recyclerViewStyle = 0x7f030380;
    }

    private attr() {}
  }

  public static final class dimen {

    public static final int fastscroll_default_thickness;

    public static final int fastscroll_margin;

    public static final int fastscroll_minimum_range;

    public static final int item_touch_helper_max_drag_scroll_per_frame;

    public static final int item_touch_helper_swipe_escape_max_velocity;

    public static final int item_touch_helper_swipe_escape_velocity;

    static {
      fastscroll_default_thickness = 0x7f060093;
      fastscroll_margin = 0x7f060094;
      fastscroll_minimum_range = 0x7f060095;
      item_touch_helper_max_drag_scroll_per_frame = 0x7f06009d;
      item_touch_helper_swipe_escape_max_velocity = 0x7f06009e;
      item_touch_helper_swipe_escape_velocity = 0x7f06009f;
    }

    private dimen() {}
  }

  public static final class id {

    public static final int item_touch_helper_previous_elevation;

    static {
      item_touch_helper_previous_elevation = 0x7f080129;
    }

    private id() {}
  }

  public static final class styleable {

    public static final int[] RecyclerView;

    public static final int RecyclerView_android_clipToPadding;

    public static final int RecyclerView_android_descendantFocusability;

    public static final int RecyclerView_android_orientation;

    public static final int RecyclerView_fastScrollEnabled;

    public static final int RecyclerView_fastScrollHorizontalThumbDrawable;

    public static final int RecyclerView_fastScrollHorizontalTrackDrawable;

    public static final int RecyclerView_fastScrollVerticalThumbDrawable;

    public static final int RecyclerView_fastScrollVerticalTrackDrawable;

    public static final int RecyclerView_layoutManager;

    public static final int RecyclerView_reverseLayout;

    public static final int RecyclerView_spanCount;

    public static final int RecyclerView_stackFromEnd;

    static {
      RecyclerView_android_clipToPadding = 1;
      RecyclerView_android_descendantFocusability = 2;
      RecyclerView_android_orientation = 0;
      RecyclerView_fastScrollEnabled = 3;
      RecyclerView_fastScrollHorizontalThumbDrawable = 4;
      RecyclerView_fastScrollHorizontalTrackDrawable = 5;
      RecyclerView_fastScrollVerticalThumbDrawable = 6;
      RecyclerView_fastScrollVerticalTrackDrawable = 7;
      RecyclerView_layoutManager = 8;
      RecyclerView_reverseLayout = 9;
      RecyclerView_spanCount = 10;
      RecyclerView_stackFromEnd = 11;
      RecyclerView = new int[] {
              0x010100c4, 0x010100eb, 0x010100f1, 0x7f0301ba, 0x7f0301bb,
              0x7f0301bc, 0x7f0301bd, 0x7f0301be, 0x7f030254, 0x7f030386,
              0x7f0303c1, 0x7f0303cc
      };
    }

    private styleable() {}
  }
}
