/*
 * Stand-in for the event-correlation engine's native side of the project's JNI methods.
 *
 * Every native method is implemented here by forwarding it, with the same parameters, to a static
 * method of a Java stand-in class in stubs (found through the class loader of the class that
 * declares the native). A pending Java exception (missing class or method, or thrown by the
 * target) is left for the caller of the native.
 *
 * To add natives: write the JNI function (symbol as `javac -h` derives it) and call the
 * forward_<type> helper for its return type with the target class, method name and descriptor.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *            -o target/native/libengine.so stubs/native/engine.c
 */
#include <jni.h>
#include <stdarg.h>

/* Java target of the engine natives of part 006. */
#define ENGINE "stubs/engine/EngineNatives"

static jmethodID lookup(JNIEnv *env, const char *cls, const char *name, const char *sig, jclass *target)
{
	*target = (*env)->FindClass(env, cls);
	if (*target == NULL) {
		return NULL;
	}
	return (*env)->GetStaticMethodID(env, *target, name, sig);
}

/* forward_<type>(env, class, method, descriptor, args...): calls the static Java target. */
#define FORWARD(TYPE, NAME, CALL, ZERO) \
static __attribute__((unused)) TYPE forward_##NAME(JNIEnv *env, const char *cls, const char *name, const char *sig, ...) \
{ \
	jclass target; \
	TYPE result = ZERO; \
	jmethodID method = lookup(env, cls, name, sig, &target); \
	if (method != NULL) { \
		va_list args; \
		va_start(args, sig); \
		result = (*env)->CallStatic##CALL##MethodV(env, target, method, args); \
		va_end(args); \
	} \
	if (target != NULL) { \
		(*env)->DeleteLocalRef(env, target); \
	} \
	return result; \
}

FORWARD(jobject, object, Object, NULL)
FORWARD(jdouble, double, Double, 0.0)
FORWARD(jlong, long, Long, 0)
FORWARD(jint, int, Int, 0)
FORWARD(jboolean, boolean, Boolean, JNI_FALSE)

static void forward_void(JNIEnv *env, const char *cls, const char *name, const char *sig, ...)
{
	jclass target;
	jmethodID method = lookup(env, cls, name, sig, &target);
	if (method != NULL) {
		va_list args;
		va_start(args, sig);
		(*env)->CallStaticVoidMethodV(env, target, method, args);
		va_end(args);
	}
	if (target != NULL) {
		(*env)->DeleteLocalRef(env, target);
	}
}

/* ---- 006 com.raldemex.jmon.internal.JMon ---------------------------------------------------- */

JNIEXPORT jdouble JNICALL Java_com_raldemex_jmon_internal_JMon_getCurrentTime(JNIEnv *env, jclass cls)
{
	return forward_double(env, ENGINE, "getCurrentTime", "()D");
}

JNIEXPORT jstring JNICALL Java_com_raldemex_jmon_internal_JMon_ap_1toDateString(JNIEnv *env, jclass cls, jdouble time)
{
	return (jstring) forward_object(env, ENGINE, "toDateString", "(D)Ljava/lang/String;", time);
}

JNIEXPORT void JNICALL Java_com_raldemex_jmon_internal_JMon_enqueue(JNIEnv *env, jclass cls, jstring event)
{
	forward_void(env, ENGINE, "jmonEnqueue", "(Ljava/lang/String;)V", event);
}

JNIEXPORT void JNICALL Java_com_raldemex_jmon_internal_JMon_enqueueTo(JNIEnv *env, jclass cls, jobject event,
		jobject sender, jobject target, jstring name)
{
	forward_void(env, ENGINE, "jmonEnqueueTo",
			"(Lcom/raldemex/jmon/Event;Lcom/raldemex/jmon/Context;Lcom/raldemex/jmon/Context;Ljava/lang/String;)V",
			event, sender, target, name);
}

JNIEXPORT void JNICALL Java_com_raldemex_jmon_internal_JMon_enqueueToSequence(JNIEnv *env, jclass cls, jobject event,
		jobject sender, jobjectArray targets, jstring name)
{
	forward_void(env, ENGINE, "jmonEnqueueToSequence",
			"(Lcom/raldemex/jmon/Event;Lcom/raldemex/jmon/Context;[Lcom/raldemex/jmon/Context;Ljava/lang/String;)V",
			event, sender, targets, name);
}

JNIEXPORT jobject JNICALL Java_com_raldemex_jmon_internal_JMon_getJNICurrentContext(JNIEnv *env, jclass cls)
{
	return forward_object(env, ENGINE, "jmonCurrentContext", "()Lcom/raldemex/jmon/Context;");
}

