/*
 * Wraps a downstream collector so that a flow of whole Preferences snapshots reaches it as one
 * key's values, one emit for each snapshot. It holds no state beyond the two references it is
 * built with. emit hands back the downstream's result, so the downstream's suspension carries
 * through to the upstream flow.
 */
package app.prefs.flow;

import androidx.datastore.preferences.core.Preferences;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.FlowCollector;

public final class KeyFilteringCollector implements FlowCollector {

    public final FlowCollector collector;

    public final Preferences.Key key;

    @Override
    public final Object emit(Object preferences, Continuation continuation) {
        // Each Preferences is passed on as its value for the key, null when the key is absent.
        Object result = this.collector.emit(((Preferences) preferences).get(this.key), continuation);
        // The COROUTINE_SUSPENDED marker is returned unchanged so the caller suspends.
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }

    public KeyFilteringCollector(FlowCollector collector, Preferences.Key key) {
        this.collector = collector;
        this.key = key;
    }
}
