/*
 * Price alert event with a symbol, a price and an area; TickMonitor builds one for each tick
 * priced above 100.
 */
package sample;
@com.raldemex.jmon.annotation.EventType
public class Alert extends com.raldemex.jmon.Event {
  public String symbol; public double price; public com.raldemex.jmon.Location area;
  public Alert() {}
  public Alert(String symbol, double price) { this.symbol = symbol; this.price = price; }
}
