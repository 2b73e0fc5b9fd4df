import com.raldemex.services.scenario.*;
import com.raldemex.services.scenario.internal.ScenarioService;
int port = Integer.getInteger("stubs.engine.port", 15903);
var service = new ScenarioService("127.0.0.1", port, new java.util.HashMap<String, Object>(java.util.Map.of("ackDataTimeout", 5000L)), null);
for (int i = 0; i < 150 && service.getDiscoveryStatus() != DiscoveryStatusEnum.COMPLETE; i++) Thread.sleep(100);
for (IScenarioDefinition d : service.getScenarios()) System.out.println("scenario " + d.getId() + " (" + d.getType() + "): inputs " + d.getInputParameterNames() + " " + d.getInputParameterTypes() + " defaults " + d.getInputParameterDefaults() + ", outputs " + d.getOutputParameterNames() + " " + d.getOutputParameterTypes());
var orders = service.getScenarioById("Orders");
orders.addListener(e -> { if (!e.getPropertyName().endsWith("DiscoveryStatus")) System.out.println("event: " + e.getPropertyName().substring(e.getPropertyName().lastIndexOf('.') + 1) + " " + e.getNewValue()); });
var inputs = new java.util.HashMap<String, Object>(java.util.Map.of("sym", " aapl ", "qty", 3L));
var inst = orders.createInstance("alice", inputs);
System.out.println("created: sym=" + inst.getValue("sym") + " qty=" + inst.getValue("qty") + " side=" + inst.getValue("side") + " filled=" + inst.getValue("filled"));
System.out.println("edited: " + inst.edit(new java.util.HashMap<String, Object>(java.util.Map.of("qty", 10L))) + " qty=" + inst.getValue("qty"));
try { inst.edit(new java.util.HashMap<String, Object>(java.util.Map.of("qty", 5000L))); } catch (InvalidInputParameterException e) { System.out.println("refused: " + e.getValidationFailureMessages()); }
System.out.println("deleted: " + inst.delete() + ", instances left: " + orders.getInstances().size());
service.close();
/exit
