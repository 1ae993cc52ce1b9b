/*
 * Wraps a ListView BaseAdapter and interleaves ad rows into it, using OxAdPlacer to map between
 * adjusted list positions and the wrapped adapter's original positions. Each adapter method checks
 * isAdPosition and either answers for the ad slot or forwards to the wrapped adapter with the
 * original position. getView lazily creates a ViewVisibilityTracker on the list parent; its
 * visible range, widened by lookAhead, is passed to the placer as the fillable positions. When the
 * placer reports a loaded ad the adapter notifies the list, so getView runs again and renders it,
 * and changes in the wrapped adapter are relayed through AdapterDataObserver.
 */
package com.adsdk.android.ads.adPlacer;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.Nullable;

import com.adsdk.core.OAdUtils;
import com.dalrevex.tools.R;

import java.util.HashSet;
import java.util.Set;

public class OxListViewAdapter extends BaseAdapter implements OxAdPlacer.Listener {
    public final AdapterDataObserver dataSetObserver = new AdapterDataObserver();

    public final OxAdPlacer adPlacer;
    public final BaseAdapter wrappedAdapter;

    /**
     * Extra rows past the last visible one that still count as fillable, so ads are requested
     * before their slot scrolls into view.
     */
    public int lookAhead = 8;
    @Nullable
    public ViewVisibilityTracker visibilityTracker;
    @Nullable
    public OxAdPlacer.Listener userListener;
    /**
     * Adjusted positions whose ad has been rendered once; refreshAds and destroy empty it so every
     * slot renders afresh.
     */
    public final Set<Integer> renderedPositions = new HashSet<>();

    public OxListViewAdapter(OxAdPlacerSettings settings, BaseAdapter wrappedAdapter, Activity activity) {
        this.adPlacer = new OxAdPlacer(settings,activity);
        this.adPlacer.setListener(this);
        this.wrappedAdapter = wrappedAdapter;
        this.wrappedAdapter.registerDataSetObserver(this.dataSetObserver);
    }

    public OxAdPlacer getAdPlacer() {
        return adPlacer;
    }

    public void setListener(@Nullable OxAdPlacer.Listener listener) {
        userListener = listener;
    }

    @Override
    public void onAdLoaded(int position) {
        // Notifying the list makes it call getView again, which is where the loaded ad is rendered
        // into its container.
        notifyDataSetChanged();
        if (userListener != null) {
            userListener.onAdLoaded(position);
        }
    }

    @Override
    public void onAdRemoved(int position) {
        if (userListener != null) {
            userListener.onAdRemoved(position);
        }
    }

    @Override
    public void onAdClicked() {
        if (userListener != null) {
            userListener.onAdClicked();
        }
    }

    public void setLookAhead(int lookAheadPositions) {
        lookAhead = lookAheadPositions;
    }

    public int getAdjustedPosition(int originalPosition) {
        return adPlacer.getAdjustedPosition(originalPosition);
    }

    public int getOriginalPosition(int adjustedPosition) {
        return adPlacer.getOriginalPosition(adjustedPosition);
    }

    public void refreshAds() {
        renderedPositions.clear();
        adPlacer.refreshAds();
    }

    public void destroy() {
        try {
            // DataSetObservable throws IllegalStateException when the observer is not registered,
            // e.g. on a second destroy; it is swallowed so the rest of the teardown still runs.
            wrappedAdapter.unregisterDataSetObserver(dataSetObserver);
        } catch (Exception ignored) {
        }

        adPlacer.destroy();

        if (visibilityTracker != null) {
            visibilityTracker.detach();
        }

        renderedPositions.clear();
    }

