package androidx.databinding;

/**
 * The app's entry to data binding, as the data-binding compiler writes it for a module: DataBindingUtil
 * builds this class, which hands layouts to the app's own mapper (record_activity and
 * record_list_item) and, through it, to the adapters library.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new call.free.international.phone.callfree.DataBinderMapperImpl());
    }
}
