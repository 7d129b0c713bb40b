/*
 * Wraps an upstream flow so that each collect call sends the upstream values to a new
 * KeyFilteringCollector. That collector is built from the caller's collector and the preference
 * key fixed at construction.
 */
package app.prefs.flow;

import androidx.datastore.preferences.core.Preferences;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class PreferenceKeyFlow implements Flow {

    public final Flow upstream;

    public final Preferences.Key key;

    @Override
    public final Object collect(FlowCollector collector, Continuation continuation) {
        Object result = this.upstream.collect(new KeyFilteringCollector(collector, this.key), continuation);
        // A suspended result is handed back unchanged so the caller's coroutine can resume later,
        // and any other completion is reported as Unit.
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }

    public PreferenceKeyFlow(Flow upstream, Preferences.Key key) {
        this.upstream = upstream;
        this.key = key;
    }
}