    public class AdapterDataObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            notifyDataSetInvalidated();
        }
    }

    @Override
    public int getCount() {
        return adPlacer.getAdjustedCount(wrappedAdapter.getCount());
    }

    @Override
    public int getViewTypeCount() {
        // One extra type for ad rows, so the list never hands an ad container to the wrapped
        // adapter as convertView, or the reverse.
        return wrappedAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int adjustedPosition) {
        if (adPlacer.isAdPosition(adjustedPosition)) {
            // The ad type is the first index past the wrapped types: with wrapped types 0 and 1,
            // ads use 2 out of a count of 3.
            return wrappedAdapter.getViewTypeCount();
        }

        return wrappedAdapter.getItemViewType(adPlacer.getOriginalPosition(adjustedPosition));
    }

    @Override
    @Nullable
    public Object getItem(int adjustedPosition) {
        if (adPlacer.isAdPosition(adjustedPosition)) {
            // A new marker object on each call, so callers recognise ad rows with instanceof
            // rather than by identity.
            return new AdItem();
        }

        return wrappedAdapter.getItem(adPlacer.getOriginalPosition(adjustedPosition));
    }

    @Override
    public long getItemId(int adjustedPosition) {
        if (adPlacer.isAdPosition(adjustedPosition)) {
            return adPlacer.getAdItemId(adjustedPosition);
        }

        return wrappedAdapter.getItemId(adPlacer.getOriginalPosition(adjustedPosition));
    }

    @Override
    public View getView(int adjustedPosition, @Nullable View convertView, ViewGroup parent) {
        if (visibilityTracker == null) {
            // The tracker needs the list's ViewGroup, which first becomes available here; it is
            // created on the first getView and reused after that.
            visibilityTracker = new ViewVisibilityTracker(parent);
            visibilityTracker.setRangeListener(this::updateAdPositions);
        }

        if (adPlacer.isAdPosition(adjustedPosition)) {
            // A freshly inflated container is sized here. The ad is rendered into it as soon as it
            // has loaded, and again whenever the container last showed a different slot.
            if (convertView == null) {
                // Sizing happens only on inflation, so a recycled container keeps the size
                // computed for the slot it was first inflated for.
                OAdUtils.AdSize adSize=adPlacer.getAdSize(adjustedPosition,-1);

                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ox_ad_placer_container, parent, false);
                final ViewGroup.LayoutParams params = convertView.getLayoutParams();
                if(!OAdUtils.AdSize.SIZE_FLUID.equals(adSize)){
                    // Negative values pass through unchanged, since LayoutParams reads them as
                    // MATCH_PARENT or WRAP_CONTENT; positive values are dp and are converted to
                    // pixels.
                    params.width=adSize.getWidth()<0?adSize.getWidth():OAdUtils.dpToPixels(convertView.getContext(), adSize.getWidth());
                    params.height=adSize.getHeight()<0?adSize.getHeight():OAdUtils.dpToPixels(convertView.getContext(), adSize.getHeight());
                }else{
                    params.width= ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.height= ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                convertView.setLayoutParams(params);
            }
            // Example: a container tagged 5 that is reused for slot 12 fails the tag check and
            // renders slot 12, even if slot 12 was rendered before in another container.
            if (adPlacer.hasAdLoaded(adjustedPosition) && (!renderedPositions.contains(adjustedPosition)
                    || !Integer.valueOf(adjustedPosition).equals(convertView.getTag()))) {
                adPlacer.renderAd(adjustedPosition, (ViewGroup) convertView);
                renderedPositions.add(adjustedPosition);
                convertView.setTag(adjustedPosition);
            }

            // Ad containers are tracked too, so ad rows count toward the visible range.
            visibilityTracker.track(convertView, adjustedPosition);
            return convertView;
        }

        View wrappedView = wrappedAdapter.getView(adPlacer.getOriginalPosition(adjustedPosition), convertView, parent);
        visibilityTracker.track(wrappedView, adjustedPosition);
        return wrappedView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return wrappedAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int adjustedPosition) {
        // Ad rows are always enabled, whatever the wrapped adapter says.
        return adPlacer.isAdPosition(adjustedPosition) || wrappedAdapter.isEnabled(adPlacer.getOriginalPosition(adjustedPosition));
    }

    @Override
    public boolean isEmpty() {
        // Asking for the ad count of zero items keeps a list with no content reported as empty
        // unless the placer adds ads even then.
        return wrappedAdapter.isEmpty() && (adPlacer.getAdjustedCount(0) == 0);
    }

    @Override
    public boolean hasStableIds() {
        return wrappedAdapter.hasStableIds();
    }

    private void updateAdPositions(int firstVisiblePosition, int lastVisiblePosition) {
        // Example: visible 10 to 15, lookAhead 8 and 20 rows give 10 to 19, as the end is clamped
        // to the last index; with nothing visible the tracker sends -1 and -1, giving an end of
        // min(7, count - 1).
        adPlacer.updateFillablePositions(firstVisiblePosition, Math.min(lastVisiblePosition + lookAhead, getCount() - 1));
    }

    public static class AdItem {
    }

}
