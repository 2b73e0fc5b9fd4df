/*
 * Echo plugin: start sends two Tick event strings, one to channel out and one to the current
 * context, then subscribes a handler to in that sends "got " plus each event to echo.
 */
package sample;
import com.raldemex.epl.plugin.*;
@com.raldemex.epl.plugin.annotation.EPLPlugin(name="Echo")
public class EchoPlugin {
  private final EventHandler handler = new EventHandler() {
    public void handleEvent(String channel, String event) { Correlator.sendTo("got " + event, "echo"); }
  };
  public void start() {
    Correlator.sendTo("sample.Tick(\"P\",1.0)", new Channel("out"));
    Correlator.sendTo("sample.Tick(\"Q\",2.0)", Context.getCurrent());
    Correlator.subscribe(handler, "in");
  }
  /**
   * The shutdown callback unsubscribes the same handler instance that start subscribed.
   */
  @com.raldemex.epl.plugin.annotation.Callback(type=com.raldemex.epl.plugin.annotation.Callback.CBType.SHUTDOWN)
  public void shutdown() { Correlator.unsubscribe(handler); }
}
