/*
 * Maps the two record layouts to their generated binding classes. A static table turns each layout
 * resource id into a local index of 1 or 2. getDataBinder checks that the view's tag matches the
 * expected layout tag before it builds RecordListBindingImpl or RecordItemBindingImpl. getLayoutId
 * maps a tag back to a resource id, convertBrIdToString maps binding variable ids to names, and
 * collectDependencies adds the base adapters mapper so that layouts from that library are also
 * resolved.
 */
package call.free.international.phone.callfree;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import call.free.international.phone.call.R;

import binding.RecordItemBindingImpl;
import binding.RecordListBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final SparseIntArray layoutIds = new SparseIntArray(2);

  static {
    layoutIds.put(R.layout.record_activity, 1);
    layoutIds.put(R.layout.record_list_item, 2);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // SparseIntArray returns 0 for an unknown id, so layouts from other modules skip the switch
    // and get null.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A bound layout's root carries its layout tag; without one the layout cannot be verified,
      // so this throws instead of returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          if ("layout/record_activity_0".equals(tag)) {
            return new RecordListBindingImpl(component, view);
          }
          // A tag with a different suffix, such as "layout/record_activity_1", matches no known
          // variant and is rejected.
          throw new IllegalArgumentException("The tag for record_activity is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/record_list_item_0".equals(tag)) {
            return new RecordItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for record_list_item is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    // Neither record layout is a merged multi-root layout, so after the tag check this returns
    // null in every case.
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = LayoutTags.layoutIdsByTag.get(tag);
    // An unknown tag such as "layout/other_0" maps to 0.
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Ids outside 0 to 2 have no entry and return null.
    String tmpVal = BrIds.brNames.get(localId);
    return tmpVal;
  }

  private abstract static class LayoutTags {
    static final HashMap<String, Integer> layoutIdsByTag = new HashMap<String, Integer>(2);

    static {
      layoutIdsByTag.put("layout/record_activity_0", R.layout.record_activity);
      layoutIdsByTag.put("layout/record_list_item_0", R.layout.record_list_item);
    }
  }

  private abstract static class BrIds {
    static final SparseArray<String> brNames = new SparseArray<String>(3);

    static {
      brNames.put(0, "_all");
      brNames.put(1, "item");
      brNames.put(2, "presenter");
    }
  }
}