/* ---- 006 com.raldemex.epl.plugin.Context and Correlator -------------------------------------- */

JNIEXPORT jobject JNICALL Java_com_raldemex_epl_plugin_Context_getCurrent(JNIEnv *env, jclass cls)
{
	return forward_object(env, ENGINE, "pluginCurrentContext", "()Lcom/raldemex/epl/plugin/Context;");
}

JNIEXPORT void JNICALL Java_com_raldemex_epl_plugin_Correlator_enqueue(JNIEnv *env, jclass cls, jstring event)
{
	forward_void(env, ENGINE, "enqueue", "(Ljava/lang/String;)V", event);
}

JNIEXPORT void JNICALL Java_com_raldemex_epl_plugin_Correlator_enqueueTo(JNIEnv *env, jclass cls, jstring event, jobject ctx)
{
	forward_void(env, ENGINE, "enqueueTo", "(Ljava/lang/String;Lcom/raldemex/epl/plugin/Context;)V", event, ctx);
}

JNIEXPORT void JNICALL Java_com_raldemex_epl_plugin_Correlator_sendTo__Ljava_lang_String_2Lcom_raldemex_epl_plugin_Context_2(
		JNIEnv *env, jclass cls, jstring event, jobject ctx)
{
	forward_void(env, ENGINE, "sendTo", "(Ljava/lang/String;Lcom/raldemex/epl/plugin/Context;)V", event, ctx);
}

JNIEXPORT void JNICALL Java_com_raldemex_epl_plugin_Correlator_sendTo__Ljava_lang_String_2Ljava_lang_String_2(
		JNIEnv *env, jclass cls, jstring event, jstring channel)
{
	forward_void(env, ENGINE, "sendTo", "(Ljava/lang/String;Ljava/lang/String;)V", event, channel);
}

JNIEXPORT void JNICALL Java_com_raldemex_epl_plugin_Correlator_sendTo__Ljava_lang_String_2_3Lcom_raldemex_epl_plugin_Context_2(
		JNIEnv *env, jclass cls, jstring event, jobjectArray contexts)
{
	forward_void(env, ENGINE, "sendTo", "(Ljava/lang/String;[Lcom/raldemex/epl/plugin/Context;)V", event, contexts);
}

JNIEXPORT void JNICALL Java_com_raldemex_epl_plugin_Correlator_subscribe(JNIEnv *env, jclass cls, jobject handler, jobjectArray channels)
{
	forward_void(env, ENGINE, "subscribe", "(Lcom/raldemex/epl/plugin/EventHandler;[Ljava/lang/String;)V", handler, channels);
}

JNIEXPORT void JNICALL Java_com_raldemex_epl_plugin_Correlator_unsubscribe__Lcom_raldemex_epl_plugin_EventHandler_2_3Ljava_lang_String_2(
		JNIEnv *env, jclass cls, jobject handler, jobjectArray channels)
{
	forward_void(env, ENGINE, "unsubscribe", "(Lcom/raldemex/epl/plugin/EventHandler;[Ljava/lang/String;)V", handler, channels);
}

JNIEXPORT void JNICALL Java_com_raldemex_epl_plugin_Correlator_unsubscribe__Lcom_raldemex_epl_plugin_EventHandler_2(
		JNIEnv *env, jclass cls, jobject handler)
{
	forward_void(env, ENGINE, "unsubscribe", "(Lcom/raldemex/epl/plugin/EventHandler;)V", handler);
}

JNIEXPORT void JNICALL Java_com_raldemex_epl_plugin_Correlator_pluginMethodBlocking(JNIEnv *env, jclass cls)
{
	forward_void(env, ENGINE, "pluginMethodBlocking", "()V");
}

/* ---- 006 com.raldemex.correlator.CorrelatorLogAppender --------------------------------------- */

JNIEXPORT void JNICALL Java_com_raldemex_correlator_CorrelatorLogAppender_dolog(JNIEnv *env, jclass cls, jstring logger,
		jint level, jstring message, jstring thread)
{
	forward_void(env, ENGINE, "dolog", "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;)V", logger, level, message, thread);
}

/* ---- 021 com.zallador.connectivity.impl.raldemex (connectivity host bridge) ------------------ */

/* Java target of the connectivity natives of part 021. */
#define CONNECTIVITY "stubs/engine/ConnectivityHost"

JNIEXPORT void JNICALL Java_com_zallador_connectivity_impl_raldemex_BaseCppShim_sendNative(JNIEnv *env, jobject self, jbyteArray data)
{
	forward_void(env, CONNECTIVITY, "sendNative", "(Ljava/lang/Object;[B)V", self, data);
}

