import com.raldemex.correlator.memstore.*;
import com.raldemex.correlator.memstore.notifications.*;
import org.springframework.context.support.FileSystemXmlApplicationContext;
var ctx = new FileSystemXmlApplicationContext("memstore.xml");
String[] types = {"string", "integer", "float", "boolean", "decimal"}, names = {"name", "count", "price", "flag", "amount"};
var h = new RowValueHelper(types);
RowValue row(String s, long n) { var v = h.createRowValue(); v.setString(h.getTypedIndex(0), s); v.setInteger(h.getTypedIndex(1), n); v.setFloat(h.getTypedIndex(2), 1.5); v.setBoolean(h.getTypedIndex(3), true); v.setDecimal(h.getTypedIndex(4), new java.math.BigDecimal("1.10")); return v; }
var store = ctx.getBean(AbstractStoreFactory.class).createStore(); store.init();
var t = store.createTable("orders", types, names);
t.getRowChangedSubscriptionManager().subscribe(new RowChangedSubscriptionManager.RowChangedListener() { public void rowChanged(RowChangedType c, String k, RowValue o, RowValue n) { System.out.println("event: " + c + " " + k); } public void missedRowChanges() {} });
t.put("k1", row("abc", 5));
var cur = t.get("k1"); System.out.println("get: " + cur);
System.out.println("replace fresh: " + t.replace("k1", cur, row("abd", 6)) + ", replace stale: " + t.replace("k1", cur, row("abe", 7)));
System.out.println("putIfAbsent on k1: " + t.putIfAbsent("k1", row("x", 0)));
var other = new FileSystemXmlApplicationContext("memstore.xml").getBean(AbstractStoreFactory.class).createStore();
System.out.println("second factory, same servers: " + other.createTable("orders", types, names).get("k1"));
System.out.println("size=" + t.size() + " containsKey(k1)=" + t.containsKey("k1") + " remove=" + t.remove("k1").getString(0) + " size=" + t.size());
other.close(); store.close(); ctx.close();
/exit
