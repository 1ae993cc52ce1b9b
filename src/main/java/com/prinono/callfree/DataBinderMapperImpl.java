/*
 * Maps layout resource ids to their generated data binding classes for record_activity and
 * record_list_item. Each layout is first turned into a local index and then matched against the
 * root view's tag, and the binding is built only when the tag fits. Layouts it does not know
 * return null, and collectDependencies adds the base adapters mapper to handle other layouts.
 */
package com.prinono.callfree;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * Maps each layout id to its local index 1 or 2; SparseIntArray.get returns 0 for a missing key,
   * which the callers treat as an unknown layout.
   */
  private static final SparseIntArray layoutIds = new SparseIntArray(2);

  static {
    layoutIds.put(call.free.international.phone.call.R.layout.record_activity, 1);
    layoutIds.put(call.free.international.phone.call.R.layout.record_list_item, 2);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      // The root view's tag holds the generated layout name, and it is checked to confirm that the
      // view came from the matching layout file.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          if ("layout/record_activity_0".equals(tag)) {
            return new com.prinono.callfree.databinding.RecordActivityBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for record_activity is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/record_list_item_0".equals(tag)) {
            return new com.prinono.callfree.databinding.RecordListItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for record_list_item is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // An empty or null array yields null. For a known layout, a root without a tag throws, but no
    // binding is built from multiple views for these two layouts.
    if(views == null || views.length == 0) {
      return null;
     }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Added so that layouts this mapper does not handle can be looked up in the library's mapper.
    result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
  
}