JNIEXPORT jobject JNICALL Java_com_zallador_connectivity_impl_raldemex_ChainManagerHostImpl_createChainImpl(JNIEnv *env, jobject self,
		jstring chainId, jstring chainManager, jobject chainDefinition, jobject substitutions, jstring defaultChannelTowardsHost,
		jobject subscribeChannels)
{
	return forward_object(env, CONNECTIVITY, "createChain",
			"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/util/List;Ljava/util/Map;Ljava/lang/String;Ljava/util/List;)"
			"Lcom/zallador/connectivity/ConnectivityPlugin;",
			self, chainId, chainManager, chainDefinition, substitutions, defaultChannelTowardsHost, subscribeChannels);
}

JNIEXPORT void JNICALL Java_com_zallador_connectivity_impl_raldemex_ChainManagerHostImpl_startChainImpl(JNIEnv *env, jobject self, jobject endpoint)
{
	forward_void(env, CONNECTIVITY, "startChain", "(Ljava/lang/Object;Lcom/zallador/connectivity/ConnectivityPlugin;)V", self, endpoint);
}

JNIEXPORT void JNICALL Java_com_zallador_connectivity_impl_raldemex_ChainManagerHostImpl_destroyChainImpl(JNIEnv *env, jobject self, jobject endpoint)
{
	forward_void(env, CONNECTIVITY, "destroyChain", "(Ljava/lang/Object;Lcom/zallador/connectivity/ConnectivityPlugin;)V", self, endpoint);
}

JNIEXPORT void JNICALL Java_com_zallador_connectivity_impl_raldemex_ChainManagerHostImpl_addChannelLifecycleListenerImpl(JNIEnv *env, jobject self,
		jobject listener, jstring channelPrefix)
{
	forward_void(env, CONNECTIVITY, "addChannelLifecycleListener",
			"(Ljava/lang/Object;Lcom/zallador/connectivity/chainmanagers/ChannelLifecycleListener;Ljava/lang/String;)V",
			self, listener, channelPrefix);
}

JNIEXPORT void JNICALL Java_com_zallador_connectivity_impl_raldemex_PluginHostImpl_enableReliabilityImpl(JNIEnv *env, jobject self, jint direction, jlong ptr)
{
	forward_void(env, CONNECTIVITY, "enableReliability", "(Ljava/lang/Object;IJ)V", self, direction, ptr);
}

JNIEXPORT jboolean JNICALL Java_com_zallador_connectivity_impl_raldemex_PluginHostImpl_isHostShuttingDownImpl(JNIEnv *env, jobject self, jlong ptr)
{
	return forward_boolean(env, CONNECTIVITY, "isHostShuttingDown", "(Ljava/lang/Object;J)Z", self, ptr);
}

JNIEXPORT void JNICALL Java_com_zallador_connectivity_impl_raldemex_PluginHostImpl_waitForChainStartedImpl(JNIEnv *env, jobject self, jlong ptr)
{
	forward_void(env, CONNECTIVITY, "waitForChainStarted", "(Ljava/lang/Object;J)V", self, ptr);
}

JNIEXPORT jlong JNICALL Java_com_zallador_connectivity_impl_raldemex_StatusReporterImpl_createStatusItemImpl(JNIEnv *env, jclass cls, jstring key,
		jstring firstValue)
{
	return forward_long(env, CONNECTIVITY, "createStatusItem", "(Ljava/lang/String;Ljava/lang/String;)J", key, firstValue);
}

JNIEXPORT void JNICALL Java_com_zallador_connectivity_impl_raldemex_StatusReporterImpl_setStatusItemImpl(JNIEnv *env, jclass cls, jlong ptr, jstring value)
{
	forward_void(env, CONNECTIVITY, "setStatusItem", "(JLjava/lang/String;)V", ptr, value);
}

JNIEXPORT void JNICALL Java_com_zallador_connectivity_impl_raldemex_StatusReporterImpl_deleteStatusItemImpl(JNIEnv *env, jclass cls, jlong ptr)
{
	forward_void(env, CONNECTIVITY, "deleteStatusItem", "(J)V", ptr);
}

JNIEXPORT void JNICALL Java_com_zallador_connectivity_impl_raldemex_StatusReporterImpl_setStatusMapImpl(JNIEnv *env, jclass cls, jobject map)
{
	forward_void(env, CONNECTIVITY, "setStatusMap", "(Ljava/util/Map;)V", map);
}

/* ---- 001 com.raldemex.correlator.generictransport.jni (JMS transport bridges) --------------- */

