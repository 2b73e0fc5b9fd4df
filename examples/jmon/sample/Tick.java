/*
 * Price tick event with a symbol and a price, matched by TickMonitor and routed again by it with
 * price zero.
 */
package sample;
@com.raldemex.jmon.annotation.EventType(description="a price")
public class Tick extends com.raldemex.jmon.Event {
  public String symbol; public double price;
  public Tick() {}
  public Tick(String symbol, double price) { this.symbol = symbol; this.price = price; }
}
