/*
 * On load, two listeners are registered: each Tick priced above 100 emits an Alert on alerts and
 * routes a zero-priced Tick with the same symbol, and each zero-priced Tick is emitted and
 * enqueued to the current context.
 */
package sample;
import com.raldemex.jmon.*;
@com.raldemex.jmon.annotation.Application(name="SampleApp", author="jm", version="1.0", company="Raldemex", description="Sample")
@com.raldemex.jmon.annotation.MonitorType(name="TickMonitor")
public class TickMonitor implements Monitor, Unloadable {
  public void onLoad() {
    new EventExpression("all sample.Tick(*, >100):t").addMatchListener(new MatchListener() {
      public void match(MatchEvent m) {
        Tick t = (Tick) m.getMatchingEvent("t");
        new Alert(t.symbol, t.price).emit("alerts");
        // This routed Tick with price 0 is the event the second expression, sample.Tick(*, 0.0),
        // matches.
        new Tick(t.symbol, 0).route();
      }
    });
    new EventExpression("sample.Tick(*, 0.0):r").addMatchListener(new MatchListener() {
      public void match(MatchEvent m) { Event r = m.getMatchingEvent("r"); r.emit(); r.enqueueTo(Context.getCurrent()); }
    });
  }
  public void onUnload() { System.setProperty("sample.unloaded", "true"); }
}