/* Java target of the generic transport natives of part 001. */
#define TRANSPORT "stubs/engine/TransportHost"

JNIEXPORT jboolean JNICALL Java_com_raldemex_correlator_generictransport_jni_BridgeManagerJNI_scheduleCreateInputBridge(JNIEnv *env, jobject self,
		jstring bridgeId, jstring initEvent, jboolean isStatic, jboolean scheduleCreateOnly)
{
	return forward_boolean(env, TRANSPORT, "scheduleCreateInputBridge", "(Ljava/lang/String;Ljava/lang/String;ZZ)Z",
			bridgeId, initEvent, isStatic, scheduleCreateOnly);
}

JNIEXPORT jboolean JNICALL Java_com_raldemex_correlator_generictransport_jni_BridgeManagerJNI_scheduleDestroyInputBridge(JNIEnv *env, jobject self,
		jstring bridgeId)
{
	return forward_boolean(env, TRANSPORT, "scheduleDestroyInputBridge", "(Ljava/lang/String;)Z", bridgeId);
}

JNIEXPORT void JNICALL Java_com_raldemex_correlator_generictransport_jni_BridgeManagerJNI_destroyInputBridge(JNIEnv *env, jobject self,
		jstring bridgeId, jstring event)
{
	forward_void(env, TRANSPORT, "destroyInputBridge", "(Ljava/lang/String;Ljava/lang/String;)V", bridgeId, event);
}

JNIEXPORT jboolean JNICALL Java_com_raldemex_correlator_generictransport_jni_BridgeManagerJNI_scheduleCreateOutputBridge(JNIEnv *env, jobject self,
		jstring bridgeId, jstring initEvent, jboolean isStatic, jboolean scheduleCreateOnly)
{
	return forward_boolean(env, TRANSPORT, "scheduleCreateOutputBridge", "(Ljava/lang/String;Ljava/lang/String;ZZ)Z",
			bridgeId, initEvent, isStatic, scheduleCreateOnly);
}

JNIEXPORT jboolean JNICALL Java_com_raldemex_correlator_generictransport_jni_BridgeManagerJNI_scheduleDestroyOutputBridge(JNIEnv *env, jobject self,
		jstring bridgeId)
{
	return forward_boolean(env, TRANSPORT, "scheduleDestroyOutputBridge", "(Ljava/lang/String;)Z", bridgeId);
}

JNIEXPORT void JNICALL Java_com_raldemex_correlator_generictransport_jni_BridgeManagerJNI_destroyOutputBridge(JNIEnv *env, jobject self,
		jstring bridgeId, jstring event)
{
	forward_void(env, TRANSPORT, "destroyOutputBridge", "(Ljava/lang/String;Ljava/lang/String;)V", bridgeId, event);
}

JNIEXPORT jlong JNICALL Java_com_raldemex_correlator_generictransport_jni_BridgeManagerJNI_allocateInputId(JNIEnv *env, jobject self)
{
	return forward_long(env, TRANSPORT, "allocateInputId", "()J");
}

JNIEXPORT jlong JNICALL Java_com_raldemex_correlator_generictransport_jni_BridgeManagerJNI_allocateOutputId(JNIEnv *env, jobject self)
{
	return forward_long(env, TRANSPORT, "allocateOutputId", "()J");
}

JNIEXPORT void JNICALL Java_com_raldemex_correlator_generictransport_jni_CorrelatorInputBridgeJNI_handleEvents(JNIEnv *env, jobject self,
		jobjectArray events, jobjectArray originalChannels, jlong firstSequenceNum, jlong bridgeRef)
{
	forward_void(env, TRANSPORT, "inputBridgeHandleEvents", "([Ljava/lang/String;[Ljava/lang/String;JJ)V",
			events, originalChannels, firstSequenceNum, bridgeRef);
}

JNIEXPORT void JNICALL Java_com_raldemex_correlator_generictransport_jni_CorrelatorOutputBridgeJNI_acknowledgeEvents(JNIEnv *env, jobject self,
		jlong sequenceNumber, jlong bridgeRef)
{
	forward_void(env, TRANSPORT, "outputBridgeAcknowledgeEvents", "(JJ)V", sequenceNumber, bridgeRef);
}

JNIEXPORT jlong JNICALL Java_com_raldemex_correlator_generictransport_jni_CorrelatorOutputBridgeJNI_getOutstandingMessages(JNIEnv *env, jobject self,
		jlong bridgeRef)
{
	return forward_long(env, TRANSPORT, "outputBridgeOutstandingMessages", "(J)J", bridgeRef);
}
