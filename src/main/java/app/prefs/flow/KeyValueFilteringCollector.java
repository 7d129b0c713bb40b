/*
 * Like KeyFilteringCollector, but an absent key yields a fixed default, so the downstream sees
 * null only if that default is null. The default is held as Object, so nothing checks it against
 * the key's type.
 */
package app.prefs.flow;

import androidx.datastore.preferences.core.Preferences;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.FlowCollector;

public final class KeyValueFilteringCollector implements FlowCollector {

  public final FlowCollector collector;
  public final Preferences.Key key;
  public final Object defaultValue;

  @Override
  public final Object emit(Object preferences, Continuation continuation) {
    // Each Preferences is passed on as its value for the key, or the default when the key is absent.
    Object found = ((Preferences) preferences).get(key);
    // With the key absent and a default of 0L, the downstream receives 0L.
    Object result = collector.emit(found != null ? found : defaultValue, continuation);
    // Returning the suspension marker as is lets the caller suspend; otherwise completion is Unit.
    return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
  }

  public KeyValueFilteringCollector(FlowCollector collector, Preferences.Key key, Object defaultValue) {
    this.collector = collector;
    this.key = key;
    this.defaultValue = defaultValue;
  }
}
