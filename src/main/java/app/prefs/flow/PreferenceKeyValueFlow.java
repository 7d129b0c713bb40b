/*
 * Wraps an upstream flow so that collecting it passes the values to a KeyValueFilteringCollector.
 * That collector gets the downstream collector, a preference key and a default value, all fixed
 * when the flow is built.
 */
package app.prefs.flow;

import androidx.datastore.preferences.core.Preferences;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class PreferenceKeyValueFlow implements Flow {

  public final Flow upstream;
  public final Preferences.Key key;
  /**
   * The field is stored as an Object, but the constructor only accepts a Number.
   */
  public final Object defaultValue;

  @Override
  public final Object collect(FlowCollector collector, Continuation continuation) {
    // A fresh KeyValueFilteringCollector carrying this key and default value is built for every
    // collect call.
    Object result = upstream.collect(new KeyValueFilteringCollector(collector, key, defaultValue), continuation);
    // Returns the suspension marker so the coroutine can resume, and returns Unit once the
    // upstream collect has completed.
    return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
  }

  public PreferenceKeyValueFlow(Flow upstream, Preferences.Key key, Number defaultValue) {
    this.upstream = upstream;
    this.key = key;
    this.defaultValue = defaultValue;
  }
}
