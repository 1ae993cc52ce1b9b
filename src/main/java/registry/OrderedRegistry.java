/*
 * Groups decoder registrations into named buckets and answers lookups in bucket priority order.
 * register creates a bucket on first use, appends its name to the priority list and then appends
 * the entry. getEncoders collects, in that order, each decoder whose data class accepts the given
 * data class and whose resource class can be assigned to the requested one; getUniqueHandlers
 * returns the resource classes of those same entries without repeats. reorderKeys changes the
 * priority order without dropping any bucket. Every public method locks the instance.
 */
package registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.bumptech.glide.load.ResourceDecoder;

public class OrderedRegistry {

    private final List bucketPriorityList = new ArrayList();

    private final Map entries = new HashMap();

    private static class MatchEntry {
        private final Class dataClass;

        final Class resourceClass;

        final ResourceDecoder encoder;

        public MatchEntry(
                Class dataClass, Class resourceClass, ResourceDecoder encoder) {
            this.dataClass = dataClass;
            this.resourceClass = resourceClass;
            this.encoder = encoder;
        }

        @SuppressWarnings("unchecked")
        public boolean matches(Class dataClass, Class resourceClass) {
            // The two checks point in opposite directions: for example, an entry for InputStream
            // to Bitmap matches a request for FileInputStream to Object, because InputStream
            // accepts FileInputStream and a Bitmap is an Object.
            return this.dataClass.isAssignableFrom(dataClass)
                    && resourceClass.isAssignableFrom(this.resourceClass);
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized List getOrCreateEntries(String bucket) {
        // The contains check keeps each bucket name only once in the priority list, so repeated
        // registrations do not add it again.
        if (!bucketPriorityList.contains(bucket)) {
            bucketPriorityList.add(bucket);
        }
        List entry = (List) entries.get(bucket);
        if (entry == null) {
            entry = new ArrayList();
            entries.put(bucket, entry);
        }
        return entry;
    }

    public synchronized void register(
            String bucket, ResourceDecoder encoder, Class dataClass, Class resourceClass) {
        List entry = getOrCreateEntries(bucket);
        entry.add(new MatchEntry(dataClass, resourceClass, encoder));
    }

    @SuppressWarnings("unchecked")
    public synchronized List getEncoders(Class dataClass, Class resourceClass) {
        List encoders = new ArrayList();
        for (String bucket : (List<String>) bucketPriorityList) {
            List entries = (List) this.entries.get(bucket);
            if (entries == null) {
                continue;
            }
            for (MatchEntry entry : (List<MatchEntry>) entries) {
                if (entry.matches(dataClass,resourceClass)) {
                    encoders.add(entry.encoder);
                }
            }
        }
        return encoders;
    }

    @SuppressWarnings("unchecked")
    public synchronized List getUniqueHandlers(Class dataClass, Class resourceClass) {
        List result = new ArrayList();
        for (String bucket : (List<String>) bucketPriorityList) {
            List entries = (List) this.entries.get(bucket);
            if (entries == null) {
                continue;
            }
            for (MatchEntry entry : (List<MatchEntry>) entries) {
                if (entry.matches(dataClass, resourceClass)
                        && !result.contains(entry.resourceClass)) {
                    result.add(entry.resourceClass);
                }
            }
        }
        return result;
    }

    // Puts the given buckets first, keeping the remaining ones after them in their old order.
    @SuppressWarnings("unchecked")
    public synchronized void reorderKeys(List newPriorityList) {
        List previousBucketPriorityList = new ArrayList(this.bucketPriorityList);
        this.bucketPriorityList.clear();
        // For example, the old order [a, b, c] with the new list [c, x] gives [c, x, a, b]; a name
        // such as x that has no entries is kept and skipped by the lookups.
        this.bucketPriorityList.addAll(newPriorityList);
        for (Object bucket : previousBucketPriorityList) {
            if (!newPriorityList.contains(bucket)) {
                this.bucketPriorityList.add((String) bucket);
            }
        }
    }
}
