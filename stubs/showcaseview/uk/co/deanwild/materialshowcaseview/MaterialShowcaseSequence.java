// Stand-in for uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence (MaterialShowcaseView): shows
// its items one after another; each dismissal is reported with the item's position. Once the last item
// is dismissed the sequence id is recorded, and a later start() with the same id shows nothing (until
// MaterialShowcaseView.resetSingleUse).
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {

    /** Told each time an item of the sequence is dismissed. */
    public interface OnSequenceItemDismissedListener {
        void onDismiss(MaterialShowcaseView itemView, int position);
    }

    private final Activity activity;
    private final String sequenceId;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ShowcaseConfig config = new ShowcaseConfig();
    private OnSequenceItemDismissedListener listener;
    private int position;

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public void addSequenceItem(MaterialShowcaseView item) {
        items.add(item);
    }

    public void setOnItemDismissedListener(OnSequenceItemDismissedListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (MaterialShowcaseView.hasFired(activity, sequenceId)) {
            return;
        }
        position = 0;
        showCurrent();
    }

    private void showCurrent() {
        if (position >= items.size()) {
            MaterialShowcaseView.markFired(activity, sequenceId);
            return;
        }
        final MaterialShowcaseView item = items.get(position);
        item.applyDefaults(config);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    item.show(activity, MaterialShowcaseSequence.this);
                }
            }
        }, config.delay);
    }

    /** Called by the item being shown when the user dismisses it. */
    void onItemDismissed(MaterialShowcaseView item) {
        if (listener != null) {
            listener.onDismiss(item, position);
        }
        position++;
        showCurrent();
    }
}
